/*
 * Checks that JSON text reads into ordered maps with BigDecimal numbers and writes back the same,
 * and that text over the length or depth limit is refused.
 */
package io.github.jalberio.fabricated.core.json;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {
  @Test
  void roundTripsKeepingOrderAndNumbers() throws Exception {
    String text = "{\"b\":1,\"a\":[1.50,-2.5e1,true,null,\"q\\\"\\n\\u0041\"],\"c\":{\"d\":[]}}";
    Map<String, Object> tree = Json.parseObject(text);

    assertEquals(List.of("b", "a", "c"), List.copyOf(tree.keySet()));
    List<?> a = (List<?>) tree.get("a");
    assertEquals(new BigDecimal("1.50"), a.get(0));
    assertEquals("q\"\nA", a.get(4));
    assertEquals("{\"b\":1,\"a\":[1.50,-25,true,null,\"q\\\"\\nA\"],\"c\":{\"d\":[]}}", Json.write(tree, false));
    assertEquals(tree, Json.parse(Json.write(tree, true)));
  }

  @Test
  void refusesOverLongAndOverDeepText() {
    assertThrows(JsonException.class, () -> Json.parseObject("{\"a\": 1}", 7));
    assertDoesNotThrow(() -> Json.parse("[".repeat(64) + "]".repeat(64)));
    assertThrows(JsonException.class, () -> Json.parse("[".repeat(65) + "]".repeat(65)));
  }
}

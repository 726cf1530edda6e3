/*
 * Checks that a fabric.mod.json is read into metadata whose dependencies answer version
 * predicates, and that a broken document is refused with a MetadataException.
 */
package io.github.jalberio.fabricated.core.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalberio.fabricated.fabricloader.version.VersionParser;

import java.util.List;

import net.fabricmc.loader.api.metadata.ModDependency;

import org.junit.jupiter.api.Test;

class FabricModJsonParserTest {
	@Test
	void readsDependenciesAsPredicates() throws Exception {
		// The version keeps its build part, and breaks is listed before depends in the text.
		FabricModMetadata meta = FabricModJsonParser.parse("""
				{"schemaVersion": 1, "id": "examplemod", "version": "1.2.3+build.7",
				 "breaks": {"oldmod": "<2.0"},
				 "depends": {"fabricloader": ">=0.14.0", "minecraft": ["~1.20.1", "1.21.x"]}}
				""");

		assertEquals("examplemod", meta.getId());
		assertEquals("1.2.3+build.7", meta.getVersion().getFriendlyString());
		// Grouped by kind order, then key order.
		List<ModDependency> deps = List.copyOf(meta.getDependencies());
		// Although breaks comes first in the text, oldmod comes last: both depends entries come
		// before it, and fabricloader precedes minecraft as it does in the object.
		assertEquals(List.of("fabricloader", "minecraft", "oldmod"), deps.stream().map(ModDependency::getModId).toList());
		assertEquals(ModDependency.Kind.BREAKS, deps.get(2).getKind());

		ModDependency loader = deps.get(0);
		// Under ">=0.14.0", 0.16.5 is accepted and 0.13.9 is refused.
		assertTrue(loader.matches(VersionParser.parse("0.16.5", false)));
		assertFalse(loader.matches(VersionParser.parse("0.13.9", false)));
		// Several requirements combine with OR.
		ModDependency minecraft = deps.get(1);
		// 1.20.4 passes "~1.20.1" and 1.21.3 passes "1.21.x"; 1.22 satisfies neither, so the
		// dependency refuses it.
		assertTrue(minecraft.matches(VersionParser.parse("1.20.4", false)));
		assertTrue(minecraft.matches(VersionParser.parse("1.21.3", false)));
		assertFalse(minecraft.matches(VersionParser.parse("1.22", false)));
	}

	@Test
	void refusesMalformedDocuments() {
		// The three inputs are cut-off JSON, an id with capitals and a space, and a requirement
		// "~snapshot" that is not a version.
		for (String text : List.of(
				"{\"schemaVersion\": 1, \"id\": \"examplemod\",",
				"{\"schemaVersion\": 1, \"id\": \"Example Mod\", \"version\": \"1.0\"}",
				"{\"schemaVersion\": 1, \"id\": \"examplemod\", \"version\": \"1.0\", \"depends\": {\"minecraft\": \"~snapshot\"}}")) {
			// Passing the text as the message makes a failing case name its input.
			assertThrows(MetadataException.class, () -> FabricModJsonParser.parse(text), text);
		}
	}
}

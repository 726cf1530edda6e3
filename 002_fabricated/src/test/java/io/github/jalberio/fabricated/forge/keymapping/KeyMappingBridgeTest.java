/*
 * Posts Forge's RegisterKeyMappingsEvent after the bridge is registered as Fabricated's mod
 * registers it: the key mappings Fabric mods registered through KeyMappingHelper reach the event,
 * each once and in order.
 */
package io.github.jalberio.fabricated.forge.keymapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.jalberio.fabricated.forge.IsolatedBuses;

import java.util.List;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;

import org.junit.jupiter.api.Test;

class KeyMappingBridgeTest {

	@Test
	void fabricKeyMappingsReachForgesEvent() throws Exception {
		try (var buses = IsolatedBuses.isolate(RegisterKeyMappingsEvent.BUS)) {
			KeyMappingBridge.register();
			var zoom = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.examplemod.zoom"));
			var map = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.examplemod.map"));

			var event = new RegisterKeyMappingsEvent();
			RegisterKeyMappingsEvent.BUS.post(event);

			// Mappings other tests registered may be there too.
			assertEquals(List.of(zoom, map),
					event.getKeyMappings().stream().filter(m -> m == zoom || m == map).toList());
		}
	}
}

/*
 * Attaches KeyMappingRegistryImpl.register as a listener on Forge's RegisterKeyMappingsEvent.
 * register must be called for that to happen and does no module-loaded check of its own.
 */
package io.github.jalberio.fabricated.forge.keymapping;

import net.fabricmc.fabric.impl.client.keymapping.KeyMappingRegistryImpl;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;

public final class KeyMappingBridge {

	/** fabric-key-mapping-api-v1 module id. */
	public static final String MODULE = "fabric-key-mapping-api-v1";

	private KeyMappingBridge() {}

	public static void register() {
		RegisterKeyMappingsEvent.BUS.addListener(KeyMappingRegistryImpl::register);
	}
}

/*
 * Stand-in for the Fabric API's KeyMappingHelper: where a mod registers its key mappings, which the
 * game then lists in its controls.
 */
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.fabricmc.fabric.impl.client.keymapping.KeyMappingRegistryImpl;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {

    private KeyMappingHelper() {
    }

    /** Registers the mapping and answers it. */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        return KeyMappingRegistryImpl.registerKeyMapping(mapping);
    }
}

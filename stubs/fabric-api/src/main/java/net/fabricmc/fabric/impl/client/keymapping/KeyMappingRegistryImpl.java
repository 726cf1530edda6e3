/*
 * Stand-in for the Fabric API's KeyMappingRegistryImpl: the key mappings mods registered through
 * KeyMappingHelper, in order. register hands them all to Forge's RegisterKeyMappingsEvent, as its
 * listener, so they join the game's options.
 */
package net.fabricmc.fabric.impl.client.keymapping;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;

public final class KeyMappingRegistryImpl {

    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    private KeyMappingRegistryImpl() {
    }

    /** Adds a mod's mapping; a mapping can be added once. */
    public static synchronized KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (MAPPINGS.contains(mapping)) {
            throw new IllegalArgumentException("Key mapping " + mapping + " is already registered");
        }
        MAPPINGS.add(mapping);
        return mapping;
    }

    public static synchronized void register(RegisterKeyMappingsEvent event) {
        for (KeyMapping mapping : MAPPINGS) {
            event.register(mapping);
        }
    }
}

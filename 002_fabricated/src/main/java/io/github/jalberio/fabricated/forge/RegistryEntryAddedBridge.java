/*
 * Hands each entry added to a registry to Fabric's RegistryEntryAddedCallback of that registry.
 * The registry mixins call added once per new key, with Forge's numeric id. When the registry sync
 * module is not loaded, added does nothing; whether it is loaded is read once when the class
 * initializes.
 */
package io.github.jalberio.fabricated.forge;

import net.fabricmc.fabric.api.event.registry.RegistryEntryAddedCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

/**
 * Forge registry writes to Fabric's entry-added event, gated by whether the upstream registry
 * sync module is loaded.
 */
public final class RegistryEntryAddedBridge {

    private static final boolean ENABLED =
            FabricLoader.getInstance().isModLoaded("fabric-registry-sync-v0");

    private RegistryEntryAddedBridge() {}

    /** Fires the entry-added event of {@code registry} for one new entry. */
    public static <V> void added(Registry<V> registry, int rawId, Identifier id, V value) {
        if (!ENABLED) {
            return;
        }
        Upstream.added(registry, rawId, id, value);
    }

    /** The only code that names the callback type, so it is resolved only past the ENABLED check. */
    private static final class Upstream {

        static <V> void added(Registry<V> registry, int rawId, Identifier id, V value) {
            RegistryEntryAddedCallback.event(registry).invoker().onEntryAdded(rawId, id, value);
        }
    }
}

/*
 * Stand-in for Forge's RegistryManager: the registries Forge manages, by key. ACTIVE holds the
 * ones the game runs with; the vanilla registry keys are those of the game's own registries that
 * Forge manages (blocks, items, attributes, ...), as opposed to Forge's (fluid types).
 */
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class RegistryManager {

    public static final RegistryManager ACTIVE = new RegistryManager();

    private static final Set<Identifier> VANILLA_KEYS = new LinkedHashSet<>();

    private final Map<Identifier, ForgeRegistry<?>> registries = new LinkedHashMap<>();

    private RegistryManager() {
    }

    /**
     * For the host and the game's built-in registries: makes the registry of a key (or answers the
     * one it has), a game registry Forge manages when {@code vanilla}.
     */
    @SuppressWarnings("unchecked")
    public synchronized <V> ForgeRegistry<V> createRegistry(ResourceKey<Registry<V>> key, boolean vanilla) {
        if (vanilla) {
            synchronized (VANILLA_KEYS) {
                VANILLA_KEYS.add(key.identifier());
            }
        }
        return (ForgeRegistry<V>) registries.computeIfAbsent(key.identifier(), id -> new ForgeRegistry<>(key));
    }

    /** The registry of the key, or null when there is none. */
    @SuppressWarnings("unchecked")
    public synchronized <V> ForgeRegistry<V> getRegistry(Identifier key) {
        return (ForgeRegistry<V>) registries.get(key);
    }

    public <V> ForgeRegistry<V> getRegistry(ResourceKey<? extends Registry<V>> key) {
        return getRegistry(key.identifier());
    }

    /** The keys of the game's own registries that Forge manages. */
    public static Set<Identifier> getVanillaRegistryKeys() {
        synchronized (VANILLA_KEYS) {
            return Set.copyOf(VANILLA_KEYS);
        }
    }

    /** For GameData: every registry, in the order they were made. */
    synchronized Iterable<ForgeRegistry<?>> registries() {
        return List.copyOf(registries.values());
    }
}

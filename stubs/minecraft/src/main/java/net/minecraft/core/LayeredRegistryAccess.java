/*
 * Stand-in for Minecraft's LayeredRegistryAccess: registries kept in named layers (static,
 * reloadable, ...); a layer that was not given is empty. A layer's contents load against the
 * registries of the other layers.
 */
package net.minecraft.core;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public class LayeredRegistryAccess<T> {
    private final Map<T, RegistryAccess.Frozen> layers;

    public LayeredRegistryAccess(Map<T, RegistryAccess.Frozen> layers) {
        this.layers = Map.copyOf(layers);
    }

    public RegistryAccess.Frozen getLayer(T layer) {
        return layers.getOrDefault(layer, RegistryAccess.EMPTY);
    }

    /** The registries of every layer but this one, which its contents are read against. */
    public RegistryAccess.Frozen getAccessForLoading(T layer) {
        List<RegistryAccess.Frozen> others =
                layers.entrySet().stream().filter(entry -> !entry.getKey().equals(layer)).map(Map.Entry::getValue).toList();
        return new RegistryAccess.Frozen() {
            @Override
            public <R> Registry<R> lookupOrThrow(ResourceKey<? extends Registry<R>> key) {
                for (RegistryAccess.Frozen other : others) {
                    try {
                        return other.lookupOrThrow(key);
                    } catch (IllegalStateException missing) {
                        // The next layer may have it.
                    }
                }
                throw new IllegalStateException("Missing registry: " + key);
            }
        };
    }
}

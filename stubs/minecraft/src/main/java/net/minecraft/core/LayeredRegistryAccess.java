/*
 * Stand-in for Minecraft's LayeredRegistryAccess: registries kept in named layers (static,
 * reloadable, ...); a layer that was not given is empty.
 */
package net.minecraft.core;

import java.util.Map;

public class LayeredRegistryAccess<T> {
    private final Map<T, RegistryAccess.Frozen> layers;

    public LayeredRegistryAccess(Map<T, RegistryAccess.Frozen> layers) {
        this.layers = Map.copyOf(layers);
    }

    public RegistryAccess.Frozen getLayer(T layer) {
        return layers.getOrDefault(layer, RegistryAccess.EMPTY);
    }
}

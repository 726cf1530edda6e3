/*
 * Stand-in for Minecraft's RegistryAccess: a set of registries looked up by registry key. Frozen
 * is the kind that no longer changes; EMPTY holds none.
 */
package net.minecraft.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new ImmutableRegistryAccess(List.of());

    /** The registry with this key; throws IllegalStateException when there is none. */
    <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<T>> key);

    interface Frozen extends RegistryAccess {
    }

    final class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

        public ImmutableRegistryAccess(Collection<? extends Registry<?>> registries) {
            for (Registry<?> registry : registries) {
                this.registries.put(registry.key(), registry);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<T>> key) {
            Registry<?> registry = registries.get(key);
            if (registry == null) {
                throw new IllegalStateException("Missing registry: " + key);
            }
            return (Registry<T>) registry;
        }
    }
}

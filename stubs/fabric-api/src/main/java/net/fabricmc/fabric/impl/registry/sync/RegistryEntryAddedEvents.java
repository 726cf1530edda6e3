/*
 * Stand-in for the Fabric API's store of registry entry-added events: each registry's event, made
 * on the first ask for that registry, and gone with the registry.
 */
package net.fabricmc.fabric.impl.registry.sync;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.api.event.registry.RegistryEntryAddedCallback;
import net.minecraft.core.Registry;

public final class RegistryEntryAddedEvents {

    private static final Map<Registry<?>, Event<?>> BY_REGISTRY = new WeakHashMap<>();

    private RegistryEntryAddedEvents() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> Event<RegistryEntryAddedCallback<T>> event(Registry<T> registry) {
        return (Event<RegistryEntryAddedCallback<T>>) BY_REGISTRY.computeIfAbsent(registry,
                key -> EventFactory.<RegistryEntryAddedCallback<T>>createArrayBacked(RegistryEntryAddedCallback.class,
                        listeners -> (rawId, id, object) -> {
                            for (RegistryEntryAddedCallback<T> listener : listeners) {
                                listener.onEntryAdded(rawId, id, object);
                            }
                        }));
    }
}

/*
 * Stand-in for the Fabric API's RegistryEntryAddedCallback: an entry was added to a registry, with
 * its number and id. Each registry has its own event; every listener of it is called.
 */
package net.fabricmc.fabric.api.event.registry;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.impl.registry.sync.RegistryEntryAddedEvents;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

@FunctionalInterface
public interface RegistryEntryAddedCallback<T> {

    void onEntryAdded(int rawId, Identifier id, T object);

    /** The registry's event, made on the first ask. */
    static <T> Event<RegistryEntryAddedCallback<T>> event(Registry<T> registry) {
        return RegistryEntryAddedEvents.event(registry);
    }
}

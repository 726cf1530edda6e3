/*
 * Stand-in for Forge's RegisterEvent: posted on each mod's bus group once per registry, in the
 * registries' order, while that registry is open for the mod's entries. It names the registry and
 * gives its Forge registry.
 */
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterEvent {

    private final ResourceKey<? extends Registry<?>> registryKey;
    private final ForgeRegistry<?> forgeRegistry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, ForgeRegistry<?> forgeRegistry) {
        this.registryKey = registryKey;
        this.forgeRegistry = forgeRegistry;
    }

    /** The event's bus in a mod's bus group. */
    public static EventBus<RegisterEvent> getBus(BusGroup group) {
        return EventBus.create(group, RegisterEvent.class);
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** The Forge registry being registered to, or null for a game registry Forge does not manage. */
    public ForgeRegistry<?> getForgeRegistry() {
        return forgeRegistry;
    }
}

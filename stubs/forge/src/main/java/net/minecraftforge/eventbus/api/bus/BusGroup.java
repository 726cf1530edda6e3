/*
 * Stand-in for Forge's EventBus 7 BusGroup: a named set of event buses, one per event type. The
 * buses behind the events' BUS fields belong to the default group; each mod's loading context has
 * a group of its own, its mod bus.
 */
package net.minecraftforge.eventbus.api.bus;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class BusGroup {

    /** The group of the game-wide buses. */
    public static final BusGroup DEFAULT = new BusGroup("default");

    private final String name;
    private final Map<Class<?>, EventBus<?>> buses = new HashMap<>();

    public BusGroup(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    /** This group's bus for the event type, made by {@code create} on first ask. */
    @SuppressWarnings("unchecked")
    synchronized <E, B extends EventBus<E>> B bus(Class<E> type, Supplier<B> create) {
        return (B) buses.computeIfAbsent(type, key -> create.get());
    }

    @Override
    public String toString() {
        return "BusGroup[" + name + "]";
    }
}

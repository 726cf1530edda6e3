/*
 * Stand-in for Forge's EventBus 7 CancellableEventBus: the bus of an event that a listener can
 * cancel. A listener given as a predicate cancels by answering true: post stops there and answers
 * true, so the code that posted the event skips what the event announced.
 */
package net.minecraftforge.eventbus.api.bus;

import java.util.function.Predicate;

public final class CancellableEventBus<E> extends EventBus<E> {

    private CancellableEventBus() {
    }

    /** The default group's cancellable bus for the event type. */
    public static <E> CancellableEventBus<E> create(Class<E> type) {
        return create(BusGroup.DEFAULT, type);
    }

    public static <E> CancellableEventBus<E> create(BusGroup group, Class<E> type) {
        return group.bus(type, CancellableEventBus::new);
    }

    public void addListener(Predicate<E> listener) {
        addListener((byte) 0, listener);
    }

    public void addListener(byte priority, Predicate<E> listener) {
        add(priority, listener);
    }
}

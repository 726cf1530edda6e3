/*
 * Stand-in for the Fabric API's ArrayBackedEvent: the event EventFactory makes. Its listeners sit
 * in an array, in registration order, and each registration rebuilds the invoker from a new array.
 */
package net.fabricmc.fabric.impl.base.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;

import net.fabricmc.fabric.api.event.Event;

public final class ArrayBackedEvent<T> extends Event<T> {

    private final Function<T[], T> invokerFactory;
    private T[] listeners;

    @SuppressWarnings("unchecked")
    public ArrayBackedEvent(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.invokerFactory = invokerFactory;
        this.listeners = (T[]) Array.newInstance(type, 0);
        this.invoker = invokerFactory.apply(listeners);
    }

    @Override
    public synchronized void register(T listener) {
        Objects.requireNonNull(listener, "listener");
        listeners = Arrays.copyOf(listeners, listeners.length + 1);
        listeners[listeners.length - 1] = listener;
        invoker = invokerFactory.apply(listeners);
    }
}

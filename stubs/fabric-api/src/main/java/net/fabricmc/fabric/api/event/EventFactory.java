/*
 * Stand-in for the Fabric API's EventFactory: makes events whose listeners are kept in an array.
 * The invoker factory turns the array of listeners into the callback that calls them; it is run
 * again each time a listener is added.
 */
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

import net.fabricmc.fabric.impl.base.event.ArrayBackedEvent;

public final class EventFactory {

    private EventFactory() {
    }

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new ArrayBackedEvent<>(type, invokerFactory);
    }

    /** As above, with the invoker used while no listener is registered. */
    public static <T> Event<T> createArrayBacked(Class<T> type, T emptyInvoker, Function<T[], T> invokerFactory) {
        return createArrayBacked(type, listeners -> listeners.length == 0 ? emptyInvoker : invokerFactory.apply(listeners));
    }
}

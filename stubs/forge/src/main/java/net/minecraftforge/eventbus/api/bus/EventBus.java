/*
 * Stand-in for Forge's EventBus 7 EventBus: the bus of one event type in a bus group. Listeners
 * run by priority, highest first (127 before 0 before -127), and in the order they were added
 * within one priority. post hands the event to each of them in that order.
 */
package net.minecraftforge.eventbus.api.bus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class EventBus<E> {

    /** A listener and its priority; a true answer from a cancellable bus's listener cancels. */
    private record Listener<E>(byte priority, Predicate<E> handler) {
    }

    private volatile List<Listener<E>> listeners = List.of();

    EventBus() {
    }

    /** The default group's bus for the event type. */
    public static <E> EventBus<E> create(Class<E> type) {
        return create(BusGroup.DEFAULT, type);
    }

    /** The group's bus for the event type; the same bus for every call with that group and type. */
    public static <E> EventBus<E> create(BusGroup group, Class<E> type) {
        return group.bus(type, EventBus::new);
    }

    public void addListener(Consumer<E> listener) {
        addListener((byte) 0, listener);
    }

    public void addListener(byte priority, Consumer<E> listener) {
        add(priority, event -> {
            listener.accept(event);
            return false;
        });
    }

    /** Adds after every listener of the same or a higher priority. */
    synchronized void add(byte priority, Predicate<E> handler) {
        List<Listener<E>> next = new ArrayList<>(listeners);
        int at = 0;
        while (at < next.size() && next.get(at).priority() >= priority) {
            at++;
        }
        next.add(at, new Listener<>(priority, handler));
        listeners = List.copyOf(next);
    }

    /**
     * Hands the event to every listener in order. Returns whether a listener cancelled it, which
     * only a cancellable bus's listeners can do; the listeners after it are then not called.
     */
    public boolean post(E event) {
        for (Listener<E> listener : listeners) {
            if (listener.handler().test(event)) {
                return true;
            }
        }
        return false;
    }
}

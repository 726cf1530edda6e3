/*
 * Stand-in for the Fabric API's Event: a callback slot mods register listeners on. invoker() is a
 * callback of the same type that calls every registered listener, in the order they were
 * registered, and combines their answers as the event's kind says.
 */
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {

    /** Rebuilt on each registration, so a call already running keeps the listeners it started with. */
    protected volatile T invoker;

    /** The callback that calls every registered listener. */
    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}

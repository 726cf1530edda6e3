/*
 * Stand-in for the Fabric API's per-screen event storage: each screen has its own screen events,
 * made on the first ask for that screen and kind, and gone with the screen.
 */
package net.fabricmc.fabric.impl.client.screen;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEventsImpl {

    private static final Map<Screen, Map<Object, Event<?>>> EVENTS = new WeakHashMap<>();

    private ScreenEventsImpl() {
    }

    /** The screen's event of the kind (the listener type), made by {@code create} on first ask. */
    @SuppressWarnings("unchecked")
    public static <T> Event<T> event(Screen screen, Class<T> kind, Supplier<Event<T>> create) {
        synchronized (EVENTS) {
            return (Event<T>) EVENTS.computeIfAbsent(screen, key -> new HashMap<>()).computeIfAbsent(kind, key -> create.get());
        }
    }
}

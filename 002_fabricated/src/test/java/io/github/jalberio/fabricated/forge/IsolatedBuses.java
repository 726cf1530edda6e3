/*
 * Keeps Forge's game-wide event buses apart between tests: isolate empties the buses it is given
 * and close puts back the listeners they had, so a bridge a test registers leaves no listener
 * behind, and one registered elsewhere does not fire in the test. The stand-in bus keeps its
 * listeners in a private field, reached here by reflection.
 */
package io.github.jalberio.fabricated.forge;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.eventbus.api.bus.EventBus;

public final class IsolatedBuses implements AutoCloseable {

    private final Field listeners;
    private final Map<EventBus<?>, Object> saved = new LinkedHashMap<>();

    private IsolatedBuses() throws ReflectiveOperationException {
        listeners = EventBus.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
    }

    public static IsolatedBuses isolate(EventBus<?>... buses) throws ReflectiveOperationException {
        var isolated = new IsolatedBuses();
        for (var bus : buses) {
            isolated.saved.put(bus, isolated.listeners.get(bus));
            isolated.listeners.set(bus, List.of());
        }
        return isolated;
    }

    @Override
    public void close() throws ReflectiveOperationException {
        for (var entry : saved.entrySet()) {
            listeners.set(entry.getKey(), entry.getValue());
        }
    }
}

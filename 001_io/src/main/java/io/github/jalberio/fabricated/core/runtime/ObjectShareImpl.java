/*
 * The objects mods share through the loader, keyed by name. One instance lives for the game
 * session in FabricLoaderRuntime; mods reach it from any thread, so it is a concurrent map. Keys
 * are "modid:name". A consumer waiting with whenAvailable is called at once when the key holds an
 * object, else once, with the first object put under it; the wait list is kept under its own lock.
 */
package io.github.jalberio.fabricated.core.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.fabricmc.loader.api.ObjectShare;

/**
 * Fabricated's {@link ObjectShare}: a thread-safe map of shared objects.
 */
public final class ObjectShareImpl extends ConcurrentHashMap<String, Object> implements ObjectShare {
    /** The consumers waiting for each key; guarded by itself. */
    private final transient Map<String, List<BiConsumer<String, Object>>> waiting = new HashMap<>();

    public ObjectShareImpl() {
    }

    @Override
    public Object get(String key) {
        return super.get(checked(key));
    }

    @Override
    public void whenAvailable(String key, BiConsumer<String, Object> consumer) {
        Objects.requireNonNull(consumer, "consumer");
        Object value;
        // Read under the lock, so a put either finds the consumer waiting or was seen here.
        synchronized (waiting) {
            value = super.get(checked(key));
            if (value == null) {
                waiting.computeIfAbsent(key, k -> new ArrayList<>()).add(consumer);
                return;
            }
        }
        consumer.accept(key, value);
    }

    @Override
    public Object put(String key, Object value) {
        Object previous = super.put(checked(key), Objects.requireNonNull(value, "value"));
        handOut(key, value);
        return previous;
    }

    @Override
    public Object putIfAbsent(String key, Object value) {
        Object previous = super.putIfAbsent(checked(key), Objects.requireNonNull(value, "value"));
        if (previous == null) {
            handOut(key, value);
        }
        return previous;
    }

    @Override
    public Object remove(String key) {
        return super.remove(checked(key));
    }

    /** Calls, outside the lock, the consumers that were waiting for the key just put. */
    private void handOut(String key, Object value) {
        List<BiConsumer<String, Object>> consumers;
        synchronized (waiting) {
            consumers = waiting.remove(key);
        }
        if (consumers != null) {
            consumers.forEach(c -> c.accept(key, value));
        }
    }

    private static String checked(String key) {
        int colon = key.indexOf(':');
        if (colon <= 0 || colon == key.length() - 1) {
            throw new IllegalArgumentException("An object share key takes the form modid:name: " + key);
        }
        return key;
    }
}

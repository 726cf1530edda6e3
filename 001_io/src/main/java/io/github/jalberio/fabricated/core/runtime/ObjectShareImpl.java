/*
 * The objects mods share through the loader, keyed by name. One instance lives for the game
 * session in FabricLoaderRuntime; mods reach it from any thread, so it is a concurrent map.
 */
package io.github.jalberio.fabricated.core.runtime;

import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.ObjectShare;

/**
 * Fabricated's {@link ObjectShare}: a thread-safe map of shared objects.
 */
public final class ObjectShareImpl extends ConcurrentHashMap<String, Object> implements ObjectShare {
    public ObjectShareImpl() {
    }
}

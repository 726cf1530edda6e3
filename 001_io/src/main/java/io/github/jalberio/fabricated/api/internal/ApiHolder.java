/*
 * Write-once global slot for the bridge API: install is synchronized and throws on a second call,
 * while get reads the volatile field without locking.
 */
package io.github.jalberio.fabricated.api.internal;

import io.github.jalberio.fabricated.api.FabricatedApi;

/**
 * Holds the single {@link FabricatedApi} instance. Internal: Fabricated.get()
 * is the public entry point.
 */
public final class ApiHolder {
    private static volatile FabricatedApi instance;

    private ApiHolder() {}

    public static FabricatedApi get() {
        return instance;
    }

    public static synchronized void install(FabricatedApi api) {
        // Passing null leaves the slot empty, so a later install can still succeed.
        if (instance != null) {
            throw new IllegalStateException("Fabricated's API is already installed");
        }
        instance = api;
    }
}

/*
 * Static, non-instantiable entry point that returns the installed bridge API wrapped in an
 * Optional, so callers never touch the internal holder.
 */
package io.github.jalberio.fabricated.api;

import io.github.jalberio.fabricated.api.internal.ApiHolder;

import java.util.Optional;

/**
 * Entry point for interacting with Fabricated at runtime. Obtain a
 * {@link FabricatedApi} via {@link #get()}:
 *
 * <pre>{@code
 * Fabricated.get().ifPresent(api -> {
 *     if (api.isFabricModLoaded("sodium")) {
 *         // sodium is present
 *     }
 * });
 * }</pre>
 */
public final class Fabricated {
    public static final String MOD_ID = "fabricated";
    public static final String API_VERSION = "1.1.0";

    private Fabricated() {}

    /** The bridge API, or empty while none is installed. */
    public static Optional<FabricatedApi> get() {
        // The holder is read on every call, so the result becomes non-empty once install has run.
        return Optional.ofNullable(ApiHolder.get());
    }
}

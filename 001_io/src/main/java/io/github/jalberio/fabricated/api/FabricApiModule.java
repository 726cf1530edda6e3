/*
 * Describes how the bridge treats one fabric-* module: its id and declared version, a Status, and
 * an optional reason; isAvailable turns the six statuses into one usable-or-not answer.
 */
package io.github.jalberio.fabricated.api;

/**
 * Status of a `fabric-*` module as Fabricated sees it.
 *
 * @param id fabric module id (e.g. {@code fabric-lifecycle-events-v1})
 * @param status how Fabricated treats this module
 * @param version declared version of the module
 * @param reason cause of the status, where there is one
 */
public record FabricApiModule(String id, Status status, String version, String reason) {
    public enum Status {
        /** Implemented by Fabricated itself. */
        NATIVE,
        /** Loaded. */
        LOADED,
        /** Declared but disabled. */
        DISABLED,
        /** Not installed. */
        NOT_INSTALLED,
        /** Not supported. */
        UNSUPPORTED,
        /** Provided by another mod. */
        PROVIDED_BY_MOD
    }

    /** True when calling this module is expected to work. */
    public boolean isAvailable() {
        // NATIVE, LOADED and PROVIDED_BY_MOD count as callable, while DISABLED, NOT_INSTALLED and
        // UNSUPPORTED do not.
        return status == Status.NATIVE || status == Status.LOADED || status == Status.PROVIDED_BY_MOD;
    }
}

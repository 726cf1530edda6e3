/*
 * Holds one volatile flag that holdUntilMainEntrypoints sets and mainEntrypointsRan clears;
 * beforeMainEntrypoints reads it, so it answers false until the hold is taken.
 */
package io.github.jalberio.fabricated.loader;

/**
 * Whether Fabric mods' main entrypoints are still to run, for hooks the platform fires before
 * them.
 */
public final class EarlyFreeze {

    /** Set until the main entrypoints have run; read by every hook that checks the freeze. */
    private static volatile boolean held;

    private EarlyFreeze() {
    }

    public static void holdUntilMainEntrypoints() {
        held = true;
    }

    public static void mainEntrypointsRan() {
        held = false;
    }

    public static boolean beforeMainEntrypoints() {
        return held;
    }
}

/*
 * Splits the bootstrap freeze of the built-in registries into two steps around the Fabric main
 * entrypoints. While MainEntrypoints reports pending work, deferBootstrapFreeze freezes the root
 * and every registry it lists with empty tags, and sets the flag. Later, beforeFreezeData sees
 * that nothing is pending, clears the flag, unfreezes the data registries through GameData and
 * runs the real freeze through the invoker.
 */
package io.github.jalberio.fabricated.forge;

import io.github.jalberio.fabricated.forge.mixin.BuiltInRegistriesInvoker;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraftforge.registries.GameData;

/**
 * Defers the real bootstrap freeze of the built-in registries while Fabric mods' main entrypoints
 * are pending: in the meantime the registries are frozen with their tags bound to empty, and the
 * real freeze runs once the entrypoints are done.
 */
public final class BuiltInRegistriesFreeze {
    /** Set once the bootstrap freeze was deferred and not yet run. */
    private static volatile boolean deferred;

    private BuiltInRegistriesFreeze() {}

    /**
     * Called where the built-in registries would be frozen at bootstrap. Returns {@code true} when
     * the freeze was deferred (the caller must not freeze); {@code false} when there is nothing to
     * defer, in which case the caller freezes normally.
     */
    public static boolean deferBootstrapFreeze() {
        if (!MainEntrypoints.pending()) return false;
        // The casts assume the root and every registry it lists are MappedRegistry instances; each
        // one gets empty tag bindings before its own freeze.
        var root = (MappedRegistry<?>) BuiltInRegistries.REGISTRY;
        root.freeze();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            var mapped = (MappedRegistry<?>) registry;
            mapped.bindAllTagsToEmpty();
            mapped.freeze();
        }
        deferred = true;
        return true;
    }

    /** Before registry data is frozen: runs the deferred freeze once the main entrypoints are done. */
    public static void beforeFreezeData() {
        // While entrypoints are still pending the flag stays set, so a later call can finish the
        // job; clearing it first means the deferred freeze runs at most once.
        if (!deferred || MainEntrypoints.pending()) return;
        deferred = false;
        GameData.unfreezeData();
        BuiltInRegistriesInvoker.fabricated$freeze();
    }
}

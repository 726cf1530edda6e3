/*
 * Whether the Fabric main entrypoints are still to run, as the registry mixins see it. The state
 * is the loader's EarlyFreeze, which discovery holds when there are entrypoints to run: pending
 * reads it and markRan lifts it, so the hooks of both parts agree. markFailed keeps one flag of
 * its own, set when an entrypoint phase had failures; dropLeftoverHolders reads it when a registry
 * freezes with intrusive holders nobody registered.
 */
package io.github.jalberio.fabricated.forge;

import io.github.jalberio.fabricated.loader.EarlyFreeze;

import java.util.Collection;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The sequencing of the Fabric main entrypoints against the registry freezes: held until they ran,
 * and whether any entrypoint failed.
 */
public final class MainEntrypoints {
    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    /** Set once an entrypoint phase had failures; never cleared. */
    private static volatile boolean failed;

    private MainEntrypoints() {}

    /** True while the Fabric main entrypoints have not run; false when discovery took no hold. */
    public static boolean pending() {
        return EarlyFreeze.beforeMainEntrypoints();
    }

    /** After the main phase: lifts the hold, so registries freeze for real from now on. */
    public static void markRan() {
        EarlyFreeze.mainEntrypointsRan();
    }

    /** An entrypoint phase had failures. */
    public static void markFailed() {
        failed = true;
    }

    /**
     * At a registry's freeze, once nothing is pending, with intrusive holders that were created but
     * never registered. After failed entrypoints these are what a failed mod left half made: they
     * are dropped, so the freeze does not throw and the game goes on without them. Without a
     * failure they stay, and the freeze reports them as the game does.
     *
     * @return whether the caller clears the holders
     */
    public static <T> boolean dropLeftoverHolders(
            ResourceKey<? extends Registry<T>> key, Collection<Holder.Reference<T>> holders) {
        if (!failed) return false;
        LOGGER.warn("Dropping {} object(s) of registry {} that were made but never registered;"
                + " a Fabric mod's entrypoint failed before registering them", holders.size(), key);
        return true;
    }
}

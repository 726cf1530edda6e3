/*
 * The two steps a registry takes around its freeze for intrusive holders still waiting for the
 * Fabric main entrypoints: keep sets them aside before the freeze, restore puts them back after.
 * MappedRegistryPendingHoldersMixin gives MappedRegistry these methods, and the NamespacedWrapper
 * mixin reaches them through this interface.
 */
package io.github.jalberio.fabricated.forge;

/** A registry that can carry its unregistered intrusive holders across a freeze. */
public interface PendingHolders {
    /** Before the freeze: sets the pending holders aside, or drops leftovers once nothing is pending. */
    void fabricated$keepPendingHolders();

    /** After the freeze: puts the holders set aside back. */
    void fabricated$restorePendingHolders();
}

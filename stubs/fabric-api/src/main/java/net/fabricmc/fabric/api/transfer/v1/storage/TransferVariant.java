/*
 * Stand-in for the Fabric API's TransferVariant: what a storage holds, an object (an item or a
 * fluid) with the data components that set it apart. The blank variant stands for nothing.
 */
package net.fabricmc.fabric.api.transfer.v1.storage;

import net.minecraft.core.component.DataComponentPatch;

public interface TransferVariant<O> {

    boolean isBlank();

    O getObject();

    /** The components that set this variant apart from the plain object. */
    DataComponentPatch getComponents();

    default boolean hasComponents() {
        return !getComponents().isEmpty();
    }
}

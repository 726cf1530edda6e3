/*
 * Stand-in for the Fabric API's SlottedStorage: a storage made of numbered slots, each a storage
 * of its own.
 */
package net.fabricmc.fabric.api.transfer.v1.storage;

import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;

public interface SlottedStorage<T> extends Storage<T> {

    int getSlotCount();

    /** The slot of the index, from 0 to getSlotCount() - 1. */
    SingleSlotStorage<T> getSlot(int slot);
}

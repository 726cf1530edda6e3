/*
 * Stand-in for the Fabric API's SingleSlotContainerItemContext: the context of an item in one slot
 * with no overflow; what does not fit in the slot is not taken.
 */
package net.fabricmc.fabric.impl.transfer.context;

import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public final class SingleSlotContainerItemContext implements ContainerItemContext {

    private final SingleSlotStorage<ItemVariant> slot;

    public SingleSlotContainerItemContext(SingleSlotStorage<ItemVariant> slot) {
        this.slot = slot;
    }

    @Override
    public SingleSlotStorage<ItemVariant> getMainSlot() {
        return slot;
    }

    @Override
    public long insertOverflow(ItemVariant variant, long maxAmount, TransactionContext transaction) {
        return 0;
    }
}

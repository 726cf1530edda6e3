/*
 * Stand-in for the Fabric API's ContainerItemContext: where an item sits (a slot of some
 * container), so an item's storage can change the item: extract it, or exchange it for another
 * (an empty bucket for a full one). find asks an item lookup for the API of the item in its main
 * slot, with this context.
 */
package net.fabricmc.fabric.api.transfer.v1.context;

import net.fabricmc.fabric.api.lookup.v1.item.ItemApiLookup;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.impl.transfer.context.SingleSlotContainerItemContext;

public interface ContainerItemContext {

    /** The context of an item in one slot and nowhere else. */
    static ContainerItemContext ofSingleSlot(SingleSlotStorage<ItemVariant> slot) {
        return new SingleSlotContainerItemContext(slot);
    }

    /** The slot the item sits in. */
    SingleSlotStorage<ItemVariant> getMainSlot();

    /** Where what does not fit in the main slot goes; answers how much it took. */
    long insertOverflow(ItemVariant variant, long maxAmount, TransactionContext transaction);

    default ItemVariant getItemVariant() {
        return getMainSlot().getResource();
    }

    default long getAmount() {
        return getMainSlot().getAmount();
    }

    /** Puts items in the main slot, and what does not fit into the overflow. */
    default long insert(ItemVariant variant, long maxAmount, TransactionContext transaction) {
        StoragePreconditions.notBlankNotNegative(variant, maxAmount);
        long inserted = getMainSlot().insert(variant, maxAmount, transaction);
        return inserted < maxAmount ? inserted + insertOverflow(variant, maxAmount - inserted, transaction) : inserted;
    }

    default long extract(ItemVariant variant, long maxAmount, TransactionContext transaction) {
        return getMainSlot().extract(variant, maxAmount, transaction);
    }

    /**
     * Replaces up to {@code maxAmount} of the item with as many of {@code newVariant}, all or
     * nothing: answers how many were replaced.
     */
    default long exchange(ItemVariant newVariant, long maxAmount, TransactionContext transaction) {
        StoragePreconditions.notBlankNotNegative(newVariant, maxAmount);
        ItemVariant current = getItemVariant();
        if (current.isBlank()) {
            return 0;
        }
        try (Transaction nested = Transaction.openNested(transaction)) {
            long extracted = extract(current, maxAmount, nested);
            if (extracted > 0 && insert(newVariant, extracted, nested) == extracted) {
                nested.commit();
                return extracted;
            }
        }
        return 0;
    }

    /** The lookup's API for the item in the main slot, or null. */
    default <A> A find(ItemApiLookup<A, ContainerItemContext> lookup) {
        ItemVariant variant = getItemVariant();
        return variant.isBlank() ? null : lookup.find(variant.toStack((int) Math.min(getAmount(), Integer.MAX_VALUE)), this);
    }
}

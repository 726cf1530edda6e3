/*
 * Stand-in for the Fabric API's SingleStackStorage: a slot holding one item stack, kept by the
 * subclass. The stack is never changed in place: each insert or extract sets a new stack, so the
 * snapshot is the stack itself, and an abort sets the earlier stack back. The slot holds up to the
 * item's maximum stack size.
 */
package net.fabricmc.fabric.api.transfer.v1.item.base;

import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.world.item.ItemStack;

public abstract class SingleStackStorage extends SnapshotParticipant<ItemStack> implements SingleSlotStorage<ItemVariant> {

    /** The stack in the slot. */
    protected abstract ItemStack getStack();

    /** Puts a stack in the slot. */
    protected abstract void setStack(ItemStack stack);

    /** How many of the variant the slot holds at most. */
    protected int getCapacity(ItemVariant variant) {
        return variant.isBlank() ? 64 : variant.toStack(1).getMaxStackSize();
    }

    @Override
    public boolean isResourceBlank() {
        return getStack().isEmpty();
    }

    @Override
    public ItemVariant getResource() {
        return ItemVariant.of(getStack());
    }

    @Override
    public long getAmount() {
        return getStack().getCount();
    }

    @Override
    public long getCapacity() {
        return getCapacity(getResource());
    }

    @Override
    public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
        StoragePreconditions.notBlankNotNegative(resource, maxAmount);
        ItemStack current = getStack();
        if (!current.isEmpty() && !resource.matches(current)) {
            return 0;
        }
        int inserted = (int) Math.min(maxAmount, getCapacity(resource) - current.getCount());
        if (inserted <= 0) {
            return 0;
        }
        updateSnapshots(transaction);
        setStack(current.isEmpty() ? resource.toStack(inserted) : current.copyWithCount(current.getCount() + inserted));
        return inserted;
    }

    @Override
    public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
        StoragePreconditions.notBlankNotNegative(resource, maxAmount);
        ItemStack current = getStack();
        if (current.isEmpty() || !resource.matches(current)) {
            return 0;
        }
        int extracted = (int) Math.min(maxAmount, current.getCount());
        if (extracted <= 0) {
            return 0;
        }
        updateSnapshots(transaction);
        int left = current.getCount() - extracted;
        setStack(left == 0 ? ItemStack.EMPTY : current.copyWithCount(left));
        return extracted;
    }

    @Override
    protected ItemStack createSnapshot() {
        return getStack();
    }

    @Override
    protected void readSnapshot(ItemStack snapshot) {
        setStack(snapshot);
    }
}

/*
 * Wraps the item-handler capability of the item held by a `ContainerItemContext` as a Fabric item
 * storage. `copy` and `handler` produce a one-item copy and its handler. `insert` and `extract`
 * pass a `Move` to `change`, which runs it on the copy with real (non-simulated) calls. `change`
 * then exchanges the altered copy into the context within the caller's transaction, or discards it
 * and returns 0. `Slot` views rebuild the copy on every query, so they always reflect the
 * context's current item.
 */
package io.github.jalberio.fabricated.forge.transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/// The item slots of an item in a {@link ContainerItemContext}: its Forge {@link IItemHandler}
/// wrapped as a Fabric item storage. Each move runs on a copy of one held item, and the changed
/// copy then replaces it through the context.
final class ForgeItemItemStorage implements Storage<ItemVariant> {

    private final ContainerItemContext context;

    ForgeItemItemStorage(ContainerItemContext context) {
        this.context = context;
    }

    // A copy, so a mutated handler never reaches back into the player's stack; actual changes are
    // staged through the context, which swaps the replacement in like any other item change.
    @Nullable
    private static IItemHandler handler(ItemStack copy) {
        return copy.isEmpty() ? null : copy.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
    }

    // A single copy of the held item, or empty when there is none.
    private ItemStack copy() {
        ItemVariant item = context.getItemVariant();
        return item.isBlank() || context.getAmount() < 1 ? ItemStack.EMPTY : item.toStack(1);
    }

    @Override
    public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
        StoragePreconditions.notBlankNotNegative(resource, maxAmount);
        // Filling slots that already hold the resource before empty ones merges into existing
        // stacks instead of spreading across new slots.
        return change(transaction, handler -> {
            int slots = handler.getSlots();
            long inserted = 0;
            // First pass: slots already holding this resource.
            for (int i = 0; i < slots && inserted < maxAmount; i++) {
                var stack = handler.getStackInSlot(i);
                if (!stack.isEmpty() && resource.matches(stack)) {
                    inserted += insert(handler, i, resource, maxAmount - inserted);
                }
            }
            // Second pass: empty slots.
            for (int i = 0; i < slots && inserted < maxAmount; i++) {
                if (handler.getStackInSlot(i).isEmpty()) inserted += insert(handler, i, resource, maxAmount - inserted);
            }
            return inserted;
        });
    }

    private static long insert(IItemHandler handler, int slot, ItemVariant resource, long maxAmount) {
        // The slot limit also keeps the request within an int. For example, maxAmount 100 and
        // limit 64 ask for 64; if 10 come back, 54 were inserted.
        int asked = (int) Math.min(maxAmount, handler.getSlotLimit(slot));
        if (asked <= 0) return 0;
        var left = handler.insertItem(slot, resource.toStack(asked), false);
        return Math.max(asked - left.getCount(), 0); // never negative, even if the handler returns more than it was given
    }

    @Override
    public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
        StoragePreconditions.notBlankNotNegative(resource, maxAmount);
        return change(transaction, handler -> {
            int slots = handler.getSlots();
            long extracted = 0;
            for (int i = 0; i < slots && extracted < maxAmount; i++) {
                long taken = extract(handler, i, resource, maxAmount - extracted);
                // A slot that hands over the wrong item aborts the whole move with 0, so `change`
                // stages nothing and the copy is dropped.
                if (taken < 0) return 0;
                extracted += taken;
            }
            return extracted;
        });
    }

    // Returns -1 when the handler hands over a different item than the one it showed.
    private static long extract(IItemHandler handler, int slot, ItemVariant resource, long maxAmount) {
        var stack = handler.getStackInSlot(slot);
        if (stack.isEmpty() || !resource.matches(stack)) return 0;
        // The cast cannot overflow because the amount is capped by the stack's int count.
        var taken = handler.extractItem(slot, (int) Math.min(maxAmount, stack.getCount()), false);
        if (taken.isEmpty()) return 0;
        return resource.matches(taken) ? taken.getCount() : -1;
    }

    private long change(TransactionContext transaction, Move move) {
        ItemVariant before = context.getItemVariant();
        ItemStack copy = copy();
        IItemHandler handler = handler(copy);
        if (handler == null) return 0;

        long moved = move.run(handler);
        // The handler may have altered the copy's count, and only a single item can be exchanged.
        if (moved <= 0 || copy.getCount() != 1) return 0;
        ItemVariant after = ItemVariant.of(copy);
        // An unchanged item means the move left no trace that the context could stage, so it
        // counts as nothing.
        if (after.equals(before) || context.exchange(after, 1, transaction) != 1) return 0;
        return moved;
    }

    @Override
    public Iterator<StorageView<ItemVariant>> iterator() {
        IItemHandler handler = handler(copy());
        if (handler == null) return Collections.emptyIterator();
        int slots = handler.getSlots();
        List<StorageView<ItemVariant>> views = new ArrayList<>(slots);
        for (int i = 0; i < slots; i++) views.add(new Slot(i));
        return views.iterator();
    }

    @FunctionalInterface
    private interface Move {
        long run(IItemHandler handler);
    }

    // One slot of the held item's handler.
    private final class Slot implements StorageView<ItemVariant> {

        private final int index;

        Slot(int index) {
            this.index = index;
        }

        private ItemStack held() {
            IItemHandler handler = handler(copy());
            return handler == null || index >= handler.getSlots()
                    ? ItemStack.EMPTY
                    : handler.getStackInSlot(index);
        }

        @Override
        public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            StoragePreconditions.notBlankNotNegative(resource, maxAmount);
            return change(transaction, handler ->
                    index < handler.getSlots() ? Math.max(ForgeItemItemStorage.extract(handler, index, resource, maxAmount), 0) : 0);
        }

        @Override
        public boolean isResourceBlank() {
            return held().isEmpty();
        }

        @Override
        public ItemVariant getResource() {
            ItemStack held = held();
            return held.isEmpty() ? ItemVariant.blank() : ItemVariant.of(held);
        }

        @Override
        public long getAmount() {
            return held().getCount();
        }

        @Override
        public long getCapacity() {
            ItemStack copy = copy();
            var handler = handler(copy);
            if (handler == null || index >= handler.getSlots()) return 0;
            var held = handler.getStackInSlot(index);
            int limit = handler.getSlotLimit(index);
            // An empty slot reports the handler's limit; otherwise the held stack's own maximum
            // also applies. For example, a limit of 64 holding an item that stacks to 16 gives 16.
            return held.isEmpty() ? limit : Math.min(limit, held.getMaxStackSize());
        }
    }
}

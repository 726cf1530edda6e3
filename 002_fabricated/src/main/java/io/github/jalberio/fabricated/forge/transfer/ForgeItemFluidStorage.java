/*
 * Wraps the fluid capability of the item held by a `ContainerItemContext` as a Fabric fluid
 * storage. `handler()` builds a fresh one-item copy and its handler on every call. `insert` and
 * `extract` run real fills and drains on that copy, then `replace` stages the resulting container
 * through the context within the caller's transaction. An abort therefore only has to undo the
 * context's change, and the copy is discarded. Views also rebuild the handler on each query, so
 * they follow the context's current item.
 */
package io.github.jalberio.fabricated.forge.transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;

import org.jetbrains.annotations.Nullable;

/// The fluid tanks of an item in a {@link ContainerItemContext}: its Forge {@link IFluidHandlerItem}
/// wrapped as a Fabric fluid storage, working on one item at a time. Each move runs on a copy of
/// the item, and the resulting container then replaces one held item through the context.
final class ForgeItemFluidStorage implements Storage<FluidVariant> {

    private final ContainerItemContext context;

    ForgeItemFluidStorage(ContainerItemContext context) {
        this.context = context;
    }

    @Nullable
    private IFluidHandlerItem handler() {
        ItemVariant item = context.getItemVariant();
        // With no item held, callers return 0 or an empty iterator.
        if (item.isBlank() || context.getAmount() < 1) return null;
        // Only one item is copied even when the context holds several, because a single item is
        // exchanged afterwards.
        return item.toStack(1).getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).orElse(null);
    }

    @Override
    public long insert(FluidVariant resource, long maxAmount, TransactionContext transaction) {
        StoragePreconditions.notBlankNotNegative(resource, maxAmount);
        // When the request converts to zero millibuckets, nothing is attempted.
        int millibuckets = FluidUnits.millibuckets(maxAmount);
        IFluidHandlerItem handler = FluidUnits.crosses(resource) ? handler() : null;
        if (handler == null || millibuckets == 0) return 0;

        // The handler works on a copy, so executing here is safe; nothing counts unless the swap succeeds.
        int filled = handler.fill(FluidUnits.stack(resource, millibuckets), IFluidHandler.FluidAction.EXECUTE);
        // A handler that reports filling more than it was given is refused, as is any move whose
        // container cannot be swapped in.
        if (filled <= 0 || filled > millibuckets || !replace(handler, transaction)) return 0;
        return filled * 81L;
    }

    @Override
    public long extract(FluidVariant resource, long maxAmount, TransactionContext transaction) {
        StoragePreconditions.notBlankNotNegative(resource, maxAmount);
        int millibuckets = FluidUnits.millibuckets(maxAmount);
        IFluidHandlerItem handler = FluidUnits.crosses(resource) ? handler() : null;
        if (handler == null || millibuckets == 0) return 0;

        FluidStack drained = handler.drain(
                FluidUnits.stack(resource, millibuckets), IFluidHandler.FluidAction.EXECUTE);
        // The drained stack must be no larger than the request, must pass `FluidUnits.crosses`,
        // and must be the requested fluid before the swap is staged.
        if (drained.isEmpty() || drained.getAmount() > millibuckets || !FluidUnits.crosses(drained)
                || !FluidUnits.variant(drained).equals(resource)) {
            return 0;
        }
        if (!replace(handler, transaction)) return 0;
        return drained.getAmount() * 81L;
    }

    // Swaps one held item for the handler's container, or removes it when the container is empty.
    // Fails unless the container is a single item that differs from the held one.
    private boolean replace(IFluidHandlerItem handler, TransactionContext transaction) {
        ItemVariant before = context.getItemVariant();
        ItemStack result = handler.getContainer();
        // An empty container means the item was used up, so one item is extracted rather than
        // exchanged.
        if (result.isEmpty()) return context.extract(before, 1, transaction) == 1;
        ItemVariant after = ItemVariant.of(result);
        // A container equal to the held item would leave no trace in the context, so the move is
        // refused.
        return result.getCount() == 1 && !after.equals(before) && context.exchange(after, 1, transaction) == 1;
    }

    @Override
    public Iterator<StorageView<FluidVariant>> iterator() {
        // The tank count is fixed here, but each `Tank` rechecks its index against a freshly built
        // handler.
        IFluidHandlerItem handler = handler();
        if (handler == null) return Collections.emptyIterator();
        int tanks = handler.getTanks();
        List<StorageView<FluidVariant>> views = new ArrayList<>(tanks);
        for (int i = 0; i < tanks; i++) views.add(new Tank(i));
        return views.iterator();
    }

    private final class Tank implements StorageView<FluidVariant> {

        private final int index;

        Tank(int index) {
            this.index = index;
        }

        private FluidStack fluid() {
            IFluidHandlerItem handler = handler();
            // An index past the current tank count, for example after the held item changed, reads
            // as empty.
            return handler == null || index >= handler.getTanks() ? FluidStack.EMPTY : handler.getFluidInTank(index);
        }

        @Override
        public long extract(FluidVariant resource, long maxAmount, TransactionContext transaction) {
            // A matching tank forwards to the whole-item extract, so its drain is not limited to
            // this tank.
            return resource.equals(getResource()) ? ForgeItemFluidStorage.this.extract(resource, maxAmount, transaction) : 0;
        }

        @Override
        public boolean isResourceBlank() {
            return fluid().isEmpty();
        }

        @Override
        public FluidVariant getResource() {
            return FluidUnits.variant(fluid());
        }

        @Override
        public long getAmount() {
            return fluid().getAmount() * 81L;
        }

        @Override
        public long getCapacity() {
            IFluidHandlerItem handler = handler();
            return handler == null || index >= handler.getTanks() ? 0 : handler.getTankCapacity(index) * 81L;
        }
    }
}

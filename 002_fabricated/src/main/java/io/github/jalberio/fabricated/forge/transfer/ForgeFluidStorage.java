/*
 * Presents a Forge fluid handler to Fabric as one storage that stages changes and applies them
 * only when the transaction commits. `of` returns one shared wrapper per handler, so every caller
 * in a transaction sees and adds to the same staged `variant` and `delta`. `insert` and `extract`
 * simulate against the handler's unchanged contents, counting what is already staged, and keep
 * only the new part. `SnapshotParticipant` saves and restores that pair as nested transactions
 * open and abort. `onFinalCommit` performs the one real fill or drain.
 */
package io.github.jalberio.fabricated.forge.transfer;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// A plain Forge {@link IFluidHandler} presented to Fabric as a single fluid storage, whatever its
/// tank layout. Moves are only simulated during the transaction and staged as a net delta of one
/// fluid; once the enclosing transaction commits, that delta is applied in one call.
final class ForgeFluidStorage extends SnapshotParticipant<ForgeFluidStorage.Pending> implements Storage<FluidVariant> {

    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");
    /**
     * Weak keys and values let repeated lookups for a live handler return the same wrapper, so
     * staged state is shared, while neither side is kept alive by the map.
     */
    private static final Map<IFluidHandler, ForgeFluidStorage> STORAGES =
            new MapMaker().weakKeys().weakValues().makeMap();
    /**
     * Names of handler classes already warned about, so each class logs at most once.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    final IFluidHandler handler;
    private FluidVariant variant = FluidVariant.blank();
    /**
     * Staged amount in millibuckets: positive is a pending fill, negative a pending drain, zero
     * nothing pending.
     */
    private long delta;

    private ForgeFluidStorage(IFluidHandler handler) {
        this.handler = handler;
    }

    static ForgeFluidStorage of(IFluidHandler handler) {
        return STORAGES.computeIfAbsent(handler, ForgeFluidStorage::new);
    }

    record Pending(FluidVariant variant, long delta) {}

    @Override
    public long insert(FluidVariant resource, long maxAmount, TransactionContext transaction) {
        StoragePreconditions.notBlankNotNegative(resource, maxAmount);
        // A negative delta is a staged drain; the staged change only goes one way and holds one fluid.
        if (!FluidUnits.crosses(resource) || delta < 0 || (delta > 0 && !resource.equals(variant))) return 0;
        // The handler still holds its pre-transaction contents, so the simulated fill covers both
        // the staged amount and the new request. For example, with delta 100 and maxAmount 8100
        // (100 mB), total is 200; a simulated fill of 150 yields actual 50, which returns 4050.
        long total = maxAmount / 81L + delta;
        int simulated = (int) Math.min(total, Integer.MAX_VALUE);
        // A request under 81 units divides to 0 mB, which leaves total equal to delta, so nothing
        // is added.
        if (simulated <= delta) return 0;
        // fill() takes an int of mB, so the request is clamped to an int; `maxAmount` bounds the result.
        long actual = handler.fill(FluidUnits.stack(resource, simulated), IFluidHandler.FluidAction.SIMULATE) - delta;
        actual = Math.min(actual, maxAmount / 81L);
        if (actual <= 0) return 0;
        // The snapshot must be taken before delta changes, or an abort could not restore it.
        updateSnapshots(transaction);
        delta += actual;
        variant = resource;
        return actual * 81L;
    }

    @Override
    public long extract(FluidVariant resource, long maxAmount, TransactionContext transaction) {
        StoragePreconditions.notBlankNotNegative(resource, maxAmount);
        // A positive delta is a staged fill; see insert().
        if (!FluidUnits.crosses(resource) || delta > 0 || (delta < 0 && !resource.equals(variant))) return 0;
        // Because delta is negative here, subtracting it adds the already staged drain to the
        // request.
        long total = maxAmount / 81L - delta;
        int simulated = (int) Math.min(total, Integer.MAX_VALUE);
        if (simulated <= -delta) return 0;
        FluidStack drained = handler.drain(FluidUnits.stack(resource, simulated), IFluidHandler.FluidAction.SIMULATE);
        // A drain by stack can return another fluid, so the result is checked against the
        // requested variant.
        if (drained.isEmpty() || !FluidUnits.variant(drained).equals(resource)) return 0;
        // For example, with delta -100 and maxAmount 8100, total is 200; draining 150 gives actual
        // 50.
        long actual = drained.getAmount() + delta; // delta is negative
        actual = Math.min(actual, maxAmount / 81L);
        if (actual <= 0) return 0;
        updateSnapshots(transaction);
        delta -= actual;
        variant = resource;
        return actual * 81L;
    }

    @Override
    public Iterator<StorageView<FluidVariant>> iterator() {
        // Views read the handler's live tanks, so they do not show amounts staged in an open
        // transaction.
        int tanks = handler.getTanks();
        List<StorageView<FluidVariant>> views = new ArrayList<>(tanks);
        for (int i = 0; i < tanks; i++) views.add(new Tank(i));
        return views.iterator();
    }

    @Override
    protected Pending createSnapshot() {
        return new Pending(variant, delta);
    }

    @Override
    protected void readSnapshot(Pending snapshot) {
        variant = snapshot.variant();
        delta = snapshot.delta();
    }

    @Override
    protected void onFinalCommit() {
        // State is cleared first, so the next transaction starts blank whatever the handler does
        // below.
        FluidVariant moved = variant;
        long amount = delta;
        variant = FluidVariant.blank();
        delta = 0;

        if (amount > 0) {
            // The cast holds because delta stays within the int that was simulated. A shortfall
            // can only be logged, since the transaction has already committed.
            if (handler.fill(FluidUnits.stack(moved, (int) amount), IFluidHandler.FluidAction.EXECUTE) < amount)
                warn("took less fluid");
        } else if (amount < 0
                && handler.drain(FluidUnits.stack(moved, (int) -amount), IFluidHandler.FluidAction.EXECUTE)
                        .getAmount() < -amount) {
            warn("gave less fluid");
        }
    }

    private void warn(String what) {
        if (WARNED.add(handler.getClass().getName())) {
            LOGGER.warn("Forge fluid handler {} {} than it said it would when simulating; Fabric's transaction had already committed",
                    handler.getClass().getName(), what);
        }
    }

    private final class Tank implements StorageView<FluidVariant> {

        private final int index;

        Tank(int index) {
            this.index = index;
        }

        @Override
        public long extract(FluidVariant resource, long maxAmount, TransactionContext transaction) {
            // A matching tank forwards to the handler-wide extract, so the amount is not limited
            // to this tank.
            return resource.equals(getResource()) ? ForgeFluidStorage.this.extract(resource, maxAmount, transaction) : 0;
        }

        @Override
        public boolean isResourceBlank() {
            return handler.getFluidInTank(index).isEmpty();
        }

        @Override
        public FluidVariant getResource() {
            return FluidUnits.variant(handler.getFluidInTank(index));
        }

        @Override
        public long getAmount() {
            return handler.getFluidInTank(index).getAmount() * 81L;
        }

        @Override
        public long getCapacity() {
            return handler.getTankCapacity(index) * 81L;
        }
    }
}

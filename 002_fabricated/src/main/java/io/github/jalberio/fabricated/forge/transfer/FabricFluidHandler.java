/*
 * Adapts a Fabric fluid storage to Forge's fluid handler, converting between Forge millibuckets
 * and Fabric droplets through FluidUnits. Tanks map to slots of a slotted storage, or else to the
 * storage's views in iteration order. fill and both drain variants go through move, which runs in
 * a FabricTransactions transaction and only ever reports whole millibuckets. Forge stacks with a
 * tag, and Fabric variants with components, are refused rather than converted with data lost.
 */
package io.github.jalberio.fabricated.forge.transfer;

import java.util.Iterator;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.SlottedStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/** Exposes a Fabric fluid storage as a Forge fluid handler. */
final class FabricFluidHandler implements IFluidHandler {
	final Storage<FluidVariant> storage;

	FabricFluidHandler(Storage<FluidVariant> storage) {
		this.storage = storage;
	}

	@Override
	public int getTanks() {
		// A slotted storage reports its own slot count. Any other storage is counted by walking
		// its views, and at least one tank is reported, so an empty storage still shows one tank.
		if (storage instanceof SlottedStorage<FluidVariant> slotted) return slotted.getSlotCount();
		int size = 0;
		for (StorageView<FluidVariant> ignored : storage) size++;
		return Math.max(size, 1);
	}

	private @Nullable StorageView<FluidVariant> view(int tank) {
		if (storage instanceof SlottedStorage<FluidVariant> slotted) return tank >= 0 && tank < slotted.getSlotCount() ? slotted.getSlot(tank) : null;
		int i = 0;
		// For a storage that is not slotted, every lookup walks the views from the start, so tank
		// n costs n steps. An index outside the views yields null.
		for (StorageView<FluidVariant> view : storage) if (i++ == tank) return view;
		return null;
	}

	@Override
	public FluidStack getFluidInTank(int tank) {
		StorageView<FluidVariant> view = view(tank);
		// Less than one millibucket, for example 80 droplets, would round down to zero and is
		// reported as an empty tank.
		if (view == null || view.isResourceBlank() || view.getAmount() < FluidUnits.DROPLETS) return FluidStack.EMPTY;
		return FluidUnits.stack(view.getResource(), FluidUnits.millibuckets(view.getAmount()));
	}

	@Override
	public int getTankCapacity(int tank) {
		StorageView<FluidVariant> view = view(tank);
		return view == null ? 0 : FluidUnits.millibuckets(view.getCapacity());
	}

	@Override
	public boolean isFluidValid(int tank, FluidStack stack) {
		// Every fluid is accepted here, whatever the tank; whether a fluid actually fits is only
		// found out when fill moves it.
		return true;
	}

	@Override
	public int fill(FluidStack resource, FluidAction action) {
		// Tagged stacks cannot be expressed as a Fabric variant, so nothing is filled rather than
		// inserting the fluid with its tag dropped.
		if (resource.isEmpty() || !FluidUnits.crosses(resource)) return 0;
		return (int) move(storage::insert, FluidUnits.variant(resource), resource.getAmount(), action.simulate());
	}

	@Override
	public FluidStack drain(FluidStack resource, FluidAction action) {
		if (resource.isEmpty() || !FluidUnits.crosses(resource)) return FluidStack.EMPTY;
		long drained = move(storage::extract, FluidUnits.variant(resource), resource.getAmount(), action.simulate());
		// The drained stack is built from the requested resource, so it keeps the caller's fluid,
		// even a flowing one that variant mapped to its source for the extraction.
		return drained == 0 ? FluidStack.EMPTY : new FluidStack(resource, (int) drained);
	}

	@Override
	public FluidStack drain(int maxDrain, FluidAction action) {
		if (maxDrain <= 0) return FluidStack.EMPTY;
		Iterator<StorageView<FluidVariant>> views = storage.nonEmptyViews().iterator();
		if (!views.hasNext()) return FluidStack.EMPTY;
		// Only the fluid of the first non-empty view is drained, even when other views hold
		// different fluids.
		FluidVariant variant = views.next().getResource();
		if (!FluidUnits.crosses(variant)) return FluidStack.EMPTY; // the returned stack would drop the variant's components
		long drained = move(storage::extract, variant, maxDrain, action.simulate());
		return drained == 0 ? FluidStack.EMPTY : FluidUnits.stack(variant, (int) drained);
	}

	@FunctionalInterface
	private interface Move {
		long apply(FluidVariant variant, long droplets, Transaction transaction);
	}

	/**
	 * Moves whole millibuckets. If the storage moves an amount of droplets that is not a whole number
	 * of millibuckets, that attempt is rolled back and the largest whole amount below it is retried in
	 * a fresh nested transaction.
	 */
	private static long move(Move move, FluidVariant variant, int millibuckets, boolean simulate) {
		// Passing no stands check here means a transfer is never undone for the container's sake;
		// simulate decides alone whether the outer result commits.
		return FabricTransactions.run(simulate, transaction -> {
			long droplets;
			try (Transaction attempt = Transaction.openNested(transaction)) {
				// The int is multiplied by a long constant, so the droplet amount is computed in
				// long arithmetic and does not overflow.
				droplets = move.apply(variant, millibuckets * FluidUnits.DROPLETS, attempt);
				// For example, 10 mB asks for 810 droplets. If the storage moves 500, then 500 %
				// 81 = 14, so this attempt is rolled back when it closes.
				if (droplets % FluidUnits.DROPLETS == 0) {
					attempt.commit();
					return droplets / FluidUnits.DROPLETS;
				}
			}
			// Continuing the example: whole is 500 − 14 = 486 droplets, or 6 mB, which is retried
			// on its own. Moving under 81 droplets gives whole = 0, and the result is nothing
			// moved.
			long whole = droplets - droplets % FluidUnits.DROPLETS;
			if (whole == 0) return 0;
			try (Transaction attempt = Transaction.openNested(transaction)) {
				// The retry must move exactly the rounded amount; if the storage moves anything
				// else, the whole transfer reports zero.
				if (move.apply(variant, whole, attempt) != whole) return 0; // the uncommitted attempt rolls back on close
				attempt.commit();
				return whole / FluidUnits.DROPLETS;
			}
		});
	}
}

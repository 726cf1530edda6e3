/*
 * Gives a Fabric fluid-container item a Forge item fluid handler. The stack lives in a
 * ContainerSlot wrapped in a single-slot context, so Fabric code that swaps or edits the item
 * writes into that slot. Every call looks up the item's fluid storage afresh and delegates to a
 * new FabricFluidHandler, or to Forge's empty handler when the current item has none.
 */
package io.github.jalberio.fabricated.forge.transfer;

import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.templates.EmptyFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Exposes the fluid storage of a Fabric container item as a Forge item fluid handler.
 * <p>
 * The item is held in a {@link ContainerSlot} behind a single-slot context, so
 * {@link #getContainer} reflects operations performed through this handler.
 */
final class FabricItemFluidHandler implements IFluidHandlerItem {
	private final ContainerSlot slot;
	private final ContainerItemContext context;

	FabricItemFluidHandler(ItemStack container) {
		slot = new ContainerSlot(container);
		context = ContainerItemContext.ofSingleSlot(slot);
	}

	/**
	 * The lookup runs against the slot's current stack, so after an operation changes the item,
	 * the storage found is the new item's, or null.
	 */
	@Nullable Storage<FluidVariant> storage() {
		return context.find(FluidStorage.ITEM);
	}

	private IFluidHandler handler() {
		Storage<FluidVariant> storage = storage();
		// A fresh adapter per call holds no state of its own, so nothing cached can outlive a
		// change of item in the slot.
		return storage == null ? EmptyFluidHandler.INSTANCE : new FabricFluidHandler(storage);
	}

	@Override
	public ItemStack getContainer() {
		// After a committed transfer this is either the original instance, updated in place when
		// the item stayed the same, or the different stack the transfer left in the slot.
		return slot.stack();
	}

	@Override
	public int getTanks() {
		return handler().getTanks();
	}

	@Override
	public FluidStack getFluidInTank(int tank) {
		return handler().getFluidInTank(tank);
	}

	@Override
	public int getTankCapacity(int tank) {
		return handler().getTankCapacity(tank);
	}

	@Override
	public boolean isFluidValid(int tank, FluidStack stack) {
		return handler().isFluidValid(tank, stack);
	}

	@Override
	public int fill(FluidStack resource, FluidAction action) {
		return handler().fill(resource, action);
	}

	@Override
	public FluidStack drain(FluidStack resource, FluidAction action) {
		return handler().drain(resource, action);
	}

	@Override
	public FluidStack drain(int maxDrain, FluidAction action) {
		return handler().drain(maxDrain, action);
	}
}

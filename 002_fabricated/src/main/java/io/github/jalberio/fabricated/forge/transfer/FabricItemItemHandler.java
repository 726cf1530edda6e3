/*
 * Gives a Fabric item-container item a Forge item handler. The stack sits in a ContainerSlot
 * behind a single-slot context. Each call looks up the item's item storage afresh and delegates to
 * a new FabricItemHandler, which is given the slot's holdsContainer check. A transfer that moved
 * something is therefore rolled back if it left a different item, or a different count, in the
 * slot, and Forge's empty handler stands in when no storage is found.
 */
package io.github.jalberio.fabricated.forge.transfer;

import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.EmptyHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Exposes the item storage of a Fabric container item as a Forge item handler.
 * <p>
 * The item is held in a {@link ContainerSlot} behind a single-slot context; transfers that move
 * something are undone when the slot no longer holds the container.
 */
final class FabricItemItemHandler implements IItemHandler {
	private final ContainerItemContext context;
	private final BooleanSupplier holdsContainer;

	FabricItemItemHandler(ItemStack container) {
		ContainerSlot slot = new ContainerSlot(container);
		context = ContainerItemContext.ofSingleSlot(slot);
		// Only the check is kept, not the slot: the context keeps the slot alive, and the check
		// reads its live stack at the moment each transfer finishes.
		holdsContainer = slot::holdsContainer;
	}

	@Nullable Storage<ItemVariant> storage() {
		// The lookup follows the slot's current stack, so it can find a different storage, or
		// none, after the item changes.
		return context.find(ItemStorage.ITEM);
	}

	private IItemHandler handler() {
		Storage<ItemVariant> storage = storage();
		return storage == null ? EmptyHandler.INSTANCE : new FabricItemHandler(storage, holdsContainer);
	}

	@Override
	public int getSlots() {
		return handler().getSlots();
	}

	@Override
	public ItemStack getStackInSlot(int slot) {
		return handler().getStackInSlot(slot);
	}

	@Override
	public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
		return handler().insertItem(slot, stack, simulate);
	}

	@Override
	public ItemStack extractItem(int slot, int amount, boolean simulate) {
		return handler().extractItem(slot, amount, simulate);
	}

	@Override
	public int getSlotLimit(int slot) {
		return handler().getSlotLimit(slot);
	}

	@Override
	public boolean isItemValid(int slot, ItemStack stack) {
		return handler().isItemValid(slot, stack);
	}
}

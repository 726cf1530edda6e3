/*
 * Adapts a Fabric item storage to Forge's item handler. Slots map to a slotted storage's slots, or
 * else to the storage's views for reading and to the whole storage at slot 0 for insertion.
 * Transfers run through FabricTransactions, which undoes a transfer that moved something once the
 * stands check fails. Amounts and capacities are clamped to int for Forge, and extraction is
 * capped at the item's stack size.
 */
package io.github.jalberio.fabricated.forge.transfer;

import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.SlottedStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/** Exposes a Fabric item storage as a Forge item handler. */
final class FabricItemHandler implements IItemHandler {
	final Storage<ItemVariant> storage;
	/**
	 * Whether the container the storage was found on still stands. A transfer that moved something
	 * while it does not is undone. Defaults to always.
	 */
	private final BooleanSupplier stands;

	FabricItemHandler(Storage<ItemVariant> storage) {
		this(storage, FabricTransactions.ALWAYS);
	}

	FabricItemHandler(Storage<ItemVariant> storage, BooleanSupplier stands) {
		this.storage = storage;
		this.stands = stands;
	}

	@Override
	public int getSlots() {
		// A storage that is not slotted is counted by walking its views, with at least one slot
		// reported, so insertion at slot 0 stays reachable even when the storage is empty.
		if (storage instanceof SlottedStorage<ItemVariant> slotted) return slotted.getSlotCount();
		int size = 0;
		for (StorageView<ItemVariant> ignored : storage) size++;
		return Math.max(size, 1);
	}

	private @Nullable StorageView<ItemVariant> view(int slot) {
		if (storage instanceof SlottedStorage<ItemVariant> slotted) return slot >= 0 && slot < slotted.getSlotCount() ? slotted.getSlot(slot) : null;
		int i = 0;
		// Views are walked in iteration order for each call, so slot n costs n steps. A slot past
		// the last view yields null.
		for (StorageView<ItemVariant> view : storage) if (i++ == slot) return view;
		return null;
	}

	/**
	 * The storage to insert into for one slot: a slotted storage's own slot, otherwise the whole
	 * storage at slot 0. Null marks a slot the storage does not have.
	 */
	private @Nullable Storage<ItemVariant> target(int slot) {
		if (storage instanceof SlottedStorage<ItemVariant> slotted) return slot >= 0 && slot < slotted.getSlotCount() ? slotted.getSlot(slot) : null;
		// A storage without slots takes insertions only at slot 0, and decides for itself where
		// the items go.
		return slot == 0 ? storage : null;
	}

	@Override
	public ItemStack getStackInSlot(int slot) {
		StorageView<ItemVariant> view = view(slot);
		if (view == null || view.isResourceBlank()) return ItemStack.EMPTY;
		// Amounts above Integer.MAX_VALUE are clamped, so a storage holding more than that reports
		// a stack of exactly Integer.MAX_VALUE.
		return view.getResource().toStack((int) Math.min(view.getAmount(), Integer.MAX_VALUE));
	}

	@Override
	public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
		if (stack.isEmpty()) return ItemStack.EMPTY;
		Storage<ItemVariant> target = target(slot);
		// A slot the storage lacks leaves the whole stack as the remainder, as the Forge contract
		// expects for a refused insert.
		if (target == null) return stack;
		ItemVariant variant = ItemVariant.of(stack);
		long inserted = FabricTransactions.run(simulate, transaction -> target.insert(variant, stack.getCount(), transaction), stands);
		if (inserted == 0) return stack;
		// For example, offering 64 and inserting 40 returns a copy with 24. The caller's stack
		// itself is never changed.
		return inserted >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - (int) inserted);
	}

	@Override
	public ItemStack extractItem(int slot, int amount, boolean simulate) {
		if (amount <= 0) return ItemStack.EMPTY;
		StorageView<ItemVariant> view = view(slot);
		if (view == null || view.isResourceBlank()) return ItemStack.EMPTY;
		ItemVariant variant = view.getResource();
		// The request is capped at the item's maximum stack size: asking for 100 of an item that
		// stacks to 16 extracts at most 16.
		int max = Math.min(amount, variant.toStack(1).getMaxStackSize());
		// Extraction goes through the view, so for a storage without slots, a slot index addresses
		// the view at that position rather than slot 0.
		long extracted = FabricTransactions.run(simulate, transaction -> view.extract(variant, max, transaction), stands);
		return extracted == 0 ? ItemStack.EMPTY : variant.toStack((int) extracted);
	}

	// The capacity is clamped to an int for Forge's interface.
	@Override
	public int getSlotLimit(int slot) {
		StorageView<ItemVariant> view = view(slot);
		// A slot the storage lacks reports 64.
		return view == null ? 64 : (int) Math.min(view.getCapacity(), Integer.MAX_VALUE);
	}

	@Override
	public boolean isItemValid(int slot, ItemStack stack) {
		Storage<ItemVariant> target = target(slot);
		// Only whether the target supports insertion at all is checked; the stack is not
		// consulted, so a true here does not promise the stack will be accepted.
		return target != null && target.supportsInsertion();
	}
}

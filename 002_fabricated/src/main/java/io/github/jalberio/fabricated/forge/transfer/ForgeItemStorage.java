/*
 * Presents a Forge IItemHandler as a Fabric slotted item storage, with one shared wrapper per
 * handler object so every lookup of the same handler sees the same pending transaction state.
 * Whole-storage insert and extract walk the lazily created Slot objects; each Slot records its net
 * change as a signed delta that is checked by simulated handler calls but not applied.
 * SnapshotParticipant saves and restores that delta as nested transactions open, abort or commit.
 * Only onFinalCommit calls the handler for real, and any shortfall there is logged once per
 * handler class.
 */
package io.github.jalberio.fabricated.forge.transfer;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.SlottedStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each slot's changes within a transaction as a pending delta, checked by
 * simulating against the Forge handler; the real handler is touched only at the
 * final commit.
 */
final class ForgeItemStorage implements SlottedStorage<ItemVariant> {
	private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

	/**
	 * Weak keys make Guava compare handlers by identity, and weak values let a wrapper be
	 * collected once nothing refers to it. The level and position come from whichever caller
	 * created the entry first.
	 */
	private static final Map<IItemHandler, ForgeItemStorage> STORAGES = new MapMaker().weakKeys().weakValues().makeMap();
	/**
	 * Handler class names already warned about, so each class produces at most one warning.
	 */
	private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

	final IItemHandler handler;
	private final Level level;
	private final BlockPos pos;
	/**
	 * Slots are kept, not rebuilt per call, because each Slot holds the pending delta of the open
	 * transaction.
	 */
	private final List<Slot> slots = new ArrayList<>();

	private ForgeItemStorage(IItemHandler handler, Level level, BlockPos pos) {
		this.handler = handler;
		this.level = level;
		this.pos = pos.immutable();
	}

	static ForgeItemStorage of(IItemHandler handler, Level level, BlockPos pos) {
		// Returning the existing wrapper keeps one set of slot deltas per handler; separate
		// wrappers would each simulate against the untouched handler and could promise the same
		// room or items twice.
		return STORAGES.computeIfAbsent(handler, key -> new ForgeItemStorage(key, level, pos));
	}

	@Override
	public int getSlotCount() {
		return handler.getSlots();
	}

	@Override
	public SingleSlotStorage<ItemVariant> getSlot(int slot) {
		// The bound is the handler's current slot count, while the slots list may already be
		// longer if the handler has shrunk.
		if (slot < 0 || slot >= handler.getSlots()) {
			throw new IndexOutOfBoundsException(slot);
		}

		return slot(slot);
	}

	private Slot slot(int index) {
		// Grows the list up to the index on demand; locking keeps two threads from appending Slots
		// with the same index.
		synchronized (slots) {
			while (slots.size() <= index) {
				slots.add(new Slot(slots.size()));
			}

			return slots.get(index);
		}
	}

	@Override
	public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
		StoragePreconditions.notBlankNotNegative(resource, maxAmount);
		int count = handler.getSlots();
		long moved = 0;

		// Stack onto compatible slots first, only then open an empty one.
		for (int index = 0; index < count && moved < maxAmount; index++) {
			Slot slot = slot(index);

			if (slot.getAmount() > 0 && slot.getResource().equals(resource)) {
				moved += slot.insert(resource, maxAmount - moved, transaction);
			}
		}

		// A slot counts as empty here when its real count plus pending delta is zero, so a slot
		// drained earlier in the same transaction is not reused, since Slot.insert refuses any
		// slot with a negative delta.
		for (int index = 0; index < count && moved < maxAmount; index++) {
			Slot slot = slot(index);

			if (slot.getAmount() == 0) {
				moved += slot.insert(resource, maxAmount - moved, transaction);
			}
		}

		return moved;
	}

	@Override
	public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
		StoragePreconditions.notBlankNotNegative(resource, maxAmount);
		int count = handler.getSlots();
		long moved = 0;

		// Every slot is tried in order; Slot.extract returns 0 for slots that hold another item or
		// have a pending insert.
		for (int index = 0; index < count && moved < maxAmount; index++) {
			moved += slot(index).extract(resource, maxAmount - moved, transaction);
		}

		return moved;
	}

	@Override
	public Iterator<StorageView<ItemVariant>> iterator() {
		int count = handler.getSlots();
		List<StorageView<ItemVariant>> views = new ArrayList<>(count);

		for (int index = 0; index < count; index++) {
			views.add(slot(index));
		}

		return views.iterator();
	}

	private void warn(String what) {
		// Set.add returns false for a class already seen, which suppresses repeat warnings.
		if (WARNED.add(handler.getClass().getName())) {
			LOGGER.warn("Forge item handler {} at {} {} than it said it would when simulating; Fabric's transaction had already committed",
					handler.getClass().getName(), pos, what);
		}
	}

	/**
	 * Snapshot of a slot's pending resource and signed delta.
	 */
	private record Pending(ItemVariant variant, long delta) {
	}

	private final class Slot extends SnapshotParticipant<Pending> implements SingleSlotStorage<ItemVariant> {
		private final int index;

		private ItemVariant variant = ItemVariant.blank();
		/**
		 * Positive means items waiting to be inserted, negative means items waiting to be
		 * extracted; a slot never holds both in one transaction.
		 */
		private long delta;

		Slot(int index) {
			this.index = index;
		}

		@Override
		public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
			StoragePreconditions.notBlankNotNegative(resource, maxAmount);

			// An extraction is pending, or a different item is already waiting to go in.
			if (delta < 0 || (delta > 0 && !resource.equals(variant))) {
				return 0;
			}

			ItemStack current = handler.getStackInSlot(index);

			if (!current.isEmpty() && !resource.matches(current)) {
				return 0;
			}

			// The simulation asks for the pending items plus the new request in one go, because
			// the handler still holds its pre-transaction contents; e.g. delta 5, maxAmount 100,
			// limit 64 gives asked 64.
			int asked = (int) Math.min(delta + Math.min(maxAmount, Integer.MAX_VALUE), handler.getSlotLimit(index));

			// The slot limit is already used up by pending inserts.
			if (asked <= delta) {
				return 0;
			}

			ItemStack left = handler.insertItem(index, resource.toStack(asked), true);
			// Continuing the example with 10 already in the slot: the handler leaves 10 of 64, so
			// accepted = min(64 - 10 - 5, 100) = 49.
			long accepted = Math.min((asked - left.getCount()) - delta, maxAmount);

			if (accepted <= 0) {
				return 0;
			}

			// The snapshot must be saved before delta changes so an abort can restore the earlier
			// value.
			updateSnapshots(transaction);
			delta += accepted;
			variant = resource;

			return accepted;
		}

		@Override
		public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
			StoragePreconditions.notBlankNotNegative(resource, maxAmount);

			// Items waiting to be inserted are not real yet, so they cannot be taken out.
			if (delta > 0) {
				return 0;
			}

			ItemStack current = handler.getStackInSlot(index);

			if (current.isEmpty() || !resource.matches(current)) {
				return 0;
			}

			long pending = -delta;
			// Example: 20 in the slot, delta -5, maxAmount 10 gives asked min(15, 20) = 15; a
			// simulated take of 15 then yields extracted min(15 - 5, 10) = 10 and delta becomes
			// -15.
			int asked = (int) Math.min(pending + Math.min(maxAmount, Integer.MAX_VALUE), current.getCount());

			if (asked <= pending) {
				return 0;
			}

			ItemStack taken = handler.extractItem(index, asked, true);

			// Whatever the handler would hand back has to match the requested resource.
			if (!taken.isEmpty() && !resource.matches(taken)) {
				return 0;
			}

			long extracted = Math.min(taken.getCount() - pending, maxAmount);

			if (extracted <= 0) {
				return 0;
			}

			updateSnapshots(transaction);
			delta -= extracted;
			variant = resource;

			return extracted;
		}

		@Override
		public boolean isResourceBlank() {
			return getAmount() == 0;
		}

		@Override
		public ItemVariant getResource() {
			ItemStack current = handler.getStackInSlot(index);

			if (current.isEmpty()) {
				// The slot is empty now; only a pending insert gives it a resource.
				return delta > 0 ? variant : ItemVariant.blank();
			}

			// If pending extracts would empty the slot, it already reports blank.
			return (current.getCount() + delta) > 0 ? ItemVariant.of(current) : ItemVariant.blank();
		}

		@Override
		public long getAmount() {
			// Real count plus pending delta, clamped so it never goes below zero.
			return Math.max(handler.getStackInSlot(index).getCount() + delta, 0);
		}

		@Override
		public long getCapacity() {
			ItemVariant resource = getResource();
			int limit = handler.getSlotLimit(index);

			// With an item present, the handler's slot limit is further capped by that item's max
			// stack size.
			return resource.isBlank() ? limit : Math.min(limit, resource.toStack(1).getMaxStackSize());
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
			// State is copied and cleared before the handler is called, so the slot starts clean
			// for the next transaction even if the handler call fails.
			ItemVariant moved = variant;
			long amount = delta;
			variant = ItemVariant.blank();
			delta = 0;

			if (amount > 0) {
				ItemStack left = handler.insertItem(index, moved.toStack((int) amount), false);

				if (!left.isEmpty()) {
					warn("took fewer items");
					// Items the handler refuses at commit are dropped into the world at the
					// storage's position, because the Fabric side already counts them as moved.
					Block.popResource(level, pos, left);
				}
			} else if (amount < 0) {
				ItemStack taken = handler.extractItem(index, (int) -amount, false);

				// Nothing can be restored here; the shortfall is only logged.
				if (taken.getCount() < -amount) {
					warn("gave fewer items");
				}
			}
		}
	}
}

/*
 * TransferBridge as FabricatedMod wires it, in a launch where examplemod is a Fabric mod and
 * forgemod is not. A block entity of examplemod's offers its Fabric storages through the sided
 * lookups; once Forge's AttachCapabilitiesEvent has been posted for it (and its providers attached,
 * as Forge does) Forge code reaches them as item and fluid handlers. A block entity of forgemod's
 * offers a Forge item handler, which Fabric code finds as a storage whose moves only reach the
 * handler when the transaction commits, and whose second move in a transaction, asking for all
 * there is, still moves what the slot holds or has room for.
 */
package io.github.jalberio.fabricated.forge.transfer;

import static org.junit.jupiter.api.Assertions.*;

import io.github.jalberio.fabricated.loader.BridgeLaunch;

import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.item.base.SingleStackStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandler.FluidAction;
import net.minecraftforge.items.IItemHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TransferBridgeTest {

	/**
	 * Registered under examplemod, the launch's Fabric mod, so the barrel counts as a Fabric
	 * mod's; the crate's forgemod namespace belongs to no Fabric mod.
	 */
	static final Block BARREL = block(BridgeLaunch.MOD, "barrel");
	static final Block CRATE = block("forgemod", "crate");
	static final Item INGOT = new Item();

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own level.
	 */
	final ServerLevel level = new ServerLevel();

	@BeforeAll
	static void wire() {
		// Launches once per JVM and publishes the state before the bridge is registered and the
		// lookups are filled.
		BridgeLaunch.state();
		TransferBridge.register();
		// Both lookups hand back the barrel's own storages for every side, so the wrapped handlers
		// act on them directly.
		ItemStorage.SIDED.registerForBlocks((level, pos, state, barrel, side) -> ((Barrel) barrel).items, BARREL);
		FluidStorage.SIDED.registerForBlocks((level, pos, state, barrel, side) -> ((Barrel) barrel).water, BARREL);
	}

	@Test
	void fabricStoragesAreForgeHandlersOnceCapabilitiesAreAttached() {
		Barrel barrel = new Barrel();
		level.setBlockEntity(barrel);
		var attach = new AttachCapabilitiesEvent.BlockEntities(barrel);
		AttachCapabilitiesEvent.BlockEntities.BUS.post(attach);
		// Forge attaches the collected providers itself; this line does that step by hand so
		// getCapability can find them.
		attach.getCapabilities().forEach(barrel::attachCapability);

		IItemHandler items = barrel.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.NORTH).orElse(null);
		// A simulated insert of 10 leaves nothing over yet does not change the slot.
		assertTrue(items.insertItem(0, new ItemStack(INGOT, 10), true).isEmpty());
		assertEquals(0, barrel.items.getAmount());
		// The slot takes up to 64 of this item, so 67 offered leaves 3; taking 4 back out leaves
		// 60.
		assertEquals(3, items.insertItem(0, new ItemStack(INGOT, 67), false).getCount());
		assertEquals(4, items.extractItem(0, 4, false).getCount());
		assertEquals(60, barrel.items.getAmount());

		// A null side still reaches the tank, since the fluid lookup's provider ignores its side.
		IFluidHandler fluids = barrel.getCapability(ForgeCapabilities.FLUID_HANDLER, null).orElse(null);
		assertEquals(100, fluids.fill(new FluidStack(Fluids.WATER, 100), FluidAction.EXECUTE));
		FluidStack drained = fluids.drain(30, FluidAction.EXECUTE);
		assertEquals(List.of(Fluids.WATER, 30), List.of(drained.getFluid(), drained.getAmount()));
		// Forge amounts are millibuckets and the tank counts droplets at 81 per millibucket: 100
		// filled minus 30 drained is 70, stored as 5,670.
		assertEquals(70 * 81, barrel.water.amount);

		// A block entity of a mod that is not a Fabric mod gets nothing attached.
		var forge = new AttachCapabilitiesEvent.BlockEntities(new Crate());
		AttachCapabilitiesEvent.BlockEntities.BUS.post(forge);
		assertEquals(Map.of(), forge.getCapabilities());
	}

	@Test
	void forgeHandlerIsAStorageWhoseAbortedMovesNeverReachIt() {
		Crate crate = new Crate();
		level.setBlockEntity(crate);
		crate.shelf.stack = new ItemStack(INGOT, 5);
		// Found through Fabric's lookup though the crate registers no Fabric storage; the bridge
		// supplies one over the crate's Forge item handler.
		Storage<ItemVariant> storage = ItemStorage.SIDED.find(level, crate.getBlockPos(), crate.getBlockState(), crate, Direction.UP);
		ItemVariant ingot = ItemVariant.of(new ItemStack(INGOT));

		try (Transaction transaction = Transaction.openOuter()) {
			assertEquals(20, storage.insert(ingot, 20, transaction));
			// Inside the open transaction the storage already reports 5 plus 20, while the shelf
			// itself still holds 5.
			assertEquals(25, storage.iterator().next().getAmount());
			assertEquals(5, crate.shelf.stack.getCount());
			// A second move in the transaction, asking for all there is, takes what the slot has room for.
			assertEquals(39, storage.insert(ingot, Long.MAX_VALUE, transaction));
		}
		// The transaction closed without a commit, so it was aborted and the storage reads the
		// shelf's 5 again.
		assertEquals(5, storage.iterator().next().getAmount());
		assertEquals(5, crate.shelf.stack.getCount());

		try (Transaction transaction = Transaction.openOuter()) {
			assertEquals(2, storage.extract(ingot, 2, transaction));
			// Only this commit pushes the extraction of 2 into the shelf, leaving 3.
			transaction.commit();
		}
		assertEquals(3, crate.shelf.stack.getCount());

		try (Transaction transaction = Transaction.openOuter()) {
			assertEquals(1, storage.extract(ingot, 1, transaction));
			// After 1 of the shelf's 3 is taken, asking for everything yields the 2 left.
			assertEquals(2, storage.extract(ingot, Long.MAX_VALUE, transaction));
		}
	}

	/**
	 * The built-in block registry is cast to MappedRegistry to register the block, so its id
	 * carries the given namespace.
	 */
	private static Block block(String namespace, String path) {
		Block block = new Block();
		((MappedRegistry<Block>) BuiltInRegistries.BLOCK).register(
				ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath(namespace, path)), block,
				RegistrationInfo.BUILT_IN);
		return block;
	}

	/** examplemod's block entity: a slot of items and a tank of water, as Fabric storages. */
	static final class Barrel extends BlockEntity {
		/**
		 * A single-stack storage whose stack lives in a field of this anonymous class, read and
		 * replaced through the two overrides.
		 */
		final SingleStackStorage items = new SingleStackStorage() {
			ItemStack stack = ItemStack.EMPTY;

			@Override
			protected ItemStack getStack() {
				return stack;
			}

			@Override
			protected void setStack(ItemStack stack) {
				this.stack = stack;
			}
		};
		final Tank water = new Tank();

		Barrel() {
			super(new BlockPos(0, 64, 0), BARREL.defaultBlockState());
		}
	}

	/** Up to 1000 mB (81,000 droplets) of water. */
	static final class Tank extends SnapshotParticipant<Long> implements SingleSlotStorage<FluidVariant> {
		static final FluidVariant WATER = FluidVariant.of(Fluids.WATER);
		long amount;

		@Override
		public long insert(FluidVariant resource, long maxAmount, TransactionContext transaction) {
			// Caps the request at the room left: with 8,100 droplets held and 81,000 asked, 72,900
			// go in.
			return move(resource, Math.min(maxAmount, getCapacity() - amount), transaction);
		}

		@Override
		public long extract(FluidVariant resource, long maxAmount, TransactionContext transaction) {
			// Extraction is a negative change capped at what is held and negated back: draining 30
			// mB from 8,100 droplets moves -2,430 and returns 2,430.
			return -move(resource, -Math.min(maxAmount, amount), transaction);
		}

		private long move(FluidVariant resource, long change, TransactionContext transaction) {
			// Any fluid but water, or a move of zero, returns 0 without taking a snapshot.
			if (!resource.equals(WATER) || change == 0) return 0;
			// The snapshot is taken before the amount changes, so an aborted transaction can
			// restore the old amount through readSnapshot.
			updateSnapshots(transaction);
			amount += change;
			return change;
		}

		@Override
		public boolean isResourceBlank() {
			return amount == 0;
		}

		@Override
		public FluidVariant getResource() {
			// An empty tank reports the blank variant rather than water.
			return amount == 0 ? FluidVariant.blank() : WATER;
		}

		@Override
		public long getAmount() {
			return amount;
		}

		@Override
		public long getCapacity() {
			return 81_000;
		}

		@Override
		protected Long createSnapshot() {
			// The whole state is the amount, so saving and restoring it is enough to undo a move.
			return amount;
		}

		@Override
		protected void readSnapshot(Long snapshot) {
			amount = snapshot;
		}
	}

	/** forgemod's block entity: one slot of up to 64 items, as a Forge item handler. */
	static final class Crate extends BlockEntity {
		final Shelf shelf = new Shelf();

		Crate() {
			super(new BlockPos(2, 64, 0), CRATE.defaultBlockState());
		}

		@Override
		public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
			// Only the item-handler capability, on any side, yields the shelf; every other
			// capability goes to the base class.
			return capability == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> shelf).cast() : super.getCapability(capability, side);
		}
	}

	static final class Shelf implements IItemHandler {
		ItemStack stack = ItemStack.EMPTY;

		@Override
		public int getSlots() {
			return 1;
		}

		@Override
		public ItemStack getStackInSlot(int slot) {
			return stack;
		}

		@Override
		public ItemStack insertItem(int slot, ItemStack offered, boolean simulate) {
			// A non-empty shelf refuses a different item and hands the offer back whole.
			if (!stack.isEmpty() && !ItemStack.isSameItem(stack, offered)) return offered;
			// Capped at the room below 64: with 5 held, an offer of 67 moves 59 and returns 8.
			int moved = Math.min(offered.getCount(), 64 - stack.getCount());
			// The new stack is copied from the offer, so an empty shelf takes on the offered item.
			if (!simulate) stack = offered.copyWithCount(stack.getCount() + moved);
			return offered.copyWithCount(offered.getCount() - moved);
		}

		@Override
		public ItemStack extractItem(int slot, int amount, boolean simulate) {
			// Never takes more than is held: asking for 4 of 3 gives 3.
			int moved = Math.min(amount, stack.getCount());
			ItemStack taken = stack.copyWithCount(moved);
			if (!simulate) stack = stack.copyWithCount(stack.getCount() - moved);
			return taken;
		}

		@Override
		public int getSlotLimit(int slot) {
			return 64;
		}

		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			return true;
		}
	}
}

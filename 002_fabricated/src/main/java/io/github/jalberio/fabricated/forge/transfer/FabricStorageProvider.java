/*
 * Bridges a block entity's Fabric item and fluid storages to Forge's item and fluid handler
 * capabilities. Each ask runs the Fabric sided lookup for the block entity and converts the
 * storage it finds with TransferBridge. The result is cached per capability and side in the found
 * array. A cached optional is reused only while the lookup returns the very same storage and the
 * optional is still valid; otherwise it is invalidated and replaced. invalidate clears the whole
 * cache.
 */
package io.github.jalberio.fabricated.forge.transfer;

import java.util.function.Function;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.Nullable;

/**
 * Exposes a block entity's Fabric item and fluid storages as Forge capabilities.
 * <p>
 * The handler is cached per side and capability, and rebuilt, invalidating the old optional, when
 * the lookup returns a different storage or the cached optional was invalidated.
 */
final class FabricStorageProvider implements ICapabilityProvider {
	// One entry per direction plus one for a null side.
	private static final int SIDES = Direction.values().length + 1;

	private final BlockEntity blockEntity;
	/**
	 * Item entries take indices 0 to SIDES − 1 and fluid entries take SIDES to 2 × SIDES − 1.
	 * Within each half, the last index is the null side.
	 */
	private final Found[] found = new Found[2 * SIDES];

	private record Found(Object storage, LazyOptional<?> handler) {}

	FabricStorageProvider(BlockEntity blockEntity) {
		this.blockEntity = blockEntity;
	}

	@Override
	public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
		if (capability == ForgeCapabilities.ITEM_HANDLER) return find(0, side, ItemStorage.SIDED, TransferBridge::itemHandler).cast();
		if (capability == ForgeCapabilities.FLUID_HANDLER) return find(SIDES, side, FluidStorage.SIDED, TransferBridge::fluidHandler).cast();
		return LazyOptional.empty();
	}

	private <S> LazyOptional<?> find(int offset, @Nullable Direction side, BlockApiLookup<Storage<S>, Direction> lookup, Function<Storage<S>, ?> handlerOf) {
		Level level = blockEntity.getLevel();
		// Without a level, or once the block entity is removed, nothing is looked up and any
		// cached entries are left as they are.
		if (level == null || blockEntity.isRemoved()) return LazyOptional.empty();
		Storage<S> storage = lookup.find(level, blockEntity.getBlockPos(), blockEntity.getBlockState(), blockEntity, side);
		// With six directions, SIDES is 7, so a fluid ask for a null side uses index 7 + 6 = 13,
		// and an item ask for the direction with ordinal 2 uses index 2.
		int index = offset + (side == null ? SIDES - 1 : side.ordinal());
		Found previous = found[index];
		// The lookup runs on every ask, and a cache hit needs the same storage instance, compared
		// by reference.
		if (previous != null && previous.storage() == storage && previous.handler().isPresent()) return previous.handler();
		// The storage changed or the cached optional was invalidated: the cached capability is stale.
		if (previous != null) previous.handler().invalidate();
		// Vacate before building the handler, so a throw from it does not strand an invalidated optional.
		found[index] = null;
		// When no storage is found, the slot stays empty, so a later ask that finds one builds a
		// new optional.
		if (storage == null) return LazyOptional.empty();
		Object handler = handlerOf.apply(storage);
		LazyOptional<?> optional = LazyOptional.of(() -> handler);
		found[index] = new Found(storage, optional);
		return optional;
	}

	/** Invalidates and drops every cached capability. */
	void invalidate() {
		// Every entry is invalidated before it is dropped, so holders of earlier optionals see
		// them become invalid.
		for (int i = 0; i < found.length; i++) {
			if (found[i] != null) found[i].handler().invalidate();
			found[i] = null;
		}
	}
}

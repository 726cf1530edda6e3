/*
 * Links Fabric Transfer API storages with Forge item and fluid capabilities in both directions.
 * register installs capability-attach listeners, block lookup fallbacks that wrap Forge handlers
 * as Fabric storages, and item-stack fallbacks for Forge items. Mod ownership is decided by
 * registry namespace: vanilla is neither side, Fabric mods are checked in FabricatedState,
 * everything else counts as Forge. The itemHandler/itemStorage and fluidHandler/fluidStorage pairs
 * unwrap an existing bridge wrapper instead of stacking a second one, so a value that crosses the
 * bridge and comes back is the original object.
 */
package io.github.jalberio.fabricated.forge.transfer;

import io.github.jalberio.fabricated.core.metadata.ModIds;
import io.github.jalberio.fabricated.loader.FabricatedState;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.impl.lookup.block.BlockApiLookupImpl;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * Two-way bridge between Fabric Transfer API storages and Forge item and fluid
 * capabilities.
 */
public final class TransferBridge {
	public static final String MODULE = "fabric-transfer-api-v1";

	static final Identifier PROVIDER = Identifier.fromNamespaceAndPath("fabricated", "fabric_storages");
	private static final Identifier ITEM_PROVIDER = Identifier.fromNamespaceAndPath("fabricated", "fabric_item_storages");

	/**
	 * Each Kind bundles a Forge capability, the handler factory for a stack, and a check that the
	 * built handler has a Fabric storage behind it.
	 */
	private static final FabricItemProvider.Kind<FabricItemFluidHandler> FLUIDS_IN_ITEMS = new FabricItemProvider.Kind<>(
			ForgeCapabilities.FLUID_HANDLER_ITEM, FabricItemFluidHandler::new, handler -> handler.storage() != null);
	private static final FabricItemProvider.Kind<FabricItemItemHandler> ITEMS_IN_ITEMS = new FabricItemProvider.Kind<>(
			ForgeCapabilities.ITEM_HANDLER, FabricItemItemHandler::new, handler -> handler.storage() != null);

	private TransferBridge() {
	}

	public static void register() {
		// Listeners go in first, so Fabric blocks and items get Forge capabilities before the
		// lookups below wrap Forge ones.
		TransferEvents.attachLast();

		addFallback(ItemStorage.SIDED, ForgeCapabilities.ITEM_HANDLER, TransferBridge::itemStorage);
		addFallback(FluidStorage.SIDED, ForgeCapabilities.FLUID_HANDLER, TransferBridge::fluidStorage);
		// Only Forge items whose stack actually exposes the capability are wrapped; null lets the
		// lookup try its other fallbacks.
		FluidStorage.ITEM.registerFallback((stack, context) -> {
			return isForge(stack.getItem()) && stack.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).isPresent()
					? new ForgeItemFluidStorage(context)
					: null;
		});
		ItemStorage.ITEM.registerFallback((stack, context) -> {
			return isForge(stack.getItem()) && stack.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent()
					? new ForgeItemItemStorage(context)
					: null;
		});
	}

	/** Only block entities of blocks from Fabric mods get a provider. */
	static FabricStorageProvider provider(BlockEntity blockEntity) {
		// Null tells the attach listener to add nothing for this block entity.
		return isFabric(blockEntity.getBlockState().getBlock()) ? new FabricStorageProvider(blockEntity) : null;
	}

	static boolean isFabric(ItemStack stack) {
		return isFabric(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace());
	}

	static void attachToStack(ItemStack stack, BiConsumer<Identifier, ICapabilityProvider> capabilities) {
		capabilities.accept(PROVIDER, new FabricItemProvider<>(FLUIDS_IN_ITEMS, stack));
		capabilities.accept(ITEM_PROVIDER, new FabricItemProvider<>(ITEMS_IN_ITEMS, stack));
	}

	private static boolean isForge(Block block) {
		return isForge(BuiltInRegistries.BLOCK.getKey(block).getNamespace());
	}

	private static boolean isForge(Item item) {
		return isForge(BuiltInRegistries.ITEM.getKey(item).getNamespace());
	}

	private static boolean isForge(String namespace) {
		// Vanilla content belongs to neither side, so it is never bridged.
		return !namespace.equals("minecraft") && !isFabric(namespace);
	}

	private static boolean isFabric(Block block) {
		return isFabric(BuiltInRegistries.BLOCK.getKey(block).getNamespace());
	}

	private static boolean isFabric(String namespace) {
		return FabricatedState.get().isFabricMod(ModIds.toNeoForgeId(namespace));
	}

	static IItemHandler itemHandler(Storage<ItemVariant> storage) {
		// A storage that is already a wrapped Forge handler yields that handler, not a Fabric
		// wrapper around the wrapper.
		return storage instanceof ForgeItemStorage bridged ? bridged.handler : new FabricItemHandler(storage);
	}

	static IFluidHandler fluidHandler(Storage<FluidVariant> storage) {
		return storage instanceof ForgeFluidStorage bridged ? bridged.handler : new FabricFluidHandler(storage);
	}

	private static Storage<ItemVariant> itemStorage(IItemHandler handler, Level level, BlockPos pos) {
		// A Fabric-backed handler yields its storage; any other handler gets the shared
		// ForgeItemStorage for that handler.
		return handler instanceof FabricItemHandler bridged ? bridged.storage : ForgeItemStorage.of(handler, level, pos);
	}

	private static Storage<FluidVariant> fluidStorage(IFluidHandler handler, Level level, BlockPos pos) {
		return handler instanceof FabricFluidHandler bridged ? bridged.storage : ForgeFluidStorage.of(handler);
	}

	/** Added in front of the lookup's other fallback providers. */
	private static <H, S> void addFallback(BlockApiLookup<Storage<S>, Direction> lookup,
			Capability<H> capability, StorageOf<H, S> wrap) {
		((BlockApiLookupImpl<Storage<S>, Direction>) lookup).getFallbackProviders().add(0, (level, pos, state, blockEntity, side) -> {
			// Non-Forge blocks are skipped so Fabric blocks keep their own storages and vanilla
			// blocks are left to the lookup's other providers.
			if (blockEntity == null || !isForge(state.getBlock())) {
				return null;
			}

			// The lookup side is passed as the capability side, so sided Forge handlers line up
			// with Fabric's Direction.
			H handler = blockEntity.getCapability(capability, side).orElse(null);
			return handler == null ? null : wrap.wrap(handler, level, pos);
		});
	}

	@FunctionalInterface
	private interface StorageOf<H, S> {
		Storage<S> wrap(H handler, Level level, BlockPos pos);
	}
}

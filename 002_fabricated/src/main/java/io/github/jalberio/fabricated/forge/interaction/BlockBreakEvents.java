/*
 * Runs Fabric's player block-break events only when the interaction module is loaded, which is
 * checked once when the class initializes. Callers call before ahead of a break and after once it
 * is done. When the module is absent, before always allows the break and after does nothing. Every
 * reference to PlayerBlockBreakEvents sits in the nested Upstream class, and the outer methods
 * reach it only when ENABLED is true.
 */
package io.github.jalberio.fabricated.forge.interaction;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Binding to Fabric's player block-break events from
 * {@code fabric-events-interaction-v0}. The class only touches the upstream
 * events when the module is loaded.
 */
public final class BlockBreakEvents {

	private static final boolean ENABLED =
			FabricLoader.getInstance().isModLoaded("fabric-events-interaction-v0");

	private BlockBreakEvents() {}

	public static boolean before(Level level, Player player, BlockPos pos, BlockState state,
			@Nullable BlockEntity blockEntity) {
		// True means the break may go ahead. The short-circuit means Upstream is never touched
		// when the module is missing.
		return !ENABLED || Upstream.before(level, player, pos, state, blockEntity);
	}

	public static void after(Level level, Player player, BlockPos pos, BlockState state,
			@Nullable BlockEntity blockEntity) {
		if (ENABLED) {
			Upstream.after(level, player, pos, state, blockEntity);
		}
	}

	private static final class Upstream {

		static boolean before(Level level, Player player, BlockPos pos, BlockState state,
				@Nullable BlockEntity blockEntity) {
			// The break is allowed only if the BEFORE listeners agree. A veto fires CANCELED with
			// the same arguments and then returns false.
			if (PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, blockEntity)) {
				return true;
			}
			PlayerBlockBreakEvents.CANCELED.invoker().onBlockBreakCanceled(level, player, pos, state, blockEntity);
			return false;
		}

		static void after(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity) {
			PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, blockEntity);
		}
	}
}

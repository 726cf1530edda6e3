/*
 * Breaking a block and using an item on one, with Fabric's interaction module loaded, in the game
 * with the mod's mixins applied: InteractionEvents.register puts Fabric's BEFORE on Forge's
 * block-break event, posted as Forge posts it before a break, so a refusal cancels the break;
 * ServerPlayerGameMode.destroyBlock tells AFTER once the block is gone; and ItemStack.useOn asks
 * Fabric's USE_ON first.
 */
package io.github.jalberio.fabricated.forge.interaction;

import static org.junit.jupiter.api.Assertions.*;

import io.github.jalberio.fabricated.forge.MixinGame;
import io.github.jalberio.fabricated.loader.PublishedLaunch;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import net.fabricmc.fabric.api.event.player.ItemEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;

/**
 * The JUnit method only hands Interact's class to MixinGame.run, so every block, level and item
 * Interact touches is made inside its call rather than here.
 */
class BreakAndUseHooksTest {

	@Test
	void fabricDecidesBreaksAndItemUses() throws Exception {
		MixinGame.run(Interact.class);
	}

	static final class Interact implements Callable<Void> {
		@Override
		@SuppressWarnings("deprecation")
		public Void call() throws Exception {
			// The launch lists Fabric's interaction module, and the try closes it once every check
			// below has run.
			try (var launch = PublishedLaunch.publish(MixinGame.logs(), Set.of(), "fabric-events-interaction-v0")) {
				// Registered before any Fabric listener is added or any event is posted, so both
				// break posts below reach Fabric's BEFORE.
				InteractionEvents.register();
				ServerLevel level = new ServerLevel();
				ServerPlayer player = new ServerPlayer(level);
				BlockPos guarded = new BlockPos(0, 64, 0);
				BlockPos free = new BlockPos(1, 64, 0);
				BlockState stone = new Block().defaultBlockState();
				// The one stone state serves both positions, but only free gets the block and the
				// chest block entity; guarded stays empty in the level.
				BlockEntity chest = new BlockEntity(free, stone);
				level.setBlock(free, stone, 3);
				level.setBlockEntity(chest);
				// Each CANCELED or AFTER call is kept as one list, so a single equality check
				// covers both the order of calls and their arguments.
				List<List<Object>> calls = new ArrayList<>();
				// Refuses the guarded position only; any other position is allowed.
				PlayerBlockBreakEvents.BEFORE.register((l, p, pos, state, blockEntity) -> !pos.equals(guarded));
				PlayerBlockBreakEvents.CANCELED.register((l, p, pos, state, blockEntity) -> calls.add(List.of("canceled", pos)));
				PlayerBlockBreakEvents.AFTER.register((l, p, pos, state, blockEntity) ->
						calls.add(List.of("after", l, p, pos, state, blockEntity)));

				// The post returns true because BEFORE refused guarded, which cancels the break
				// and records ("canceled", guarded).
				assertTrue(BlockEvent.BreakEvent.BUS.post(new BlockEvent.BreakEvent(level, guarded, stone, player)));
				// Free is allowed, so the post is not cancelled and adds nothing to calls.
				assertFalse(BlockEvent.BreakEvent.BUS.post(new BlockEvent.BreakEvent(level, free, stone, player)));
				// Only this removal adds the AFTER entry, with the stone state and chest the block
				// had even though the level now holds air there.
				assertTrue(new ServerPlayerGameMode(player).destroyBlock(free));
				assertSame(Blocks.AIR, level.getBlockState(free).getBlock());
				// Two entries in total: the CANCELED one from the guarded post, then the single
				// AFTER from destroyBlock.
				assertEquals(List.of(List.of("canceled", guarded), List.of("after", level, player, free, stone, chest)), calls);

				UseOnContext answered = new UseOnContext();
				// Answers SUCCESS for that exact context object and null for any other, which
				// gives no answer.
				ItemEvents.USE_ON.register(context -> context == answered ? InteractionResult.SUCCESS : null);
				ItemStack stack = new ItemStack(new Item());
				assertEquals(InteractionResult.SUCCESS, stack.useOn(answered));
				// For a new context the listener gives null, and useOn falls through to PASS.
				assertEquals(InteractionResult.PASS, stack.useOn(new UseOnContext()));
			}
			return null;
		}
	}
}

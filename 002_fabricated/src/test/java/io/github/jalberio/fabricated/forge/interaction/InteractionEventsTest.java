/*
 * InteractionEvents as FabricatedMod wires it: register() attaches its listeners to Forge's
 * LeftClickBlock and EntityInteractSpecific buses, the events are posted there as Forge posts
 * them, and a Fabric mod's AttackBlockCallback and UseEntityCallback listeners decide.
 */
package io.github.jalberio.fabricated.forge.interaction;

import static org.junit.jupiter.api.Assertions.*;

import io.github.jalberio.fabricated.loader.BridgeLaunch;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Fabric listeners are registered once for the class, so answer and asked are static and
 * shared by both test methods. Each step sets answer before it posts. The level, player and sent
 * list are instance fields, made anew for each method.
 */
class InteractionEventsTest {

	/** What the Fabric listeners answer, and the arguments they were last called with. */
	static InteractionResult answer;
	/**
	 * Overwritten by whichever listener ran last. It is set to null so the code can tell when no
	 * listener was called.
	 */
	static List<Object> asked;

	final ServerLevel level = new ServerLevel();
	final ServerPlayer player = new ServerPlayer(level);
	/**
	 * Collects every packet the player's connection is asked to send, in order.
	 */
	final List<Packet<?>> sent = new ArrayList<>();

	@BeforeAll
	static void wire() {
		BridgeLaunch.state();
		// Attaches the bridge's listeners to Forge's buses before any Fabric listener exists.
		InteractionEvents.register();
		AttackBlockCallback.EVENT.register((player, level, hand, pos, face) -> {
			asked = List.of(player, level, hand, pos, face);
			return answer;
		});
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
			asked = List.of(player, level, hand, entity, hit);
			return answer;
		});
	}

	/**
	 * Gives the player a connection whose send only records the packet, so what a cancelled click
	 * sends back can be checked.
	 */
	InteractionEventsTest() {
		player.connection = new ServerGamePacketListenerImpl() {
			@Override
			public void send(Packet<?> packet) {
				sent.add(packet);
			}
		};
	}

	@Test
	void attackBlockAsksFabricAndCancelsWithTheBlockResentOnAnswer() {
		Packet<ClientGamePacketListener> update = new ClientboundBlockUpdatePacket(BlockPos.ZERO, null);
		// A block with a block entity whose update packet is the known update object. The FAIL
		// case can then check that this exact packet is sent.
		class Machine extends Block implements EntityBlock {
			@Override
			public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
				return new BlockEntity(pos, state) {
					@Override
					public Packet<ClientGamePacketListener> getUpdatePacket() {
						return update;
					}
				};
			}
		}
		BlockPos pos = new BlockPos(1, 0, 2);
		BlockState machine = new Machine().defaultBlockState();
		level.setBlock(pos, machine, 3);
		level.setBlockEntity(((EntityBlock) machine.getBlock()).newBlockEntity(pos, machine));

		answer = InteractionResult.PASS;
		// With PASS the click is not cancelled. Fabric is asked with MAIN_HAND, and nothing is
		// sent.
		assertFalse(LeftClickBlock.BUS.post(new LeftClickBlock(player, pos, Direction.UP, LeftClickBlock.Action.START)));
		assertEquals(List.of(player, level, InteractionHand.MAIN_HAND, pos, Direction.UP), asked);
		assertEquals(List.of(), sent);

		answer = InteractionResult.FAIL;
		// FAIL cancels the click. The player is then sent a block update for pos carrying the
		// machine state, followed by the block entity's own packet.
		assertTrue(LeftClickBlock.BUS.post(new LeftClickBlock(player, pos, Direction.UP, LeftClickBlock.Action.START)));
		ClientboundBlockUpdatePacket resent = (ClientboundBlockUpdatePacket) sent.get(0);
		assertEquals(List.of(pos, machine, update), List.of(resent.getPos(), resent.getBlockState(), sent.get(1)));

		// Not the start of a click, or out of reach: Fabric is not asked and nothing is cancelled.
		asked = null;
		assertFalse(LeftClickBlock.BUS.post(new LeftClickBlock(player, pos, Direction.UP, LeftClickBlock.Action.STOP)));
		assertFalse(LeftClickBlock.BUS.post(new LeftClickBlock(player, new BlockPos(1, 9, 2), Direction.UP, LeftClickBlock.Action.START)));
		assertNull(asked);
	}

	@Test
	void useEntityAsksFabricAtTheWorldPointAndKeepsItsResult() {
		ItemEntity target = new ItemEntity(level, 10, 64, 20, ItemStack.EMPTY);

		answer = InteractionResult.PASS;
		var passed = new PlayerInteractEvent.EntityInteractSpecific(player, InteractionHand.OFF_HAND, target, new Vec3(0.5, 1, 0));
		assertFalse(PlayerInteractEvent.EntityInteractSpecific.BUS.post(passed));
		// PASS leaves the event uncancelled, and PASS is kept as its cancellation result.
		assertEquals(InteractionResult.PASS, passed.getCancellationResult());

		answer = InteractionResult.SUCCESS;
		var used = new PlayerInteractEvent.EntityInteractSpecific(player, InteractionHand.OFF_HAND, target, new Vec3(0.5, 1, 0));
		// SUCCESS cancels the event and becomes its cancellation result.
		assertTrue(PlayerInteractEvent.EntityInteractSpecific.BUS.post(used));
		assertEquals(InteractionResult.SUCCESS, used.getCancellationResult());
		EntityHitResult hit = (EntityHitResult) asked.get(4);
		assertEquals(List.of(player, level, InteractionHand.OFF_HAND, target), asked.subList(0, 4));
		// The hit location is the target's position plus the event's local vector: (10 + 0.5, 64 +
		// 1, 20 + 0) = (10.5, 65, 20).
		assertEquals(List.of(target, new Vec3(10.5, 65, 20)), List.of(hit.getEntity(), hit.getLocation()));
	}
}

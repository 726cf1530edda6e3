/*
 * Forwards Forge's left-click-block and entity-interact events to Fabric's AttackBlockCallback and
 * UseEntityCallback, and Forge's block-break event to BlockBreakEvents.before, and gives direct
 * callers a way to run the item USE_ON event. register must be called once at setup to attach the
 * three Forge listeners; when the module is absent it attaches nothing. The two interaction
 * listeners return true only when a Fabric callback gave a non-PASS result, and false otherwise;
 * the break listener returns true, cancelling the break, when Fabric refuses it. useOn returns
 * null both when the module is missing and when the upstream event itself returns null.
 */
package io.github.jalberio.fabricated.forge.interaction;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.ItemEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

import org.jspecify.annotations.Nullable;

/**
 * Forge-event bindings to Fabric's interaction events, gated by whether the
 * upstream interaction module is loaded.
 */
public final class InteractionEvents {

	private static final boolean ENABLED =
			FabricLoader.getInstance().isModLoaded("fabric-events-interaction-v0");

	private InteractionEvents() {}

	public static void register() {
		if (!ENABLED) {
			return;
		}
		// Both listeners are method references into Upstream, so the Fabric callback types are
		// only referenced past the ENABLED check.
		PlayerInteractEvent.LeftClickBlock.BUS.addListener((byte) 127, Upstream::attackBlock);
		PlayerInteractEvent.EntityInteractSpecific.BUS.addListener((byte) 127, Upstream::useEntity);
		// A break the BEFORE listeners refuse cancels Forge's event, which stops the break.
		BlockEvent.BreakEvent.BUS.addListener(event -> !BlockBreakEvents.before(event.getLevel(), event.getPlayer(),
				event.getPos(), event.getState(), event.getLevel().getBlockEntity(event.getPos())));
	}

	/** Drives the upstream {@code USE_ON} event, or {@code null} when the module is absent. */
	public static @Nullable InteractionResult useOn(UseOnContext context) {
		return ENABLED ? Upstream.useOn(context) : null;
	}

	private static final class Upstream {

		static boolean attackBlock(PlayerInteractEvent.LeftClickBlock event) {
			Level level = event.getLevel();
			Player player = event.getEntity();
			BlockPos pos = event.getPos();

			// The callback runs only on the server, at the start of a left-click, with a known
			// face, within the player's block reach plus 1, and inside world bounds. Anything else
			// returns false without asking Fabric.
			if (!level.isClientSide()
					&& event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START
					&& event.getFace() != null
					&& player.isWithinBlockInteractionRange(pos, 1)
					&& level.isInWorldBounds(pos)) {
				InteractionResult result = AttackBlockCallback.EVENT.invoker()
						.interact(player, level, InteractionHand.MAIN_HAND, pos, event.getFace());

				// PASS leaves the Forge event to carry on as if no listener acted.
				if (result == InteractionResult.PASS) {
					return false;
				}

				// For any non-PASS result the server resends the block's current state, and its
				// block entity's update packet if there is one, so the client's view matches the
				// server.
				if (player instanceof ServerPlayer serverPlayer) {
					serverPlayer.connection.send(new ClientboundBlockUpdatePacket(level, pos));

					// Only states that report a block entity are looked up, and getUpdatePacket
					// may itself return null, so either step can leave update null.
					BlockEntity blockEntity = level.getBlockState(pos).hasBlockEntity() ? level.getBlockEntity(pos) : null;
					Packet<ClientGamePacketListener> update = blockEntity == null ? null : blockEntity.getUpdatePacket();

					if (update != null) {
						serverPlayer.connection.send(update);
					}
				}

				return true;
			}

			return false;
		}

		static boolean useEntity(PlayerInteractEvent.EntityInteractSpecific event) {
			Level level = event.getLevel();
			if (level.isClientSide()) {
				return false;
			}

			Entity target = event.getTarget();
			// The event's local position is relative to the target. Adding the target's position
			// gives a world position: local (0.5, 1, 0) on an entity at (10, 64, 20) becomes
			// (10.5, 65, 20).
			EntityHitResult hit = new EntityHitResult(
					target,
					event.getLocalPos().add(target.getX(), target.getY(), target.getZ())
			);
			InteractionResult result = UseEntityCallback.EVENT.invoker().interact(
					event.getEntity(), level, event.getHand(), target, hit
			);

			if (result == InteractionResult.PASS) {
				return false;
			}

			// The Fabric result is stored as the event's cancellation result, so Forge reports
			// what the callback decided.
			event.setCancellationResult(result);
			return true;
		}

		@SuppressWarnings("deprecation")
		static @Nullable InteractionResult useOn(UseOnContext context) {
			// Whatever the upstream invoker returns, null included, is passed straight back to the
			// caller.
			return ItemEvents.USE_ON.invoker().useOn(context);
		}
	}
}

/*
 * Stand-in for Forge's PlayerInteractEvent: a player interacting with a block or an entity, with
 * the hand, the block position and the face involved. Its kinds are cancellable: a listener that
 * cancels stops the interaction, and the cancellation result is what the interaction answers then.
 * LeftClickBlock is a left click on a block (its action says which part of the click);
 * EntityInteractSpecific a right click on a point of an entity.
 */
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

public abstract class PlayerInteractEvent {

    private final Player player;
    private final InteractionHand hand;
    private final BlockPos pos;
    private final Direction face;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos, Direction face) {
        this.player = player;
        this.hand = hand;
        this.pos = pos;
        this.face = face;
    }

    public Player getEntity() {
        return player;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The face involved, or null when there is none. */
    public Direction getFace() {
        return face;
    }

    public Level getLevel() {
        return player.level();
    }

    /** What the interaction answers when a listener cancels it. */
    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    public void setCancellationResult(InteractionResult result) {
        this.cancellationResult = result;
    }

    public static final class LeftClickBlock extends PlayerInteractEvent {

        public static final CancellableEventBus<LeftClickBlock> BUS = CancellableEventBus.create(LeftClickBlock.class);

        /** Which part of the click: its start, its end, its abort, or the client holding it. */
        public enum Action {
            START,
            STOP,
            ABORT,
            CLIENT_HOLD
        }

        private final Action action;

        public LeftClickBlock(Player player, BlockPos pos, Direction face, Action action) {
            super(player, InteractionHand.MAIN_HAND, pos, face);
            this.action = action;
        }

        public Action getAction() {
            return action;
        }
    }

    public static final class EntityInteractSpecific extends PlayerInteractEvent {

        public static final CancellableEventBus<EntityInteractSpecific> BUS =
                CancellableEventBus.create(EntityInteractSpecific.class);

        private final Entity target;
        private final Vec3 localPos;

        public EntityInteractSpecific(Player player, InteractionHand hand, Entity target, Vec3 localPos) {
            super(player, hand, target.blockPosition(), null);
            this.target = target;
            this.localPos = localPos;
        }

        public Entity getTarget() {
            return target;
        }

        /** The point clicked, relative to the target's position. */
        public Vec3 getLocalPos() {
            return localPos;
        }
    }
}

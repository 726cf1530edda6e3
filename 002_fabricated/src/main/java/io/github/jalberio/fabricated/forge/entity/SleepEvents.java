/*
 * Lets Fabric's sleep events decide how a bed's occupied flag is set and which way a sleeper
 * faces, falling back to Forge's behaviour when the module is absent. LivingEntitySleepMixin hands
 * over Forge's own operation as a Runnable, or Forge's direction as a value. The Upstream helper
 * then decides whether to run that operation, replace it, or keep the direction.
 */
package io.github.jalberio.fabricated.forge.entity;

import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Bridges Fabric Entity Events' sleep hooks onto bed occupation and the sleeping direction on Forge.
 */
public final class SleepEvents {

    /**
     * Fixed at class init, so the choice holds for the whole run.
     */
    private static final boolean ENABLED = FabricLoader.getInstance().isModLoaded("fabric-entity-events-v1");

    private SleepEvents() {
    }

    /**
     * Lets {@code SET_BED_OCCUPATION_STATE} handle the change first. Otherwise runs Forge's own call
     * while the block state is unchanged, or sets the occupation on whatever block is there now.
     */
    public static void setBedOccupied(BlockState state, Level level, BlockPos pos, LivingEntity sleeper, boolean occupied,
                                      Runnable forge) {
        if (ENABLED) {
            Upstream.setBedOccupied(state, level, pos, sleeper, occupied, forge);
        } else {
            forge.run();
        }
    }

    /**
     * Asks upstream for the sleeping direction. Forge's answer is passed on only while the block at
     * the sleeping position is a bed, and is kept when upstream returns none.
     */
    public static Direction sleepingDirection(LivingEntity sleeper, Direction forge) {
        return ENABLED ? Upstream.sleepingDirection(sleeper, forge) : forge;
    }

    /**
     * Holds the {@code fabric-entity-events-v1} references, so they are only loaded once the
     * {@link #ENABLED} check has passed.
     */
    private static final class Upstream {

        static void setBedOccupied(BlockState state, Level level, BlockPos pos, LivingEntity sleeper, boolean occupied,
                                   Runnable forge) {
            // The state is read fresh from the level because it may differ from the state the
            // caller passed, for instance after the bed was broken or replaced.
            BlockState bed = level.getBlockState(pos);
            // A true answer means a listener has handled the change, so nothing else is done.
            if (EntitySleepEvents.SET_BED_OCCUPATION_STATE.invoker().setBedOccupationState(sleeper, pos, bed, occupied)) {
                return;
            }
            // Block states are shared instances, so identity tells that the block at pos is still
            // exactly the state the original call was made on.
            if (bed == state) {
                forge.run();
            } else if (bed.isBed(level, pos, sleeper)) {
                // A different bed now stands here, so occupation is set through the current state
                // rather than the stale one.
                bed.setBedOccupied(level, pos, sleeper, occupied);
            } else if (bed.hasProperty(BedBlock.OCCUPIED)) {
                // The block is not a bed but carries OCCUPIED, so only that property is changed in
                // place.
                level.setBlock(pos, bed.setValue(BedBlock.OCCUPIED, occupied), 3);
            }
        }

        static Direction sleepingDirection(LivingEntity sleeper, Direction forge) {
            // No sleeping position means the entity is not in a bed, and Forge's direction stands.
            BlockPos pos = sleeper.getSleepingPos().orElse(null);
            if (pos == null) {
                return forge;
            }
            Level level = sleeper.level();
            // Listeners receive null when the block at the sleeping position is no longer a bed.
            @Nullable Direction vanilla = level.getBlockState(pos).isBed(level, pos, sleeper) ? forge : null;
            Direction modified = EntitySleepEvents.MODIFY_SLEEPING_DIRECTION.invoker().modifySleepDirection(sleeper, pos, vanilla);
            // A null from listeners keeps Forge's direction, even in the case where vanilla was
            // null.
            return modified != null ? modified : forge;
        }
    }
}

/*
 * Stand-in for the Fabric API's EntitySleepEvents: events of entities sleeping. With
 * SET_BED_OCCUPATION_STATE a listener that sets the bed's occupied state itself answers true, and
 * the rest are not asked; false from all leaves it to the bed. MODIFY_SLEEPING_DIRECTION passes
 * the sleeping direction through every listener in turn, each getting what the one before
 * answered; null means the sleeper has no direction.
 */
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class EntitySleepEvents {

    public static final Event<SetBedOccupationState> SET_BED_OCCUPATION_STATE =
            EventFactory.createArrayBacked(SetBedOccupationState.class, listeners -> (entity, sleepingPos, bedState, occupied) -> {
                for (SetBedOccupationState listener : listeners) {
                    if (listener.setBedOccupationState(entity, sleepingPos, bedState, occupied)) {
                        return true;
                    }
                }
                return false;
            });

    public static final Event<ModifySleepingDirection> MODIFY_SLEEPING_DIRECTION =
            EventFactory.createArrayBacked(ModifySleepingDirection.class, listeners -> (entity, sleepingPos, sleepingDirection) -> {
                Direction direction = sleepingDirection;
                for (ModifySleepingDirection listener : listeners) {
                    direction = listener.modifySleepDirection(entity, sleepingPos, direction);
                }
                return direction;
            });

    private EntitySleepEvents() {
    }

    @FunctionalInterface
    public interface SetBedOccupationState {

        /** True when the listener set the bed's state itself. */
        boolean setBedOccupationState(LivingEntity entity, BlockPos sleepingPos, BlockState bedState, boolean occupied);
    }

    @FunctionalInterface
    public interface ModifySleepingDirection {

        /** The direction to sleep in, from the one so far; null for none. */
        Direction modifySleepDirection(LivingEntity entity, BlockPos sleepingPos, Direction sleepingDirection);
    }
}

/*
 * Stand-in for the Fabric API's PlayerBlockBreakEvents: a player breaking a block. BEFORE runs
 * first, and any listener answering false stops the break (the rest are not asked); CANCELED then
 * tells every listener the break was stopped, and AFTER tells every listener a break happened.
 */
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerBlockBreakEvents {

    public static final Event<Before> BEFORE = EventFactory.createArrayBacked(Before.class,
            listeners -> (level, player, pos, state, blockEntity) -> {
                for (Before listener : listeners) {
                    if (!listener.beforeBlockBreak(level, player, pos, state, blockEntity)) {
                        return false;
                    }
                }
                return true;
            });

    public static final Event<Canceled> CANCELED = EventFactory.createArrayBacked(Canceled.class,
            listeners -> (level, player, pos, state, blockEntity) -> {
                for (Canceled listener : listeners) {
                    listener.onBlockBreakCanceled(level, player, pos, state, blockEntity);
                }
            });

    public static final Event<After> AFTER = EventFactory.createArrayBacked(After.class,
            listeners -> (level, player, pos, state, blockEntity) -> {
                for (After listener : listeners) {
                    listener.afterBlockBreak(level, player, pos, state, blockEntity);
                }
            });

    private PlayerBlockBreakEvents() {
    }

    @FunctionalInterface
    public interface Before {

        /** False stops the break. */
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }

    @FunctionalInterface
    public interface Canceled {

        void onBlockBreakCanceled(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }

    @FunctionalInterface
    public interface After {

        void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}

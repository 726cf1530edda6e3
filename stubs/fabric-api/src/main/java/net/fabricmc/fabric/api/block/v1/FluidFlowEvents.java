/*
 * Stand-in for the Fabric API's FluidFlowEvents: whether a fluid may flow from a position. ALLOW
 * lets it flow only when every listener answers true; the first false stops it, and the rest are
 * not asked.
 */
package net.fabricmc.fabric.api.block.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;

public final class FluidFlowEvents {

    public static final Event<AllowFlow> ALLOW = EventFactory.createArrayBacked(AllowFlow.class,
            listeners -> (state, level, pos) -> {
                for (AllowFlow listener : listeners) {
                    if (!listener.allowFlow(state, level, pos)) {
                        return false;
                    }
                }
                return true;
            });

    private FluidFlowEvents() {
    }

    @FunctionalInterface
    public interface AllowFlow {

        boolean allowFlow(FluidState state, Level level, BlockPos pos);
    }
}

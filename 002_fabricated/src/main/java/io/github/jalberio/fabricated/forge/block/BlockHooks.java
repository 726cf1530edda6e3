/*
 * Decides whether an open trapdoor above a block can be climbed. Ladders are checked by facing,
 * and other blocks use the Block API tag. Whether the API is present is read once when the class
 * initializes.
 */
package io.github.jalberio.fabricated.forge.block;

import net.fabricmc.fabric.api.block.v1.BlockFunctionalityTags;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Answers whether an open trapdoor above a block is climbable; the Block API tag is only queried
 * when {@code fabric-block-api-v1} is loaded.
 */
public final class BlockHooks {

    public static final boolean ENABLED =
            FabricLoader.getInstance().isModLoaded("fabric-block-api-v1");

    private BlockHooks() {}

    public static boolean makesOpenTrapdoorAboveClimbable(BlockState state, BlockState trapdoorState) {
        // A ladder counts only when its facing equals the trapdoor's facing, whether or not the
        // API is loaded.
        if (state.getBlock() instanceof LadderBlock) {
            return state.getValue(LadderBlock.FACING) == trapdoorState.getValue(TrapDoorBlock.FACING);
        }
        // Short-circuit evaluation keeps Upstream, and with it the tag class, unloaded when the
        // API is absent.
        return ENABLED && Upstream.tagged(state);
    }

    private static final class Upstream {

        static boolean tagged(BlockState state) {
            return state.is(BlockFunctionalityTags.CAN_CLIMB_TRAPDOOR_ABOVE);
        }
    }
}

/*
 * Puts a makesOpenTrapdoorAboveClimbable into Block that answers from the block state and the
 * trapdoor state alone, through BlockHooks.
 */
package io.github.jalberio.fabricated.forge.block.mixin;

import io.github.jalberio.fabricated.forge.block.BlockHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Fabric Block API's {@code CAN_CLIMB_TRAPDOOR_ABOVE} tag, answered on
 * {@code Block.makesOpenTrapdoorAboveClimbable}.
 */
@Mixin(Block.class)
abstract class BlockForgeHooksMixin {

    /**
     * The level and position arguments are accepted to match the signature but are not used.
     */
    public boolean makesOpenTrapdoorAboveClimbable(BlockState state, LevelReader level, BlockPos pos,
            BlockState trapdoorState) {
        return BlockHooks.makesOpenTrapdoorAboveClimbable(state, trapdoorState);
    }
}

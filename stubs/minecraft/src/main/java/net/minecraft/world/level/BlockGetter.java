/*
 * Stand-in for Minecraft's BlockGetter: reads the blocks, block entities and fluids at positions.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    /** The block entity at the position, or null. */
    BlockEntity getBlockEntity(BlockPos pos);

    FluidState getFluidState(BlockPos pos);
}

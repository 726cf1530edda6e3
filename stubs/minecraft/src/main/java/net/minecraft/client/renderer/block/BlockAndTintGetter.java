/*
 * Stand-in for Minecraft's BlockAndTintGetter, in Forge's shape (getModelDataManager added): the
 * view of a level block models draw from. EMPTY holds only air.
 */
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.client.model.data.ModelDataManager;

public interface BlockAndTintGetter extends BlockGetter {
    BlockAndTintGetter EMPTY = new BlockAndTintGetter() {
        @Override
        public BlockState getBlockState(BlockPos pos) {
            return Blocks.AIR.defaultBlockState();
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            return null;
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return Fluids.EMPTY.defaultFluidState();
        }
    };

    /** Forge's: the model data of the level's blocks, or null when it keeps none. */
    default ModelDataManager getModelDataManager() {
        return null;
    }
}

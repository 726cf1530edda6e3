/*
 * Stand-in for Minecraft's BlockBreakingRenderState: the block whose breaking overlay is drawn, and
 * how far its breaking is (0 to 9).
 */
package net.minecraft.client.renderer.state.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public record BlockBreakingRenderState(BlockPos blockPos, BlockState blockState, int progress) {
}

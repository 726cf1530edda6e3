/*
 * Stand-in for Minecraft's LevelRenderer: here only the submission of the breaking overlays of the
 * blocks being broken. Each overlay draws the parts of the block's model, collected with a random
 * seeded from the block's position. The game takes the models from its model manager; the
 * stand-in is given them, and its blocks are not drawn translucent.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.state.level.BlockBreakingRenderState;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class LevelRenderer {
    private final Function<BlockState, BlockStateModel> blockModels;

    public LevelRenderer(Function<BlockState, BlockStateModel> blockModels) {
        this.blockModels = blockModels;
    }

    public void submitBlockDestroyAnimation(PoseStack poseStack, SubmitNodeCollector collector,
            List<BlockBreakingRenderState> breaking) {
        for (BlockBreakingRenderState state : breaking) {
            BlockStateModel model = blockModels.apply(state.blockState());
            RandomSource random = RandomSource.create(state.blockPos().hashCode());
            List<BlockStateModelPart> parts = new ArrayList<>();
            model.collectParts(random, parts);
            collector.submitBreakingBlockModel(poseStack, parts, state.progress(), false);
        }
    }
}

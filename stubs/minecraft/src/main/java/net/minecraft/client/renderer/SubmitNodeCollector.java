/*
 * Stand-in for Minecraft's SubmitNodeCollector: collects what a frame draws, here the breaking
 * overlay of a block (the parts of its model, at a progress from 0 to 9, in the translucent pass
 * or not).
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;

public interface SubmitNodeCollector {
    void submitBreakingBlockModel(PoseStack poseStack, List<BlockStateModelPart> parts, int progress, boolean translucent);
}

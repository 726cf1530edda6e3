/*
 * Stand-in for the Fabric API's FabricOrderedSubmitNodeCollector: what the renderer API adds to the
 * game's submit node collector, here submitting a block's breaking overlay drawn from a mesh as
 * well as the model's parts.
 */
package net.fabricmc.fabric.api.client.renderer.v1.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.Mesh;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;

public interface FabricOrderedSubmitNodeCollector {

    /** The overlay of a block being broken, at a progress from 0 to 9. */
    void submitBreakingBlockModel(PoseStack poseStack, List<BlockStateModelPart> parts, Mesh mesh, int progress,
            boolean translucent);
}

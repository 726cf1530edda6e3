/*
 * Submits the breaking overlay for a block through Fabric's ordered submit collector, using a mesh
 * built from the block's model. Each call clears a per-thread mutable mesh, emits the model into
 * it with an empty block view and no face culling, then submits an immutable copy together with
 * the parts and progress.
 */
package io.github.jalberio.fabricated.forge.rendering;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.renderer.v1.Renderer;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh;
import net.fabricmc.fabric.api.client.renderer.v1.render.FabricOrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.state.level.BlockBreakingRenderState;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

public final class BreakingOverlay {

    /**
     * Returns false for every direction, including null, so no face is culled and the overlay
     * covers the whole model.
     */
    private static final Predicate<@Nullable Direction> NO_CULLING = direction -> false;

    /**
     * One mutable mesh per thread, reused across calls; Renderer.get() is first called when a
     * thread first submits.
     */
    private static final ThreadLocal<MutableMesh> MESH = ThreadLocal.withInitial(() -> Renderer.get().mutableMesh());

    private BreakingOverlay() {}

    public static void submit(SubmitNodeCollector collector, PoseStack poseStack, List<BlockStateModelPart> parts,
                              int progress, boolean translucent, RandomSource random, BlockBreakingRenderState state,
                              BlockStateModel model) {
        MutableMesh mesh = MESH.get();
        // Needed because the mesh is reused; without it, quads from earlier blocks would pile up.
        mesh.clear();
        FabricBlockRendering.emit(model, mesh.emitter(), BlockAndTintGetter.EMPTY, state.blockPos(),
            state.blockState(), random, NO_CULLING, "the breaking overlay");
        ((FabricOrderedSubmitNodeCollector) collector)
            .submitBreakingBlockModel(poseStack, parts, mesh.immutableCopy(), progress, translucent);
    }
}

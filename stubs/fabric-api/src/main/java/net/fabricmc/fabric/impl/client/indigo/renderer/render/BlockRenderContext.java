/*
 * Stand-in for the Fabric API's block renderer (Indigo's): draws a block's model into a quad
 * emitter. A block of a chunk section or a moving block is drawn in its level through the model's
 * emitQuads; a block an entity carries or shows is drawn outside any level, from the parts the
 * model collects.
 */
package net.fabricmc.fabric.impl.client.indigo.renderer.render;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;
import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModelPart;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderContext {

    /** A block of a chunk section, or a moving block, at its position in the level. */
    public void bufferModel(QuadEmitter emitter, BlockStateModel model, BlockAndTintGetter level, BlockPos pos,
            BlockState state, RandomSource random, Predicate<Direction> cullTest) {
        ((FabricBlockStateModel) model).emitQuads(emitter, level, pos, state, random, cullTest);
    }

    /** A block an entity carries or shows. */
    public void bufferEntityModel(QuadEmitter emitter, BlockStateModel model, BlockState state, RandomSource random,
            Predicate<Direction> cullTest) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(random, parts);
        for (BlockStateModelPart part : parts) {
            ((FabricBlockStateModelPart) part).emitQuads(emitter, cullTest);
        }
    }
}

/*
 * Stand-in for the Fabric API's FabricBlockStateModel: what the renderer API adds to the game's
 * block state models: a model emits its quads for a block in a level, and gives its particle for a
 * block in a level. By default it emits the quads of the parts it collects, and gives the particle
 * it has without model data; a model may emit its own quads, or give its own particle, instead.
 */
package net.fabricmc.fabric.api.client.renderer.v1.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public interface FabricBlockStateModel {

    default void emitQuads(QuadEmitter emitter, BlockAndTintGetter blockView, BlockPos pos, BlockState state,
            RandomSource random, Predicate<Direction> cullTest) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        ((BlockStateModel) this).collectParts(random, parts);
        for (BlockStateModelPart part : parts) {
            ((FabricBlockStateModelPart) part).emitQuads(emitter, cullTest);
        }
    }

    default Material.Baked particleMaterial(BlockAndTintGetter blockView, BlockPos pos, BlockState state) {
        return ((BlockStateModel) this).particleMaterial(ModelData.EMPTY);
    }
}

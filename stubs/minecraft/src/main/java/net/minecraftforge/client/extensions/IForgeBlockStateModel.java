/*
 * Stand-in for Forge's IForgeBlockStateModel: what Forge adds to every block state model, model
 * data a model may ask for, and collecting parts and giving its particle with it. By default a
 * model keeps the data it is given, collects its parts without it and gives no particle of its
 * own. It lives in the Minecraft stand-in because BlockStateModel extends it.
 */
package net.minecraftforge.client.extensions;

import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public interface IForgeBlockStateModel {
    default void collectParts(RandomSource random, List<BlockStateModelPart> parts, ModelData data) {
        ((BlockStateModel) this).collectParts(random, parts);
    }

    default ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
        return modelData;
    }

    default Material.Baked particleMaterial(ModelData data) {
        return null;
    }
}

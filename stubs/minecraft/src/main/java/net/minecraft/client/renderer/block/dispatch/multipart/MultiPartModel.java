/*
 * Stand-in for Minecraft's MultiPartModel: a model made of the sub-models its shared state selects
 * for the block state it was built for. The stand-in's shared state selects none.
 */
package net.minecraft.client.renderer.block.dispatch.multipart;

import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class MultiPartModel implements BlockStateModel {
    private final SharedBakedState shared;
    private final BlockState blockState;

    public MultiPartModel(SharedBakedState shared, BlockState blockState) {
        this.shared = shared;
        this.blockState = blockState;
    }

    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
        for (BlockStateModel model : shared.selectModels(blockState)) {
            model.collectParts(random, parts);
        }
    }

    public static final class SharedBakedState {
        public List<BlockStateModel> selectModels(BlockState state) {
            return List.of();
        }
    }
}

/*
 * Stand-in for Minecraft's TerrainParticle, in Forge's shape (updateSprite added): a particle of a
 * block, such as those of a block being broken. updateSprite takes the block's particle from its
 * model with the model data the particle's level holds at the position. The game takes the models
 * from its model manager; the stand-in is given them.
 */
package net.minecraft.client.particle;

import java.util.function.Function;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TerrainParticle extends Particle {
    private final Function<BlockState, BlockStateModel> blockModels;
    protected Material.Baked sprite;

    public TerrainParticle(ClientLevel level, Function<BlockState, BlockStateModel> blockModels) {
        super(level);
        this.blockModels = blockModels;
    }

    /** Forge's: the particle of the block at the position. */
    public TerrainParticle updateSprite(BlockState state, BlockPos pos) {
        sprite = blockModels.apply(state).particleMaterial(level.getModelDataManager().getAtOrEmpty(pos));
        return this;
    }
}

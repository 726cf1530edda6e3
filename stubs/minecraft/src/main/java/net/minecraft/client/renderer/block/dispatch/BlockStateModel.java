/*
 * Stand-in for Minecraft's BlockStateModel, in Forge's shape (extends IForgeBlockStateModel): the
 * model of a block state, which collects the parts to draw.
 */
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraftforge.client.extensions.IForgeBlockStateModel;

public interface BlockStateModel extends IForgeBlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> parts);
}

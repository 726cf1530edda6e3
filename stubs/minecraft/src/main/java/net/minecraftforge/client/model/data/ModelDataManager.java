/*
 * Stand-in for Forge's ModelDataManager: a level's model data by position. The stand-in keeps
 * none, so every position has the empty data. It lives in the Minecraft stand-in because Forge's
 * patched BlockAndTintGetter returns it.
 */
package net.minecraftforge.client.model.data;

import net.minecraft.core.BlockPos;

public class ModelDataManager {
    public ModelData getAtOrEmpty(BlockPos pos) {
        return ModelData.EMPTY;
    }
}

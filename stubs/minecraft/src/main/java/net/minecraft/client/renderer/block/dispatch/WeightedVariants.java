/*
 * Stand-in for Minecraft's WeightedVariants: a model that draws one of several models, picked at
 * random by weight.
 */
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedList;

public class WeightedVariants implements BlockStateModel {
    private final WeightedList<BlockStateModel> list;

    public WeightedVariants(WeightedList<BlockStateModel> list) {
        this.list = list;
    }

    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
        list.getRandomOrThrow(random).collectParts(random, parts);
    }
}

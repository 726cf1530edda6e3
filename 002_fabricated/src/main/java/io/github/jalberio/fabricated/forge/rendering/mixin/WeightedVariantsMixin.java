/*
 * Makes WeightedVariants a Composite over its weighted list. parts lists every variant regardless
 * of weight, while emitEach emits only one, picked at random. The combined state of all variants
 * is cached with the FrapiFailures generation, as in the multipart mixin, and recomputed when the
 * cached value comes back negative.
 */
package io.github.jalberio.fabricated.forge.rendering.mixin;

import io.github.jalberio.fabricated.forge.rendering.FabricBlockRendering;
import io.github.jalberio.fabricated.forge.rendering.FrapiFailures;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.WeightedVariants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/** Implements {@link FabricBlockRendering.Composite} for {@link WeightedVariants}. */
@Mixin(WeightedVariants.class)
abstract class WeightedVariantsMixin implements FabricBlockRendering.Composite {
    @Shadow
    @Final
    private WeightedList<BlockStateModel> list;

    /** The cached result of {@link #fabricated$state}. */
    @Unique
    private int fabricated$state;

    @Override
    public int fabricated$state() {
        int generation = FrapiFailures.generation();
        int state = FrapiFailures.cachedState(fabricated$state, generation);
        // Any variant may be the one drawn, so the state is computed over all parts rather than
        // over a single pick.
        if (state < 0) {
            state = FabricBlockRendering.state(fabricated$parts());
            fabricated$state = FrapiFailures.cache(state, generation);
        }
        return state;
    }

    @Override
    public List<BlockStateModel> fabricated$parts() {
        // A fresh list is built on each call, holding the variants in the weighted list's order
        // without their weights.
        var parts = new ArrayList<BlockStateModel>();
        for (var variant : list.unwrap()) {
            parts.add(variant.value());
        }
        return parts;
    }

    @Override
    public void fabricated$emitEach(QuadEmitter emitter, BlockAndTintGetter level, BlockPos pos, BlockState state,
                                    RandomSource random, Predicate<@Nullable Direction> cullTest, String where) {
        // Emits one variant, picked by weight from the random.
        FabricBlockRendering.emit(list.getRandomOrThrow(random), emitter, level, pos, state, random, cullTest, where);
    }
}

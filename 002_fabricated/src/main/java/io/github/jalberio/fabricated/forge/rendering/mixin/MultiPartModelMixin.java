/*
 * Makes a multipart block model a Composite. The constructor hook keeps the model's
 * SharedBakedState when that object exposes ModelSelector. parts asks it for the sub-models
 * matching this model's block state, and emitEach emits every one of them. The combined state of
 * the parts comes from FabricBlockRendering.state and is cached together with the FrapiFailures
 * generation. It is recomputed only when cachedState reports the stored value unusable.
 */
package io.github.jalberio.fabricated.forge.rendering.mixin;

import io.github.jalberio.fabricated.forge.rendering.FabricBlockRendering;
import io.github.jalberio.fabricated.forge.rendering.FrapiFailures;

import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.multipart.MultiPartModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Implements {@link FabricBlockRendering.Composite} for {@link MultiPartModel}. */
@Mixin(MultiPartModel.class)
abstract class MultiPartModelMixin implements FabricBlockRendering.Composite {
    @Shadow
    @Final
    private BlockState blockState;

    /** The {@code SharedBakedState} the model was built with. */
    @Unique
    private FabricBlockRendering.@Nullable ModelSelector fabricated$shared;

    /** The cached result of {@link #fabricated$state}. */
    @Unique
    private int fabricated$state;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void fabricated$keepShared(@Coerce Object shared, BlockState state, CallbackInfo ci) {
        // If MultiPartSharedStateMixin is not applied, the field stays null and parts returns an
        // empty list.
        if (shared instanceof FabricBlockRendering.ModelSelector selector) {
            fabricated$shared = selector;
        }
    }

    @Override
    public int fabricated$state() {
        int generation = FrapiFailures.generation();
        int state = FrapiFailures.cachedState(fabricated$state, generation);
        // A negative value from cachedState means the stored value cannot be used for the current
        // generation, so the state is computed and stored again.
        if (state < 0) {
            state = FabricBlockRendering.state(fabricated$parts());
            fabricated$state = FrapiFailures.cache(state, generation);
        }
        return state;
    }

    @Override
    public List<BlockStateModel> fabricated$parts() {
        var shared = fabricated$shared;
        // A null selector yields an empty list. Otherwise selection uses the state the model was
        // built with, not the state passed to emitEach.
        return shared == null ? List.of() : shared.fabricated$selectModels(blockState);
    }

    @Override
    public void fabricated$emitEach(QuadEmitter emitter, BlockAndTintGetter level, BlockPos pos, BlockState state,
                                    RandomSource random, Predicate<@Nullable Direction> cullTest, String where) {
        // Every part starts from the same seed, drawn once from the random.
        long seed = random.nextLong();
        for (var model : fabricated$parts()) {
            // Resetting before each part means no part's output depends on how many values the
            // parts before it drew.
            random.setSeed(seed);
            FabricBlockRendering.emit(model, emitter, level, pos, state, random, cullTest, where);
        }
    }
}

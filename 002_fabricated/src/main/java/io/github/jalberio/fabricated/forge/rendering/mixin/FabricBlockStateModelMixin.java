/*
 * Replaces the default playback of Fabric's FabricBlockStateModel.emitQuads, which a model that
 * doesn't emit its own quads keeps, with FabricBlockRendering.emitDefault: the parts the model
 * collects, with Forge's model data where the model uses it, on the solid layer when the block is
 * forced opaque.
 */
package io.github.jalberio.fabricated.forge.rendering.mixin;

import io.github.jalberio.fabricated.forge.rendering.FabricBlockRendering;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FabricBlockStateModel.class, remap = false)
interface FabricBlockStateModelMixin {

    @Inject(method = "emitQuads", at = @At("HEAD"), cancellable = true)
    private void fabricated$emitDefault(QuadEmitter emitter, BlockAndTintGetter blockView, BlockPos pos,
                                        BlockState state, RandomSource random, Predicate<Direction> cullTest,
                                        CallbackInfo ci) {
        FabricBlockRendering.emitDefault((BlockStateModel) this, emitter, blockView, pos, state, random, cullTest);
        ci.cancel();
    }
}

/*
 * Guards Fabric's block renderer. A block of a chunk section or a moving block is emitted through
 * FabricBlockRendering.emit, so a Fabric model whose emitQuads throws is reported and drawn from
 * its parts; a block an entity carries or shows is drawn through FabricBlockRendering.emitParts,
 * so parts that throw are reported and cleared from the emitter. @Pseudo lets the target be named
 * only as a string, so the mixin applies only when that class is present.
 */
package io.github.jalberio.fabricated.forge.rendering.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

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
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Optional: without {@code fabric-renderer-indigo} the target is absent and this mixin is skipped.
 */
@Pseudo
@Mixin(targets = "net.fabricmc.fabric.impl.client.indigo.renderer.render.BlockRenderContext", remap = false)
abstract class IndigoBlockRenderMixin {

    @WrapOperation(method = "bufferModel", at = @At(value = "INVOKE",
            target = "Lnet/fabricmc/fabric/api/client/renderer/v1/model/FabricBlockStateModel;emitQuads(" +
                    "Lnet/fabricmc/fabric/api/client/renderer/v1/mesh/QuadEmitter;" +
                    "Lnet/minecraft/client/renderer/block/BlockAndTintGetter;Lnet/minecraft/core/BlockPos;" +
                    "Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/util/RandomSource;" +
                    "Ljava/util/function/Predicate;)V"))
    private void fabricated$emitGuarded(FabricBlockStateModel model, QuadEmitter emitter, BlockAndTintGetter level,
                                        BlockPos pos, BlockState state, RandomSource random,
                                        Predicate<Direction> cullTest, Operation<Void> emitQuads) {
        FabricBlockRendering.emit((BlockStateModel) model, emitter, level, pos, state, random, cullTest,
                FabricBlockRendering.RENDERER);
    }

    @WrapMethod(method = "bufferEntityModel")
    private void fabricated$emitPartsGuarded(QuadEmitter emitter, BlockStateModel model, BlockState state,
                                             RandomSource random, Predicate<Direction> cullTest,
                                             Operation<Void> bufferEntityModel) {
        FabricBlockRendering.emitParts(model, emitter, random, cullTest, FabricBlockRendering.ENTITY, state);
    }
}

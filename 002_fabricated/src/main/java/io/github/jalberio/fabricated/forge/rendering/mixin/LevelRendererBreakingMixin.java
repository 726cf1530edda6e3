/*
 * In LevelRenderer.submitBlockDestroyAnimation, collects each breaking overlay's parts through
 * FabricBlockRendering.collectParts, so a model whose parts throw is reported and drawn without
 * them, and replaces the overlay's submission with BreakingOverlay.submit, which hands it to
 * Fabric's collector with a mesh emitted from the block's model, so a Fabric model's own quads are
 * in it. The random the parts were collected with, the render state and the model are the
 * method's own.
 */
package io.github.jalberio.fabricated.forge.rendering.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.jalberio.fabricated.forge.rendering.BreakingOverlay;
import io.github.jalberio.fabricated.forge.rendering.FabricBlockRendering;

import java.util.List;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.state.level.BlockBreakingRenderState;
import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LevelRenderer.class)
abstract class LevelRendererBreakingMixin {

    @WrapOperation(method = "submitBlockDestroyAnimation", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/block/dispatch/BlockStateModel;collectParts(" +
                    "Lnet/minecraft/util/RandomSource;Ljava/util/List;)V"))
    private void fabricated$collectGuarded(BlockStateModel model, RandomSource random, List<BlockStateModelPart> parts,
                                           Operation<Void> collectParts, @Local BlockBreakingRenderState state) {
        FabricBlockRendering.collectParts(model, random, parts, FabricBlockRendering.BREAKING, state.blockState());
    }

    @WrapOperation(method = "submitBlockDestroyAnimation", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitBreakingBlockModel(" +
                    "Lcom/mojang/blaze3d/vertex/PoseStack;Ljava/util/List;IZ)V"))
    private void fabricated$submitWithMesh(SubmitNodeCollector collector, PoseStack poseStack,
                                           List<BlockStateModelPart> parts, int progress, boolean translucent,
                                           Operation<Void> submit, @Local RandomSource random,
                                           @Local BlockBreakingRenderState state, @Local BlockStateModel model) {
        BreakingOverlay.submit(collector, poseStack, parts, progress, translucent, random, state, model);
    }
}

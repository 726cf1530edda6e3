/*
 * In Forge's TerrainParticle.updateSprite, takes a block's particle from the level through
 * Fabric's FabricBlockStateModel.particleMaterial wherever FabricBlockRendering.levelAwareParticle
 * allows it, with the particle's own level read through ParticleLevelAccessor. A model whose class
 * overrides Forge's particleMaterial and isn't drawn by Fabric keeps Forge's particle, with the
 * model data of the block.
 */
package io.github.jalberio.fabricated.forge.rendering.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.jalberio.fabricated.forge.rendering.FabricBlockRendering;

import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(TerrainParticle.class)
abstract class TerrainParticleMixin {

    @WrapOperation(method = "updateSprite", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/block/dispatch/BlockStateModel;particleMaterial(" +
                    "Lnet/minecraftforge/client/model/data/ModelData;)" +
                    "Lnet/minecraft/client/resources/model/Material$Baked;"))
    private Material.Baked fabricated$levelAwareParticle(BlockStateModel model, ModelData data,
                                                         Operation<Material.Baked> particleMaterial,
                                                         BlockState state, BlockPos pos) {
        if (!FabricBlockRendering.levelAwareParticle(model)) {
            return particleMaterial.call(model, data);
        }
        return ((FabricBlockStateModel) model)
                .particleMaterial(((ParticleLevelAccessor) this).fabricated$level(), pos, state);
    }
}

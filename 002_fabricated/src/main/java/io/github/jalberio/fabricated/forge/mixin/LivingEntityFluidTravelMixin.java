/*
 * Turns LivingEntity.shouldTravelInFluid to false for fluids that FabricFluidType marks as leaving
 * entities alone.
 */
package io.github.jalberio.fabricated.forge.mixin;

import io.github.jalberio.fabricated.forge.fluid.FabricFluidType;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class LivingEntityFluidTravelMixin {

    @Inject(method = "shouldTravelInFluid", at = @At("RETURN"), cancellable = true)
    private void fabricated$throughFabricFluid(FluidState fluid,
                                               CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Only a true result is changed, and never while the entity is in water or lava. An entity
        // also touching those fluids keeps fluid travel even when the given fluid state would be
        // left alone.
        if (cir.getReturnValueZ()
                && !self.isInWater()
                && !self.isInLava()
                && FabricFluidType.leavesEntitiesAlone(fluid)) {
            cir.setReturnValue(false);
        }
    }
}

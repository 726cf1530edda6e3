/*
 * Lets Fluid.getFluidType answer with a FluidType from FabricFluidType for fluids it knows, and
 * otherwise fall back to Forge's vanilla fluid type lookup.
 */
package io.github.jalberio.fabricated.forge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.jalberio.fabricated.forge.fluid.FabricFluidType;

import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Fluid.class)
abstract class FluidTypeMixin {

    @WrapOperation(method = "getFluidType",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraftforge/common/ForgeHooks;" +
                            "getVanillaFluidType(Lnet/minecraft/world/level/material/Fluid;)" +
                            "Lnet/minecraftforge/fluids/FluidType;"))
    private FluidType fabricated$fabricFluidType(Fluid fluid, Operation<FluidType> vanillaType) {
        // A null from forFluid means no Fabric type, and only then does the original
        // ForgeHooks.getVanillaFluidType call run; a non-null type skips it.
        FluidType type = FabricFluidType.forFluid(fluid);
        return type != null ? type : vanillaType.call(fluid);
    }
}

/*
 * Wraps the FluidInteractionRegistry.canInteract call in LiquidBlock's onPlace and
 * neighborChanged. When the Block API denies the flow, the wrapper returns true without running
 * the original check. Otherwise the original check runs and its result is kept.
 */
package io.github.jalberio.fabricated.forge.block.late.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.jalberio.fabricated.forge.block.BlockApiCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Fabric Block API's fluid-flow gate, around the Forge interaction check in {@code onPlace} and
 * {@code neighborChanged}: when the callback denies the flow, the check is skipped and reported
 * as handled.
 */
@Mixin(LiquidBlock.class)
abstract class LiquidBlockFlowMixin {

    /**
     * require = 2 makes the mixin fail to apply unless the call is found in both methods.
     */
    @WrapOperation(
            method = {"onPlace", "neighborChanged"},
            require = 2,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraftforge/fluids/FluidInteractionRegistry;canInteract(" +
                            "Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)Z"))
    private boolean fabricated$allowFlow(Level level, BlockPos pos,
            Operation<Boolean> canInteract) {
        // If the flow is denied the result is true and canInteract is skipped. If it is allowed,
        // the original call decides.
        return !BlockApiCompat.allowFlow(level, pos) || canInteract.call(level, pos);
    }
}

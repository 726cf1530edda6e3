/*
 * Hooks LivingEntity's sleep code into SleepEvents. Each bed occupation call is handed over with
 * the original call as its fallback, and getBedOrientation's result is passed on so listeners can
 * replace it.
 */
package io.github.jalberio.fabricated.forge.entity.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.jalberio.fabricated.forge.entity.SleepEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes the bed occupation changes in {@code startSleeping} and in {@code stopSleeping}'s lambda,
 * and the bed orientation, through Fabric Entity Events.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntitySleepMixin {

    /**
     * The regex matches stopSleeping's synthetic lambda, whose compiled name ends in a number.
     * require = 2 makes the mixin fail unless both the startSleeping call and the lambda's call
     * are found.
     */
    @WrapOperation(method = {"startSleeping", "/^lambda\\$stopSleeping\\$\\d+$/"},
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;setBedOccupied(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/entity/LivingEntity;Z)V"),
        require = 2)
    private void fabricated$setBedOccupied(BlockState state, Level level, BlockPos pos, LivingEntity sleeper, boolean occupied,
                                           Operation<Void> setBedOccupied) {
        // The Runnable performs the original setBedOccupied. SleepEvents runs it only when the
        // module is absent, or when no listener handled the change and the block state is
        // unchanged.
        SleepEvents.setBedOccupied(state, level, pos, sleeper, occupied,
            () -> setBedOccupied.call(state, level, pos, sleeper, occupied));
    }

    @ModifyReturnValue(method = "getBedOrientation()Lnet/minecraft/core/Direction;", at = @At("RETURN"))
    private Direction fabricated$modifySleepingDirection(Direction direction) {
        return SleepEvents.sleepingDirection((LivingEntity) (Object) this, direction);
    }
}

/*
 * Wraps Forge's removeBlock where ServerPlayerGameMode.destroyBlock calls it, and runs
 * BlockBreakEvents.after once the block is removed. The block entity is read before the removal
 * takes it away. Before the break, BlockBreakEvents.before runs on Forge's block-break event.
 */
package io.github.jalberio.fabricated.forge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.jalberio.fabricated.forge.interaction.BlockBreakEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Merged into ServerPlayerGameMode, so the shadowed fields below are that game mode's own level
 * and player.
 */
@Mixin(ServerPlayerGameMode.class)
abstract class ServerPlayerGameModeBreakMixin {
    /**
     * The level the block is read from and removed in; the after event receives it.
     */
    @Shadow protected ServerLevel level;
    /**
     * The breaking player, handed to BlockBreakEvents.after.
     */
    @Shadow @Final protected ServerPlayer player;

    /**
     * Only the removeBlock call inside destroyBlock is wrapped, so the after event fires at that
     * single point of the break.
     */
    @WrapOperation(method = "destroyBlock", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayerGameMode;removeBlock(Lnet/minecraft/core/BlockPos;" +
                    "Lnet/minecraft/world/level/block/state/BlockState;Z)Z"))
    private boolean fabricated$afterBreak(ServerPlayerGameMode gameMode, BlockPos pos, BlockState state,
                                          boolean canHarvest, Operation<Boolean> removeBlock) {
        // May be null for a block without a block entity; it is passed on as is.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Runs Forge's removeBlock with the same arguments, canHarvest included.
        boolean removed = removeBlock.call(gameMode, pos, state, canHarvest);
        // A refused removal (false) fires no after event.
        if (removed) {
            BlockBreakEvents.after(level, player, pos, state, blockEntity);
        }
        // The result goes back unchanged, so destroyBlock continues exactly as it would without
        // the wrap.
        return removed;
    }
}

/*
 * Puts a public getEnchantPowerBonus into Block that sends every call to
 * BlockApiCompat.enchantPowerBonus with the block itself.
 */
package io.github.jalberio.fabricated.forge.block.late.mixin;

import io.github.jalberio.fabricated.forge.block.BlockApiCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Fabric Block API's enchantment-power hook, answered on {@code Block.getEnchantPowerBonus}.
 */
@Mixin(Block.class)
abstract class BlockEnchantPowerMixin {

    public float getEnchantPowerBonus(BlockState state, LevelReader level, BlockPos pos) {
        // The cast through Object is needed because the mixin class isn't a Block at compile time,
        // while at runtime this is the Block.
        return BlockApiCompat.enchantPowerBonus((Block) (Object) this, state, level, pos);
    }
}

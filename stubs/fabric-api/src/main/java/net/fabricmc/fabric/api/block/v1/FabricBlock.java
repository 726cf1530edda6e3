/*
 * Stand-in for the Fabric API's FabricBlock: what the block API adds to the game's Block, here the
 * enchanting power a block gives a nearby enchanting table: one for a block tagged as an
 * enchantment power provider, none otherwise, unless the block answers for itself.
 */
package net.fabricmc.fabric.api.block.v1;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public interface FabricBlock {

    default float getProvidedEnchantmentPower(BlockState state, LevelReader level, BlockPos pos) {
        return state.is(BlockTags.ENCHANTMENT_POWER_PROVIDER) ? 1.0F : 0.0F;
    }
}

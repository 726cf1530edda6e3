/*
 * Stand-in for Forge's IForgeBlock: what Forge adds to the game's Block, here the two questions
 * the mod's block mixins answer: whether an open trapdoor above the block can be climbed, and how
 * much enchanting power the block gives a nearby enchanting table.
 */
package net.minecraftforge.common.extensions;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;

public interface IForgeBlock {

    /** A ladder facing the same way as the trapdoor makes it climbable. */
    default boolean makesOpenTrapdoorAboveClimbable(BlockState state, LevelReader level, BlockPos pos,
            BlockState trapdoorState) {
        return state.getBlock() instanceof LadderBlock
                && state.getValue(LadderBlock.FACING) == trapdoorState.getValue(TrapDoorBlock.FACING);
    }

    /** One for blocks tagged as enchantment power providers (bookshelves), else none. */
    default float getEnchantPowerBonus(BlockState state, LevelReader level, BlockPos pos) {
        return state.is(BlockTags.ENCHANTMENT_POWER_PROVIDER) ? 1.0F : 0.0F;
    }
}

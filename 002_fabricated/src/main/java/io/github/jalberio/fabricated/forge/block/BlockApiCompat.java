/*
 * Answers two Block API questions, a block's enchantment-power bonus and whether a fluid may flow,
 * with defaults when BlockHooks.ENABLED is false. The nested Upstream class is the only code that
 * touches Block API types. It is reached only after the ENABLED check, so without the module those
 * types are never resolved.
 */
package io.github.jalberio.fabricated.forge.block;

import net.fabricmc.fabric.api.block.v1.FabricBlock;
import net.fabricmc.fabric.api.block.v1.FluidFlowEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Runs the Fabric Block API's enchantment-power and fluid-flow callbacks. Both fall back to
 * default behaviour when the Block API isn't loaded; the upstream calls live in an inner class
 * that is only loaded behind that check.
 */
public final class BlockApiCompat {

    private BlockApiCompat() {}

    public static float enchantPowerBonus(Block block, BlockState state, LevelReader level,
            BlockPos pos) {
        // Untagged blocks give 0 in every case. Tagged blocks give 1.0 without the API, or else
        // the block's own FabricBlock value.
        if (!state.is(BlockTags.ENCHANTMENT_POWER_PROVIDER)) {
            return 0.0F;
        }
        return BlockHooks.ENABLED ? Upstream.providedEnchantmentPower(block, state, level, pos) : 1.0F;
    }

    public static boolean allowFlow(Level level, BlockPos pos) {
        // When disabled, flow is always allowed and Upstream is never loaded.
        return !BlockHooks.ENABLED || Upstream.allowFlow(level, pos);
    }

    private static final class Upstream {

        static float providedEnchantmentPower(Block block, BlockState state, LevelReader level,
                BlockPos pos) {
            return ((FabricBlock) block).getProvidedEnchantmentPower(state, level, pos);
        }

        static boolean allowFlow(Level level, BlockPos pos) {
            // The callback gets the fluid state read at pos along with the level and the position.
            return FluidFlowEvents.ALLOW.invoker().allowFlow(level.getFluidState(pos), level, pos);
        }
    }
}

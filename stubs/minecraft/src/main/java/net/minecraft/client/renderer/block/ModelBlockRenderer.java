/*
 * Stand-in for Minecraft's ModelBlockRenderer: decides whether a block is drawn fully opaque; leaves
 * are when the cut-out leaves option is off.
 */
package net.minecraft.client.renderer.block;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    private ModelBlockRenderer() {
    }

    public static boolean forceOpaque(boolean cutoutLeaves, BlockState state) {
        return !cutoutLeaves && state.is(BlockTags.LEAVES);
    }
}

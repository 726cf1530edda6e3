/*
 * Stand-in for Minecraft's Item: a kind of item; stacks of it hold up to its default stack size.
 * Used on a block, an item does nothing by default.
 */
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

public class Item {
    public Item() {
    }

    public int getDefaultMaxStackSize() {
        return 64;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }
}

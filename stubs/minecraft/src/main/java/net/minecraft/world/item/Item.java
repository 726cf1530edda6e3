/*
 * Stand-in for Minecraft's Item: a kind of item; stacks of it hold up to its default stack size.
 */
package net.minecraft.world.item;

public class Item {
    public Item() {
    }

    public int getDefaultMaxStackSize() {
        return 64;
    }
}

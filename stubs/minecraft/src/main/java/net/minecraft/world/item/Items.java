/*
 * Stand-in for Minecraft's Items: the vanilla items the stand-in needs, air (the item of an empty
 * stack).
 */
package net.minecraft.world.item;

public class Items {
    public static final Item AIR = new Item();

    private Items() {
    }
}

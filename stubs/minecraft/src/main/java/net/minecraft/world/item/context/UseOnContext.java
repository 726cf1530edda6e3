/*
 * Stand-in for Minecraft's UseOnContext: the context of using an item on a block; passed along,
 * never read.
 */
package net.minecraft.world.item.context;

public class UseOnContext {
}

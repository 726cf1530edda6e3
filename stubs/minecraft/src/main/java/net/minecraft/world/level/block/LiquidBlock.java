/*
 * Stand-in for Minecraft's LiquidBlock: a mixin target whose wrapped calls are named only by
 * string, so the stand-in adds nothing to Block.
 */
package net.minecraft.world.level.block;

public class LiquidBlock extends Block {
}

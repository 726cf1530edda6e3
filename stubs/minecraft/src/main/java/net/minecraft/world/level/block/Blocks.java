/*
 * Stand-in for Minecraft's Blocks: the vanilla blocks the stand-in needs, air.
 */
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block AIR = new Block();

    private Blocks() {
    }
}

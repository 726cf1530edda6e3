/*
 * Stand-in for Minecraft's FlowingFluid: a fluid that spreads, with a source form.
 */
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends Fluid {
    /** The source form of this fluid (itself when this is the source). */
    public abstract Fluid getSource();
}

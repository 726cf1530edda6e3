/*
 * Stand-in for Minecraft's BlockStateModelPart: one part of a block model's geometry; only
 * collected and passed along.
 */
package net.minecraft.client.renderer.block.dispatch;

public interface BlockStateModelPart {
}

/*
 * Stand-in for Minecraft's ChunkSectionLayer: the layer a block quad is drawn in; the code only
 * moves quads to the solid one.
 */
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID
}

/*
 * Stand-in for the Fabric API's MutableQuadView: a quad being built or transformed, here with the
 * chunk layer it is drawn on.
 */
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

public interface MutableQuadView extends QuadView {

    /** Draws the quad on the layer; answers this quad. */
    MutableQuadView chunkLayer(ChunkSectionLayer layer);
}

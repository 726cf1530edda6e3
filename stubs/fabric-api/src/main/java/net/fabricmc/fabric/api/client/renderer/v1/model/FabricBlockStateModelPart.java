/*
 * Stand-in for the Fabric API's FabricBlockStateModelPart: what the renderer API adds to the game's
 * block model parts: a part emits its quads, leaving out the faces the cull test culls.
 */
package net.fabricmc.fabric.api.client.renderer.v1.model;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.core.Direction;

public interface FabricBlockStateModelPart {

    /** Emits the part's quads; a face is left out when the cull test answers true for its side. */
    void emitQuads(QuadEmitter emitter, Predicate<Direction> cullTest);
}

/*
 * Stand-in for the Fabric API's Renderer: the renderer that draws block models through meshes and
 * quad emitters. A renderer implementation (such as Indigo) registers itself once; get answers it.
 */
package net.fabricmc.fabric.api.client.renderer.v1;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.impl.client.renderer.RendererManager;

public interface Renderer {

    /** The registered renderer; fails when none is registered. */
    static Renderer get() {
        return RendererManager.getRenderer();
    }

    /** Registers the renderer; there can be one. */
    static void register(Renderer renderer) {
        RendererManager.registerRenderer(renderer);
    }

    /** A new empty mesh to emit quads into. */
    MutableMesh mutableMesh();

    /** An emitter that hands each quad it emits to the consumer, after its transforms. */
    QuadEmitter quadEmitter(Consumer<MutableQuadView> consumer);
}

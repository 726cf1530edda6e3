/*
 * Stand-in for the Fabric API's QuadEmitter: builds one quad at a time and emits it to where the
 * emitter leads (a mesh, the renderer). Transforms pushed on it apply to every emitted quad, the
 * last pushed first, until popped.
 */
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface QuadEmitter extends MutableQuadView {

    void pushTransform(QuadTransform transform);

    void popTransform();

    /** Sets the quad being built from another quad. */
    QuadEmitter copyFrom(QuadView quad);

    /** Emits the quad being built, through the transforms, and starts a new one. */
    QuadEmitter emit();

    /** Drops the quad being built. */
    void clear();
}

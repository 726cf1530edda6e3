/*
 * Stand-in for the Fabric API's MutableMesh: a mesh quads are emitted into, reusable after clear;
 * immutableCopy keeps what it holds as a fixed mesh.
 */
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface MutableMesh extends Mesh {

    /** The emitter that adds quads to this mesh. */
    QuadEmitter emitter();

    /** Removes every quad. */
    void clear();

    Mesh immutableCopy();
}

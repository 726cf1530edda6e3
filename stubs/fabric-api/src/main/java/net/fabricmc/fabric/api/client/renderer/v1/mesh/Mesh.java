/*
 * Stand-in for the Fabric API's Mesh: a fixed set of quads, drawn as a whole.
 */
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface Mesh {
}

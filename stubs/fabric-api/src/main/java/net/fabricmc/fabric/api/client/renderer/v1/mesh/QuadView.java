/*
 * Stand-in for the Fabric API's QuadView: one quad of a mesh or an emitter, read only.
 */
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface QuadView {
}

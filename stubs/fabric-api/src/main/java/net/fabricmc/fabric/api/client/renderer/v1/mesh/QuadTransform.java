/*
 * Stand-in for the Fabric API's QuadTransform: changes each quad an emitter emits while the
 * transform is pushed on it; answering false drops the quad.
 */
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

@FunctionalInterface
public interface QuadTransform {

    boolean transform(MutableQuadView quad);
}

/*
 * Stand-in for Minecraft's SubmitNodeCollector: collects what a frame draws; named only as a type.
 */
package net.minecraft.client.renderer;

public interface SubmitNodeCollector {
}

/*
 * Stand-in for Minecraft's DeltaTracker: the frame timing handed to HUD layers; named only as a
 * type and a class literal.
 */
package net.minecraft.client;

public interface DeltaTracker {
}

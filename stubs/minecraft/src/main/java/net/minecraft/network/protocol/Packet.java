/*
 * Stand-in for Minecraft's Packet: a message to the other side, typed by the listener that handles
 * it.
 */
package net.minecraft.network.protocol;

public interface Packet<T> {
}

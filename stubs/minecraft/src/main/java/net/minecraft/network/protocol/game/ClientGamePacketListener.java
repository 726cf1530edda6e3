/*
 * Stand-in for Minecraft's ClientGamePacketListener: the client's handler of in-game packets, named
 * only as the type argument of packets sent to the client.
 */
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}

/*
 * Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection. The stand-in has no
 * network, so what is sent goes nowhere.
 */
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    public void send(Packet<?> packet) {
    }
}

/*
 * Stand-in for Minecraft's ServerPlayer: a player on the server, with the connection packets are
 * sent to it on.
 */
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();

    public ServerPlayer(ServerLevel level) {
        super(level);
    }
}

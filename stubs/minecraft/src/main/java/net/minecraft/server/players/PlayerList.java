/*
 * Stand-in for Minecraft's PlayerList, in Forge's shape: the players on the server, handed out as
 * one read-only view of the list made with the PlayerList.
 */
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<ServerPlayer> playersView = Collections.unmodifiableList(players);

    public List<ServerPlayer> getPlayers() {
        return playersView;
    }
}

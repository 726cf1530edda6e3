/*
 * Stand-in for Minecraft's Minecraft: the client game, one instance, with its options, the open
 * screen (null when none is) and, while in a world, the local player and its game mode (null
 * outside a world).
 */
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Options options = new Options();
    public Screen screen;
    public MultiPlayerGameMode gameMode;
    public LocalPlayer player;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }
}

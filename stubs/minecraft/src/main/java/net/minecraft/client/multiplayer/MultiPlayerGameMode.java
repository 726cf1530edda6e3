/*
 * Stand-in for Minecraft's MultiPlayerGameMode: the local player's game mode; survival and
 * adventure players have experience.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public void setLocalMode(GameType mode) {
        this.localPlayerMode = mode;
    }

    public boolean hasExperience() {
        return localPlayerMode == GameType.SURVIVAL || localPlayerMode == GameType.ADVENTURE;
    }
}

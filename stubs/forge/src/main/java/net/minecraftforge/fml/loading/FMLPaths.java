/*
 * Stand-in for FML's FMLPaths: the game directory the host sets, and the mods and config folders
 * under it.
 */
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    MODSDIR("mods"),
    CONFIGDIR("config");

    private static volatile Path root;

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** For the host: the game directory every path lies under. */
    public static void setRoot(Path gameDir) {
        root = gameDir.toAbsolutePath().normalize();
    }

    public Path get() {
        return relative.isEmpty() ? root : root.resolve(relative);
    }
}

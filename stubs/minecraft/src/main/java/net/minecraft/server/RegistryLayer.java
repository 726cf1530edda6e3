/*
 * Stand-in for Minecraft's RegistryLayer: the layers of a server's registries; the code reads the
 * reloadable one, where loot tables live.
 */
package net.minecraft.server;

public enum RegistryLayer {
    RELOADABLE
}

/*
 * Stand-in for Minecraft's MinecraftServer. Fabricated's loader takes a jar holding this class for
 * a game jar.
 */
package net.minecraft.server;

public class MinecraftServer {
}

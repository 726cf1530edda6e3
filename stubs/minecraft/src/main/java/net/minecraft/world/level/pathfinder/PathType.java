/*
 * Stand-in for Minecraft's PathType: how a mob's pathfinding treats a block; only named as the
 * parameter type of FluidType.Properties.pathType, which is given null.
 */
package net.minecraft.world.level.pathfinder;

public enum PathType {
}

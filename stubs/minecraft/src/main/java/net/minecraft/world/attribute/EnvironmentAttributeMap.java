/*
 * Stand-in for Minecraft's EnvironmentAttributeMap: a biome's environment attributes, compared by
 * identity only, so the stand-in holds none.
 */
package net.minecraft.world.attribute;

public final class EnvironmentAttributeMap {
}

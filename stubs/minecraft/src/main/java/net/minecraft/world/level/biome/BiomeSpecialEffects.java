/*
 * Stand-in for Minecraft's BiomeSpecialEffects: a biome's visual effects; only carried in Forge's
 * BiomeInfo.
 */
package net.minecraft.world.level.biome;

public class BiomeSpecialEffects {
}

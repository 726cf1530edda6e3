/*
 * Stand-in for Minecraft's BiomeGenerationSettings: what a biome generates; only carried in Forge's
 * BiomeInfo.
 */
package net.minecraft.world.level.biome;

public class BiomeGenerationSettings {
}

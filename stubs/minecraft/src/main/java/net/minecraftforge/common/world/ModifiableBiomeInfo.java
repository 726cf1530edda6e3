/*
 * Stand-in for Forge's ModifiableBiomeInfo: a biome's info as the game made it and, once biome
 * modifiers have run, as they left it. It lives in the Minecraft stand-in because Forge's patched
 * Biome holds one.
 */
package net.minecraftforge.common.world;

import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSpecialEffects;

public class ModifiableBiomeInfo {
    private final BiomeInfo originalBiomeInfo;
    private BiomeInfo modifiedBiomeInfo;

    public ModifiableBiomeInfo(BiomeInfo originalBiomeInfo) {
        this.originalBiomeInfo = originalBiomeInfo;
    }

    /** The modified info once modifiers have run, the original before. */
    public BiomeInfo get() {
        return modifiedBiomeInfo != null ? modifiedBiomeInfo : originalBiomeInfo;
    }

    public BiomeInfo getOriginalBiomeInfo() {
        return originalBiomeInfo;
    }

    /** Null until biome modifiers have run. */
    public BiomeInfo getModifiedBiomeInfo() {
        return modifiedBiomeInfo;
    }

    public record BiomeInfo(Biome.ClimateSettings climateSettings, EnvironmentAttributeMap attributes,
            BiomeSpecialEffects effects, BiomeGenerationSettings generationSettings) {
    }
}

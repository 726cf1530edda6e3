/*
 * Stand-in for Minecraft's Biome, in Forge's shape (modifiableBiomeInfo added): its climate, its
 * environment attributes, and Forge's record of its info before and after biome modifiers.
 */
package net.minecraft.world.level.biome;

import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraftforge.common.world.ModifiableBiomeInfo;

public class Biome {
    private final Biome.ClimateSettings climateSettings;
    private final EnvironmentAttributeMap attributes;
    private final ModifiableBiomeInfo modifiableBiomeInfo;

    public Biome(Biome.ClimateSettings climateSettings, EnvironmentAttributeMap attributes,
            BiomeSpecialEffects effects, BiomeGenerationSettings generationSettings) {
        this.climateSettings = climateSettings;
        this.attributes = attributes;
        this.modifiableBiomeInfo = new ModifiableBiomeInfo(
                new ModifiableBiomeInfo.BiomeInfo(climateSettings, attributes, effects, generationSettings));
    }

    public EnvironmentAttributeMap getAttributes() {
        return attributes;
    }

    public ModifiableBiomeInfo modifiableBiomeInfo() {
        return modifiableBiomeInfo;
    }

    /** A biome's weather; only passed along, so it holds nothing here. */
    public static final class ClimateSettings {
    }
}

/*
 * Makes a new BiomeInfo with the given climate, reusing the attributes, effects and generation
 * settings of the given one by reference; the given BiomeInfo itself is not changed.
 */
package io.github.jalberio.fabricated.forge.biome;

import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.common.world.ModifiableBiomeInfo;

/**
 * Rebuilds a {@link ModifiableBiomeInfo.BiomeInfo} around a new climate, keeping its attributes,
 * effects and generation settings.
 */
public final class BiomeInfoClimate {

    private BiomeInfoClimate() {}

    public static ModifiableBiomeInfo.BiomeInfo withClimate(ModifiableBiomeInfo.BiomeInfo info,
            Biome.ClimateSettings climate) {
        return new ModifiableBiomeInfo.BiomeInfo(climate, info.attributes(), info.effects(),
                info.generationSettings());
    }
}

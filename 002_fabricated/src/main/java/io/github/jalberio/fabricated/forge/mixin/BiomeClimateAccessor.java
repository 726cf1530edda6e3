/*
 * Generates a setter for Biome's climateSettings field, with @Mutable lifting its final modifier
 * so an existing biome's climate can be replaced in place.
 */
package io.github.jalberio.fabricated.forge.mixin;

import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Biome.class)
public interface BiomeClimateAccessor {

    @Accessor("climateSettings")
    @Mutable
    void fabricated$setClimateSettings(Biome.ClimateSettings climate);
}

/*
 * Generates setters for ModifiableBiomeInfo's original and modified biome info, which
 * BiomeWeatherWriteMixin uses to bring them in line with a changed climate.
 */
package io.github.jalberio.fabricated.forge.mixin;

import net.minecraftforge.common.world.ModifiableBiomeInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ModifiableBiomeInfo.class, remap = false)
public interface ModifiableBiomeInfoAccessor {

    @Accessor("originalBiomeInfo")
    @Mutable
    void fabricated$setOriginalBiomeInfo(ModifiableBiomeInfo.BiomeInfo biomeInfo);

    @Accessor("modifiedBiomeInfo")
    void fabricated$setModifiedBiomeInfo(ModifiableBiomeInfo.BiomeInfo biomeInfo);
}

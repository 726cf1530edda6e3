/*
 * Redirects each write of Biome.climateSettings inside the four weather setters of Fabric's biome
 * modification weather context. @Pseudo means the mixin is skipped when that class is absent. The
 * new climate goes into the biome through BiomeClimateAccessor. Forge's ModifiableBiomeInfo is
 * then kept in step by rebuilding its info with the same climate through
 * BiomeInfoClimate.withClimate and ModifiableBiomeInfoAccessor.
 */
package io.github.jalberio.fabricated.forge.mixin;

import io.github.jalberio.fabricated.forge.biome.BiomeInfoClimate;

import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.common.world.ModifiableBiomeInfo;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "net.fabricmc.fabric.impl.biome.modification.BiomeModificationContextImpl$WeatherContextImpl",
        remap = false)
abstract class BiomeWeatherWriteMixin {

    // Writes the climate to the biome and also into Forge's original and modified biome info.
    @Redirect(method = {"setPrecipitation", "setTemperature", "setTemperatureModifier",
            "setDownfall"},
            at = @At(value = "FIELD",
                    target = "Lnet/minecraft/world/level/biome/Biome;climateSettings" +
                            ":Lnet/minecraft/world/level/biome/Biome$ClimateSettings;",
                    opcode = Opcodes.PUTFIELD))
    private void fabricated$setClimate(Biome biome, Biome.ClimateSettings climate) {
        ((BiomeClimateAccessor) biome).fabricated$setClimateSettings(climate);

        ModifiableBiomeInfo info = biome.modifiableBiomeInfo();
        ModifiableBiomeInfoAccessor infos = (ModifiableBiomeInfoAccessor) info;
        infos.fabricated$setOriginalBiomeInfo(BiomeInfoClimate.withClimate(
                info.getOriginalBiomeInfo(), climate));
        // Modified info may be absent, so it is rebuilt only when present, while the original info
        // is rewritten on every call.
        if (info.getModifiedBiomeInfo() != null) {
            infos.fabricated$setModifiedBiomeInfo(BiomeInfoClimate.withClimate(
                    info.getModifiedBiomeInfo(), climate));
        }
    }
}

/*
 * Hooks the start of ModifiableBiomeInfo.applyBiomeModifiers and replaces the stored original
 * BiomeInfo with one that carries the biome holder's current attribute map. Climate, effects and
 * generation settings stay the same, so the modifiers start from the live attributes.
 */
package io.github.jalberio.fabricated.forge.biome.mixin;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.common.world.BiomeModifier;
import net.minecraftforge.common.world.ModifiableBiomeInfo;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Before biome modifiers run, replaces the original biome info's attributes with the biome's
 * current ones when they differ, so the result keeps them.
 */
@Mixin(value = ModifiableBiomeInfo.class, remap = false)
abstract class ModifiableBiomeInfoAttributesMixin {

    /**
     * Mutable lets the injector reassign this final field.
     */
    @Shadow
    @Final
    @Mutable
    private ModifiableBiomeInfo.BiomeInfo originalBiomeInfo;

    @Inject(method = "applyBiomeModifiers", at = @At("HEAD"))
    private void fabricated$keepAttributes(Holder<Biome> biome, List<BiomeModifier> modifiers,
            CallbackInfo ci) {
        var original = originalBiomeInfo;
        EnvironmentAttributeMap attributes = biome.value().getAttributes();
        // This compares identity: only a different map instance triggers a rebuild, even if its
        // contents are equal. When it is the same instance, the field is left as it was.
        if (attributes != original.attributes()) {
            originalBiomeInfo = new ModifiableBiomeInfo.BiomeInfo(original.climateSettings(),
                    attributes, original.effects(), original.generationSettings());
        }
    }
}

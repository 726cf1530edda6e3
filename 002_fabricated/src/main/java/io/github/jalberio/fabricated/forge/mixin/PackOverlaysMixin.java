/*
 * Replaces the overlay directories Pack.readPackMetadata found for a pack with those
 * FabricOverlayConditions gives for the pack's id, that list and the pack's pack.mcmeta, so the
 * conditions of Fabric's overlay section decide which of its directories apply too.
 */
package io.github.jalberio.fabricated.forge.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import io.github.jalberio.fabricated.forge.resource.FabricOverlayConditions;

import java.util.List;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.Pack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(Pack.class)
abstract class PackOverlaysMixin {

    @ModifyArg(method = "readPackMetadata", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/packs/repository/Pack$Metadata;<init>(Ljava/util/List;)V"))
    private static List<String> fabricated$overlays(List<String> overlays,
                                                    @Local(argsOnly = true) PackLocationInfo location,
                                                    @Local PackResources pack) {
        return FabricOverlayConditions.overlays(location.id(), overlays, pack.getRootResource("pack.mcmeta"));
    }
}

/*
 * In ResourcePackLoader.findPacks, replaces the known-pack argument of the first PackLocationInfo
 * construction with whatever FabricPackIdentity.of returns for that pack's name and original
 * value. All other constructor arguments pass through unchanged.
 */
package io.github.jalberio.fabricated.forge.mixin;

import io.github.jalberio.fabricated.forge.resource.FabricPackIdentity;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.resource.ResourcePackLoader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(ResourcePackLoader.class)
abstract class ResourcePackLoaderKnownPackMixin {

    /**
     * Index 3 is zero-based, so it targets the Optional<KnownPack> argument; ordinal 0 leaves any
     * later PackLocationInfo construction in the method untouched. The handler receives all four
     * arguments but reads only name and knownPack.
     */
    @ModifyArg(method = "findPacks",
        at = @At(value = "INVOKE", ordinal = 0, target = "Lnet/minecraft/server/packs/PackLocationInfo;<init>(Ljava/lang/String;Lnet/minecraft/network/chat/Component;Lnet/minecraft/server/packs/repository/PackSource;Ljava/util/Optional;)V"),
        index = 3)
    private static Optional<KnownPack> fabricated$knownPack(String name, Component title, PackSource source,
                                                            Optional<KnownPack> knownPack) {
        return FabricPackIdentity.of(name, knownPack);
    }
}

/*
 * Once TagFile's static initialiser has built Forge's tag-file codec, replaces it with
 * FabricTagRemoval's wrap of it, so tag files may also carry Fabric's fabric:remove list.
 */
package io.github.jalberio.fabricated.forge.mixin;

import com.mojang.serialization.Codec;

import io.github.jalberio.fabricated.forge.tag.FabricTagRemoval;

import net.minecraft.tags.TagFile;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TagFile.class)
abstract class TagFileRemovalMixin {
    @Shadow @Final @Mutable public static Codec<TagFile> CODEC;

    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void fabricated$acceptFabricRemove(CallbackInfo ci) {
        CODEC = FabricTagRemoval.codec(CODEC);
    }
}

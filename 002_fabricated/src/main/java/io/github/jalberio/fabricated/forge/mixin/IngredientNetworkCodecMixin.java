/*
 * Replaces Ingredient's two public network stream codecs once the class's static initializer has
 * finished. The plain codec is wrapped by FabricIngredientCodec together with the vanilla contents
 * codec. The optional codec is then rebuilt by OptionalIngredientCodec around its old value and
 * the newly wrapped plain codec.
 */
package io.github.jalberio.fabricated.forge.mixin;

import io.github.jalberio.fabricated.forge.recipe.FabricIngredientCodec;
import io.github.jalberio.fabricated.forge.recipe.OptionalIngredientCodec;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.Ingredient;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Ingredient.class)
abstract class IngredientNetworkCodecMixin {

    @Shadow
    @Final @Mutable
    public static StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC;

    @Shadow
    @Final @Mutable
    public static StreamCodec<RegistryFriendlyByteBuf, Optional<Ingredient>>
            OPTIONAL_CONTENTS_STREAM_CODEC;

    @Shadow @Final
    private static StreamCodec<RegistryFriendlyByteBuf, Ingredient> VANILLA_CONTENTS_STREAM_CODEC;

    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void fabricated$sendAsUpstream(CallbackInfo ci) {
        // The plain codec must be replaced first so that the optional codec below is built on the
        // wrapped one rather than the original.
        CONTENTS_STREAM_CODEC = FabricIngredientCodec.codec(
                CONTENTS_STREAM_CODEC,
                VANILLA_CONTENTS_STREAM_CODEC);
        OPTIONAL_CONTENTS_STREAM_CODEC = OptionalIngredientCodec.codec(
                OPTIONAL_CONTENTS_STREAM_CODEC,
                CONTENTS_STREAM_CODEC);
    }
}

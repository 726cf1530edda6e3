/*
 * Wraps Forge's codec for Optional<Ingredient> and dispatches on the first varint. An empty
 * optional writes a lone 1. A present ingredient that sentAsVanilla accepts goes through the
 * contents codec, and any other present ingredient goes through Forge's codec. Reading peeks at
 * the marker, then rewinds for every case except the empty one.
 */
package io.github.jalberio.fabricated.forge.recipe;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.Ingredient;

public final class OptionalIngredientCodec {

    /**
     * A leading 1 decodes as empty, with nothing read after it.
     */
    private static final int EMPTY_LIST = 1;

    /**
     * A stream starting with this marker is decoded by contents, not by Forge's codec.
     */
    private static final int FORGE_CUSTOM = -1;

    private OptionalIngredientCodec() {}

    public static StreamCodec<RegistryFriendlyByteBuf, Optional<Ingredient>> codec(
        StreamCodec<RegistryFriendlyByteBuf, Optional<Ingredient>> forge,
        StreamCodec<RegistryFriendlyByteBuf, Ingredient> contents) {
        return StreamCodec.of((buf, ingredient) -> {
            if (ingredient.isEmpty()) {
                buf.writeVarInt(EMPTY_LIST);
            } else if (FabricIngredientCodec.sentAsVanilla(ingredient.get())) {
                // No marker is written here and decode rewinds before contents reads, so contents
                // must write and read the -2 itself.
                contents.encode(buf, ingredient.get());
            } else {
                forge.encode(buf, ingredient);
            }
        }, buf -> {
            int start = buf.readerIndex();
            int marker = buf.readVarInt();
            if (marker == EMPTY_LIST) {
                return Optional.empty();
            }
            buf.readerIndex(start);
            if (marker == FabricIngredientCodec.VANILLA_FORM) {
                Ingredient read = contents.decode(buf);
                // Only a vanilla ingredient with no items becomes empty here; a non-vanilla one
                // with no items stays present.
                return read.isVanilla() && read.items().findAny().isEmpty()
                    ? Optional.empty() : Optional.of(read);
            }
            if (marker == FORGE_CUSTOM) {
                Ingredient read = contents.decode(buf);
                // Unlike the vanilla-form case, any ingredient with no items becomes empty,
                // whether vanilla or not.
                return read.items().findAny().isEmpty() ? Optional.empty() : Optional.of(read);
            }
            // Every other marker is rewound and passed to Forge, which reads it again.
            return forge.decode(buf);
        });
    }
}

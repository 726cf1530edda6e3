/*
 * Stand-in for Minecraft's Ingredient, in Forge's shape: a recipe input matching a list of items.
 * Forge subclasses it for custom ingredients, and isVanilla tells the plain kind apart. The
 * network codecs write the vanilla form, the count plus one and then each item's registry number;
 * an optional ingredient that is absent is written as a list of none. The stand-in has no custom
 * ingredients, so the contents codec is the vanilla one.
 */
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;

public class Ingredient {
    private static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> VANILLA_CONTENTS_STREAM_CODEC =
            StreamCodec.of(Ingredient::write, Ingredient::read);
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC =
            VANILLA_CONTENTS_STREAM_CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Ingredient>> OPTIONAL_CONTENTS_STREAM_CODEC =
            StreamCodec.of((buf, ingredient) -> {
                if (ingredient.isPresent()) {
                    CONTENTS_STREAM_CODEC.encode(buf, ingredient.get());
                } else {
                    buf.writeVarInt(1);
                }
            }, buf -> {
                Ingredient read = CONTENTS_STREAM_CODEC.decode(buf);
                return read.items.isEmpty() ? Optional.empty() : Optional.of(read);
            });

    private final List<Holder<Item>> items;

    public Ingredient(List<Holder<Item>> items) {
        this.items = List.copyOf(items);
    }

    public Stream<Holder<Item>> items() {
        return items.stream();
    }

    /** Forge's: whether this is a plain ingredient rather than a custom subclass. */
    public boolean isVanilla() {
        return getClass() == Ingredient.class;
    }

    /**
     * Forge's: the serializer of this kind of ingredient. Only its presence and the class declaring
     * it are read, so the stand-in has no serializer type and returns none.
     */
    public Object serializer() {
        return null;
    }

    private static void write(RegistryFriendlyByteBuf buf, Ingredient ingredient) {
        buf.writeVarInt(ingredient.items.size() + 1);
        for (Holder<Item> item : ingredient.items) {
            buf.writeVarInt(BuiltInRegistries.ITEM.getId(item.value()));
        }
    }

    private static Ingredient read(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt() - 1;
        if (size < 0) {
            throw new IllegalStateException("The stand-in's ingredients hold no item tags");
        }
        List<Holder<Item>> items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            items.add(BuiltInRegistries.ITEM.wrapAsHolder(BuiltInRegistries.ITEM.byId(buf.readVarInt())));
        }
        return new Ingredient(items);
    }
}

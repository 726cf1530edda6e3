/*
 * Builds a network codec for Ingredient that writes some non-vanilla ingredients in vanilla form,
 * prefixed by a marker, and everything else through Forge's codec. An ingredient qualifies when it
 * is not vanilla, its class lies in a named module that FabricatedState reports as a Fabric mod,
 * and its public serializer() method is declared by Ingredient itself. The decoder uses the same
 * marker to pick the codec.
 */
package io.github.jalberio.fabricated.forge.recipe;

import io.github.jalberio.fabricated.loader.FabricatedState;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.Ingredient;

public final class FabricIngredientCodec {

    /**
     * The decoder treats any leading varint equal to -2 as the vanilla form, so this works only
     * while Forge's encoding never starts with -2.
     */
    static final int VANILLA_FORM = -2;


    /**
     * Caches the result once per class; a false computed while FabricatedState.get() is still null
     * stays cached for that class.
     */
    private static final ClassValue<Boolean> FABRIC_OWN = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return fabricOwn(type);
        }
    };

    private FabricIngredientCodec() {}

    public static boolean sentAsVanilla(Ingredient ingredient) {
        return !ingredient.isVanilla() && FABRIC_OWN.get(ingredient.getClass());
    }

    private static boolean fabricOwn(Class<?> type) {
        FabricatedState state = FabricatedState.get();
        // Classes in unnamed modules have a null module name and never qualify.
        String module = type.getModule().getName();
        if (state == null || module == null || !state.isFabricMod(module)) {
            return false;
        }
        try {
            // getMethod sees inherited public methods, so this is true only when no class between
            // the ingredient and Ingredient overrides serializer().
            return type.getMethod("serializer").getDeclaringClass() == Ingredient.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public static StreamCodec<RegistryFriendlyByteBuf, Ingredient> codec(
        StreamCodec<RegistryFriendlyByteBuf, Ingredient> forge,
        StreamCodec<RegistryFriendlyByteBuf, Ingredient> vanilla) {
        return StreamCodec.of((buf, ingredient) -> {
            if (sentAsVanilla(ingredient)) {
                buf.writeVarInt(VANILLA_FORM);
                vanilla.encode(buf, ingredient);
            } else {
                forge.encode(buf, ingredient);
            }
        }, buf -> {
            // Any leading varint other than -2 (say 3) is rewound, so Forge's decoder reads its
            // own bytes from the start.
            int start = buf.readerIndex();
            if (buf.readVarInt() == VANILLA_FORM) {
                return vanilla.decode(buf);
            }
            buf.readerIndex(start);
            return forge.decode(buf);
        });
    }
}

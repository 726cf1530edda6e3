/*
 * Lists fields whose type in the game index is a platform type instead of the vanilla one, each
 * paired with a static wrapper that turns a vanilla-typed value into the platform type. of returns
 * an entry only when the index shows the swap. That means the field with the vanilla descriptor is
 * absent and the one with the entry's platform descriptor is present. Callers can then wrap values
 * with the entry's wrapOwner, wrapName and wrapDesc.
 */
package io.github.jalberio.fabricated.core.bytecode;

import java.util.List;

/**
 * Known fields whose type on the platform differs from the game's, together with the static
 * method that wraps a game-typed value into the platform type.
 */
public final class PlatformRetypes {
    private PlatformRetypes() {}

    /**
     * Owner and wrapOwner are internal names; the descriptors are field descriptors.
     */
    public record Retype(String owner, String name, String vanillaDesc, String platformDesc,
                         String wrapOwner, String wrapName) {
        /** The descriptor of the wrapping call itself. */
        public String wrapDesc() {
            // Example: for the known entry this is (Ljava/util/function/Supplier;) followed by the
            // platform descriptor, a single-argument call from the vanilla type to the platform
            // type.
            return "(" + vanillaDesc + ")" + platformDesc;
        }
    }

    public static final List<Retype> KNOWN = List.of(
            new Retype(
                    "net/minecraft/world/level/chunk/ChunkGenerator",
                    "featuresPerStep",
                    "Ljava/util/function/Supplier;",
                    "Lnet/minecraftforge/common/util/ClearableLazy;",
                    "net/minecraftforge/common/util/ClearableLazy",
                    "concurrentOf"));

    /**
     * The entry of {@link #KNOWN} matching the field, when the field is absent with
     * {@code vanillaDesc} but present with the entry's platform type in {@code game}; otherwise
     * {@code null}.
     */
    public static Retype of(ClassIndex game, String owner, String name, String vanillaDesc) {
        if (game == null) return null;
        ClassIndex.ClassInfo info = game.get(owner);
        // A missing owner, or a field that still exists with the vanilla type, means no retype
        // applies.
        if (info == null || info.fieldAccess(name + ":" + vanillaDesc) != null) return null;
        for (Retype retype : KNOWN) {
            // Owner, name and vanilla type must all match, and the platform-typed field must
            // really exist in the index.
            if (retype.owner().equals(owner)
                    && retype.name().equals(name)
                    && retype.vanillaDesc().equals(vanillaDesc)
                    && info.fieldAccess(name + ":" + retype.platformDesc()) != null) {
                return retype;
            }
        }
        return null;
    }
}

/*
 * Maps a vanilla constructor descriptor that the game index lacks to the platform constructor on a
 * listed owner. The platform constructor takes the same parameters plus one trailing name
 * parameter. optionalName then tells callers which name type was found.
 */
package io.github.jalberio.fabricated.core.bytecode;

import java.util.List;
import java.util.Set;

/**
 * Maps game constructors that the platform extends with a trailing name parameter.
 */
public final class PlatformConstructors {
    private PlatformConstructors() {}

    /** Owners whose constructors may take an extra trailing name parameter on the platform. */
    public static final Set<String> NAMED = Set.of(
            "net/minecraft/world/level/storage/loot/LootPool");

    /** Candidate types of the trailing name parameter, tried in order. */
    private static final List<String> NAME_TYPES = List.of("Ljava/lang/String;", "Ljava/util/Optional;");

    /**
     * The platform constructor descriptor that is {@code vanillaDesc} plus one trailing name
     * parameter, or {@code null} when the owner is not named, the vanilla constructor exists, or
     * no such platform constructor is found.
     */
    public static String of(ClassIndex game, String owner, String vanillaDesc) {
        // Only void constructor descriptors on listed owners are considered, and a null index
        // allows no lookup.
        if (game == null || !NAMED.contains(owner) || !vanillaDesc.endsWith(")V")) return null;
        ClassIndex.ClassInfo info = game.get(owner);
        // If the vanilla constructor exists, there is nothing to map.
        if (info == null || info.methodAccess("<init>" + vanillaDesc) != null) return null;
        // Example: (IZ)V loses its trailing )V to become (IZ. Then (IZLjava/lang/String;)V is
        // tried before (IZLjava/util/Optional;)V.
        String parameters = vanillaDesc.substring(0, vanillaDesc.length() - 2);
        for (String type : NAME_TYPES) {
            if (info.methodAccess("<init>" + parameters + type + ")V") != null) {
                return parameters + type + ")V";
            }
        }
        return null;
    }

    /** Whether the platform constructor's trailing name parameter is an {@code Optional}. */
    public static boolean optionalName(String platformDesc) {
        // Decided purely from the descriptor suffix, so it expects a result of of.
        return platformDesc.endsWith("Ljava/util/Optional;)V");
    }
}

/*
 * Classifies internal class names and descriptors by prefix against two fixed package lists: one
 * for all game code and one for its client-only part.
 */
package io.github.jalberio.fabricated.core.bytecode;

import java.util.List;

/**
 * The packages that hold classes belonging to the game itself.
 */
public final class GamePackages {

    /**
     * Everything Minecraft and Blaze3D declare.
     */
    private static final List<String> GAME = List.of(
            "net/minecraft/",
            "com/mojang/blaze3d/",
            "com/mojang/math/",
            "com/mojang/realmsclient/",
            "com/mojang/renderpearl/");

    /**
     * The client-only subset of the game packages.
     */
    private static final List<String> CLIENT = List.of(
            "net/minecraft/client/",
            "com/mojang/blaze3d/",
            "com/mojang/realmsclient/",
            "com/mojang/renderpearl/");

    private GamePackages() {}

    public static boolean isGame(String internalName) {
        return startsWithAny(internalName, GAME);
    }

    public static boolean isClient(String internalName) {
        return startsWithAny(internalName, CLIENT);
    }

    /**
     * JVM descriptors carry names in internal form, so a descriptor names a
     * class by containing {@code L<name>}.
     */
    public static boolean mentionsClient(String descriptor) {
        if (descriptor == null) return false;
        // A match anywhere counts, so (Lnet/minecraft/client/Foo;)V is client through its
        // parameter. The trailing '/' keeps a package that only shares a name's start from
        // matching.
        for (var prefix : CLIENT) if (descriptor.contains("L" + prefix)) return true;
        return false;
    }

    private static boolean startsWithAny(String internalName, List<String> prefixes) {
        // A null name belongs to no package, so isGame and isClient both return false.
        if (internalName == null) return false;
        for (var prefix : prefixes) if (internalName.startsWith(prefix)) return true;
        return false;
    }
}

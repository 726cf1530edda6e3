/*
 * Stand-in for Minecraft's Util: the helper that makes translation keys from ids.
 */
package net.minecraft.util;

import net.minecraft.resources.Identifier;

public final class Util {
    private Util() {
    }

    /** For example ("block", minecraft:oak_log) gives "block.minecraft.oak_log"; slashes become dots. */
    public static String makeDescriptionId(String type, Identifier id) {
        return type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
}

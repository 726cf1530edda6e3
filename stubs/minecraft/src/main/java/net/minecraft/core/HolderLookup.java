/*
 * Stand-in for Minecraft's HolderLookup: only its nested Provider is named, as the type of the
 * registries handed to loot and advancement handlers; RegistryAccess is one.
 */
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}

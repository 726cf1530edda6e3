/*
 * Stand-in for Forge's IForgeRegistry: a registry Forge manages, seen by mods. getDelegate finds
 * the holder the game's registry keeps for a value.
 */
package net.minecraftforge.registries;

import java.util.Optional;

import net.minecraft.core.Holder;

public interface IForgeRegistry<V> {

    /** The game registry's holder of the value, empty when the value is not registered. */
    Optional<Holder.Reference<V>> getDelegate(V value);
}

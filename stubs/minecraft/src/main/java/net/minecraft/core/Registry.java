/*
 * Stand-in for Minecraft's Registry: the entries of one kind (blocks, fluids, loot tables, ...) by
 * id and by number, iterable in registration order. The static register adds an entry to a
 * registry, as mods do, through the registry's own register.
 */
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The entry with this id, or null. */
    T getValue(Identifier id);

    /** The id of this entry, or null when it is not registered. */
    Identifier getKey(T value);

    boolean containsKey(ResourceKey<T> key);

    /** The entry's registered holder, or a direct holder when it is not registered. */
    Holder<T> wrapAsHolder(T value);

    /** The entry's number, or -1 when it is not registered. */
    int getId(T value);

    /** The entry with this number, or null. */
    T byId(int id);

    /** Registers the value under the id in the registry, and returns it. */
    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        ((MappedRegistry<V>) registry).register(ResourceKey.create(registry.key(), id), value, RegistrationInfo.BUILT_IN);
        return value;
    }
}

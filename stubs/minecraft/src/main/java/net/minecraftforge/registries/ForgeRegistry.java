/*
 * Stand-in for Forge's ForgeRegistry: the entries of one registry Forge manages, each with a key,
 * a numeric id and the mod that registered it (the key's namespace). Registering under a key that
 * already has a value replaces the value and keeps the id. A locked (frozen) registry takes no
 * registrations until it is unfrozen. makeSnapshot records the ids by key. As on Forge, the game
 * registry of a registry Forge manages (its NamespacedWrapper) shows what it holds: an entry
 * registered here under a new key is put in the wrapper too, with its key. The wrapper's own
 * writes come in through add, past register, and the wrapper puts them in itself.
 */
package net.minecraftforge.registries;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class ForgeRegistry<V> implements IForgeRegistry<V> {

    /** Who registered an entry, and under which key. */
    private record OverrideOwner<V>(String owner, ResourceKey<V> key) {
    }

    private final ResourceKey<Registry<V>> registryKey;
    private final BiMap<Integer, V> ids = HashBiMap.create();
    private final BiMap<Identifier, V> names = HashBiMap.create();
    private final BiMap<ResourceKey<V>, V> keys = HashBiMap.create();
    private final BiMap<OverrideOwner<V>, V> owners = HashBiMap.create();
    private boolean locked;
    private int nextId;
    /** The game registry over this one, once it is made. */
    NamespacedWrapper<V> wrapper;

    ForgeRegistry(ResourceKey<Registry<V>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<Registry<V>> getRegistryKey() {
        return registryKey;
    }

    /** Registers under the next free id, or replaces the value a key has. */
    public void register(Identifier key, V value) {
        add(-1, key, value, true);
    }

    /** Registers under the id, or the next free id when it is negative. */
    public void register(int id, Identifier key, V value) {
        add(id, key, value, true);
    }

    /** Registers, and puts an entry of a new key in the game registry when {@code shown}. */
    synchronized void add(int id, Identifier key, V value, boolean shown) {
        if (locked) {
            throw new IllegalStateException("Registry " + registryKey.identifier() + " is frozen; " + key + " can't be registered");
        }
        V previous = names.get(key);
        if (previous == value) {
            return;
        }
        if (names.containsValue(value)) {
            throw new IllegalArgumentException(value + " is already registered in " + registryKey.identifier()
                    + " as " + names.inverse().get(value));
        }
        ResourceKey<V> resourceKey = ResourceKey.create(registryKey, key);
        OverrideOwner<V> owner = new OverrideOwner<>(key.getNamespace(), resourceKey);
        int assigned;
        if (previous != null) {
            assigned = ids.inverse().get(previous);
        } else {
            assigned = id >= 0 ? id : nextFreeId();
            if (ids.containsKey(assigned)) {
                throw new IllegalArgumentException("Id " + assigned + " of " + registryKey.identifier() + " is taken by "
                        + names.inverse().get(ids.get(assigned)));
            }
        }
        ids.forcePut(assigned, value);
        names.forcePut(key, value);
        keys.forcePut(resourceKey, value);
        owners.forcePut(owner, value);
        nextId = Math.max(nextId, assigned + 1);
        if (shown && previous == null && wrapper != null) {
            wrapper.show(resourceKey, value);
        }
    }

    private int nextFreeId() {
        while (ids.containsKey(nextId)) {
            nextId++;
        }
        return nextId;
    }

    public synchronized boolean containsKey(Identifier key) {
        return names.containsKey(key);
    }

    public synchronized boolean containsValue(V value) {
        return names.containsValue(value);
    }

    /** The value's id, or -1 when it is not registered. */
    public synchronized int getID(V value) {
        Integer id = ids.inverse().get(value);
        return id == null ? -1 : id;
    }

    /** The value's key, or null when it is not registered. */
    public synchronized Identifier getKey(V value) {
        return names.inverse().get(value);
    }

    public synchronized void freeze() {
        locked = true;
    }

    public synchronized void unfreeze() {
        locked = false;
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    /** The holder the game's registry of the same key keeps for the value. */
    @Override
    public Optional<Holder.Reference<V>> getDelegate(V value) {
        @SuppressWarnings("unchecked")
        Registry<V> game = (Registry<V>) BuiltInRegistries.REGISTRY.getValue(registryKey.identifier());
        if (!containsValue(value) || game == null) {
            return Optional.empty();
        }
        return game.wrapAsHolder(value) instanceof Holder.Reference<V> reference ? Optional.of(reference) : Optional.empty();
    }

    /** The ids by key, as they stand. */
    public synchronized Map<Identifier, Integer> makeSnapshot() {
        Map<Identifier, Integer> snapshot = new LinkedHashMap<>();
        names.forEach((key, value) -> snapshot.put(key, ids.inverse().get(value)));
        return snapshot;
    }
}

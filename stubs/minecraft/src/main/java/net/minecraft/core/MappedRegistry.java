/*
 * Stand-in for Minecraft's MappedRegistry, in Forge's shape (unfreeze added): a registry kept in
 * maps by id, value and number. Register refuses new entries while the registry is frozen, and
 * each id and each value may be registered once.
 */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<Identifier, Holder.Reference<T>> byLocation = new HashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private boolean frozen;
    /**
     * Holders handed out for values not registered yet. The stand-in hands none out, so this stays
     * null; it exists because a mixin shadows it.
     */
    private Map<T, Holder.Reference<T>> unregisteredIntrusiveHolders;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public Holder.Reference<T> register(ResourceKey<T> key, T value, RegistrationInfo info) {
        if (frozen) {
            throw new IllegalStateException("Registry is already frozen (trying to add key " + key + ")");
        }
        if (byLocation.containsKey(key.identifier())) {
            throw new IllegalStateException("Adding duplicate key '" + key + "' to registry");
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        }
        Holder.Reference<T> holder = new Holder.Reference<>(key, value);
        byId.add(holder);
        byLocation.put(key.identifier(), holder);
        byValue.put(value, holder);
        return holder;
    }

    public Registry<T> freeze() {
        frozen = true;
        return this;
    }

    /** Forge's: lets entries be registered again. */
    public void unfreeze() {
        frozen = false;
    }

    /** Takes every entry out of every tag. */
    public void bindAllTagsToEmpty() {
        for (Holder.Reference<T> holder : byId) {
            holder.bindTags(List.of());
        }
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = byLocation.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    @Override
    public boolean containsKey(ResourceKey<T> key) {
        return byLocation.containsKey(key.identifier());
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public int getId(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? -1 : byId.indexOf(holder);
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    @Override
    public Iterator<T> iterator() {
        List<T> values = new ArrayList<>(byId.size());
        for (Holder.Reference<T> holder : byId) {
            values.add(holder.value());
        }
        return Collections.unmodifiableList(values).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key + "]";
    }
}

/*
 * Stand-in for Minecraft's ResourceKey: an id together with the registry it belongs to, so keys of
 * different registries never compare equal. Keys are interned; registry keys live in the root
 * registry "minecraft:root".
 */
package net.minecraft.resources;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final Identifier ROOT_REGISTRY_NAME = Identifier.withDefaultNamespace("root");
    private static final ConcurrentMap<Name, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();

    private record Name(Identifier registry, Identifier identifier) {
    }

    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> create(Identifier registryName, Identifier identifier) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(new Name(registryName, identifier),
                name -> new ResourceKey<>(name.registry(), name.identifier()));
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier identifier) {
        return create(registryKey.identifier, identifier);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier identifier) {
        return create(ROOT_REGISTRY_NAME, identifier);
    }

    public Identifier identifier() {
        return identifier;
    }

    /** The id of the registry this key belongs to. */
    public Identifier registry() {
        return registryName;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + identifier + "]";
    }
}

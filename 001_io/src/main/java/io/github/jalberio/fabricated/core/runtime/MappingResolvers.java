/*
 * The mapping resolvers the runtime hands to mods. Mods built on intermediary names are told they
 * run on intermediary names: their class files and name strings were translated to the game's, so
 * the code paths they take in a production Fabric game are the right ones. Mods built on the
 * official names run on the names they were built on. Each resolver knows only the namespace it
 * answers, and maps a name in it to itself, as the names were translated before the mod ran; a
 * namespace it does not know is refused. So it never reads the mapping table: a launch whose
 * translations all come from the cache still reports the table as not read.
 */
package io.github.jalberio.fabricated.core.runtime;

import io.github.jalberio.fabricated.core.remap.LazyMappingTable;

import java.util.Collection;
import java.util.List;

import net.fabricmc.loader.api.MappingResolver;

/**
 * Builds the {@link MappingResolver} of a launch.
 */
public final class MappingResolvers {
    private static final MappingResolver INTERMEDIARY = new Resolver("intermediary");
    private static final MappingResolver IDENTITY = new Resolver("official");

    private MappingResolvers() {
    }

    /**
     * The resolver for mods translated from intermediary names.
     *
     * @param table the launch's mapping table, which is left unread
     * @return the resolver
     */
    public static MappingResolver intermediary(LazyMappingTable table) {
        return INTERMEDIARY;
    }

    /**
     * The resolver for mods that use the game's own names, so nothing is mapped.
     *
     * @return the resolver
     */
    public static MappingResolver identity() {
        return IDENTITY;
    }

    /** A resolver whose one namespace is the runtime's, so every name maps to itself. */
    private record Resolver(String runtime) implements MappingResolver {
        @Override
        public Collection<String> getNamespaces() {
            return List.of(runtime);
        }

        @Override
        public String getCurrentRuntimeNamespace() {
            return runtime;
        }

        @Override
        public String mapClassName(String namespace, String className) {
            return known(namespace, className);
        }

        @Override
        public String unmapClassName(String targetNamespace, String className) {
            return known(targetNamespace, className);
        }

        @Override
        public String mapFieldName(String namespace, String owner, String name, String descriptor) {
            return known(namespace, name);
        }

        @Override
        public String mapMethodName(String namespace, String owner, String name, String descriptor) {
            return known(namespace, name);
        }

        private String known(String asked, String name) {
            if (!runtime.equals(asked)) {
                throw new IllegalArgumentException("Unknown namespace " + asked + "; the resolver knows " + runtime);
            }
            return name;
        }
    }
}

/*
 * The mapping resolvers the runtime hands to mods. Mods built on intermediary names are told they
 * run on intermediary names: their class files and name strings were translated to the game's, so
 * the code paths they take in a production Fabric game are the right ones. Mods built on the
 * official names run on the names they were built on. The resolver answers only the namespace,
 * so it never reads the mapping table: a launch whose translations all come from the cache still
 * reports the table as not read.
 */
package io.github.jalberio.fabricated.core.runtime;

import io.github.jalberio.fabricated.core.remap.LazyMappingTable;

import net.fabricmc.loader.api.MappingResolver;

/**
 * Builds the {@link MappingResolver} of a launch.
 */
public final class MappingResolvers {
    private static final MappingResolver INTERMEDIARY = () -> "intermediary";
    private static final MappingResolver IDENTITY = () -> "official";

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
}

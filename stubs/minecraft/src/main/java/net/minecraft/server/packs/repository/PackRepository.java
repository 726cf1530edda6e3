/*
 * Stand-in for Minecraft's PackRepository, in Forge's shape (addPackFinder added): the pack
 * sources a repository finds packs through.
 */
package net.minecraft.server.packs.repository;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class PackRepository {
    private final Set<RepositorySource> sources;

    public PackRepository(RepositorySource... sources) {
        this.sources = new LinkedHashSet<>(Arrays.asList(sources));
    }

    /** Forge's: adds a source after those given at construction. */
    public void addPackFinder(RepositorySource source) {
        sources.add(source);
    }
}

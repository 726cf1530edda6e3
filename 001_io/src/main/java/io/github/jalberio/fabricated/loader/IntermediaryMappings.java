/*
 * Builds the Intermediary to Mojang mapping table lazily and caches it under a content-derived
 * name. load locates Mojang's mapping file and derives a cache key from the Minecraft version, the
 * Fabricated version, the hash of each mapping file and the client flag. It then returns a
 * supplier; when called, table reads the cached blob or composes the table afresh through
 * ForgeStack.compose and stores it. locateMojangMappings and configured decide which mapping file
 * is used, and report every path tried when none is found.
 */
package io.github.jalberio.fabricated.loader;

import io.github.jalberio.fabricated.core.Pipeline;
import io.github.jalberio.fabricated.core.archive.Hashing;
import io.github.jalberio.fabricated.core.cache.TranslationCache;
import io.github.jalberio.fabricated.core.remap.MappingException;
import io.github.jalberio.fabricated.core.remap.MappingTable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraftforge.fml.loading.FMLLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Intermediary to Mojang names table on the Forge stack, composed from the
 * Intermediary mappings bundled with Fabricated and Mojang's mapping file, and
 * cached between launches.
 */
final class IntermediaryMappings {

    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    /**
     * The system property that is consulted after the configured path.
     */
    static final String SYSTEM_PROPERTY = "fabricated.mojmapsPath";

    private IntermediaryMappings() {
    }

    static Pipeline.Mappings load(TranslationCache cache, String minecraftVersion, boolean client, String configuredPath,
                                  Path gameJar)
            throws MappingException, IOException {
        var files = ForgeStack.mappingFiles(minecraftVersion,
                locateMojangMappings(minecraftVersion, client, configuredPath, gameJar), gameJar);
        // For example, 1.21.1 with Fabricated version v and one file hashing to h gives
        // intermediary-1.21.1|v|h, and |true is appended for the client before the key is hashed.
        var key = new StringBuilder("intermediary-" + minecraftVersion + "|" + FabricatedInfo.get().fabricatedVersion());
        for (var file : files) {
            key.append('|').append(cache.sha256(file));
        }
        // Only the first 40 characters of the key's SHA-256 string are kept.
        var hash = Hashing.sha256(key + "|" + client).substring(0, 40);
        // Version 1.21.1 gives a blob named mappings-1_21_1-, then the hash, then .bin.
        var blob = "mappings-" + minecraftVersion.replace('.', '_') + "-" + hash + ".bin";
        // The composed table is kept in the cache.
        cache.keepBlob(blob);
        // Nothing is composed here; the supplier runs table on demand, and the same hash travels
        // with it.
        return new Pipeline.Mappings(() -> table(cache, minecraftVersion, files, blob), hash);
    }

    /**
     * The cached table when it can be read back; otherwise a freshly composed
     * one, which is then cached.
     */
    private static MappingTable table(TranslationCache cache, String minecraftVersion, List<Path> files, String blob)
            throws MappingException, IOException {
        Optional<byte[]> cached = cache.readBlob(blob);
        if (cached.isPresent()) {
            try {
                return MappingTable.deserialize(cached.get());
            } catch (IOException ignored) {
                // A bad blob is composed again and overwritten below.
            }
        }
        // Without the bundled Intermediary file no table can be composed, so this is fatal.
        var tiny = FabricatedInfo.readOptional("intermediary.tiny");
        if (tiny == null) {
            throw new MappingException("this Fabricated build does not include Intermediary mappings for "
                    + minecraftVersion);
        }
        MappingTable table;
        try (Reader intermediary = new InputStreamReader(new ByteArrayInputStream(tiny), StandardCharsets.UTF_8)) {
            table = ForgeStack.compose(intermediary, files);
        }
        // An empty composition means the mapping files did not line up with Intermediary; with one
        // file the message ends in "does not match Minecraft" and the version.
        if (table.classCount() == 0) {
            throw new MappingException("the composed mapping table is empty; "
                    + String.join(" and ", files.stream().map(String::valueOf).toList())
                    + (files.size() == 1 ? " does" : " do")
                    + " not match Minecraft " + minecraftVersion);
        }
        // A failure to cache does not stop the launch.
        try {
            cache.storeBlob(blob, table.serialize());
        } catch (IOException e) {
            LOGGER.warn("Could not cache the composed mappings; they are composed again on the next launch", e);
        }
        return table;
    }

    /** The Minecraft version followed by FML's MCP version, when there is one. */
    static String minecraftAndMcpVersion(String minecraftVersion) {
        var mcp = FMLLoader.versionInfo().mcpVersion();
        // A null or blank MCP version leaves the version alone; otherwise 1.21.1 with MCP version
        // m becomes 1.21.1-m.
        return mcp == null || mcp.isBlank() ? minecraftVersion : minecraftVersion + "-" + mcp;
    }

    /**
     * Mojang's mapping file: the configured path or the system property when
     * it names a file, else the first of mappings.txt (also under the
     * MCP-qualified version) and mappings.tsrg found in Forge's libraries.
     */
    static Path locateMojangMappings(String minecraftVersion, boolean client, String configuredPath,
                                     Path gameJar)
            throws MappingException {
        var tried = new ArrayList<String>();
        // A configured path wins; one that is not a file is listed among those tried.
        var configured = configured(tried, configuredPath, System.getProperty(SYSTEM_PROPERTY));
        if (configured != null) {
            return configured;
        }
        var withMcp = minecraftAndMcpVersion(minecraftVersion);
        for (var libraries : ForgeLibraries.directories(gameJar)) {
            var candidates = new ArrayList<Path>(List.of(
                    ForgeLibraries.gameFile(libraries, client, minecraftVersion, "mappings.txt")));
            // The MCP-qualified name is added only when it differs, so no path is checked twice.
            if (!withMcp.equals(minecraftVersion)) {
                candidates.add(ForgeLibraries.gameFile(libraries, client, withMcp, "mappings.txt"));
            }
            candidates.add(ForgeLibraries.gameFile(libraries, client, minecraftVersion, "mappings.tsrg"));
            for (var candidate : candidates) {
                if (Files.isRegularFile(candidate)) {
                    return candidate;
                }
                // Every missing candidate is recorded for the error message below.
                tried.add(candidate.toString());
            }
        }
        throw new MappingException("Mojang's " + (client ? "client" : "server") + " mapping file for "
                + minecraftVersion + " was not found (looked at " + String.join(", ", tried) + ")");
    }

    /** First usable candidate in priority order, or null with {@code tried} filled. */
    static Path configured(List<String> tried, String... candidates) {
        for (var candidate : candidates) {
            // Null and blank candidates are skipped without being recorded.
            if (candidate == null || candidate.isBlank()) {
                continue;
            }
            try {
                var path = Path.of(candidate);
                if (Files.isRegularFile(path)) {
                    return path;
                }
                tried.add(path.toString());
            } catch (InvalidPathException e) {
                // A string that is not a valid path is recorded with a note, and the search goes
                // on.
                tried.add(candidate + " (not a valid path)");
            }
        }
        return null;
    }

}

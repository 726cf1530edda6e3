/*
 * Immutable record of one scanned mod jar, holding its file, hash, parsed metadata and nesting
 * position; CandidateScanner builds these and picks among them by id and version.
 */
package io.github.jalberio.fabricated.core.resolve;

import io.github.jalberio.fabricated.core.metadata.FabricModMetadata;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

/** A jar on the candidate path, top-level or nested. */
public record Candidate(
        Path path,
        String sha256,
        FabricModMetadata metadata,
        /** Where the jar came from, for log lines: "sodium.jar" or "sodium.jar!/META-INF/jars/indium.jar". */
        String origin,
        /** The id of the mod this jar is nested in, or null for a top-level jar. */
        String parentId,
        int depth,
        /** Ids of the mods nested inside this one. */
        List<String> nestedChildren,
        /** Java packages of the classes this jar ships. */
        Set<String> packages) {

    public String id() { return metadata.getId(); }

    public String version() { return metadata.getVersion().getFriendlyString(); }

    /**
     * Returns a copy with only the metadata replaced, keeping path, hash, origin and nesting
     * fields.
     */
    public Candidate withMetadata(FabricModMetadata updated) {
        return new Candidate(path, sha256, updated, origin, parentId, depth, nestedChildren, packages);
    }

    @Override
    public String toString() {
        // Renders id, friendly version and origin, e.g. "indium 1.0
        // (sodium.jar!/META-INF/jars/indium.jar)", which is the form the scanner's notes embed.
        return id() + " " + version() + " (" + origin + ")";
    }
}

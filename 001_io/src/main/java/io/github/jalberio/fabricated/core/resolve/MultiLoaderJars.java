/*
 * Reads a jar through SafeArchive within the given limits and decides whether a jar carrying
 * Fabric metadata plus a NeoForge or Forge declaration should load as Fabric. fabricReason checks
 * cheap text markers before it scans class files. Both public methods treat any read failure as no
 * decision, and every reason they return is one of the constants below.
 */
package io.github.jalberio.fabricated.core.resolve;

import io.github.jalberio.fabricated.core.archive.ArchiveLimits;
import io.github.jalberio.fabricated.core.archive.SafeArchive;
import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Jars that carry Fabric metadata and NeoForge or Forge metadata too (MULTI-1, MULTI-2),
 * and whether their Fabric build is the one to load.
 */
public final class MultiLoaderJars {
    /** Where the NeoForge side of such a jar keeps its declaration. */
    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /** Where the Forge side of such a jar keeps its declaration. */
    public static final String FORGE_MODS_TOML = "META-INF/mods.toml";

    /** net/neoforged/fml/common/Mod, anywhere in a constant-pool descriptor. */
    private static final byte[] MOD_ANNOTATION =
            "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
    /**
     * Matches a line that sets modLoader to javafml in either quote style, with optional spaces or
     * tabs around the equals sign; (?m) makes ^ match at the start of every line.
     */
    private static final Pattern JAVA_MOD_LOADER = Pattern.compile(
            "(?m)^[ \\t]*modLoader[ \\t]*=[ \\t]*[\"']javafml[\"']");
    /** Sinytra Connector's marker that a mods.toml is only a placeholder for the Fabric build. */
    private static final Pattern CONNECTOR_PLACEHOLDER =
            Pattern.compile("(?m)^[ \\t]*[\"']connector:placeholder[\"'][ \\t]*=[ \\t]*true\\b");

    /** The reason for a jar whose NeoForge side has no {@code @Mod} class. */
    public static final String KEPT_METADATA =
            "it declares a NeoForge mod too, but no class of it for NeoForge to start (MULTI-1)";
    /** The reason for a jar whose NeoForge metadata is a Connector placeholder. */
    public static final String PLACEHOLDER =
            "its NeoForge metadata is a placeholder for Sinytra Connector, "
                    + "which loads its Fabric build (MULTI-1)";
    /** The Forge twin of {@link #PLACEHOLDER}. */
    public static final String FORGE_PLACEHOLDER =
            "its Forge metadata is a placeholder for Sinytra Connector, "
                    + "which loads its Fabric build (MULTI-2)";

    private MultiLoaderJars() {
    }

    /**
     * The reason {@code jar} should load as Fabric although it declares a NeoForge mod too;
     * an empty string when it has no NeoForge metadata, and null when its NeoForge side
     * should stand or the jar cannot be read.
     */
    public static String fabricReason(Path jar, ArchiveLimits limits) {
        // try-with-resources closes the archive on every return path, including the catch.
        try (var archive = SafeArchive.open(jar, limits)) {
            if (!archive.contains(MODS_TOML)) {
                // The result is empty, not null, so callers must tell a jar with no NeoForge
                // metadata apart from one whose NeoForge side should stand.
                return "";
            }
            if (!archive.contains("fabric.mod.json")) {
                return null; // no Fabric side to choose
            }
            // checked before the class scan: a placeholder usually has no NeoForge classes
            var modsToml = archive.readText(MODS_TOML);
            // The key must be quoted and set to true as a whole word, so a value such as truex
            // does not match.
            if (CONNECTOR_PLACEHOLDER.matcher(modsToml).find()) {
                return PLACEHOLDER;
            }
            // cheap tests first, before reading any class files
            if (!JAVA_MOD_LOADER.matcher(modsToml).find()) {
                // A declaration without a javafml modLoader line keeps the NeoForge side and skips
                // the class scan.
                return null;
            }
            // A Fabric side with no non-empty entrypoint list also keeps the NeoForge side.
            if (!hasEntrypoints(archive.readText("fabric.mod.json"))) {
                return null;
            }
            for (String name : archive.classEntryNames()) {
                byte[] data = archive.read(name);
                // Each class file's bytes are passed to Annotations.mentions with the annotation
                // descriptor, and an entry that reads as null is skipped.
                if (data != null && Annotations.mentions(data, MOD_ANNOTATION)) {
                    // a NeoForge entrypoint exists: leave the NeoForge side in place
                    return null;
                }
            }
            // Reached only when both sides are declared, the declaration uses javafml, Fabric
            // lists entrypoints and no class mentions the annotation.
            return KEPT_METADATA;
        } catch (IOException | RuntimeException e) {
            return null; // unreadable: no decision
        }
    }

    /**
     * The reason a jar with Forge and Fabric metadata should load as Fabric, or null when
     * its Forge metadata is not a Connector placeholder.
     */
    public static String forgeFabricReason(Path jar, ArchiveLimits limits) {
        try (var archive = SafeArchive.open(jar, limits)) {
            // Unlike fabricReason, this method returns null both when the metadata is missing and
            // when no decision is made.
            if (!archive.contains(FORGE_MODS_TOML) || !archive.contains("fabric.mod.json")) {
                return null; // not a jar with both declarations
            }
            return CONNECTOR_PLACEHOLDER.matcher(archive.readText(FORGE_MODS_TOML)).find()
                    ? FORGE_PLACEHOLDER
                    : null;
        } catch (IOException | RuntimeException e) {
            return null; // unreadable: no decision
        }
    }

    /** Whether the Fabric declaration lists any non-empty entrypoint. */
    private static boolean hasEntrypoints(String fabricModJson) {
        try {
            Map<String, Object> json = Json.parseObject(fabricModJson);
            // entrypoints must be an object. Any value in it that is a non-empty list counts, and
            // all other values are ignored.
            if (!(json.get("entrypoints") instanceof Map<?, ?> ep)) {
                return false;
            }
            return ep.values().stream().anyMatch(v -> v instanceof List<?> list && !list.isEmpty());
        } catch (JsonException e) {
            return false; // unparseable counts as none
        }
    }
}

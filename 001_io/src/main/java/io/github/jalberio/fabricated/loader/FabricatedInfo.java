/*
 * Loads this build's description once from version.properties under the bundled resource root. It
 * requires the five core keys and defaults the build id and game mod hash to empty strings. It
 * also reads other bundled resources by name and decides whether the running Minecraft version
 * fits the build: exactly for intermediary names, by major.minor line otherwise.
 */
package io.github.jalberio.fabricated.loader;

import io.github.jalberio.fabricated.core.translate.TranslationEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * What this installation of Fabricated is built from, read once from the bundled {@code version.properties}.
 */
public record FabricatedInfo(
        String fabricatedVersion,
        String minecraftVersion,
        TranslationEnvironment.Namespace namespace,
        String mixinFallback,
        String mixinLowest,
        /** This build's identity; empty when not set. */
        String build,
        /** The sha-256 of the game mod jar the build expects; empty when not set. */
        String gameModSha256) {

    /** The root every bundled resource is filed under. */
    public static final String RESOURCE_ROOT = "/META-INF/fabricated/";

    /**
     * Guarded by the class lock that get holds.
     */
    private static FabricatedInfo instance;

    /** The bundled build info, parsed on first use. */
    public static synchronized FabricatedInfo get() {
        // A failed load throws out of get and leaves instance null, so the next call tries again.
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    private static FabricatedInfo load() {
        Properties p = new Properties();
        try (InputStream in = FabricatedInfo.class.getResourceAsStream(RESOURCE_ROOT + "version.properties")) {
            if (in == null) {
                // A missing resource becomes an IOException so it shares the wrapping and message
                // below with a failed read.
                throw new IOException("Missing bundled resource " + RESOURCE_ROOT + "version.properties");
            }
            p.load(in);
        } catch (IOException e) {
            // Unchecked, so get declares no checked exceptions and a broken jar fails at first
            // use.
            throw new UncheckedIOException("Fabricated jar is missing version.properties", e);
        }
        return new FabricatedInfo(
                require(p, "fabricated.version"),
                require(p, "minecraft.version"),
                TranslationEnvironment.Namespace.valueOf(require(p, "namespace")),
                require(p, "mixin.fallback"),
                require(p, "mixin.lowest"),
                p.getProperty("fabricated.build", "").trim(),
                p.getProperty("gamemod.sha256", "").trim());
    }

    private static String require(Properties p, String key) {
        String v = p.getProperty(key);
        // Blank counts as missing; values are trimmed, so stray spaces in the file don't reach the
        // comparison in supports.
        if (v == null || v.isBlank()) {
            throw new IllegalStateException("version.properties is missing " + key);
        }
        return v.trim();
    }

    /** Reads one bundled resource by name, or {@code null} when it isn't bundled. */
    public static byte[] readOptional(String name) throws IOException {
        try (InputStream in = FabricatedInfo.class.getResourceAsStream(RESOURCE_ROOT + name)) {
            // The whole resource is read into memory, with no size cap.
            return in == null ? null : in.readAllBytes();
        }
    }

    /**
     * Whether this build's translation applies to {@code runningMinecraftVersion}: the exact version
     * for intermediary names, the same {@code major.minor} line otherwise.
     */
    public boolean supports(String runningMinecraftVersion) {
        // Example: a build for 1.20.1 with other names runs on 1.20.4, since both give 1.20; with
        // intermediary names it needs 1.20.1 exactly.
        return namespace == TranslationEnvironment.Namespace.INTERMEDIARY
                ? minecraftVersion.equals(runningMinecraftVersion)
                : family(minecraftVersion).equals(family(runningMinecraftVersion));
    }

    /** The {@code major.minor} line of a version string. */
    private static String family(String version) {
        String[] parts = version.split("\\.");
        // A version with no dot, such as 24w10a, is its own family and matches only itself.
        return parts.length >= 2 ? parts[0] + "." + parts[1] : version;
    }
}

/*
 * Scans the mods folder's jars once per process and turns what it finds into a refusal message, or
 * null to let the launch go on. refusal fills the shared static state (refusal, atOnce, leftOut,
 * scanned) under the class lock, and loaderCopiesLeftOut and stop read that state afterwards, so
 * stop depends on refusal having run first. Jars fall into four groups: Fabricated's own, those
 * isConnector matches, those nesting a loader copy, and those whose copy the placeholder replaces.
 * ConflictingJars judges the first two groups before any loader copy is considered.
 */
package io.github.jalberio.fabricated.loader;

import io.github.jalberio.fabricated.core.json.JsonException;
import io.github.jalberio.fabricated.core.resolve.ConflictingJars;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import net.minecraftforge.fml.loading.EarlyLoadingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The "conflicting mods" check on the mods folder.
 *
 * <p>{@link ConflictingJars} refuses on Fabricated's own jars and Connector's jars found there;
 * beside it, a jar nesting its own copy of Fabric Loader is refused as well, unless the copy is
 * one Fabricated's placeholder replaces, which is only noted.
 */
final class ConflictingMods {

    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    /** The most of a mods.toml read when looking for Connector's marker. */
    private static final int MAX_MODS_TOML = 1 << 18;

    /**
     * The cached result of the scan; null both before the scan and when the launch may go on, so
     * scanned is what tells the two apart.
     */
    private static String refusal;
    /** Whether {@link #stop} throws {@link LaunchRefused} instead of Forge's early-loading error. */
    private static boolean atOnce;
    /** Notes on the loader copies left out — see {@link #loaderCopiesLeftOut}. */
    private static List<String> leftOut = List.of();
    /**
     * Set before anything else in refusal, so a missing or unlistable folder also caches its null
     * and is never scanned again.
     */
    private static boolean scanned;

    private ConflictingMods() {
    }

    /**
     * The refusal for the `mods` directory, or null when the launch may proceed.
     *
     * <p>the result is computed once and held for later calls.
     */
    static synchronized String refusal(Path modsDir) {
        if (scanned) {
            return refusal;
        }
        scanned = true;

        // This early return leaves atOnce false and leftOut empty, their defaults.
        if (!Files.isDirectory(modsDir)) {
            return null;
        }

        List<Path> fabricated = new ArrayList<>();
        List<Path> connector = new ArrayList<>();
        List<String> loaderCopies = new ArrayList<>();
        List<String> replacedCopies = new ArrayList<>();
        // Read once per scan and passed to every copyIn; null when the placeholder can't be read.
        var placeholder = placeholder();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (Path jar : stream) {
                // Skips entries whose names end in .jar but are not regular files, such as
                // directories.
                if (!Files.isRegularFile(jar)) {
                    continue;
                }
                try (var zip = new ZipFile(jar.toFile())) {
                    // Fabricated's own jars are known by the class they carry
                    if (zip.getEntry("io/github/jalberio/fabricated/loader/FabricatedInfo.class") != null) {
                        // A Fabricated jar is not checked for Connector markers or for loader
                        // copies.
                        fabricated.add(jar);
                    } else {
                        if (isConnector(zip)) {
                            connector.add(jar);
                        }
                        // a jar loaded as a Fabric mod is not searched for a loader copy
                        var found = FabricJars.isFabricOnly(jar)
                                ? FabricLoaderCopies.Found.NONE
                                : FabricLoaderCopies.copyIn(zip, placeholder);
                        var name = String.valueOf(jar.getFileName());
                        // named by the nested jar's file name, when the copy is a nested jar
                        var copy = found.copy();
                        if (copy != null) {
                            // Example: if a.jar's copy is at META-INF/jars/x.jar, the entry reads
                            // a.jar (its x.jar); when copyIn returns an empty path, the entry is
                            // the jar's name alone.
                            loaderCopies.add(copy.isEmpty()
                                    ? name
                                    : name + " (its " + copy.substring(copy.lastIndexOf('/') + 1) + ")");
                        }
                        // copies the placeholder replaces are noted, not refused
                        for (var replaced : found.replaced()) {
                            replacedCopies.add(name + " ("
                                    + "its " + replaced.substring(replaced.lastIndexOf('/') + 1)
                                    + ")");
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    // an unreadable jar is skipped here
                    LOGGER.debug("Fabricated could not read {} for conflicting mods: {}", jar.getFileName(), e.toString());
                }
            }
        } catch (IOException e) {
            // A listing failure keeps the jars gathered before it, and they are still judged
            // below.
            LOGGER.warn("Fabricated could not list {}: {}", modsDir, e.toString());
        }

        // ConflictingJars decides first; a loader-copy refusal is only built when it has no
        // objection.
        refusal = ConflictingJars.refusal(fabricated, connector);
        if (refusal == null && !loaderCopies.isEmpty()) {
            refusal = loaderCopyRefusal(loaderCopies, placeholder != null);
        }
        // True whenever there is a refusal and any loader copy was found, even if the refusal text
        // came from ConflictingJars.
        atOnce = refusal != null && !loaderCopies.isEmpty();
        if (refusal != null) {
            LOGGER.error("Fabricated: {}", refusal);
        }

        // replaced copies are noted only when the launch goes on
        List<String> notes = new ArrayList<>();
        // With a refusal, leftOut becomes empty, so no note says the launch goes on.
        if (refusal == null) {
            for (var copy : replacedCopies) {
                notes.add(loaderCopyLeftOut(copy, placeholder));
            }
        }
        // Held as an unmodifiable copy, so callers of loaderCopiesLeftOut can't change it.
        leftOut = List.copyOf(notes);
        leftOut.forEach(note -> LOGGER.info("Fabricated: {}", note));
        return refusal;
    }

    /** The notes on loader copies left out, as found by {@link #refusal}. */
    static synchronized List<String> loaderCopiesLeftOut() {
        return leftOut;
    }

    private static FabricLoaderCopies.Placeholder placeholder() {
        try {
            return FabricLoaderCopies.Placeholder.ofThisBuild();
        } catch (IOException | JsonException e) {
            // without the placeholder a copy is still caught, just refused
            LOGGER.warn("Fabricated could not read its {}: {}",
                    "loader-placeholder.json", e.toString());
            return null;
        }
    }

    /** The note for a loader copy the placeholder takes the place of. */
    static String loaderCopyLeftOut(String copy, FabricLoaderCopies.Placeholder placeholder) {
        // Dereferences the placeholder, so it must be non-null.
        return copy + " nests a copy of Fabric Loader, which Forge's jar-in-jar leaves out for "
                + "the empty jar Fabricated's in-game mod nests in its place ("
                + placeholder.group() + ":" + placeholder.artifact() + " " + placeholder.version()
                + "), so Fabric Loader's API is Fabricated's (PROVIDER-2)";
    }

    /** The refusal for jars carrying their own copy of Fabric Loader. */
    static String loaderCopyRefusal(List<String> jars, boolean placeholder) {
        // Sorting makes the message independent of directory order. Example: [b.jar, a.jar] gives
        // "a.jar, b.jar have their own copies"; a single jar takes the singular wording.
        var sorted = jars.stream().sorted().toList();
        // The sentence about Fabric API is added only when the placeholder could not be read.
        return String.join(", ", sorted)
                + (sorted.size() == 1 ? " has its own copy" : " have their own copies")
                + " of Fabric Loader, and one game can't load it beside Fabricated's: remove "
                + (sorted.size() == 1 ? "that jar" : "those jars") + ", or Fabricated, from the mods folder."
                + (placeholder ? "" : " Forgified Fabric API nests one; for Fabric mods, "
                + "Fabricated runs Fabric's own Fabric API jar.")
                + " The launch stops here.";
    }

    /**
     * The exception that stops the launch: {@link LaunchRefused} when the refusal names loader
     * copies, otherwise Forge's early-loading error carrying the refusal.
     */
    static synchronized RuntimeException stop(String refusal) {
        // atOnce is false until refusal has run, so before that Forge's error is always returned.
        if (atOnce) {
            return new LaunchRefused(refusal);
        }
        // the message is read as a MessageFormat pattern, so quotes and braces are escaped
        var pattern = refusal.replace("'", "''")
                .replace("{", "'{'").replace("}", "'}'");
        // Example: a refusal with can't becomes can''t in the pattern, and {x} becomes '{'x'}'.
        // The unescaped refusal stays the exception's message.
        return new EarlyLoadingException(refusal, null,
                List.of(new EarlyLoadingException.ExceptionData(pattern)));
    }

    /** A refused launch, thrown without a stack trace. */
    static final class LaunchRefused extends RuntimeException {

        private static final long serialVersionUID = 1L;

        LaunchRefused(String refusal) {
            // Suppression and stack-trace capture are both turned off, so the exception carries
            // only its message.
            super("Fabricated: " + refusal, null, false, false);
        }
    }

    /** Whether the jar is Connector's: by its manifest's module name, then by its mods.toml. */
    private static boolean isConnector(ZipFile zip) throws IOException {
        // A matching manifest returns true without mods.toml being read.
        var manifest = zip.getEntry("META-INF/MANIFEST.MF");
        if (manifest != null) {
            try (var in = zip.getInputStream(manifest)) {
                if ("org.sinytra.connector"
                        .equals(new Manifest(in)
                                .getMainAttributes().getValue("Automatic-Module-Name"))) {
                    return true;
                }
            }
        }
        var modsToml = zip.getEntry("META-INF/mods.toml");
        if (modsToml == null) {
            return false;
        }
        try (var in = zip.getInputStream(modsToml)) {
            // At most MAX_MODS_TOML bytes (262144, i.e. 256 KiB) are read, so a larger mods.toml
            // is judged on its start only; a multi-byte character cut at the limit decodes as a
            // replacement character.
            return ConflictingJars.declaresConnector(new String(in.readNBytes(MAX_MODS_TOML),
                    StandardCharsets.UTF_8));
        }
    }
}

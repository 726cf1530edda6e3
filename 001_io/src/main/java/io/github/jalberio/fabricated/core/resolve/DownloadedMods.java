/*
 * Finds the jars that the essential-loader mod downloaded into the game directory, and tells
 * whether a given path is such a jar. of builds the expected base name from the Minecraft version
 * and asks latest for the highest-numbered match, while isLookedFor accepts any version.
 * suffixNumber is the single name rule both paths share, and Download.stale flags jars that have
 * not been rewritten within STALE.
 */
package io.github.jalberio.fabricated.core.resolve;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The mods other mods download for themselves in an earlier launch (DOWNLOAD-1).
 *
 * <p>Only Essential's loader is handled. Its downloads sit in the {@code essential}
 * folder of the game directory as {@code Essential (fabric_<version>).jar}, optionally
 * with a numeric {@code .N} suffix before the extension; the highest number wins.
 */
public final class DownloadedMods {
    public static final String ESSENTIAL_LOADER = "essential-loader";

    public static final String SECTION = "Mods other mods downloaded in an earlier launch (DOWNLOAD-1)";
    public static final String STALE_SECTION = "Downloaded mods their loader doesn't update here";

    /** How long since a downloaded mod was last written before listing it as stale. */
    public static final Duration STALE = Duration.ofDays(30);

    private static final String ESSENTIAL_DIR = "essential";
    private static final String EXTENSION = ".jar";

    /**
     * A jar another mod downloaded.
     *
     * @param jar where the jar is
     * @param loader the id of the mod that downloaded it
     * @param name what to call it
     * @param modified when it was last written
     */
    public record Download(Path jar, String loader, String name, Instant modified) {
        public boolean stale(Instant now) {
            // Only a jar strictly older than thirty days counts: one written exactly thirty days
            // before now is not yet stale, while one with the EPOCH fallback time always is.
            return modified.plus(STALE).isBefore(now);
        }
    }

    private DownloadedMods() {}

    /**
     * The downloads on disk for the mods in {@code loadingIds}; for each, only the file
     * with the highest suffix number.
     */
    public static List<Download> of(Collection<String> loadingIds, Path gameDir, String minecraftVersion) {
        List<Download> found = new ArrayList<>();
        // Only the essential-loader id is checked; any other loading ids produce an empty list.
        if (loadingIds.contains(ESSENTIAL_LOADER)) {
            Path jar = latest(gameDir.resolve(ESSENTIAL_DIR), essentialBaseName(minecraftVersion));
            if (jar != null) {
                found.add(new Download(jar, ESSENTIAL_LOADER, "Essential", modified(jar)));
            }
        }
        return found;
    }

    /**
     * Whether {@code jar} is a file of the kind {@link #of} looks for: directly in the
     * {@code essential} folder of {@code gameDir}, named for any Minecraft version, with
     * an optional numeric suffix.
     */
    public static boolean isLookedFor(Path jar, Path gameDir) {
        Path dir = gameDir.resolve(ESSENTIAL_DIR).toAbsolutePath().normalize();
        Path file = jar.toAbsolutePath().normalize();
        // Both paths are made absolute and normalized, so relative paths and dot segments compare
        // equal. A jar in a subfolder has a different parent and is rejected.
        if (!dir.equals(file.getParent())) {
            return false;
        }
        String name = file.getFileName().toString();
        if (!name.startsWith("Essential (fabric_")) {
            return false;
        }
        // The base runs up to and including the first closing parenthesis, so the version inside
        // may be anything; only the suffix after it is checked.
        return suffixNumber(name, name.substring(0, name.indexOf(')') + 1)) >= 0;
    }

    static String essentialBaseName(String minecraftVersion) {
        return "Essential (fabric_" + minecraftVersion + ")";
    }

    static Path latest(Path dir, String base) {
        // A missing folder, or one that cannot be listed, yields null rather than an exception.
        if (!Files.isDirectory(dir)) {
            return null;
        }
        Path best = null;
        int bestNumber = -1;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path file : files) {
                int number = suffixNumber(file.getFileName().toString(), base);
                // With base B, an unsuffixed B.jar counts as 0, so B.1.jar beats it. The strict
                // comparison keeps the first file seen among equals. Links are not followed, so
                // symbolic links are skipped.
                if (number > bestNumber && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    best = file;
                    bestNumber = number;
                }
            }
        } catch (IOException | RuntimeException e) {
            return null; // unreadable: nothing found
        }
        return best;
    }

    /** The {@code N} of {@code base + ".N" + ".jar"}, {@code 0} for the unsuffixed name, or {@code -1}. */
    static int suffixNumber(String name, String base) {
        // The length check rejects names in which the base and the extension would overlap.
        if (!name.startsWith(base) || !name.endsWith(EXTENSION) || name.length() < base.length() + EXTENSION.length()) {
            return -1;
        }
        String middle = name.substring(base.length(), name.length() - EXTENSION.length());
        if (middle.isEmpty()) {
            return 0;
        }
        // A valid suffix is a dot followed by one to nine digits; nine digits stay below
        // Integer.MAX_VALUE, so parseInt cannot overflow. With base B, B.3.jar gives 3, B.jar
        // gives 0, and both B.x.jar and B.jar.jar give -1.
        if (middle.length() < 2 || middle.charAt(0) != '.' || middle.length() > 10) {
            return -1;
        }
        for (int i = 1; i < middle.length(); i++) {
            if (middle.charAt(i) < '0' || middle.charAt(i) > '9') {
                return -1;
            }
        }
        return Integer.parseInt(middle.substring(1));
    }

    private static Instant modified(Path jar) {
        try {
            return Files.getLastModifiedTime(jar, LinkOption.NOFOLLOW_LINKS).toInstant();
        } catch (IOException e) {
            // Returning EPOCH makes a jar whose time cannot be read always stale.
            return Instant.EPOCH; // unknown: treated as the oldest possible
        }
    }
}

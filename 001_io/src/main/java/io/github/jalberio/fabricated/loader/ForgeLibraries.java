/*
 * Locates Forge's library folder and the vanilla game jar inside it, then opens that jar as a
 * class source for the pipeline. The candidate folders come from a system property and from
 * walking up from a known game file. gameFile builds the per-side path under a folder.
 * installedGame opens that path, checks that it is a game jar, and always returns a VanillaGame
 * whose description says what was found or why not.
 */
package io.github.jalberio.fabricated.loader;

import io.github.jalberio.fabricated.core.Pipeline;
import io.github.jalberio.fabricated.core.archive.ArchiveLimits;
import io.github.jalberio.fabricated.core.archive.SafeArchive;
import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Forge's library folder and the game jar installed in it. */
final class ForgeLibraries {

    private ForgeLibraries() {
    }

    /**
     * The library folders to look in: the {@code libraryDirectory} system property first, then the
     * nearest folder above {@code gameFile} that holds {@code net/minecraft}.
     */
    static Set<Path> directories(Path gameFile) {
        Set<Path> directories = new LinkedHashSet<>();
        // An explicit libraryDirectory goes first in the ordered set; a value that isn't a valid
        // path is dropped silently.
        String property = System.getProperty("libraryDirectory");

        if(property != null && !property.isBlank())
            try
            {
                directories.add(Path.of(property).toAbsolutePath().normalize());
            } catch(InvalidPathException ignored)
            {
                // An unusable property is skipped.
            }

        // Starting at the game file's parent, the walk stops at the first ancestor holding
        // net/minecraft, so only the nearest one is added; a null gameFile skips the walk.
        for(Path dir = gameFile == null ? null : gameFile.toAbsolutePath().normalize().getParent();
            dir != null; dir = dir.getParent())
        {
            if(Files.isDirectory(dir.resolve("net").resolve("minecraft")))
            {
                directories.add(dir);
                break;
            }
        }

        return directories;
    }

    /**
     * Where one side's game jar lies under a library folder: {@code net/minecraft/<client|server>/
     * <version>/<client|server>-<version>-<suffix>}.
     */
    static Path gameFile(Path libraries, boolean client, String version, String suffix) {
        String side = client ? "client" : "server";

        // Example: client, version 1.20.1 and suffix srg.jar give
        // net/minecraft/client/1.20.1/client-1.20.1-srg.jar; the suffix must carry the extension
        // itself.
        return libraries.resolve("net").resolve("minecraft").resolve(side).resolve(version)
                .resolve(side + "-" + version + "-" + suffix);
    }

    /**
     * The game installed at {@code jar}, found in the folders {@code names}. The opened archive is
     * added to {@code opened}, for the caller to close.
     */
    static Pipeline.VanillaGame installedGame(Path jar, String names, List<SafeArchive> opened) {
        try
        {
            SafeArchive archive = SafeArchive.open(jar, ArchiveLimits.DEFAULTS);
            // Added before the content check, so the caller closes it even when the jar turns out
            // not to be a game jar.
            opened.add(archive);

            // A jar without this class is still kept open, but it supplies no classes.
            if(!archive.contains("net/minecraft/server/MinecraftServer.class"))
                return new Pipeline.VanillaGame(ClassBytesSource.EMPTY, "not found: " + jar +
                        " isn't a game jar");

            // Lookups take internal names and append .class, so a/b/C reads a/b/C.class from the
            // archive.
            return new Pipeline.VanillaGame(name -> archive.read(name + ".class"),
                    jar + " (Forge's installed game, in " + names + ")");
        } catch(IOException e)
        {
            // An unreadable jar gives an empty source carrying the exception's message, so callers
            // never see the exception; nothing is added to opened when open itself fails.
            return new Pipeline.VanillaGame(ClassBytesSource.EMPTY, "not found: " + jar + " can't be read: " +
                    e.getMessage());
        }
    }
}

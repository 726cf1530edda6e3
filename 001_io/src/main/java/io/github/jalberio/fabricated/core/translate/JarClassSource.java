/*
 * Serves class bytes by internal name from the translated mods' jars. The first read builds an
 * index from class entry name to the jar that holds it, with earlier mods winning on duplicates,
 * opening and closing each jar as it goes. Later reads open the owning jar once and keep it in
 * open until close. Both methods are synchronized, so the index and the open map are guarded by
 * the instance lock.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.archive.ArchiveLimits;
import io.github.jalberio.fabricated.core.archive.SafeArchive;
import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads class bytes from the translated mods' jars: their class entries are indexed on
 * first use, and each archive read from is opened once and kept until closed.
 */
public final class JarClassSource implements ClassBytesSource, AutoCloseable {

    private final List<TranslatedMod> mods;
    private final ArchiveLimits limits;
    private final Map<Path, SafeArchive> open = new HashMap<>();
    /**
     * Null until the first read builds it; never rebuilt afterwards.
     */
    private Map<String, Path> owners;

    public JarClassSource(List<TranslatedMod> mods, ArchiveLimits limits) {
        this.mods = mods;
        // The adjusted limits are used both for indexing and for reads.
        this.limits = limits.forTranslatedJars();
    }

    @Override
    public synchronized byte[] read(String internalName) throws IOException {
        // Built once per instance; a jar that fails here stays unindexed for good, and its classes
        // read as absent.
        if (owners == null) {
            owners = new HashMap<>();
            for (var t : mods) {
                try (var archive = SafeArchive.open(t.jar(), limits)) {
                    for (var name : archive.classEntryNames()) {
                        // putIfAbsent makes the earliest mod in the list own a class name that
                        // several jars contain.
                        owners.putIfAbsent(name, t.jar());
                    }
                } catch (IOException ignored) {
                    // a jar that cannot be read is skipped; the others are still served
                }
            }
        }
        // Entry names carry the ".class" suffix: "a/b/C" looks up "a/b/C.class". An unknown name
        // returns null, not an exception.
        var jar = owners.get(internalName + ".class");
        if (jar == null) {
            return null;
        }
        try {
            var archive = open.get(jar);
            if (archive == null) {
                // An archive is cached only once it has opened successfully, so a failed open is
                // retried on the next read.
                archive = SafeArchive.open(jar, limits);
                open.put(jar, archive);
            }
            return archive.read(internalName + ".class");
        } catch (IOException e) {
            // The message names both the class and the jar, and the original exception is kept as
            // cause.
            throw new IOException("Could not read " + internalName + " from " + jar + ": " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void close() {
        // A failed close is skipped so the remaining archives still close; clearing the map lets
        // later reads reopen them, while the index is kept.
        for (var archive : open.values()) {
            try {
                archive.close();
            } catch (IOException ignored) {
                // a failed close is ignored
            }
        }
        open.clear();
    }
}

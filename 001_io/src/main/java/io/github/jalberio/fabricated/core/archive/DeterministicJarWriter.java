/*
 * Turns a map of entry names to bytes into a jar whose layout is fixed by the entries alone. The
 * Path overload creates parent directories, opens the file and delegates to the stream overload.
 * That overload derives every parent directory entry, puts the manifest first and the rest in name
 * order, and writes each entry STORED with a precomputed size and CRC.
 */
package io.github.jalberio.fabricated.core.archive;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a jar whose bytes depend on nothing but its entries.
 *
 * <p>The output is STORED with a CRC, a fixed modification time and sorted entry order, with the
 * manifest first: identical inputs give byte-identical jars. Writing is one sequential pass with
 * no seeks, so it works on any output stream.
 */
public final class DeterministicJarWriter {

    public static final LocalDateTime FIXED_TIME = LocalDateTime.of(1980, 2, 1, 0, 0, 0);

    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    private DeterministicJarWriter() {}

    /**
     * Writes {@code files} as a jar at {@code out}, creating missing parent directories.
     */
    public static void write(Path out, Map<String, byte[]> files) throws IOException {
        Path parent = out.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        try (OutputStream os = Files.newOutputStream(out)) {
            write(os, files);
        }
    }

    /** Writes the jar to an arbitrary stream; {@code files} maps internal paths to contents. */
    public static void write(OutputStream os, Map<String, byte[]> files) throws IOException {
        TreeSet<String> directories = new TreeSet<>();
        for (String name : files.keySet()) {
            if (name.endsWith("/")) {
                throw new IllegalArgumentException("Directory entries are generated automatically: " + name);
            }
            // Adds each proper prefix ending in '/', so a/b/C.class yields a/ and a/b/; a name
            // starting with '/' ends the loop at once and adds none.
            for (int idx = name.indexOf('/'); idx > 0; idx = name.indexOf('/', idx + 1)) {
                directories.add(name.substring(0, idx + 1));
            }
        }

        List<String> order = new ArrayList<>();
        // JarInputStream only finds a manifest that comes first or right after META-INF/; that
        // directory is skipped below so it is not written twice.
        if (files.containsKey(MANIFEST)) {
            order.add("META-INF/");
            order.add(MANIFEST);
        }
        List<String> rest = new ArrayList<>();
        for (String dir : directories) {
            if (dir.equals("META-INF/") && files.containsKey(MANIFEST)) continue;
            rest.add(dir);
        }
        for (String name : files.keySet()) {
            if (!name.equals(MANIFEST)) rest.add(name);
        }
        // Natural String order puts a directory right before its contents, since a/ is a prefix of
        // a/B.class.
        rest.sort(Comparator.naturalOrder());
        order.addAll(rest);

        ZipOutputStream zos = new ZipOutputStream(os);
        zos.setMethod(ZipOutputStream.STORED);
        for (String name : order) {
            // ZipOutputStream rejects a STORED entry unless size, compressed size and CRC are set
            // before putNextEntry; directories get an empty body.
            byte[] data = name.endsWith("/") ? new byte[0] : files.get(name);
            ZipEntry entry = new ZipEntry(name);
            entry.setTimeLocal(FIXED_TIME);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCompressedSize(data.length);
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setCrc(crc.getValue());

            zos.putNextEntry(entry);
            zos.write(data);
            zos.closeEntry();
        }
        // finish rather than close leaves the caller's stream open; the Path overload closes its
        // own.
        zos.finish();
    }
}

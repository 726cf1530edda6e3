/*
 * Opens a jar from disk, checks its central directory, then serves bounded reads of single
 * entries. open checks the file size and walks every entry once. The walk validates names, rejects
 * duplicates, enforces the declared-size, total and ratio limits, and keeps the entries in
 * directory order; on any failure the ZipFile is closed before the exception leaves. read and copy
 * share totalRead, so the total decompression budget is spent across all reads of the instance,
 * and both are synchronized to keep that counter consistent.
 */
package io.github.jalberio.fabricated.core.archive;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * A validated, size-bounded ZIP/JAR opened with {@link ZipFile}.
 *
 * <p>Validation runs over the central directory before any content is read: entry-name safety,
 * a bound on the entry count, declared-size limits and a per-entry compression-ratio check.
 * Declared sizes are advisory, so every read is enforced again while decompressing.
 */
public final class SafeArchive implements Closeable {

    /** Bulk-copy buffer size for {@link #copy}. */
    private static final int COPY_BUFFER = 1 << 16;

    private final Path path;
    private final ArchiveLimits limits;
    private final ZipFile zip;
    /**
     * Entries by name in central-directory order; for a duplicated empty directory the first entry
     * is the one kept.
     */
    private final Map<String, ZipEntry> entries;
    private final long declaredSize;

    /** Cumulative decompressed bytes read so far — guards against expanding many entries at once. */
    private long totalRead;

    private SafeArchive(Path path, ArchiveLimits limits, ZipFile zip,
                        Map<String, ZipEntry> entries, long declaredSize) {
        this.path = path;
        this.limits = limits;
        this.zip = zip;
        this.entries = entries;
        this.declaredSize = declaredSize;
    }

    /**
     * Opens and validates a jar. Performs no extraction; {@link #read} is where sizes are checked
     * against actual decompressed output.
     */
    public static SafeArchive open(Path path, ArchiveLimits limits) throws ArchiveException {
        long size;
        try {
            // isRegularFile follows symbolic links by default, so a link to a regular file passes.
            if (!Files.isRegularFile(path)) {
                throw new ArchiveException("Not a regular file: " + path);
            }
            size = Files.size(path);
        } catch (IOException e) {
            throw new ArchiveException("Cannot read " + path + ": " + e.getMessage(), e);
        }
        // The on-disk size is checked before ZipFile parses anything, so an oversized file is
        // rejected unread.
        if (size > limits.maxJarBytes()) {
            throw new ArchiveException("Archive is " + size + " bytes, larger than the limit of "
                    + limits.maxJarBytes());
        }

        ZipFile zip;
        try {
            zip = new ZipFile(path.toFile(), ZipFile.OPEN_READ, StandardCharsets.UTF_8);
        } catch (ZipException e) {
            // Covers not-a-zip, wrong/truncated archives and a malformed central directory.
            throw new ArchiveException("Not a valid zip/jar file: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new ArchiveException("Cannot open archive: " + e.getMessage(), e);
        }

        try {
            Map<String, ZipEntry> entries = new LinkedHashMap<>();
            long declaredTotal = 0;
            int count = 0;
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements()) {
                ZipEntry entry = en.nextElement();
                // The counter is compared before it is incremented, so with a limit of 65,536 the
                // 65,537th entry is the first to fail; tolerated duplicate directories count too.
                if (count++ >= limits.maxEntries()) {
                    throw new ArchiveException("Archive has more than " + limits.maxEntries() + " entries");
                }
                String name = entry.getName();
                validateName(name);
                ZipEntry first = entries.putIfAbsent(name, entry);
                if (first != null) {
                    if (isEmptyDirectory(first) && isEmptyDirectory(entry)) {
                        // A directory entry carries no content, so a duplicate has no payload
                        // to diverge and keeping either copy is equivalent.
                        continue;
                    }
                    throw new ArchiveException("Duplicate entry '" + name + "'");
                }
                // getSize returns -1 when the size is unknown; such an entry passes these checks
                // and adds nothing to the declared total, and read still bounds it.
                long declared = entry.getSize();
                if (declared > limits.maxEntryBytes()) {
                    throw new ArchiveException("Entry '" + name + "' is " + declared
                            + " bytes uncompressed, above the limit of " + limits.maxEntryBytes());
                }
                if (declared > 0) {
                    declaredTotal += declared;
                    if (declaredTotal > limits.maxTotalUncompressedBytes()) {
                        throw new ArchiveException("Archive declares more than "
                                + limits.maxTotalUncompressedBytes() + " uncompressed bytes");
                    }
                }
                long compressed = entry.getCompressedSize();
                // Tiny entries can reach high ratios without anything being wrong, so the ratio
                // is only checked past a floor; the declared-size cap still applies to those entries.
                if (declared > ArchiveLimits.RATIO_CHECK_THRESHOLD && compressed > 0
                        && declared / compressed > limits.maxCompressionRatio()) {
                    throw new ArchiveException("Entry '" + name + "' has a suspicious compression ratio of "
                            + (declared / compressed) + ":1");
                }
            }
            return new SafeArchive(path, limits, zip, entries, declaredTotal);
        } catch (ArchiveException e) {
            closeQuietly(zip, e);
            throw e;
        } catch (RuntimeException e) {
            ArchiveException ex = new ArchiveException("Malformed archive: " + e.getMessage(), e);
            closeQuietly(zip, ex);
            throw ex;
        }
    }

    private static boolean isEmptyDirectory(ZipEntry entry) {
        return entry.isDirectory() && entry.getSize() == 0;
    }

    private static void closeQuietly(ZipFile zip, Exception primary) {
        try {
            zip.close();
        } catch (IOException e) {
            // A failure to close is attached to the exception already being thrown instead of
            // replacing it.
            primary.addSuppressed(e);
        }
    }

    /** Rejects any entry name a crafted jar could use to write outside the extraction root. */
    static void validateName(String name) throws ArchiveException {
        int length = name.length();
        if (length == 0) {
            throw new ArchiveException("Empty entry name");
        }
        if (length > 1024) {
            throw new ArchiveException("Entry name too long");
        }
        char first = name.charAt(0);
        if (first == '/') {
            throw new ArchiveException("Absolute entry name '" + name + "'");
        }
        // Check backslash before the drive-letter pattern so that reported category matches
        // the first condition that fires, regardless of what else is in the name.
        if (name.indexOf('\\') >= 0) {
            throw new ArchiveException("Backslash in entry name '" + name + "'");
        }
        // Only an ASCII letter followed by ':' at the very start counts, so C:x is rejected while
        // a name with ':' further in is accepted.
        if (length > 1 && name.charAt(1) == ':'
                && ((first >= 'A' && first <= 'Z') || (first >= 'a' && first <= 'z'))) {
            throw new ArchiveException("Drive letter in entry name '" + name + "'");
        }
        for (int i = 0; i < length; i++) {
            char c = name.charAt(i);
            if (c < 0x20 || c == 0x7F) {
                throw new ArchiveException("Control character in entry name");
            }
        }
        // Segment the name once: a single trailing '/' marks a directory entry (its final
        // segment is empty, which is not a traversal), any internal empty or dot segment is.
        int end = name.charAt(length - 1) == '/' ? length - 1 : length;
        int start = 0;
        for (int i = 0; i <= end; i++) {
            if (i < end && name.charAt(i) != '/') continue;
            int segment = i - start;
            boolean unsafe = segment == 0
                    || (name.charAt(start) == '.'
                        && (segment == 1 || (segment == 2 && name.charAt(start + 1) == '.')));
            if (unsafe) {
                throw new ArchiveException("Unsafe path segment in entry name '" + name + "'");
            }
            start = i + 1;
        }
    }

    /** Sum of the declared (advisory) uncompressed sizes of all entries. */
    public long declaredUncompressedSize() {
        return declaredSize;
    }

    public List<String> entryNames() {
        return List.copyOf(entries.keySet());
    }

    /**
     * All class entries, with {@code META-INF/} and {@code module-info.class} excluded.
     */
    public List<String> classEntryNames() {
        // The META-INF/ test also drops versioned classes under META-INF/versions/, and
        // module-info.class is excluded at any depth.
        return entries.keySet().stream()
                .filter(n -> n.endsWith(".class") && !n.startsWith("META-INF/")
                        && !n.endsWith("module-info.class"))
                .toList();
    }

    public boolean contains(String name) {
        return entries.containsKey(name);
    }

    /** Whether {@code name} is a directory entry. */
    public boolean isDirectory(String name) {
        ZipEntry e = entries.get(name);
        return e != null && e.isDirectory();
    }

    /**
     * Reads an entry fully, or null when absent or a directory.
     *
     * <p>Never reads past the entry's declared size or the remaining decompression limit; output
     * beyond either fails the read.
     */
    public synchronized byte[] read(String name) throws ArchiveException {
        ZipEntry entry = entries.get(name);
        if (entry == null || entry.isDirectory()) return null;
        // The budget is the smaller of the per-entry cap and what remains of the archive-wide
        // total; after 500 MiB read under the default 512 MiB, a 20 MiB entry gets only 12 MiB.
        long limit = Math.min(limits.maxEntryBytes(), limits.maxTotalUncompressedBytes() - totalRead);
        long budget = entry.getSize() >= 0 ? Math.min(entry.getSize(), limit) : limit;
        try (InputStream in = zip.getInputStream(entry)) {
            byte[] data;
            // Exact allocation is used only when the declared size is within budget and at most 1
            // MiB; a stream shorter than declared yields a shorter array.
            if (budget == entry.getSize() && presized(entry)) {
                // A small declared size fixes the allocation exactly; large ones grow instead,
                // so a header that merely claims a huge size can never commit its memory.
                data = new byte[(int) budget];
                int read = in.readNBytes(data, 0, data.length);
                if (read < data.length) data = Arrays.copyOf(data, read);
            } else {
                // Asking for one byte more than the budget is what exposes an entry that runs past
                // it; the cap keeps the request a valid array length.
                data = in.readNBytes((int) Math.min(budget + 1, Integer.MAX_VALUE - 8));
            }
            // The extra read() catches bytes beyond a presized array. Below the limit the header's
            // declared size was exceeded; at the limit, as for an entry of unknown size, the
            // decompression limit was.
            if (data.length > budget || in.read() >= 0) {
                throw oversized(name, budget, limit);
            }
            // Only a successful read is charged against the archive-wide total.
            totalRead += data.length;
            return data;
        } catch (ArchiveException e) {
            throw e;
        } catch (IOException e) {
            throw failed(name, e);
        }
    }

    /**
     * Copies an entry to {@code out} in fixed chunks, enforcing the limits as it goes; returns
     * false when the entry is absent or a directory.
     */
    public synchronized boolean copy(String name, OutputStream out) throws IOException {
        ZipEntry entry = entries.get(name);
        if (entry == null || entry.isDirectory()) return false;
        long limit = Math.min(limits.maxEntryBytes(), limits.maxTotalUncompressedBytes() - totalRead);
        long budget = entry.getSize() >= 0 ? Math.min(entry.getSize(), limit) : limit;
        long copied = 0;
        byte[] buffer = new byte[COPY_BUFFER];
        InputStream in;
        try {
            in = zip.getInputStream(entry);
        } catch (IOException e) {
            throw failed(name, e);
        }
        try (in) {
            int n;
            // Each chunk is checked before it is written, so out never receives bytes past the
            // budget, though a failing copy may already have written part of the entry.
            while ((n = readSome(in, buffer, name)) > 0) {
                if (n > budget - copied) throw oversized(name, budget, limit);
                out.write(buffer, 0, n);
                copied += n;
            }
        }
        // Charged only once the whole entry has been copied, so a failed copy consumes none of the
        // total.
        totalRead += copied;
        return true;
    }

    private static int readSome(InputStream in, byte[] buffer, String name) throws ArchiveException {
        try {
            return in.read(buffer);
        } catch (IOException e) {
            throw failed(name, e);
        }
    }

    private static ArchiveException failed(String name, IOException e) {
        return new ArchiveException("Failed to read entry '" + name + "': " + e.getMessage(), e);
    }

    /** Whether the declared size is small enough to allocate up front. */
    private static boolean presized(ZipEntry entry) {
        // 1 MiB, the same floor the ratio check uses.
        return entry.getSize() <= 1L << 20;
    }

    private static ArchiveException oversized(String name, long budget, long limit) {
        return new ArchiveException("Entry '" + name + "' "
                + (budget < limit ? "holds more bytes than its header declares"
                   : "exceeds the decompression limit"));
    }

    public String readText(String name) throws ArchiveException {
        byte[] data = read(name);
        // Decoded as UTF-8, with malformed sequences replaced rather than failing; absent entries
        // and directories give null.
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }

    @Override
    public String toString() {
        return "SafeArchive[" + path + "]";
    }
}

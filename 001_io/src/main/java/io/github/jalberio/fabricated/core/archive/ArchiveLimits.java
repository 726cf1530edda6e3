/*
 * Bundles the size, count, ratio and nesting bounds that archive reading checks, with one set of
 * defaults and a looser set derived for jars written from translated content. The compact
 * constructor rejects any non-positive bound, except that a nesting depth of zero is allowed.
 */
package io.github.jalberio.fabricated.core.archive;

import java.util.List;

/**
 * Hard limits applied to every archive Fabricated reads.
 *
 * <p>A zip is never trusted: entries are validated and sized before any byte is decompressed,
 * and decompressed output is always capped.
 */
public record ArchiveLimits(
        long maxJarBytes,
        long maxEntryBytes,
        long maxTotalUncompressedBytes,
        int maxEntries,
        int maxCompressionRatio,
        int maxNestingDepth) {

    /**
     * In order: 256 MiB per jar, 128 MiB per entry, 512 MiB in total, 65,536 entries, a 100:1
     * ratio and a nesting depth of 8.
     */
    public static final ArchiveLimits DEFAULTS = new ArchiveLimits(
            256L * 1024 * 1024,
            128L * 1024 * 1024,
            512L * 1024 * 1024,
            65_536,
            100,
            8);

    /**
     * Limits previously shipped as defaults.
     */
    public static final List<ArchiveLimits> EARLIER_DEFAULTS = List.of(
            new ArchiveLimits(256L * 1024 * 1024, 64L * 1024 * 1024, 512L * 1024 * 1024, 65_536, 100, 3),
            new ArchiveLimits(256L * 1024 * 1024, 128L * 1024 * 1024, 512L * 1024 * 1024, 65_536, 100, 3));

    /** Entries declaring no more than this many uncompressed bytes skip the compression-ratio check. */
    public static final long RATIO_CHECK_THRESHOLD = 1L * 1024 * 1024;

    public ArchiveLimits {
        if (maxJarBytes <= 0 || maxEntryBytes <= 0 || maxTotalUncompressedBytes <= 0
                || maxEntries <= 0 || maxCompressionRatio <= 0 || maxNestingDepth < 0) {
            throw new IllegalArgumentException("Archive limits must be positive");
        }
    }

    /**
     * Limits for a jar Fabricated emits itself: the same content limits, with the jar size limit
     * raised to at least the total uncompressed content plus 512 bytes of overhead per entry, and
     * twice the entry count.
     */
    public ArchiveLimits forTranslatedJars() {
        // The cast keeps the product in long. With the defaults this is 512 MiB plus 65,536 × 512
        // bytes, which is 544 MiB and beats the 256 MiB jar limit; the entry count becomes
        // 131,072, clamped to Integer.MAX_VALUE.
        long uncompressedJar = maxTotalUncompressedBytes + (long) maxEntries * 512;
        int entries = (int) Math.min(Integer.MAX_VALUE, 2L * maxEntries);
        return new ArchiveLimits(
                Math.max(maxJarBytes, uncompressedJar),
                maxEntryBytes,
                maxTotalUncompressedBytes,
                entries,
                maxCompressionRatio,
                maxNestingDepth);
    }
}

/*
 * Writes files by staging them in a temp file and moving them into place, and moves files with a
 * few short retries when the failure looks transient.
 */
package io.github.jalberio.fabricated.core.archive;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.CopyOption;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Atomic file writes and moves, retrying briefly when a move fails because the file is
 * transiently in use or access is denied.
 */
public final class AtomicFiles {

    /**
     * Up to four retries after the first attempt, sleeping at most 150 ms in total.
     */
    private static final long[] RETRY_DELAYS_MS = {10, 20, 40, 80};

    private AtomicFiles() {}

    /**
     * Creates {@code target} atomically: written to a temp file in {@code tmpDir}, then moved
     * into place, so a crash mid-write can never leave a truncated file behind.
     */
    public static void writeAtomically(Path target, byte[] data, Path tmpDir) throws IOException {
        // An atomic move generally needs tmpDir on the same file store as target; otherwise the
        // move fails and is not retried.
        Path tmp = Files.createTempFile(tmpDir, "." + target.getFileName(), ".tmp");
        try {
            Files.write(tmp, data);
            move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temp path no longer exists, so this only removes a
            // leftover when writing or moving failed.
            Files.deleteIfExists(tmp);
        }
    }

    /** Move with bounded retry on a transient sharing/permission failure. */
    public static void move(Path source, Path target, CopyOption... options) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                Files.move(source, target, options);
                return;
            } catch (FileSystemException e) {
                // Only AccessDeniedException and the plain FileSystemException class count as
                // transient; subclasses such as NoSuchFileException or
                // AtomicMoveNotSupportedException are rethrown at once.
                boolean transientFailure = e instanceof AccessDeniedException
                        || e.getClass() == FileSystemException.class;
                if (!transientFailure || attempt == RETRY_DELAYS_MS.length) throw e;
                try {
                    Thread.sleep(RETRY_DELAYS_MS[attempt]);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }
}

/*
 * Checked failure of reading an archive: a jar that is unsafe, corrupt or over the limits. It is
 * an IOException, so every I/O handler also catches it.
 */
package io.github.jalberio.fabricated.core.archive;

import java.io.IOException;

/**
 * An archive Fabricated refuses to read, or could not read.
 */
public final class ArchiveException extends IOException {

    private static final long serialVersionUID = 1L;

    public ArchiveException(String message) {
        super(message);
    }

    public ArchiveException(String message, Throwable cause) {
        super(message, cause);
    }
}

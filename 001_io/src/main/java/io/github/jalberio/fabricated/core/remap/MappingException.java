/*
 * Checked failure of reading, composing or applying mappings. It is neither an IOException nor a
 * RuntimeException, so callers catch it apart from I/O errors.
 */
package io.github.jalberio.fabricated.core.remap;

/**
 * Mappings that could not be read or applied.
 */
public final class MappingException extends Exception {

    private static final long serialVersionUID = 1L;

    public MappingException(String message) {
        super(message);
    }

    public MappingException(String message, Throwable cause) {
        super(message, cause);
    }
}

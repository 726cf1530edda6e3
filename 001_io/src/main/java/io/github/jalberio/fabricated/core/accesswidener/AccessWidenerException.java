/*
 * Checked failure of parsing an access widener or class tweaker. The message starts with the
 * 1-based number of the bad line, as in "line 3: Unknown access type 'x'".
 */
package io.github.jalberio.fabricated.core.accesswidener;

/**
 * An access widener line that could not be parsed.
 */
public final class AccessWidenerException extends Exception {

    private static final long serialVersionUID = 1L;

    public AccessWidenerException(int line, String message) {
        super("line " + line + ": " + message);
    }
}

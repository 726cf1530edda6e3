/*
 * Checked failure of a translation; the two-argument form carries no findings and no cause, while
 * the full form copies its findings list.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.mixin.PreflightFinding;

/**
 * A mod that could not be translated. It carries a suggestion and can carry the findings that caused it.
 */
public final class TranslationException extends Exception {

    private static final long serialVersionUID = 1L;
    private final String suggestion;
    /**
     * Transient, so a deserialized exception returns null from `findings()`.
     */
    private final transient java.util.List<PreflightFinding> findings;

    public TranslationException(String message, String suggestion) {
        this(message, suggestion, java.util.List.of(), null);
    }

    public TranslationException(String message, String suggestion,
                                java.util.List<PreflightFinding> findings, Throwable cause) {
        super(message, cause);
        this.suggestion = suggestion;
        // `List.copyOf` throws on a null list or a null element, and later changes to the caller's
        // list don't show here.
        this.findings = java.util.List.copyOf(findings);
    }

    public String suggestion() { return suggestion; }

    public java.util.List<PreflightFinding> findings() { return findings; }
}

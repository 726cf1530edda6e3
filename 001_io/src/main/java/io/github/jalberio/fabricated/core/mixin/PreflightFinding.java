/*
 * Carries one preflight result as plain values: its severity, the config and mixin it belongs to,
 * a message, a suggestion and an optional handler name.
 */
package io.github.jalberio.fabricated.core.mixin;

/**
 * One problem in the mixin setup. {@code handler} names the handler the finding concerns,
 * when there is one.
 */
public record PreflightFinding(PreflightFinding.Severity severity, String config, String mixin, String message,
                               String suggestion, String handler) {
    /**
     * For findings not tied to a handler; handler is left null.
     */
    public PreflightFinding(Severity severity, String config, String mixin, String message,
                            String suggestion) {
        this(severity, config, mixin, message, suggestion, null);
    }

    public enum Severity {
        FAIL,
        LEFT_OUT,
        WARN,
        INFO
    }

    @Override
    public String toString() {
        // The suggestion and handler are left out. For example WARN, config "a.json", mixin null
        // and message "m" print as "WARN [a.json] m".
        return severity + " [" + config + (mixin != null ? " " + mixin : "") + "] " + message;
    }
}

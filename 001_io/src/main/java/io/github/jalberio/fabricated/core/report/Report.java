/*
 * Collects what the bridge reports and renders it as one text file: environment key/value pairs,
 * one row per mod with its Status, and named sections of free lines. Every mutator and reader
 * synchronizes on the report, so several threads may add to it during launch, and readers get
 * copies. disable, detail and withdraw rewrite rows or lines already added, so the file shows the
 * state at the moment render runs. Every piece of text passes through oneLine, which keeps each
 * entry to one output line.
 */
package io.github.jalberio.fabricated.core.report;

import io.github.jalberio.fabricated.core.archive.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * The compatibility report: one plain-text file under the game's logs directory that states what
 * was bridged, what was refused, and why.
 */
public final class Report {

    /** The file's name under the logs directory. */
    public static final String FILE_NAME = "fabric-bridge-report.txt";

    /** How far a Fabric mod got: the section it is listed under and the summary that counts it. */
    public enum Status {
        /** Loaded. */
        LOADED,
        /** Refused, with the reason named and the fix where there is one. */
        DISABLED,
        /** The jar is not readable as a Fabric mod. */
        REJECTED,
        /** A Fabric API module provided by Fabricated. */
        PROVIDED_NATIVELY,
        /** A Fabric API module provided by another mod. */
        PROVIDED_BY_MOD,
        /** A jar the report has nothing more to say about. */
        SKIPPED,
    }

    /** One listed mod: name, version, source, state, why and the suggested fix. */
    public record ModRow(String id, String version, String source, Status status, String detail,
                         String suggestion) {
        // Keeps every field on one line of the report.
        public ModRow {
            // Flattening in the canonical constructor covers every way a row is made, including
            // the copies built by disable and detail; status is left as given.
            id = oneLine(id);
            version = oneLine(version);
            source = oneLine(source);
            detail = oneLine(detail);
            suggestion = oneLine(suggestion);
        }
    }

    private final String fabricatedVersion;
    /**
     * Insertion order is kept, so environment keys and sections render in the order they were
     * first added.
     */
    private final Map<String, String> environment = new LinkedHashMap<>();
    private final List<ModRow> mods = new ArrayList<>();
    private final Map<String, List<String>> sections = new LinkedHashMap<>();

    public Report(String fabricatedVersion) {
        this.fabricatedVersion = fabricatedVersion;
    }

    public synchronized Report environment(String key, String value) {
        environment.put(key, value);
        return this;
    }

    public synchronized Report mod(ModRow row) {
        mods.add(row);
        return this;
    }

    /** Re-marks a mod's loaded rows as disabled, with the given reason and fix. */
    public synchronized Report disable(String id, String detail, String suggestion) {
        // Only LOADED rows of that id change, so a row already rejected, skipped or provided keeps
        // its own status and reason; an unknown id changes nothing.
        mods.replaceAll(row -> row.id().equals(id) && row.status() == Status.LOADED
                ? new ModRow(row.id(), row.version(), row.source(), Status.DISABLED, detail,
                        suggestion)
                : row);
        return this;
    }

    /** One line; control characters are flattened to spaces so no mod-authored text can forge
     *  a section header or an escape sequence in the file. */
    public synchronized Report line(String section, String line) {
        // A section is created by its first line, which fixes its place among the rendered
        // sections.
        sections.computeIfAbsent(section, k -> new ArrayList<>()).add(oneLine(line));
        return this;
    }

    /** Takes one identical line back out of the section holding it, dropping the section if it
     *  becomes empty, and names that section; null if no section holds the line. */
    public synchronized String withdraw(String line) {
        // Flattened the same way as in line, so callers can pass the raw text they added.
        String text = oneLine(line);
        for (Map.Entry<String, List<String>> section : sections.entrySet()) {
            // Removes only the first equal line in the first section, in insertion order, that
            // holds it; a duplicate elsewhere stays.
            if (section.getValue().remove(text)) {
                String name = section.getKey();
                if (section.getValue().isEmpty()) {
                    // The map is changed during iteration only because the loop is left at once;
                    // continuing to iterate after this removal would throw
                    // ConcurrentModificationException.
                    sections.remove(name);
                }
                return name;
            }
        }
        return null;
    }

    /** Changes the detail of a mod's {@link Status#LOADED} rows only, never their status. */
    public synchronized Report detail(String id, UnaryOperator<String> change) {
        // change runs once per matching row and receives the current detail, which may be null
        // because ModRow allows it.
        mods.replaceAll(row -> row.id().equals(id) && row.status() == Status.LOADED
                ? new ModRow(row.id(), row.version(), row.source(), row.status(),
                        change.apply(row.detail()), row.suggestion())
                : row);
        return this;
    }

    /** Replaces control characters and line/paragraph separators with spaces. */
    static String oneLine(String text) {
        if (text == null) {
            return null;
        }
        // The builder is made only at the first character to replace, so text with nothing to
        // replace comes back as the same String without copying.
        StringBuilder sb = null;
        for (int i = 0; i < text.length(); i++) {
            // The separators U+2028 and U+2029 aren't ISO control characters, so they are checked
            // separately. Each replacement swaps one character for one, keeping the length and
            // indices unchanged.
            if (Character.isISOControl(text.charAt(i)) || text.charAt(i) == '\u2028'
                    || text.charAt(i) == '\u2029') {
                if (sb == null) {
                    sb = new StringBuilder(text);
                }
                sb.setCharAt(i, ' ');
            }
        }
        return sb == null ? text : sb.toString();
    }

    /** The lines currently held in one section, in order. */
    public synchronized List<String> lines(String section) {
        List<String> lines = sections.get(section);
        // Returns a copy, so callers can't alter the report or see later changes through it.
        return lines == null ? List.of() : List.copyOf(lines);
    }

    public synchronized List<ModRow> mods() {
        return List.copyOf(mods);
    }

    public synchronized long count(Status status) {
        // Scans all rows on every call. render calls it several times while already holding the
        // report's lock, which the reentrant lock allows.
        return mods.stream().filter(m -> m.status() == status).count();
    }

    /** The whole file text. */
    public synchronized String render() {
        StringBuilder sb = new StringBuilder();
        sb.append("Fabricated ").append(fabricatedVersion).append(" - Fabric compatibility report\n");
        // The timestamp is taken at render time, not when the report was built.
        sb.append("Generated ").append(ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)).append('\n');
        sb.append("Fabricated never downloads anything and sends no telemetry. Share this file when asking for help.\n\n");

        header(sb, "Environment");
        environment.forEach((k, v) -> sb.append("  ").append(pad(k, 22)).append(v).append('\n'));
        sb.append('\n');

        header(sb, "Summary");
        sb.append("  Loaded:              ").append(count(Status.LOADED)).append('\n');
        sb.append("  Provided natively:   ").append(count(Status.PROVIDED_NATIVELY)).append('\n');
        // Unlike the other counts, this one is printed only when nonzero.
        if (count(Status.PROVIDED_BY_MOD) > 0) {
            sb.append("  Provided by mods:    ").append(count(Status.PROVIDED_BY_MOD)).append('\n');
        }
        sb.append("  Disabled:            ").append(count(Status.DISABLED)).append('\n');
        sb.append("  Rejected jars:       ").append(count(Status.REJECTED)).append('\n');
        sb.append("  Skipped:             ").append(count(Status.SKIPPED)).append('\n');
        sb.append('\n');

        // Mod sections follow the enum's declaration order, each listing rows in the order they
        // were added; a status with no rows gets no header.
        for (Status status : Status.values()) {
            List<ModRow> rows = mods.stream().filter(m -> m.status() == status).toList();
            if (rows.isEmpty()) {
                continue;
            }
            header(sb, title(status));
            for (ModRow row : rows) {
                sb.append("  ").append(row.id());
                if (row.version() != null && !row.version().isEmpty()) {
                    sb.append(' ').append(row.version());
                }
                if (row.source() != null && !row.source().isEmpty()) {
                    sb.append("  [").append(row.source()).append(']');
                }
                sb.append('\n');
                if (row.detail() != null && !row.detail().isEmpty()) {
                    sb.append("      ").append(row.detail()).append('\n');
                }
                if (row.suggestion() != null && !row.suggestion().isEmpty()) {
                    sb.append("      Fix: ").append(row.suggestion()).append('\n');
                }
            }
            sb.append('\n');
        }

        // Free sections come after all mod sections, in first-use order.
        for (Map.Entry<String, List<String>> section : sections.entrySet()) {
            header(sb, section.getKey());
            for (String line : section.getValue()) {
                sb.append("  ").append(line).append('\n');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Writes the file atomically into the logs directory, creating the directory if needed. */
    public void write(Path logsDir) throws IOException {
        // The text written is whatever render produces at this moment; changes made afterwards
        // need another write.
        Files.createDirectories(logsDir);
        // Encoded as UTF-8, so non-ASCII mod text is written as given.
        AtomicFiles.writeAtomically(logsDir.resolve(FILE_NAME),
                render().getBytes(StandardCharsets.UTF_8), logsDir);
    }

    private static String title(Status status) {
        return switch (status) {
            case LOADED -> "Loaded Fabric mods";
            case DISABLED -> "Disabled Fabric mods (the game continues without them)";
            case REJECTED -> "Rejected jars";
            case PROVIDED_NATIVELY -> "Fabric API modules provided by Fabricated";
            case PROVIDED_BY_MOD -> "Fabric API modules provided by other mods";
            case SKIPPED -> "Skipped";
        };
    }

    private static void header(StringBuilder sb, String title) {
        sb.append("== ").append(title).append(" ==\n");
    }

    private static String pad(String s, int width) {
        // The colon counts toward the width: pad("Java", 22) gives "Java:" plus 17 spaces, and a
        // key of 21 characters or more gets no padding at all.
        StringBuilder sb = new StringBuilder(s).append(':');
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }
}

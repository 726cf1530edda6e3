/*
 * Turns the text of an access widener or class tweaker into an AccessWidenerFile. It stops at the
 * first bad line with an AccessWidenerException that carries that line's 1-based number. The
 * header chooses the grammar: v1 access wideners trim each line and split on any whitespace, while
 * v2 files and all class tweakers split only on spaces and tabs and reject indented lines. Each
 * other line becomes an interface injection, an enum extension or a widening entry.
 */
package io.github.jalberio.fabricated.core.accesswidener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Parses access widener and class tweaker files — an
 * {@code <accessWidener|classTweaker> <v1|v2> <namespace>} header, then one
 * entry per line. A {@code transitive-} prefix on an entry word is dropped.
 * Class tweakers add {@code inject-interface <class> <iface>} and, in v2,
 * {@code extend-enum <enum> <constant>}.
 */
public final class AccessWidenerParser {
    private static final Pattern V1_DELIMITER = Pattern.compile("\\s+");
    /**
     * Splits on spaces and tabs only, so any other whitespace character stays inside a token under
     * the v2 grammar.
     */
    private static final Pattern V2_DELIMITER = Pattern.compile("[ \\t]+");
    /**
     * Removed from the access word only under the v2 grammar; inject-interface and extend-enum
     * match the prefixed form explicitly.
     */
    private static final String TRANSITIVE = "transitive-";

    private AccessWidenerParser() {}

    public static AccessWidenerFile parse(String text) throws AccessWidenerException {
        // String.lines splits on \n, \r\n or \r, so line numbers agree for any line ending; an
        // empty string gives no lines and fails here.
        List<String> lines = text.lines().toList();
        if (lines.isEmpty()) {
            throw new AccessWidenerException(1, "Empty file");
        }
        String headerLine = lines.get(0);
        // The header is trimmed and split on any whitespace whatever the version, and it must give
        // exactly three tokens.
        String[] header = headerLine.trim().split("\\s+");
        if (header.length != 3 || !(header[0].equals("accessWidener") || header[0].equals("classTweaker"))) {
            throw new AccessWidenerException(1,
                "Invalid header '" + headerLine + "'; expected '<accessWidener|classTweaker> <v1|v2> <namespace>'");
        }
        boolean classTweaker = header[0].equals("classTweaker");
        String version = header[1];
        // This check runs after the token count, so 'accessWidener v3 x' reports an unsupported
        // version rather than a bad header.
        if (!version.equals("v1") && !version.equals("v2")) {
            throw new AccessWidenerException(1, "Unsupported " + header[0] + " version " + version);
        }
        // Class tweakers always use the v2 grammar; enum extensions need a v2 class tweaker.
        boolean v2Grammar = classTweaker || version.equals("v2");
        // For example, a v1 class tweaker uses the v2 grammar, but extend-enum there reaches the
        // access switch and fails as an unknown access type.
        boolean enumExtensions = classTweaker && version.equals("v2");
        List<AccessWidenerFile.Entry> entries = new ArrayList<>();
        List<AccessWidenerFile.InjectedInterface> injections = new ArrayList<>();
        List<AccessWidenerFile.EnumExtension> enums = new ArrayList<>();
        // Starts at index 1 because the header is already consumed; lineNo is i + 1 so reported
        // numbers are 1-based.
        for (int i = 1; i < lines.size(); i++) {
            int lineNo = i + 1;
            String line = lines.get(i);
            // Everything from the first '#' is dropped before any trimming, so a comment-only line
            // becomes blank and is skipped.
            int comment = line.indexOf('#');
            if (comment >= 0) line = line.substring(0, comment);
            // Only v1 trims here; under v2 grammar leading whitespace survives to the check below.
            if (!v2Grammar) line = line.trim();
            if (line.isBlank()) continue;
            line = line.stripTrailing();
            // Reached with leading whitespace only under v2 grammar, since v1 lines were trimmed;
            // for example, an indented '  accessible class a/B' fails here.
            if (Character.isWhitespace(line.charAt(0))) {
                throw new AccessWidenerException(lineNo, "Leading whitespace is not allowed");
            }
            String[] tokens = (v2Grammar ? V2_DELIMITER : V1_DELIMITER).split(line);
            String first = tokens[0];
            // Only class tweakers recognise inject-interface; in an access widener the word
            // reaches the access switch and fails as an unknown access type.
            if (classTweaker && (first.equals("inject-interface") || first.equals(TRANSITIVE + "inject-interface"))) {
                if (tokens.length != 3) {
                    throw new AccessWidenerException(lineNo, "Expected 'inject-interface <class> <interface>'");
                }
                checkClassName(tokens[1], lineNo);
                String full = tokens[2];
                // Type arguments start at the first '<'. For example, 'a/Foo<La/Bar;>' gives raw
                // 'a/Foo', and the whole token is kept as the generic signature.
                int generic = full.indexOf('<');
                String raw = generic >= 0 ? full.substring(0, generic) : full;
                checkClassName(raw, lineNo);
                injections.add(new AccessWidenerFile.InjectedInterface(tokens[1], raw, full, lineNo));
                continue;
            }
            if (enumExtensions && (first.equals("extend-enum") || first.equals(TRANSITIVE + "extend-enum"))) {
                if (tokens.length != 3) {
                    throw new AccessWidenerException(lineNo, "Expected 'extend-enum <class> <constant>'");
                }
                checkClassName(tokens[1], lineNo);
                enums.add(new AccessWidenerFile.EnumExtension(tokens[1], tokens[2]));
                continue;
            }
            // Under v1 the prefix is kept, so 'transitive-accessible' fails in the switch below.
            if (v2Grammar && first.startsWith(TRANSITIVE)) {
                first = first.substring(TRANSITIVE.length());
            }
            // The word is lower-cased first, so it matches in any case; the target word below is
            // matched case-sensitively.
            AccessWidenerFile.Access access = switch (first.toLowerCase(Locale.ROOT)) {
                case "accessible" -> AccessWidenerFile.Access.ACCESSIBLE;
                case "extendable" -> AccessWidenerFile.Access.EXTENDABLE;
                case "mutable" -> AccessWidenerFile.Access.MUTABLE;
                default -> throw new AccessWidenerException(lineNo, "Unknown access type '" + first + "'");
            };
            if (tokens.length < 2) {
                throw new AccessWidenerException(lineNo, "Expected class, method or field after " + first);
            }
            switch (tokens[1]) {
                case "class" -> {
                    if (tokens.length != 3) {
                        throw new AccessWidenerException(lineNo, "Expected '<access> class <className>'");
                    }
                    if (access == AccessWidenerFile.Access.MUTABLE) {
                        throw new AccessWidenerException(lineNo, "Classes cannot be made mutable");
                    }
                    checkClassName(tokens[2], lineNo);
                    entries.add(new AccessWidenerFile.Entry(access, AccessWidenerFile.Kind.CLASS,
                        tokens[2], null, null, lineNo));
                }
                case "method" -> {
                    if (tokens.length != 5) {
                        throw new AccessWidenerException(lineNo,
                            "Expected '<access> method <className> <name> <descriptor>'");
                    }
                    if (access == AccessWidenerFile.Access.MUTABLE) {
                        throw new AccessWidenerException(lineNo, "Methods cannot be made mutable");
                    }
                    checkClassName(tokens[2], lineNo);
                    // Only the leading '(' is checked; parameters and return type are not parsed.
                    if (!tokens[4].startsWith("(")) {
                        throw new AccessWidenerException(lineNo, "Invalid method descriptor " + tokens[4]);
                    }
                    entries.add(new AccessWidenerFile.Entry(access, AccessWidenerFile.Kind.METHOD,
                        tokens[2], tokens[3], tokens[4], lineNo));
                }
                case "field" -> {
                    if (tokens.length != 5) {
                        throw new AccessWidenerException(lineNo,
                            "Expected '<access> field <className> <name> <descriptor>'");
                    }
                    // Fields accept ACCESSIBLE or MUTABLE; the field descriptor is not validated.
                    if (access == AccessWidenerFile.Access.EXTENDABLE) {
                        throw new AccessWidenerException(lineNo, "Fields cannot be made extendable");
                    }
                    checkClassName(tokens[2], lineNo);
                    entries.add(new AccessWidenerFile.Entry(access, AccessWidenerFile.Kind.FIELD,
                        tokens[2], tokens[3], tokens[4], lineNo));
                }
                default -> throw new AccessWidenerException(lineNo,
                    "Unsupported target type '" + tokens[1] + "'");
            }
        }
        return new AccessWidenerFile(header[0], header[2], List.copyOf(entries), List.copyOf(injections),
            List.copyOf(enums));
    }

    /** Class names must be slash-separated, non-empty and not start or end with '/'. */
    private static void checkClassName(String name, int line) throws AccessWidenerException {
        // A dotted name such as a.b.C is rejected with a hint before the emptiness checks.
        if (name.contains(".")) {
            throw new AccessWidenerException(line, "Class names must use '/' (a/b/C), found " + name);
        }
        // For example, '/a/B' and 'a/B/' fail here.
        if (name.isEmpty() || name.startsWith("/") || name.endsWith("/")) {
            throw new AccessWidenerException(line, "Invalid class name '" + name + "'");
        }
    }
}

/*
 * Tests a jar for a shipped copy of Fabric Loader by entry names under loader's package prefixes.
 * It checks the jar's own entries first, then each nested jar under the jar-in-jar folder, reading
 * those as streams up to three levels deep. One int array holds the entry budget for the whole
 * test, so the top-level scan and every nested read draw from the same 200,000 entries and stop
 * together when it runs out. A placeholder, parsed from a bundled resource, reads the jar-in-jar
 * metadata to learn which nested paths it replaces. copyIn collects those paths and returns at the
 * first nested copy that is not among them.
 */
package io.github.jalberio.fabricated.loader;

import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Whether a jar ships a copy of Fabric Loader, at its top or nested as jar-in-jar. A copy is
 * recognized by loader's packages, {@code net/fabricmc/loader/} and {@code net/fabricmc/api/},
 * not by its artifact name.
 *
 * A nested copy that the jar's jar-in-jar metadata lists as replaced by this build's placeholder
 * is reported apart from a foreign copy.
 */
final class FabricLoaderCopies {

    /** The package prefixes whose presence marks a copy of loader. */
    static final List<String> PACKAGES = List.of("net/fabricmc/loader/", "net/fabricmc/api/");

    /** Where jar-in-jar bundles nested jars. */
    static final String JAR_IN_JAR = "META-INF/jarjar/";

    /** The metadata a jar-in-jar bundle writes about the jars it nests. */
    static final String JAR_IN_JAR_METADATA = JAR_IN_JAR + "metadata.json";

    /** The bundled resource naming this build's placeholder. */
    static final String PLACEHOLDER_INFO = "loader-placeholder.json";

    /** How deep nested jars are read. */
    static final int MAX_DEPTH = 3;

    /** How many entries a single test may read, shared across all nesting levels. */
    static final int MAX_ENTRIES = 200_000;

    private FabricLoaderCopies() {
    }

    /**
     * Where a copy of loader was found ({@code ""} for the jar itself, {@code null} for none), and the
     * nested jars the placeholder replaces.
     */
    record Found(String copy, List<String> replaced) {

        /**
         * Shared result for a jar with no copy and nothing replaced; copyIn returns it whenever
         * its replaced list ends up empty.
         */
        static final Found NONE = new Found(null, List.of());
    }

    /**
     * This build's placeholder, by the {@link #group}, {@link #artifact} and {@link #version} that
     * jar-in-jar metadata names it by.
     */
    record Placeholder(String group, String artifact, String version) {

        /** A single bare version, with no brackets. */
        private static final Pattern BARE = Pattern.compile("[^\\[\\](),\\s]+");

        /** A range with only a lower bound, such as {@code [1.0,)} or {@code (1.0,)}. */
        private static final Pattern LOWER_BOUND = Pattern.compile("([\\[(])\\s*([^\\[\\](),\\s]+)\\s*,\\s*\\)");

        /** The leading dotted numbers of a version. */
        private static final Pattern NUMBERS = Pattern.compile("(\\d{1,9}(?:\\.\\d{1,9})*).*");

        /** Reads this build's placeholder; {@code null} when the build ships none. */
        static Placeholder ofThisBuild() throws IOException, JsonException {
            // A build without the resource gets null rather than an error, so callers treat a
            // missing placeholder as replacing nothing.
            byte[] info = FabricatedInfo.readOptional(PLACEHOLDER_INFO);
            return info == null ? null : parse(new String(info, StandardCharsets.UTF_8));
        }

        static Placeholder parse(String json) throws JsonException {
            Map<String, Object> info = Json.parseObject(json);

            // All three fields must be strings, and the version must begin with dotted digits, so
            // the numeric comparison in admits always has numbers for our side.
            if(info.get("group") instanceof String group && info.get("artifact") instanceof String artifact &&
                    info.get("version") instanceof String version && numbers(version) != null)
                return new Placeholder(group, artifact, version);

            // Any missing or mistyped field ends here, with the whole text in the message.
            throw new JsonException("Not a placeholder: " + json);
        }

        /**
         * The nested jar paths in {@code jar} whose jar-in-jar metadata names this placeholder with a
         * version range that admits {@link #version}. Empty when there is no metadata, it is too large,
         * or it can't be parsed.
         */
        Set<String> replacedIn(ZipFile jar) throws IOException {
            ZipEntry entry = jar.getEntry(JAR_IN_JAR_METADATA);

            // ZipEntry reports -1 for an unknown size, which passes this check, so the read below
            // is also capped at 1 MiB.
            if(entry == null || entry.getSize() > 1_048_576L)
                return Set.of();

            Set<String> replaced = new HashSet<>();

            try(InputStream in = jar.getInputStream(entry))
            {
                // readNBytes stops at 1 MiB, so at most that much is decoded, whatever size the
                // entry declares.
                String text = new String(in.readNBytes(1_048_576), StandardCharsets.UTF_8);

                // A listed jar counts only when path, identifier.group, identifier.artifact and
                // version.range are all present with the right types, group and artifact equal
                // this placeholder's, and admits accepts the range; entries failing any test are
                // skipped without error.
                for(Object listed : Json.asList(Json.parseObject(text).get("jars")))
                    if(listed instanceof Map<?, ?> nested && nested.get("path") instanceof String path &&
                            nested.get("identifier") instanceof Map<?, ?> id &&
                            group.equals(id.get("group")) && artifact.equals(id.get("artifact")) &&
                            nested.get("version") instanceof Map<?, ?> version &&
                            version.get("range") instanceof String range && admits(range))
                        replaced.add(path);
            } catch(JsonException e)
            {
                // Unparsable metadata replaces nothing, so every nested copy is then reported as
                // foreign.
                return Set.of();
            }

            return replaced;
        }

        /** Whether our version lies in a range: any bare version, or a lower bound ours meets. */
        boolean admits(String range)
        {
            String spec = range.trim();

            // A bare version such as 1.2 is admitted whatever its value.
            if(BARE.matcher(spec).matches())
                return true;

            // Anything else must have a lower bound and an open upper end; ranges like [1.0,2.0),
            // pins like [1.0] and unions are refused.
            Matcher bound = LOWER_BOUND.matcher(spec);

            if(!bound.matches())
                return false;

            String lower = bound.group(2);

            // Equal text is decided by the bracket alone: [1.0,) admits version 1.0 and (1.0,)
            // does not.
            if(lower.equals(version))
                return bound.group(1).equals("[");

            // Suffixes are dropped before comparing, so 1.20.1-beta becomes 1, 20, 1.
            List<Long> below = numbers(lower);
            List<Long> ours = numbers(version);

            if(below == null || ours == null)
                return false;

            // Compare part by part, missing parts counting as zero.
            for(int i = 0; i < Math.max(below.size(), ours.size()); i++) {
                long a = i < below.size() ? below.get(i) : 0;
                long b = i < ours.size() ? ours.get(i) : 0;

                if(a != b)
                    return a < b;
            }

            // Numerically equal versions with different text, such as lower 1.2 and ours 1.2.0,
            // reach this point and are decided by the bracket alone; where either has a suffix,
            // such as ours 1.2.0-beta, the order is unknown and the range is refused.
            return bound.group(1).equals("[") && lower.matches("[\\d.]+") && version.trim().matches("[\\d.]+");
        }

        private static List<Long> numbers(String version)
        {
            // The match is anchored at the start, so a version such as v1.0 yields null; nine
            // digits at most per part keeps each one within a long.
            Matcher m = NUMBERS.matcher(version.trim());

            if(!m.matches())
                return null;

            List<Long> numbers = new ArrayList<>();

            // group(1) never has empty parts, so every piece parses.
            for(String part : m.group(1).split("\\."))
                numbers.add(Long.parseLong(part));

            return numbers;
        }
    }

    /** Whether an entry lies in one of loader's packages. */
    static boolean owned(String path) {
        // This is a raw entry-name prefix test, so a bare directory entry such as
        // net/fabricmc/api/ counts as a copy too.
        for(String prefix : PACKAGES)
            if(path.startsWith(prefix))
                return true;

        return false;
    }

    /**
     * Whether {@code jar} ships loader, at its top or in a nested jar-in-jar, and which nested copies
     * {@code placeholder} replaces.
     */
    static Found copyIn(ZipFile jar, Placeholder placeholder) throws IOException {
        // Loader's packages at the top of the jar itself.
        int[] budget = { MAX_ENTRIES };
        // The budget array is passed to nestedCopy by reference, so what this scan spends carries
        // into the nested reads.
        Enumeration<? extends ZipEntry> entries = jar.entries();

        // hasMoreElements is tested first, so the budget only drops for entries actually read; a
        // top-level hit returns at once with the empty-string location, before any metadata is
        // read.
        while(entries.hasMoreElements() && budget[0]-- > 0)
            if(owned(entries.nextElement().getName())) return new Found("", List.of());

        // Without a placeholder nothing is replaceable, so any nested copy is reported.
        Set<String> replaceable = placeholder == null ? Set.of() : placeholder.replacedIn(jar);
        List<String> replaced = new ArrayList<>();

        // Then each nested jar; a copy the placeholder replaces is collected, any other is reported.
        entries = jar.entries();

        // This pass does not decrement the budget itself; only the entries read inside nestedCopy
        // count against it.
        while(entries.hasMoreElements())
        {
            ZipEntry entry = entries.nextElement();

            // startsWith matches at any depth under the jar-in-jar folder, not just directly
            // inside it.
            if(entry.isDirectory() || !entry.getName().startsWith(JAR_IN_JAR) ||
                    !entry.getName().endsWith(".jar"))
                continue;

            boolean copy;

            try(InputStream in = jar.getInputStream(entry))
            {
                copy = nestedCopy(in, 1, budget);
            }

            // Replaced copies are gathered and the scan goes on; the first other copy ends the
            // scan, returning its path with only the replacements found so far.
            if(copy && replaceable.contains(entry.getName()))
                replaced.add(entry.getName());
            else if(copy)
                return new Found(entry.getName(), List.copyOf(replaced));

            // Budget spent: the remaining nested jars are not read.
            if(budget[0] <= 0)
                break;
        }

        // A null copy with a non-empty list means every nested copy found was one the placeholder
        // replaces.
        return replaced.isEmpty() ? Found.NONE : new Found(null, List.copyOf(replaced));
    }

    /**
     * Whether the jar {@code in} holds loader's packages, itself or in its own nested jars down to
     * {@link #MAX_DEPTH} levels, {@code budget} being shared by the whole test.
     */
    private static boolean nestedCopy(InputStream in, int depth, int[] budget) throws IOException {
        // Not closed here: at deeper levels the wrapped stream is the parent ZipInputStream
        // positioned at the current entry, and closing would end the parent's read; the top-level
        // caller closes its own stream.
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;

        // The budget drops before each getNextEntry, so every entry at every depth costs one, and
        // once it reaches zero every level returns false.
        while (budget[0]-- > 0 && (entry = zip.getNextEntry()) != null) {
            String name = entry.getName();

            if(owned(name))
                return true;

            // A nested jar is read in place from the current entry's stream.
            if(depth < MAX_DEPTH && !entry.isDirectory() && name.startsWith(JAR_IN_JAR) &&
                    name.endsWith(".jar") && nestedCopy(zip, depth + 1, budget))
                return true;
        }

        return false;
    }
}

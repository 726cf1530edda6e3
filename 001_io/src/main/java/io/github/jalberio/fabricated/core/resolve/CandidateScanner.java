/*
 * Turns a list of top-level jars into the mod candidates for one launch, plus rejections and
 * notes. scan passes each jar to scanJar, which opens it and parses its fabric.mod.json. scanJar
 * then extracts nested jars under a shared NestedBudget and recurses into them depth-first,
 * appending each accepted jar to one shared list after its children. select then keeps one copy
 * per mod id from that list. The rejected and notes lists are mutable accumulators shared across
 * the whole recursion, and they are frozen only when scan returns.
 */
package io.github.jalberio.fabricated.core.resolve;

import io.github.jalberio.fabricated.core.archive.ArchiveException;
import io.github.jalberio.fabricated.core.archive.ArchiveLimits;
import io.github.jalberio.fabricated.core.archive.SafeArchive;
import io.github.jalberio.fabricated.core.cache.TranslationCache;
import io.github.jalberio.fabricated.core.metadata.FabricModJsonParser;
import io.github.jalberio.fabricated.core.metadata.FabricModMetadata;
import io.github.jalberio.fabricated.core.metadata.MetadataException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads candidate jars' metadata and decides which jars can run, which cannot, and which of several
 * same-id copies wins.
 *
 * <p>Failures become reasons on the launch report instead of aborting the launch: one corrupt jar
 * must not block the others.</p>
 *
 * <p>Selection is a fixpoint: a nested jar is a candidate only while its parent wins, and of each
 * id the newest copy wins.</p>
 */
public final class CandidateScanner {

    public static final String FABRIC_MOD_JSON = "fabric.mod.json";

    /** A jar whose metadata could not be read, with why: surfaced on the launch report, not thrown. */
    public record Rejected(String origin, String reason) {}

    /**
     * Candidates come in the insertion order of the final selection round; all three lists are
     * unmodifiable copies.
     */
    public record Result(List<Candidate> candidates, List<Rejected> rejected, List<String> notes) {}

    private final TranslationCache cache;
    private final ArchiveLimits limits;
    /** The loader named in the notes about bundled copies of libraries it already provides. */
    private final String loader;

    public CandidateScanner(TranslationCache cache, ArchiveLimits limits) {
        this(cache, limits, "NeoForge");
    }

    /** @param loader "NeoForge" or "Forge": the provider the log lines name. */
    public CandidateScanner(TranslationCache cache, ArchiveLimits limits, String loader) {
        this.cache = cache;
        this.limits = limits;
        this.loader = loader;
    }

    /** Scans the top-level jars and returns the candidates that should load this launch. */
    public Result scan(List<Path> topLevelJars) {
        List<Candidate> all = new ArrayList<>();
        List<Rejected> rejected = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        // One launch-wide bucket is shared by every top-level jar, and each jar gets its own child
        // bucket linked to it, so every nested extraction is charged to both.
        NestedBudget launch = NestedBudget.forLaunch(limits);
        for (Path jar : topLevelJars) {
            String origin = jar.getFileName().toString();
            // Per-jar quota: one fat top-level jar must not exhaust the launch-wide nested budget.
            scanJar(jar, null, origin, null, List.of(), 0, launch.forTopLevelJar(origin, limits),
                    all, rejected, notes);
        }
        Map<String, Candidate> selected = select(all, notes);
        return new Result(List.copyOf(selected.values()), List.copyOf(rejected), List.copyOf(notes));
    }

    /** Runs the fixpoint and records a note for every same-id copy that does not win. */
    private static Map<String, Candidate> select(List<Candidate> all, List<String> notes) {
        // Starts empty, so round 0 admits only top-level jars. Each later round can admit nested
        // jars one level deeper, because a nested jar needs its parent among the previous round's
        // winners.
        Map<String, Candidate> chosen = Map.of();
        // The round cap bounds the loop if the winners keep changing, e.g. when a nested copy
        // outranks a top-level one and so unseats that jar's own children. After eight rounds the
        // last map is used as it stands.
        for (int round = 0; round < 8; round++) {
            Map<String, Candidate> next = new LinkedHashMap<>();
            for (Candidate c : all) {
                // A nested copy partakes only while its immediate container wins.
                if (c.parentId() != null && !containedInChosen(c, chosen)) {
                    continue;
                }
                Candidate existing = next.get(c.id());
                // Only a strictly newer version replaces the current holder, so among equal
                // versions the copy that comes first in the list wins. Children are listed before
                // their parent, and top-level jars in the order given.
                if (existing == null
                        || c.metadata().getVersion().compareTo(existing.metadata().getVersion()) > 0) {
                    next.put(c.id(), c);
                }
            }
            if (next.equals(chosen)) {
                break;
            }
            chosen = next;
        }
        // Notes come once the fixpoint is stable, and only for copies whose parent won.
        for (Candidate c : all) {
            Candidate winner = chosen.get(c.id());
            // Silent when this copy is the winner, has no winner, has the same hash as the winner,
            // or is nested in a parent that lost.
            if (winner == null || winner == c || winner.sha256().equals(c.sha256())
                    || (c.parentId() != null && !containedInChosen(c, chosen))) {
                continue;
            }
            // A copy older than the winner is reported as replaced; any other losing copy, such as
            // an equal version listed later, is reported as ignored.
            notes.add(c.metadata().getVersion().compareTo(winner.metadata().getVersion()) < 0
                    ? "Using " + winner + " instead of older " + c
                    : "Ignoring " + c + "; " + winner + " is the same or newer");
        }
        return chosen;
    }

    /** True when a nested copy sits exactly one level below its parent's chosen copy. */
    private static boolean containedInChosen(Candidate nested, Map<String, Candidate> chosen) {
        // The origin prefix ties the check to the very copy the jar was extracted from, not just
        // any chosen jar with the parent's id. The depth test rejects deeper descendants: with
        // parent "a.jar" at depth 0, "a.jar!/b.jar" at depth 1 passes, while a depth-2 jar under
        // it fails.
        Candidate parent = chosen.get(nested.parentId());
        return parent != null
                && nested.origin().startsWith(parent.origin() + "!/")
                && nested.depth() == parent.depth() + 1;
    }

    /** How many nested jars a launch may contain, launch-wide and per top-level jar. The launch
     *  bucket holds eight times the per-jar limits. */
    private static final class NestedBudget {
        static final int MAX_JARS = 1024;
        /**
         * Each top-level jar may hold at most 1024 nested jars, and the launch bucket gets
         * LAUNCH_SHARES times that, 8192 jars.
         */
        static final int LAUNCH_SHARES = 8;

        private final String scope;
        private final NestedBudget launch; // null on the launch bucket itself
        private final int maxJars;
        private final long maxBytes;
        private int jars;
        private long bytes;

        private NestedBudget(String scope, NestedBudget launch, int maxJars, long maxBytes) {
            this.scope = scope;
            this.launch = launch;
            this.maxJars = maxJars;
            this.maxBytes = maxBytes;
        }

        static NestedBudget forLaunch(ArchiveLimits limits) {
            // The launch byte cap is eight times the per-jar archive total, clamped to
            // Long.MAX_VALUE when the multiplication would overflow.
            long perJar = limits.maxTotalUncompressedBytes();
            return new NestedBudget("this launch's mods", null,
                    MAX_JARS * LAUNCH_SHARES,
                    perJar <= Long.MAX_VALUE / LAUNCH_SHARES ? perJar * LAUNCH_SHARES : Long.MAX_VALUE);
        }

        NestedBudget forTopLevelJar(String origin, ArchiveLimits limits) {
            return new NestedBudget(origin, this, MAX_JARS, limits.maxTotalUncompressedBytes());
        }

        /** Debits the size from every bucket, or returns why it cannot be taken. */
        String take(long size) {
            // All buckets are checked before any is debited, so a refusal leaves every count
            // unchanged. Comparing size against the remaining room avoids the overflow that bytes
            // + size could cause.
            for (NestedBudget b = this; b != null; b = b.launch) {
                if (b.jars >= b.maxJars || size > b.maxBytes - b.bytes) {
                    // The innermost full bucket is named first, so a per-jar overrun names that
                    // jar and only a launch-wide overrun names the launch; the shift by 20 shows
                    // bytes in whole MiB.
                    return "nested jars of " + b.scope + " exceed the limit of " + b.maxJars
                            + " jars or " + (b.maxBytes >> 20) + " MiB in all";
                }
            }
            for (NestedBudget b = this; b != null; b = b.launch) {
                b.jars++;
                b.bytes += size;
            }
            return null;
        }
    }

    /**
     * Scans one jar and, recursively, its nested jars. Returns the accepted candidate, or null
     * when the jar is rejected, skipped as a provided library, or fails. knownSha spares rehashing
     * extracted nested jars, and parentsMixins are the parent's declared but unshipped mixin
     * configs. Nested jars are extracted while this archive is open but scanned only after it
     * closes, so only one archive is open at any point of the recursion.
     */
    private Candidate scanJar(Path jar, String knownSha, String origin, String parentId,
                              List<FabricModMetadata.MixinEntry> parentsMixins, int depth,
                              NestedBudget budget, List<Candidate> all, List<Rejected> rejected,
                              List<String> notes) {
        List<Path> nestedPaths = new ArrayList<>();
        List<String> nestedNames = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        // Declared mixin configs this jar does not ship; its nested jars may.
        List<FabricModMetadata.MixinEntry> elsewhere = new ArrayList<>();
        String sha;
        FabricModMetadata metadata;
        try (SafeArchive archive = SafeArchive.open(jar, limits)) {
            sha = knownSha != null ? knownSha : cache.sha256(jar);
            String json = archive.readText(FABRIC_MOD_JSON);
            if (json == null) {
                rejected.add(new Rejected(origin, "no " + FABRIC_MOD_JSON));
                return null;
            }
            metadata = FabricModJsonParser.parse(json);
            // The pooling of declared configs runs only when the compat hints give no mixin list
            // of their own.
            if (metadata.compatHints().mixins() == null) {
                // Configs declared here but not shipped are pooled for the nested jars; configs the
                // parent declared and this jar ships are added to this jar's own.
                List<FabricModMetadata.MixinEntry> mixins = new ArrayList<>(metadata.mixins());
                for (FabricModMetadata.MixinEntry entry : metadata.mixins()) {
                    if (!archive.contains(entry.config())) {
                        elsewhere.add(entry);
                    }
                }
                for (FabricModMetadata.MixinEntry inherited : parentsMixins) {
                    boolean alreadyDeclared = mixins.stream()
                            .anyMatch(m -> m.config().equals(inherited.config()));
                    // An inherited config is adopted only if this jar contains it and has not
                    // already declared it. For example, if the parent declares a.mixins.json
                    // without shipping it and this child ships it, the child now applies it.
                    if (!alreadyDeclared && archive.contains(inherited.config())) {
                        mixins.add(inherited);
                    }
                }
                if (mixins.size() > metadata.mixins().size()) {
                    metadata = metadata.withMixins(mixins);
                }
            }
            // What the jar ships, fixed while the archive is open.
            List<String> classes = archive.classEntryNames();
            for (String name : classes) {
                int slash = name.lastIndexOf('/');
                // Keeps the directory part of each class entry, e.g. "com/x/Foo.class" becomes
                // "com/x"; a class at the archive root yields the empty package.
                packages.add(slash < 0 ? "" : name.substring(0, slash));
            }
            // Returning here adds neither a candidate nor a rejection, and this jar's nested jars
            // are never extracted, because extraction comes later.
            if (PlatformLibraries.PROVIDED_IDS.contains(metadata.getId())) {
                notes.add(origin + " bundles " + metadata.getId() + ", which " + loader
                        + " already provides; the bundled copy is not loaded");
                return null;
            }
            // A jar with mixin configs whose classes are all those of a library the loader provides.
            if (!metadata.mixins().isEmpty() && PlatformLibraries.onlyLibraryClasses(classes)) {
                notes.add(origin + " bundles " + metadata.getId() + ", a copy of a library " + loader
                        + " already provides, with mixin configs naming its classes; the bundled copy is not loaded (PLAT-7)");
                return null;
            }
            // Top-level jars are depth 0, so with a limit of 2, jars at depths 0 and 1 extract
            // their nested jars, while a jar at depth 2 only gets a note.
            if (depth < limits.maxNestingDepth()) {
                for (String nested : metadata.nestedJars()) {
                    String nestedOrigin = origin + "!/" + nested;
                    try {
                        // A warm cache serves the nested jar from disk without re-extracting it.
                        Path known = cache.nested(sha, nested).orElse(null);
                        // The archive is read only on a cache miss, and a null read means the
                        // entry is absent from the jar.
                        byte[] data = known == null ? archive.read(nested) : null;
                        if (known == null && data == null) {
                            notes.add(metadata.getId() + " declares nested jar " + nested + " which is missing; ignored");
                            continue;
                        }
                        // The quota is checked before the bytes are stored, and charged on the
                        // real size of a warm jar too.
                        String exceeded = budget.take(known != null ? Files.size(known) : data.length);
                        if (exceeded != null) {
                            // A refused nested jar is rejected on its own, and its siblings are
                            // still tried.
                            rejected.add(new Rejected(nestedOrigin, exceeded));
                            continue;
                        }
                        // On a miss the bytes are written to the cache, keyed by this jar's hash
                        // and the entry name, so the next launch takes the warm path.
                        nestedPaths.add(known != null ? known : cache.storeNested(data, sha, nested));
                        nestedNames.add(nested);
                    } catch (IOException e) {
                        // An I/O failure drops only this nested jar; the parent stays a candidate.
                        rejected.add(new Rejected(nestedOrigin, "could not extract: " + e.getMessage()));
                    }
                }
            } else if (!metadata.nestedJars().isEmpty()) {
                notes.add(metadata.getId() + " nests jars deeper than the limit of "
                        + limits.maxNestingDepth() + "; they were ignored");
            }
        } catch (ArchiveException e) {
            rejected.add(new Rejected(origin, "unsafe or corrupt archive: " + e.getMessage()));
            return null;
        } catch (MetadataException e) {
            rejected.add(new Rejected(origin, e.getMessage()));
            return null;
        } catch (IOException e) {
            rejected.add(new Rejected(origin, "could not read: " + e.getMessage()));
            return null;
        } catch (RuntimeException | StackOverflowError e) {
            // A shipped file is untrusted: an unexpected exception (or an extreme JSON nesting
            // blowing the stack) becomes a reason for this jar, not an abort of the whole launch.
            rejected.add(new Rejected(origin, "unreadable metadata: " + e));
            return null;
        }
        String id = metadata.getId();
        List<String> children = new ArrayList<>();
        // A parent keeps only the elsewhere-configs none of its nested jars applies.
        Set<String> applied = new TreeSet<>();
        // Children share this jar's budget, so their own nested jars also draw on the same
        // top-level quota.
        for (int i = 0; i < nestedPaths.size(); i++) {
            Path nestedJar = nestedPaths.get(i);
            String nestedOrigin = origin + "!/" + nestedNames.get(i);
            Candidate child = scanJar(nestedJar, TranslationCache.nestedSha(nestedJar), nestedOrigin,
                    id, elsewhere, depth + 1, budget, all, rejected, notes);
            if (child != null) {
                children.add(child.id());
                for (FabricModMetadata.MixinEntry entry : elsewhere) {
                    // A child's effective configs are its compat-hint list when it has one, else
                    // its declared ones. A config is noted once even if several children apply it,
                    // since the set ignores repeats.
                    boolean has = child.metadata().compatHints().mixinsOr(child.metadata().mixins()).stream()
                            .anyMatch(m -> m.config().equals(entry.config()));
                    if (has && applied.add(entry.config())) {
                        notes.add(id + "'s mixin config " + entry.config() + " is in its nested jar "
                                + child.id() + ", which applies it");
                    }
                }
            }
        }
        if (!applied.isEmpty()) {
            // Configs that a child applies are removed from this jar's own list, so only the child
            // carries them.
            metadata = metadata.withMixins(metadata.mixins().stream()
                    .filter(m -> !applied.contains(m.config())).toList());
        }
        Candidate candidate = new Candidate(jar, sha, metadata, origin, parentId, depth, List.copyOf(children), Set.copyOf(packages));
        // The candidate is added after its children, so every nested candidate precedes its
        // container in the shared list; that order decides version ties in select.
        all.add(candidate);
        return candidate;
    }
}

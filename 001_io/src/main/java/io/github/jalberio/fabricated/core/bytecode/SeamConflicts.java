/*
 * Decides which classes in VanillaSeams.CLASSES must stay unrewritten because a native mod's mixin
 * may hook code their rewrite would move. Each listed mixin's raw bytes are first scanned for the
 * class names a candidate cares about. Only a mixin that mentions one is parsed, and then only its
 * annotations and signatures. Its overwrites and injector selectors are matched against the
 * rewrite's holders, bypassed methods, moved calls, added members and changed constants. Any
 * failed read, unparsed mixin, unmapped refmap or incomplete listing keeps the class and marks the
 * decision unclean. Clean decisions can be stored in a TranslationCache under a key built from the
 * environment, the native-mod fingerprint and each examined class's hash.
 */
package io.github.jalberio.fabricated.core.bytecode;

import io.github.jalberio.fabricated.core.archive.Hashing;
import io.github.jalberio.fabricated.core.cache.TranslationCache;
import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;
import io.github.jalberio.fabricated.core.mixin.Refmap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Decides which vanilla classes stay unrewritten because an installed native mod's mixin hooks
 * code that the rewrite would move. Anything that can't be read or selects ambiguously counts as
 * a hook.
 */
public final class SeamConflicts {
    private static final String AT =
            "Lorg/spongepowered/asm/mixin/injection/At;";
    private static final String OVERWRITE =
            "Lorg/spongepowered/asm/mixin/Overwrite;";
    private static final String MODIFY_CONSTANT =
            "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;";
    /** Annotation packages whose annotations select injection points. */
    private static final List<String> INJECTORS = List.of(
            "Lorg/spongepowered/asm/mixin/injection/",
            "Lcom/llamalad7/mixinextras/");
    /**
     * Matches a selector part written as owner=/, name=/ or desc=/, a regex form; selector returns
     * null for any text containing one.
     */
    private static final Pattern REGEX_PART = Pattern.compile("(?:owner|name|desc)=/");
    /** The @At values treated as fixed points; any other point counts as shiftable. */
    private static final Set<String> FIXED_POINTS = Set.of("HEAD", "RETURN", "TAIL", "INVOKE",
            "INVOKE_ASSIGN", "INVOKE_STRING", "FIELD", "NEW", "CONSTANT");

    private SeamConflicts() {}

    /** What keeps a vanilla class vanilla: the native mod and mixin that may hook it, and
     * whether the mixin was read. {@code owner} is empty for a game class that failed to read. */
    public record Conflict(String owner, String mixin, boolean readable) {
        /**
         * The failing class name goes in the mixin slot and owner is empty, so describe's first
         * branch reports the class itself as unreadable.
         */
        static Conflict unreadClass(String name) {
            return new Conflict("", name, false);
        }

        /** The user-facing description, about vanilla's method. */
        public String describe(String loader) {
            return describe(loader, "vanilla's method");
        }

        /**
         * Picks one of three messages. An empty owner means the game class failed to read. A mixin
         * value containing '.' is reported as the mod's listing of mixins failing to read, as when
         * decide keeps a class under an unread listing path. Anything else is a mixin internal
         * name, reported as hooking or as unreadable.
         */
        public String describe(String loader, String what) {
            if (owner.isEmpty()) {
                return "the class failed to read as " + loader + " has it, so whether a native"
                        + " mod's mixin hooks the platform's code that putting " + what
                        + " back would move can't be told";
            }
            if (mixin.contains(".")) {
                return loader + " mod " + owner + "'s " + mixin
                        + ", which lists its mixins, failed to read, so its mixins may hook the"
                        + " platform's code that putting " + what + " back would move";
            }
            // For "a/b/FooMixin" this gives "FooMixin"; with no '/' lastIndexOf is -1, so the
            // whole name is kept.
            var simple = mixin.substring(mixin.lastIndexOf('/') + 1);
            return loader + " mod " + owner + "'s mixin " + simple
                    + (readable
                            ? " hooks the platform's code that putting " + what
                                    + " back would move"
                            : " can't be read, so it may hook the platform's code that putting "
                                    + what + " back would move");
        }
    }

    /** The kept classes (class → conflict) and whether every read behind them succeeded. */
    public record Decision(Map<String, Conflict> kept, boolean clean) {
        /**
         * Copies into a TreeMap so iteration is sorted by class name, and wraps it so the record's
         * map can't be changed through it.
         */
        public Decision {
            kept = Collections.unmodifiableMap(new TreeMap<>(kept));
        }
    }

    /**
     * Outcome for one candidate: a null conflict means the class may be rewritten, and clean is
     * false when the outcome rests on a failed read.
     */
    private record Found(Conflict conflict, boolean clean) {}

    /** The native mixin that keeps this platform class vanilla, or null when none does. */
    public static Conflict find(ClassNode platformClass, InstalledClasses installed) {
        // decide sets found on every candidate it receives, so found is non-null here.
        var candidate = new Candidate(platformClass.name, () -> platformClass);
        decide(List.of(candidate), installed.nativeListing());
        return candidate.found.conflict();
    }

    /** A vanilla class in play; its rewrite is computed at most once, on first need. */
    private static final class Candidate {
        final String name;
        final Supplier<ClassNode> platformClass;
        /**
         * Class names whose mention in a mixin's raw bytes makes that mixin worth parsing for this
         * candidate.
         */
        final Set<String> concerned;
        /**
         * Other classes mapped to method names the rewrite may change; a mixin targeting one of
         * them is examined even if it doesn't target this class.
         */
        final Map<String, Set<String>> mayChange;
        private VanillaSeams.Rewrite rewrite;
        /**
         * Set by decide once this candidate's outcome is known.
         */
        Found found;

        Candidate(String name, Supplier<ClassNode> platformClass) {
            this.name = name;
            this.platformClass = platformClass;
            this.concerned = VanillaSeams.concerned(name);
            this.mayChange = VanillaSeams.mayChange(name);
        }

        /**
         * The rewrite is computed on first call and reused; a class whose supplier yields null,
         * such as one that failed to parse, gets Rewrite.NONE.
         */
        VanillaSeams.Rewrite rewrite() {
            if (rewrite == null) {
                var node = platformClass.get();
                rewrite = node == null ? VanillaSeams.Rewrite.NONE : VanillaSeams.rewriteOf(node);
            }
            return rewrite;
        }

        /** A class with nothing to rewrite is never kept. */
        Found kept(Conflict conflict, boolean clean) {
            // May trigger the first parse through rewrite().
            return rewrite().isEmpty() ? new Found(null, true) : new Found(conflict, clean);
        }
    }

    /**
     * Walks the listed mixins in order, removing each candidate from open once a mixin decides it.
     * The walk stops early when none are open. A mixin whose bytes throw on read keeps every
     * still-open candidate as unclean and ends the walk. Null bytes also keep them all and end the
     * walk, but as clean. Either way the remaining mixins are not looked at.
     */
    private static void decide(List<Candidate> candidates, InstalledClasses.NativeListing listing) {
        var open = new ArrayList<>(candidates);
        for (var listed : listing.mixins()) {
            if (open.isEmpty()) {
                return;
            }
            byte[] data;
            try {
                data = listed.classes().read(listed.mixin());
            } catch (IOException | RuntimeException e) {
                for (var c : open) {
                    c.found = c.kept(new Conflict(listed.owner(), listed.mixin(), false), false);
                }
                return;
            }
            if (data == null) {
                for (var c : open) {
                    c.found = c.kept(new Conflict(listed.owner(), listed.mixin(), false), true);
                }
                return;
            }
            // ISO-8859-1 maps each byte to exactly one char and never fails, so ASCII names in the
            // constant pool can be found with plain string search.
            var text = new String(data, StandardCharsets.ISO_8859_1);
            // The mixin is parsed at most once, and only if some open candidate's names appear in
            // its text.
            Read read = null;
            for (var it = open.iterator(); it.hasNext();) {
                var c = it.next();
                // A cheap text prefilter: a mixin that mentions none of the concerned names can't
                // bear on this candidate.
                if (c.concerned.stream().noneMatch(name -> names(text, name))) {
                    continue;
                }
                if (read == null) {
                    read = Read.of(listed, data);
                }
                // A null result means this mixin doesn't settle the candidate, so it stays open
                // for later mixins.
                var found = read.decides(c);
                if (found != null) {
                    c.found = found;
                    it.remove();
                }
            }
        }
        // Candidates no mixin decided are allowed to be rewritten only when the listing is
        // complete.
        for (var c : open) {
            if (listing.complete()) {
                c.found = new Found(null, true);
            } else {
                // an incomplete listing may hide a hooking mixin: keep
                var unread = listing.unread().get(0);
                c.found = c.kept(new Conflict(unread.owner(), unread.path(), false), false);
            }
        }
    }

    /**
     * mixin is null when its bytes failed to parse, mapped is null when its refmap failed, and
     * targets lists the classes the mixin applies to.
     */
    private record Read(InstalledClasses.ListedMixin listed, ClassNode mixin,
                        Map<String, String> mapped, List<String> targets) {
        static Read of(InstalledClasses.ListedMixin listed, byte[] data) {
            var mixin = new ClassNode();
            try {
                // only annotations and signatures are read, not method bodies
                new ClassReader(data).accept(mixin, ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
            } catch (RuntimeException | StackOverflowError | OutOfMemoryError e) {
                return new Read(listed, null, null, List.of());
            }
            Map<String, String> mapped;
            try {
                mapped = listed.refmap() == null ? Map.of() : listed.refmap().of(listed.mixin());
            } catch (IOException | RuntimeException e) {
                mapped = null; // the mixin's selectors can't be mapped
            }
            return new Read(listed, mixin, mapped, InstalledClasses.mixinTargets(mixin));
        }

        /**
         * Checks run in a fixed order. An unparsed mixin keeps the class, unreadable but clean. An
         * unmappable refmap keeps it as unclean. A mixin that neither targets the class nor hooks
         * a may-change method in a class it targets returns null, leaving the candidate open. Only
         * then is the rewrite computed; an empty rewrite decides the class as not kept. Otherwise
         * the class is kept when the mixin hooks it directly or hooks a changed method in a class
         * of rewrite.others().
         */
        Found decides(Candidate c) {
            if (mixin == null) {
                return c.kept(new Conflict(listed.owner(), listed.mixin(), false), true);
            }
            if (mapped == null) {
                return c.kept(new Conflict(listed.owner(), listed.mixin(), false), false);
            }
            boolean own = targets.contains(c.name);
            if (!own && c.mayChange.entrySet().stream()
                    .noneMatch(d -> targets.contains(d.getKey())
                            && hooksMethod(mixin, d.getValue(), mapped))) {
                return null;
            }
            if (c.rewrite().isEmpty()) {
                return new Found(null, true); // nothing to rewrite
            }
            if ((own && hooks(mixin, c.platformClass.get(), c.rewrite(), mapped))
                    || c.rewrite().others().entrySet().stream().anyMatch(d ->
                            targets.contains(d.getKey()) && hooksMethod(mixin, d.getValue(), mapped))) {
                return new Found(new Conflict(listed.owner(), listed.mixin(), true), true);
            }
            return null;
        }
    }

    /** Whether the raw class text names the class: as a descriptor, or by internal or dotted name
     * not followed by a further name character. */
    private static boolean names(String text, String internal) {
        // The descriptor form, e.g. "Lnet/x/Foo;", matches outright.
        if (text.contains("L" + internal + ";")) {
            return true;
        }
        for (var name : List.of(internal, internal.replace('/', '.'))) {
            // Every occurrence of the internal and the dotted form is tried. A match counts only
            // when the next char can't continue a name: for "net/x/Foo", "net/x/Foo." counts,
            // while "net/x/FooBar" and "net/x/Foo$1" don't. The char before the match is not
            // checked.
            for (int at = text.indexOf(name); at >= 0; at = text.indexOf(name, at + 1)) {
                int end = at + name.length();
                if (end == text.length() || !continuesName(text.charAt(end))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean continuesName(char c) {
        // Any char at or above 0x80 counts, since a non-ASCII name's encoded bytes decode here to
        // high chars.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '_' || c == '$' || c >= 0x80;
    }

    /** The conflicts among the classes in {@link VanillaSeams#CLASSES}; uncached. */
    public static Map<String, Conflict> of(ClassBytesSource game, InstalledClasses installed) {
        return decide(game, installed).kept();
    }

    /** The conflicts plus whether the decision rested only on successful reads of a complete
     * listing. */
    public static Decision decide(ClassBytesSource game, InstalledClasses installed) {
        return decide(game, installed, Map.of());
    }

    /**
     * @param read class bytes already read, used instead of reading those classes again
     */
    private static Decision decide(ClassBytesSource game, InstalledClasses installed,
            Map<String, byte[]> read) {
        var listing = installed.nativeListing();
        // An incomplete listing makes the decision unclean from the start.
        boolean clean = listing.complete();
        var kept = new TreeMap<String, Conflict>();
        // each platform class is parsed lazily, only when a mixin concerns it
        var candidates = new ArrayList<Candidate>();
        // A TreeSet gives a sorted, duplicate-free order, so candidates and kept entries come out
        // in the same order every run.
        for (var name : new TreeSet<>(VanillaSeams.CLASSES)) {
            byte[] data;
            try {
                // containsKey is used because a pre-read value may be null, meaning the class is
                // absent, and that must not cause a second read.
                data = read.containsKey(name) ? read.get(name) : game.read(name);
            } catch (IOException | RuntimeException e) {
                kept.put(name, Conflict.unreadClass(name));
                clean = false;
                continue;
            }
            if (data == null) {
                continue; // no installed game class to keep vanilla
            }
            // A one-element array lets the lambda memoise the parse, since it can capture only
            // effectively final locals.
            var node = new ClassNode[1];
            candidates.add(new Candidate(name, () -> {
                if (node[0] == null) {
                    node[0] = parse(data);
                }
                return node[0];
            }));
        }
        decide(candidates, listing);
        for (var c : candidates) {
            // A single unclean candidate makes the whole decision unclean.
            clean &= c.found.clean();
            if (c.found.conflict() != null) {
                kept.put(c.name, c.found.conflict());
            }
        }
        return new Decision(kept, clean);
    }

    private static ClassNode parse(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            var node = new ClassNode();
            // Flags 0 read method bodies too, which rewriteOf needs, unlike the signature-only
            // read of mixins.
            new ClassReader(data).accept(node, 0);
            return node;
        } catch (RuntimeException | StackOverflowError e) {
            return null; // an unparseable class is treated as no class
        }
    }

    /** As {@link #of(ClassBytesSource, InstalledClasses)}, cached under the environment, the
     * native mods' fingerprint and the hashes of the examined classes. Only a clean decision is
     * stored; a class that fails to read falls back to the uncached path. */
    public static Map<String, Conflict> of(ClassBytesSource game, InstalledClasses installed,
            TranslationCache cache, String environment) {
        String jars = installed.nativeFingerprint();
        // Without a cache or a native-mod fingerprint there is no stable key, so the decision is
        // computed uncached.
        if (cache == null || jars == null) {
            return of(game, installed);
        }
        var classes = new StringBuilder();
        var read = new HashMap<String, byte[]>();
        // Every class is read up front so its hash can enter the key. One read failure abandons
        // caching, and the uncached path then reads again and records the failure as a kept class.
        for (var name : new TreeSet<>(VanillaSeams.CLASSES)) {
            byte[] data;
            try {
                data = game.read(name);
            } catch (IOException | RuntimeException e) {
                return of(game, installed);
            }
            read.put(name, data);
            // An absent class contributes a line such as "a/B=none", so adding or removing a game
            // class also changes the key.
            classes.append(name).append('=')
                .append(data == null ? "none" : Hashing.sha256(data)).append('\n');
        }
        // Any change to the environment, the native mods or a class's bytes yields a different
        // blob name, so a stale result is never looked up.
        var blob = "seams-" + Hashing.sha256(environment + "|" + jars + "|" + classes) + ".json";
        var cached = cached(cache, blob);
        if (cached != null) {
            return cached;
        }
        var decision = decide(game, installed, read);
        // An unclean decision is returned but not stored, so a failed read is not remembered in
        // the cache.
        if (!decision.clean()) {
            return decision.kept(); // not stored
        }
        var json = new TreeMap<String, Object>();
        // Stored shape: {"kept": {className: {"owner": …, "mixin": …, "readable": …}}}, which
        // cached reads back field by field.
        decision.kept().forEach((owner, c) -> json.put(owner, Map.of(
                "owner", c.owner(), "mixin", c.mixin(), "readable", c.readable())));
        try {
            cache.storeBlob(blob, Json.write(Map.of("kept", json), false)
                .getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // a failed store leaves the decision standing
        }
        return decision.kept();
    }

    /**
     * Any missing, unparsable or malformed blob is a miss. One bad entry rejects the whole blob,
     * and so does a key that VanillaSeams.names doesn't accept as a seam class.
     */
    private static Map<String, Conflict> cached(TranslationCache cache, String blob) {
        try {
            var data = cache.readBlob(blob);
            if (data.isEmpty() || !(Json.parse(new String(data.get(),
                    StandardCharsets.UTF_8)) instanceof Map<?, ?> root)
                    || !(root.get("kept") instanceof Map<?, ?> kept)) {
                return null;
            }
            var found = new TreeMap<String, Conflict>();
            for (var e : kept.entrySet()) {
                if (!(e.getKey() instanceof String owner) || !VanillaSeams.names(owner)
                        || !(e.getValue() instanceof Map<?, ?> c)
                        || !(c.get("owner") instanceof String mod)
                        || !(c.get("mixin") instanceof String mixin)
                        || !(c.get("readable") instanceof Boolean readable)) {
                    return null; // malformed cache: miss
                }
                found.put(owner, new Conflict(mod, mixin, readable));
            }
            return found;
        } catch (IOException | JsonException | RuntimeException e) {
            return null; // corrupt: miss, never fail
        }
    }

    /** A text key of which classes stay vanilla, and by whose mixin. */
    public static String key(Map<String, Conflict> kept) {
        // For {"a/B" → Conflict("mod", "x/M", false)} this gives "seams kept: a/B kept by mod x/M
        // unread"; entries follow the map's iteration order.
        return kept.isEmpty() ? "seams put back" : kept.entrySet().stream()
                .map(e -> e.getKey() + " kept by " + e.getValue().owner() + " "
                        + e.getValue().mixin() + (e.getValue().readable() ? "" : " unread"))
                .collect(Collectors.joining(", ", "seams kept: ", ""));
    }

    /** Whether a mixin on the class itself hooks code that the rewrite changes. */
    private static boolean hooks(ClassNode mixin, ClassNode target,
            VanillaSeams.Rewrite rewrite, Map<String, String> mapped) {
        // Looks at every annotation on every mixin method; the first annotation found hooking
        // anything settles the answer. An Overwrite is matched by name plus descriptor against
        // holders and bypassed methods. Annotations outside the injector packages are skipped. An
        // injector that names a moved call hooks regardless of where it applies. Otherwise its
        // selection decides: unknown or bypassed always hooks, as does a holder with a shiftable
        // point. A holder with fixed points hooks only if it names an added member, or selects
        // constants while the rewrite changes them.
        for (var method : mixin.methods) {
            for (var ann : annotations(method)) {
                if (ann.desc.equals(OVERWRITE)) {
                    // an Overwrite of a preserved holder or a bypassed method
                    if (rewrite.holders().contains(method.name + method.desc)
                            || rewrite.bypassed().contains(method.name + method.desc)) {
                        return true;
                    }
                    continue;
                }
                if (INJECTORS.stream().noneMatch(ann.desc::startsWith)) {
                    continue;
                }
                if (names(ann, rewrite.movedCalls(), mapped)) {
                    return true; // selects a call the rewrite moves
                }
                Selected selected = selected(ann, target, rewrite, mapped);
                if (selected == Selected.UNKNOWN || selected == Selected.BYPASSED
                        || (selected == Selected.HOLDER && shiftable(ann))) {
                    return true; // ambiguous, bypassed, or a shiftable point in a holder: keep
                }
                if (selected == Selected.HOLDER && !shiftable(ann)) {
                    if (names(ann, rewrite.added(), mapped)) {
                        return true; // selects what the rewrite adds
                    }
                    if (selected == Selected.HOLDER && rewrite.constants()
                            && (ann.desc.equals(MODIFY_CONSTANT)
                                || points(ann, "CONSTANT"))) {
                        // a constant selection in a holder whose constants the rewrite changes
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether a mixin overwrites a method of the given names, or has an injector whose selector
     * names one of them or can't be read as a plain name. */
    private static boolean hooksMethod(ClassNode mixin, Set<String> names,
            Map<String, String> mapped) {
        // Methods are compared by name only, so any overload of a changed name counts.
        // Mixin-extras expression annotations are skipped here. A selector that isn't a plain name
        // comes back null and keeps the class.
        for (var method : mixin.methods) {
            for (var ann : annotations(method)) {
                if (ann.desc.equals(OVERWRITE)) {
                    if (names.contains(method.name)) {
                        return true;
                    }
                    continue;
                }
                if (INJECTORS.stream().anyMatch(ann.desc::startsWith)
                        && !ann.desc.startsWith("Lcom/llamalad7/mixinextras/expression/")) {
                    for (var selector : selectors(ann, mapped)) {
                        if (selector == null || names.contains(selector.name())) {
                            return true; // ambiguous, or names a method the rewrite changes: keep
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Merges both retention lists, either of which may be null.
     */
    private static List<AnnotationNode> annotations(MethodNode method) {
        var annotations = new ArrayList<AnnotationNode>();
        if (method.visibleAnnotations != null) {
            annotations.addAll(method.visibleAnnotations);
        }
        if (method.invisibleAnnotations != null) {
            annotations.addAll(method.invisibleAnnotations);
        }
        return annotations;
    }

    /** Whether any String value, nested annotations included, names one of the members, as
     * written or through its refmap mapping. A fuzzy {@code @At} target counts as naming one. */
    private static boolean names(Object value, Set<String> members, Map<String, String> mapped) {
        if (value instanceof AnnotationNode ann) {
            // ASM stores annotation values as alternating name and value, so the loop steps by two
            // and reads each value at i + 1.
            for (int i = 0; ann.values != null && i + 1 < ann.values.size(); i += 2) {
                if (names(ann.values.get(i + 1), members, mapped)) {
                    return true;
                }
                if (ann.desc.equals(AT) && "target".equals(ann.values.get(i))
                        && ann.values.get(i + 1) instanceof String target && fuzzy(target)) {
                    return true;
                }
            }
            return false;
        }
        if (value instanceof List<?> list) {
            return list.stream().anyMatch(v -> names(v, members, mapped));
        }
        if (value instanceof String written) {
            // The stripped text is checked both as written and through its refmap mapping when one
            // exists.
            var text = Refmap.stripped(written);
            var read = mapped.get(text);
            return namesMember(text, members)
                    || (read != null && namesMember(read, members));
        }
        return false;
    }

    /** Whether a selector text names one of the members: by bare name, by a prefix of its full
     * member text, or qualified after {@code ;} or {@code .}. */
    private static boolean namesMember(String text, Set<String> members) {
        // For the moved member "Lnet/A;foo(I)V", member is "foo(I)V", name "foo" and open '('.
        // Then "foo", "foo(I)V", "Lnet/B;foo(" and "net.B.foo" all match. A field "Lnet/A;bar:I"
        // gives name "bar" and open ':'.
        for (String moved : members) {
            String member = moved.substring(moved.indexOf(';') + 1);
            int end = member.indexOf('(') >= 0 ? member.indexOf('(') : member.indexOf(':');
            String name = end < 0 ? member : member.substring(0, end);
            char open = member.indexOf('(') >= 0 ? '(' : ':';
            if (text.equals(name) || text.startsWith(member) || text.startsWith(name + open)
                    || text.contains(";" + name + open) || text.contains("." + name + open)
                    || text.endsWith(";" + name) || text.endsWith("." + name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * OTHER bears on no rewritten method; HOLDER and BYPASSED select a held or bypassed method;
     * UNKNOWN means the selector is unreadable or matches nothing.
     */
    private enum Selected { OTHER, HOLDER, BYPASSED, UNKNOWN }

    private static Selected selected(AnnotationNode ann, ClassNode target,
            VanillaSeams.Rewrite rewrite, Map<String, String> mapped) {
        if (ann.desc.startsWith("Lcom/llamalad7/mixinextras/expression/")) {
            return Selected.OTHER;
        }
        var selected = Selected.OTHER;
        // UNKNOWN or BYPASSED from any selector decides at once. HOLDER is remembered over OTHER.
        // An annotation with no selectors gives OTHER.
        for (var selector : selectors(ann, mapped)) {
            var one = selector == null ? Selected.UNKNOWN : selects(selector, target, rewrite);
            if (one == Selected.UNKNOWN || one == Selected.BYPASSED) {
                return one;
            }
            if (one == Selected.HOLDER) {
                selected = one;
            }
        }
        return selected;
    }

    /** What a selector selects in the target: BYPASSED or HOLDER when a matching method is
     * bypassed or held by the rewrite, OTHER when it matches only other methods, UNKNOWN when it
     * matches none. */
    private static Selected selects(Selector selector, ClassNode target,
            VanillaSeams.Rewrite rewrite) {
        // A null selector descriptor matches every overload of the name. For each match, bypassed
        // is checked before held, and the first match that is either decides.
        boolean found = false;
        for (var m : target.methods) {
            if (m.name.equals(selector.name())
                    && (selector.desc() == null || m.desc.equals(selector.desc()))) {
                found = true;
                if (rewrite.bypassed().contains(m.name + m.desc)) {
                    return Selected.BYPASSED;
                }
                if (rewrite.holders().contains(m.name + m.desc)) {
                    return Selected.HOLDER;
                }
            }
        }
        return found ? Selected.OTHER : Selected.UNKNOWN;
    }

    /** Whether an {@code @At} anywhere in the value selects a point that isn't fixed, or shifts
     * off one by an offset. */
    private static boolean shiftable(Object value) {
        if (value instanceof AnnotationNode ann) {
            if (ann.desc.equals(AT)) {
                // A missing value becomes "", which is not a fixed point, so it counts as
                // shiftable.
                var point = Annotations.value(ann, "value") instanceof String v ? v : "";
                if (!FIXED_POINTS.contains(point)) {
                    return true;
                }
                // ASM stores an enum value as a two-element array of descriptor and constant name,
                // so shift[1] is the constant, here BY.
                if (Annotations.value(ann, "shift") instanceof String[] shift
                        && shift.length == 2 && shift[1].equals("BY")) {
                    return true;
                }
                if (Annotations.value(ann, "by") instanceof Integer by && by != 0) {
                    return true;
                }
            }
            for (int i = 0; ann.values != null && i + 1 < ann.values.size(); i += 2) {
                if (shiftable(ann.values.get(i + 1))) {
                    return true;
                }
            }
            return false;
        }
        // A list, such as an array of @At values, is shiftable if any element is.
        return value instanceof List<?> list && list.stream().anyMatch(SeamConflicts::shiftable);
    }

    /** Whether an {@code @At} anywhere in the value has the given point. */
    private static boolean points(Object value, String kind) {
        if (value instanceof AnnotationNode ann) {
            // The point name is compared ignoring case.
            if (ann.desc.equals(AT)
                    && Annotations.value(ann, "value") instanceof String point
                    && point.equalsIgnoreCase(kind)) {
                return true;
            }
            for (int i = 0; ann.values != null && i + 1 < ann.values.size(); i += 2) {
                if (points(ann.values.get(i + 1), kind)) {
                    return true;
                }
            }
            return false;
        }
        return value instanceof List<?> list && list.stream().anyMatch(v -> points(v, kind));
    }

    /**
     * A lone "/" is not treated as a regex, hence the length check.
     */
    private static boolean fuzzy(String selector) {
        // a glob, member set or regex may match more than one name
        return selector.contains("*") || selector.contains("{")
                || (selector.startsWith("/") && selector.endsWith("/") && selector.length() > 1);
    }

    private record Selector(String name, String desc) {}

    /**
     * Each entry of "method", which may be a single string or a list, becomes one selector, mapped
     * through the refmap when a mapping exists and otherwise taken as written. A non-string entry
     * becomes null, which callers treat as unknown.
     */
    private static List<Selector> selectors(AnnotationNode ann, Map<String, String> mapped) {
        var selectors = new ArrayList<Selector>();
        var methods = Annotations.value(ann, "method");
        for (var o : methods instanceof List<?> list ? list
                : methods instanceof String one ? List.of(one) : List.<Object>of()) {
            selectors.add(o instanceof String selector
                    ? selector(mapped.getOrDefault(Refmap.stripped(selector), selector)) : null);
        }
        // @Desc targets give a name only
        if (Annotations.value(ann, "target") instanceof List<?> descs) {
            for (var o : descs) {
                // An empty or non-plain @Desc value becomes null, treated as unknown.
                selectors.add(o instanceof AnnotationNode desc
                        && Annotations.value(desc, "value") instanceof String name
                        && !name.isEmpty() && plainName(name)
                                ? new Selector(name, null) : null);
            }
        }
        return selectors;
    }

    /** The method name and descriptor a selector text selects, or null when it is a regex, a
     * reference or otherwise not a plain name. */
    static Selector selector(String text) {
        // Texts starting with "/", holding a regex part or containing "->" give null.
        // "Lnet/A;foo(I)V" gives foo with "(I)V", and "net.A.foo" gives foo with no descriptor.
        // "foo*" and "foo{2}" both give foo, while "fo*o" keeps its '*' and fails plainName.
        String member = Refmap.stripped(text);
        if (member.isEmpty() || member.startsWith("/")
                || REGEX_PART.matcher(member).find()
                || member.contains("->")) {
            return null;
        }
        int paren = member.indexOf('(');
        String name = paren < 0 ? member : member.substring(0, paren);
        String desc = paren < 0 ? null : member.substring(paren);
        // strip an owner qualifier, internal or dotted
        if (name.startsWith("L") && name.contains(";")) {
            name = name.substring(name.indexOf(';') + 1);
        } else if (name.lastIndexOf('.') >= 0) {
            name = name.substring(name.lastIndexOf('.') + 1);
        }
        // drop a trailing quantifier, or a member set
        int quantifier = !name.endsWith("*") && !name.endsWith("+")
                ? name.indexOf('{') : name.length() - 1;
        if (quantifier >= 0) {
            name = name.substring(0, quantifier);
        }
        if (!name.isEmpty() && plainName(name)) {
            // A fuzzy descriptor is dropped, so the selector matches every overload of the name.
            return new Selector(name, desc != null && !fuzzy(desc) ? desc : null);
        }
        return null;
    }

    /**
     * Rejects any char that marks a pattern, qualifier, descriptor or member set, leaving only a
     * bare identifier.
     */
    private static boolean plainName(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '*' || c == '+' || c == '{' || c == '}'
                    || c == '/' || c == '(' || c == ')' || c == ';' || c == '=' || c == '.') {
                return false;
            }
        }
        return true;
    }
}

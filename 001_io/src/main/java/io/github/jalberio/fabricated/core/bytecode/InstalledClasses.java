/*
 * Resolves an internal class name to the first installed jar whose contains predicate accepts it,
 * caching that choice and the bytes that jar returns, so a later jar never shadows an earlier one.
 * It also gathers the mixins and unreadable mixin lists of the non-Fabric jars, each mixin paired
 * with its lazily read refmap. On first demand it builds one index, over every jar, from each
 * mixin target to the fields and methods its mixins add, skipping shadows, injectors and
 * constructors. Fingerprints hash class bytes or the non-Fabric jar set, so callers can tell when
 * installed content changes.
 */
package io.github.jalberio.fabricated.core.bytecode;

import io.github.jalberio.fabricated.core.archive.Hashing;
import io.github.jalberio.fabricated.core.cache.TranslationCache;
import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Classes shipped by the installed jars, looked up by internal name, together
 * with the mixins those jars list and the members their mixins add to the
 * classes they target.
 */
public final class InstalledClasses implements ClassBytesSource {
    /** Nothing is installed. */
    public static final InstalledClasses NONE = new InstalledClasses(List.of());

    /** A jar's mixins, the mixin lists it could not read, and each mixin's refmap. */
    public record Listing(List<String> mixins, List<String> unread,
                          Map<String, RefmapFile> refmaps) {
        /**
         * The empty listing; nativeFingerprint compares listings against it by record equality, so
         * any mixin, unread path or refmap makes a listing differ from it.
         */
        public static final Listing NONE = new Listing(List.of(), List.of());

        /** A listing without refmaps. */
        public Listing(List<String> mixins, List<String> unread) {
            this(mixins, unread, Map.of());
        }

        /**
         * The copies make each listing immutable, and List.copyOf and Map.copyOf throw
         * NullPointerException on a null mixin, path, key or refmap.
         */
        public Listing {
            mixins = List.copyOf(mixins);
            unread = List.copyOf(unread);
            refmaps = Map.copyOf(refmaps);
        }

        /** This listing with one mixin list it could not read. */
        public Listing withUnread(String path) {
            // The unread list is immutable, so a new list is built and a new listing returned;
            // this listing is left unchanged.
            List<String> all = new ArrayList<>(unread);
            all.add(path);
            return new Listing(mixins, all, refmaps);
        }
    }

    /** How a jar's refmap files are read. */
    @FunctionalInterface
    public interface JarFiles {
        /**
         * RefmapFile treats a null result as a missing file, with no mappings.
         */
        byte[] read(String path) throws IOException;
    }

    /** One refmap file, read on first use and then kept. */
    public static final class RefmapFile {
        /**
         * Byte cap for the file, also passed to the parser as its limit; a file over 16 MiB yields
         * no mappings.
         */
        private static final int MAX_LENGTH = 16777216;

        private final String path;
        private final JarFiles files;
        /**
         * Null until the first call to of; volatile so a map set by one thread is seen whole by
         * others. Concurrent first calls may each read and parse the file, and all of them produce
         * equal immutable maps.
         */
        private volatile Map<String, Map<String, String>> mappings;

        public RefmapFile(String path, JarFiles files) {
            this.path = path;
            this.files = files;
        }

        public String path() {
            return path;
        }

        /**
         * One mixin's mappings, reading the file on first use.
         *
         * @throws IOException when the file cannot be read
         */
        public Map<String, String> of(String mixin) throws IOException {
            // A local copy keeps the null check and the lookup on the same reference. An
            // IOException from files.read propagates and leaves mappings null, so the next call
            // reads again.
            Map<String, Map<String, String>> read = this.mappings;
            if (read == null) {
                read = read(files.read(path));
                this.mappings = read;
            }
            // A mixin the file does not mention gets an empty map, not null.
            return read.getOrDefault(mixin, Map.of());
        }

        /** A missing, oversized or malformed file has no mappings. */
        private static Map<String, Map<String, String>> read(byte[] data) {
            if (data == null || data.length > MAX_LENGTH) {
                return Map.of();
            }
            try {
                // Expects a top-level object whose "mappings" value is an object of class name to
                // object of key to string; for example {"mappings":{"com.x.M":{"k":"v"}}} yields
                // "com/x/M" mapped to {k=v}.
                if (!(Json.parseObject(new String(data, StandardCharsets.UTF_8), MAX_LENGTH)
                        .get("mappings") instanceof Map<?, ?> classes)) {
                    return Map.of();
                }
                Map<String, Map<String, String>> mappings = new HashMap<>();
                for (Map.Entry<?, ?> c : classes.entrySet()) {
                    if (c.getValue() instanceof Map<?, ?> entries) {
                        Map<String, String> mapped = new HashMap<>();
                        for (Map.Entry<?, ?> e : entries.entrySet()) {
                            // Values that are not strings are dropped rather than turned into
                            // text.
                            if (e.getValue() instanceof String to) {
                                mapped.put(String.valueOf(e.getKey()), to);
                            }
                        }
                        // Class keys are turned from dotted to slash form, so of finds them only
                        // when given slash-separated mixin names.
                        mappings.put(String.valueOf(c.getKey()).replace('.', '/'),
                                Map.copyOf(mapped));
                    }
                }
                return Map.copyOf(mappings);
            } catch (JsonException | RuntimeException e) {
                // A parse failure or an unexpected value shape gives no mappings instead of an
                // exception.
                return Map.of();
            }
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash use the path only, ignoring the reader and any mappings already
            // read, so refmaps at the same path in different jars compare equal.
            return o instanceof RefmapFile other && other.path.equals(path);
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }

        @Override
        public String toString() {
            return "RefmapFile[" + path + "]";
        }
    }

    /** A mod that adds a member to a class it does not ship. */
    public record AddedMember(String owner, String mixin) {
    }

    /** One mixin of a jar, and where its classes and refmap are read from. */
    public record ListedMixin(String owner, String mixin, ClassBytesSource classes,
                              RefmapFile refmap) {
        /**
         * The refmap is null when the jar lists none for this mixin.
         */
        public ListedMixin(String owner, String mixin, ClassBytesSource classes) {
            this(owner, mixin, classes, null);
        }
    }

    /** The native jars' mixins, and the mixin lists they had that could not be read. */
    public record NativeListing(List<ListedMixin> mixins, List<UnreadList> unread) {
        /** Whether every mixin list was read and is in {@link #mixins()}. */
        public boolean complete() {
            return unread.isEmpty();
        }
    }

    /** A mixin list that could not be read. */
    public record UnreadList(String owner, String path) {
    }

    /** Annotation packages whose methods are injectors rather than added members. */
    private static final List<String> INJECTOR_PACKAGES = List.of(
            "Lorg/spongepowered/asm/mixin/injection/",
            "Lcom/llamalad7/mixinextras/injector/");

    /** One installed jar; earlier jars win when several ship the same class. */
    public record Jar(String owner, Predicate<String> contains, ClassBytesSource classes,
                      Supplier<Listing> listing, boolean fabric, String fingerprint) {
        /** A jar whose listing is only its mixins, with no fingerprint. */
        public Jar(String owner, Predicate<String> contains, ClassBytesSource classes,
                   Supplier<List<String>> mixins, boolean fabric) {
            // The lambda calls the mixins supplier each time the listing is asked for; nothing
            // here caches its result.
            this(owner, contains, classes,
                    () -> new Listing(mixins.get(), List.of()), fabric, null);
        }

        /** A non-Fabric jar whose listing is only its mixins. */
        public Jar(String owner, Predicate<String> contains, ClassBytesSource classes,
                   Supplier<List<String>> mixins) {
            this(owner, contains, classes, mixins, false);
        }

        /** A non-Fabric jar that lists no mixins. */
        public Jar(String owner, Predicate<String> contains, ClassBytesSource classes) {
            // Listing.NONE lets nativeFingerprint count this jar as listing nothing, even without
            // a fingerprint.
            this(owner, contains, classes, () -> Listing.NONE, false, null);
        }

        /**
         * Calls the listing supplier on every call.
         */
        public List<String> mixins() {
            return listing.get().mixins();
        }
    }

    /**
     * Order matters: jar and owner look at jars from first to last and stop at the first match.
     */
    private final List<Jar> jars;
    /**
     * Optional values let a name that no jar ships be cached too, since ConcurrentHashMap cannot
     * hold null.
     */
    private final Map<String, Optional<Jar>> owners = new ConcurrentHashMap<>();
    /**
     * Holds only non-null bytes, so a failed or missing read is retried on the next call.
     */
    private final Map<String, byte[]> read = new ConcurrentHashMap<>();
    /**
     * Built once by added() and reached only through that synchronized method, whose lock
     * publishes it.
     */
    private Map<String, Map<String, List<AddedMember>>> added;

    public InstalledClasses(List<Jar> jars) {
        this.jars = List.copyOf(jars);
    }

    public boolean isEmpty() {
        return jars.isEmpty();
    }

    /** These classes with further jars after the current ones. */
    public InstalledClasses with(List<Jar> more) {
        // Returning this keeps the caches already filled.
        if (more.isEmpty()) {
            return this;
        }
        // The new instance starts with empty caches, and the current jars keep precedence over the
        // added ones.
        List<Jar> all = new ArrayList<>(jars);
        all.addAll(more);
        return new InstalledClasses(all);
    }

    /** The mod that ships this class, or {@code null}. */
    public String owner(String internalName) {
        Jar jar = jar(internalName);
        return jar == null ? null : jar.owner();
    }

    /** Whether this class ships in a Fabric mod's jar. */
    public boolean isFabricMods(String internalName) {
        Jar jar = jar(internalName);
        return jar != null && jar.fabric();
    }

    /** The installed bytes of this class, or {@code null}. */
    @Override
    public byte[] read(String internalName) throws IOException {
        // Checking the owner first keeps names no jar ships out of the byte cache.
        Jar jar = jar(internalName);
        if (jar == null) {
            return null;
        }
        byte[] cached = read.get(internalName);
        if (cached != null) {
            // The same array is returned on every later call for this name.
            return cached;
        }
        byte[] data = jar.classes().read(internalName);
        if (data != null) {
            read.put(internalName, data);
        }
        return data;
    }

    /** The sha256 of this class's bytes in the installed set, empty when it is not there. */
    public String fingerprint(String internalName) throws IOException {
        byte[] data = read(internalName);
        // A class no jar ships yields the empty string rather than a hex digest.
        return data == null ? "" : Hashing.sha256(data);
    }

    /**
     * A hash of every non-Fabric jar's owner and fingerprint, or {@code null}
     * when a non-Fabric jar without a fingerprint lists anything.
     */
    public String nativeFingerprint() {
        // Builds "owner=fingerprint" lines in jar order and hashes them; for native jars A with
        // fingerprint f1, then C with none and an empty listing, the hashed text is "A=f1\n". If C
        // listed a mixin, the result would be null.
        StringBuilder all = new StringBuilder();
        for (Jar jar : jars) {
            if (jar.fabric()) {
                continue;
            }
            if (jar.fingerprint() != null) {
                all.append(jar.owner()).append('=').append(jar.fingerprint()).append('\n');
                continue;
            }
            // A jar without a fingerprint can only be stamped when it lists nothing.
            if (!jar.listing().get().equals(Listing.NONE)) {
                return null;
            }
        }
        return Hashing.sha256(all.toString());
    }

    /**
     * A fingerprint for an entry of the jar at this path: the normalized path,
     * the entry and the file's stamp, or {@code null} when the file is not there
     * or cannot be read.
     */
    public static String fingerprint(Path path, String inner) {
        try {
            // A missing path or a directory gives null.
            if (!Files.isRegularFile(path)) {
                return null;
            }
            // The result is the absolute normalized path, "!", the entry, a space and whatever
            // TranslationCache.stamp returns, so a change in the stamp changes it.
            return path.toAbsolutePath().normalize() + "!" + inner + " "
                    + TranslationCache.stamp(path);
        } catch (IOException | RuntimeException e) {
            // Failures of the stamp or of path resolution also give null instead of propagating.
            return null;
        }
    }

    /** The native jars' mixins, each with its refmap. */
    public List<ListedMixin> nativeMixins() {
        // Drops the unread lists; use nativeListing to tell whether this list is complete.
        return nativeListing().mixins();
    }

    /** The native jars' mixins and the mixin lists that could not be read. */
    public NativeListing nativeListing() {
        // Fabric jars are skipped; mixins and unread lists keep jar order, then listing order.
        // Each jar's listing supplier is called once per call.
        List<ListedMixin> mixins = new ArrayList<>();
        List<UnreadList> unread = new ArrayList<>();
        for (Jar jar : jars) {
            if (jar.fabric()) {
                continue;
            }
            Listing listing = jar.listing().get();
            for (String mixin : listing.mixins()) {
                mixins.add(new ListedMixin(jar.owner(), mixin, jar.classes(),
                        listing.refmaps().get(mixin)));
            }
            for (String path : listing.unread()) {
                unread.add(new UnreadList(jar.owner(), path));
            }
        }
        return new NativeListing(List.copyOf(mixins), List.copyOf(unread));
    }

    /** The mod adding this member to this target, {@code null} when none does. */
    public AddedMember addedMember(String target, String name, String desc, boolean field) {
        // Method keys are name plus descriptor, such as "tick()V"; field keys are name, colon and
        // descriptor. The first adder in scan order, meaning jar order and then mixin order, is
        // returned.
        Map<String, List<AddedMember>> members = added().get(target);
        if (members == null) {
            return null;
        }
        if (!field && desc == null) { // no descriptor: any method of that name
            for (Map.Entry<String, List<AddedMember>> e : members.entrySet()) {
                // Matching up to "(" makes "tick" find "tick()V" but not "ticker()V". With several
                // overloads the HashMap order decides which adder is returned.
                if (e.getKey().startsWith(name + "(")) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
        List<AddedMember> adders = members.get(
                field ? name + ":" + desc : name + desc);
        return adders == null ? null : adders.get(0);
    }

    /** Every mod adding this field to this target, in scan order. */
    public List<AddedMember> fieldAdders(String target, String name, String desc) {
        Map<String, List<AddedMember>> members = added().get(target);
        List<AddedMember> adders = members == null ? null : members.get(name + ":" + desc);
        // A copy, so callers cannot change the index.
        return adders == null ? List.of() : List.copyOf(adders);
    }

    /**
     * Unlike nativeListing, this scans every jar, Fabric ones included.
     */
    private synchronized Map<String, Map<String, List<AddedMember>>> added() {
        if (added != null) {
            return added;
        }
        Map<String, Map<String, List<AddedMember>>> index = new HashMap<>();
        for (Jar jar : jars) {
            for (String mixin : jar.mixins()) {
                // A null node, a mixin that cannot be read, adds nothing.
                ClassNode node = readMixin(jar, mixin);
                if (node == null) {
                    continue;
                }
                // A method named with a soft @Implements prefix is added under
                // its name without the prefix
                List<String> members = new ArrayList<>();
                // Prefixes are gathered before the method loop so mergedName can strip them from
                // each method name.
                List<String> prefixes = softImplementationPrefixes(node);
                for (FieldNode f : node.fields) {
                    // A field with @Shadow in either retention already exists in the target, so it
                    // is not counted.
                    if (!annotated(f.invisibleAnnotations, false)
                            && !annotated(f.visibleAnnotations, false)) {
                        members.add(f.name + ":" + f.desc);
                    }
                }
                for (MethodNode m : node.methods) {
                    if (!m.name.startsWith("<") // skip constructors and static initializers
                            && !annotated(m.invisibleAnnotations, true)
                            && !annotated(m.visibleAnnotations, true)) {
                        // With prefix "soft$", method soft$foo with descriptor ()V is indexed as
                        // "foo()V".
                        members.add(mergedName(m.name, prefixes) + m.desc);
                    }
                }
                // One AddedMember per mixin; record equality lets the contains check below see
                // repeats.
                AddedMember adder = new AddedMember(jar.owner(), mixin);
                // A mixin that targets several classes adds each member to every one of them.
                for (String target : mixinTargets(node)) {
                    Map<String, List<AddedMember>> byKey = index.computeIfAbsent(
                            target, t -> new HashMap<>());
                    for (String member : members) {
                        List<AddedMember> adders = byKey.computeIfAbsent(
                                member, m -> new ArrayList<>());
                        if (!adders.contains(adder)) { // each adder once per member
                            adders.add(adder);
                        }
                    }
                }
            }
        }
        // Stored only after the whole scan, so if the scan throws, added stays null and the next
        // call rebuilds it.
        added = index;
        return added;
    }

    /** Reads a mixin's class without its code or frames. */
    private static ClassNode readMixin(Jar jar, String mixin) {
        // Skipping code keeps names, descriptors and annotations, which is all the index needs.
        return jar.classes().readNode(mixin, ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
    }

    /** The prefixes of this mixin's soft @Implements interfaces. */
    private static List<String> softImplementationPrefixes(ClassNode mixin) {
        List<String> prefixes = new ArrayList<>();
        if (mixin.invisibleAnnotations == null) {
            return prefixes;
        }
        for (AnnotationNode a : mixin.invisibleAnnotations) {
            // ASM keeps annotation values as alternating name and value entries; @Implements
            // carries a list of nested annotations, and each one's "prefix" entry is taken. Only
            // invisible annotations are searched.
            if (a.desc.equals("Lorg/spongepowered/asm/mixin/Implements;")
                    && a.values != null) {
                // Stepping by two with i + 1 < size reads name and value pairs and never reads
                // past an odd-length list.
                for (int i = 0; i + 1 < a.values.size(); i += 2) {
                    if (a.values.get(i + 1) instanceof List<?> interfaces) {
                        for (Object o : interfaces) {
                            if (o instanceof AnnotationNode iface && iface.values != null) {
                                for (int j = 0; j + 1 < iface.values.size(); j += 2) {
                                    if ("prefix".equals(iface.values.get(j))
                                            && iface.values.get(j + 1) instanceof String prefix
                                            && !prefix.isEmpty()) {
                                        prefixes.add(prefix);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return prefixes;
    }

    /** Strip the first matching soft-implements prefix: the merged method's name. */
    private static String mergedName(String name, List<String> prefixes) {
        // The first prefix in annotation order that matches wins.
        for (String prefix : prefixes) {
            // Requiring a longer name keeps a method named exactly like the prefix whole instead
            // of making it empty.
            if (name.startsWith(prefix) && name.length() > prefix.length()) {
                return name.substring(prefix.length());
            }
        }
        return name;
    }

    /**
     * Whether a member is a {@code @Shadow} or, for a method, an injector, and
     * so adds nothing to its target.
     */
    private static boolean annotated(List<AnnotationNode> annotations, boolean method) {
        // A null list means the member has no annotations of that retention.
        if (annotations == null) {
            return false;
        }
        for (AnnotationNode a : annotations) {
            if (a.desc.equals("Lorg/spongepowered/asm/mixin/Shadow;")) {
                return true;
            }
            // Matching the descriptor by package prefix counts every annotation in those packages
            // and their subpackages, but only for methods.
            if (method && INJECTOR_PACKAGES.stream().anyMatch(a.desc::startsWith)) {
                return true;
            }
        }
        return false;
    }

    /** Every class a mixin targets, by class literal or by name in {@code targets}. */
    public static List<String> mixinTargets(ClassNode mixin) {
        // Class literals are taken under any @Mixin key, while strings are taken only under
        // "targets" and turned to slash form. Array types are ignored and duplicates are kept; for
        // value Foo.class and targets "a.b.C" the result is Foo's internal name and "a/b/C".
        List<String> targets = new ArrayList<>();
        if (mixin.invisibleAnnotations == null) {
            return targets;
        }
        for (AnnotationNode a : mixin.invisibleAnnotations) {
            if (a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") && a.values != null) {
                for (int i = 0; i + 1 < a.values.size(); i += 2) {
                    if (a.values.get(i + 1) instanceof List<?> list) {
                        for (Object o : list) {
                            if (o instanceof Type t && t.getSort() == Type.OBJECT) {
                                targets.add(t.getInternalName());
                            } else if (o instanceof String name
                                    && "targets".equals(a.values.get(i))) {
                                targets.add(name.replace('.', '/'));
                            }
                        }
                    }
                }
            }
        }
        return targets;
    }

    /**
     * The first jar that ships this name, or {@code null}; a string that is not
     * a class name answers {@code null} without asking the jars.
     */
    private Jar jar(String internalName) {
        // Names that fail the check never reach the jars' predicates and never enter the owners
        // cache.
        if (!isClassName(internalName)) {
            return null;
        }
        // Each name is resolved once, and a miss is cached as an empty Optional. The predicates
        // run inside computeIfAbsent, so they must not call back into this lookup.
        return owners.computeIfAbsent(internalName, n -> jars.stream()
                .filter(j -> j.contains().test(n)).findFirst()).orElse(null);
    }

    /** Whether a string has the shape of a class name: non-empty slash-separated segments. */
    static boolean isClassName(String name) {
        // Rejects empty names, names over 1024 characters and names with a leading or trailing
        // slash.
        if (name.isEmpty() || name.length() > 1024
                || name.startsWith("/") || name.endsWith("/")) {
            return false;
        }
        // The limit -1 keeps empty strings, so "a//b" splits into "a", "" and "b" and is rejected.
        for (String part : name.split("/", -1)) {
            // no empty, "." or ".." segments
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                return false;
            }
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Backslashes, colons, dots, semicolons, brackets and control characters are refused,
            // so "java.lang.String" and descriptors fail while "java/lang/String" passes.
            if (c == '\\' || c == ':' || c == '.' || c == ';' || c == '[' || c < 0x20) {
                return false;
            }
        }
        return true;
    }
}

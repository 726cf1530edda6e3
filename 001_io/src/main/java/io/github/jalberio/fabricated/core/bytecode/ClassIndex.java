/*
 * Answers supertype and member questions without keeping full class trees. get parses a class on
 * first request into a ClassInfo holding its superclass, interfaces and member access flags, and
 * caches it in a concurrent map. Extra entries supplied by the caller are merged in at load time.
 * resolve walks supertypes breadth-first over these records and reports whether a member is found,
 * absent, or undecidable because some supertype could not be read.
 */
package io.github.jalberio.fabricated.core.bytecode;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

/**
 * A lazy, cached index over the supertypes and declared members of the classes
 * reachable from a {@link ClassBytesSource}. Classes are parsed on first request,
 * not scanned eagerly, so the cost is the classes that actually matter.
 */
public final class ClassIndex {

    /** Placeholder for classes that could not be read, so that they are tried only once. */
    private static final ClassInfo MISSING = new ClassInfo(null, List.of(), Map.of(), Map.of());

    /**
     * The supertypes and declared members of a class.
     *
     * <p>Methods and fields are keyed by {@code name + descriptor} (fields by
     * {@code name + ":" + descriptor}), with the value their access flags.
     *
     * @param superName  the superclass, or {@code null} for {@code java/lang/Object}
     * @param interfaces the directly implemented interfaces
     */
    public record ClassInfo(String superName, List<String> interfaces, Map<String, Integer> methods,
                            Map<String, Integer> fields) {

        /**
         * The access flags of the named method declared here, or {@code null}
         * when it is not declared here.
         */
        public Integer methodAccess(String nameAndDesc) {
            return methods.get(nameAndDesc);
        }

        /**
         * Keys take the form name:descriptor, for example count:I.
         */
        public Integer fieldAccess(String nameAndDesc) {
            return fields.get(nameAndDesc);
        }
    }

    /**
     * The caller's source with JDK as fallback, so a class in both is read from the caller's
     * source, and platform types resolve even when the caller's source lacks them.
     */
    private final ClassBytesSource source;
    /**
     * Interfaces and members added to what a class declares itself, keyed by
     * internal name.
     */
    private final Map<String, List<String>> extraInterfaces;
    /**
     * Holds one entry per name ever requested, including MISSING, and is never cleared.
     */
    private final Map<String, ClassInfo> cache = new ConcurrentHashMap<>();

    /** Reads {@code java/*}, {@code javax/*}, {@code jdk/*} and {@code sun/*} classes from the running JDK. */
    public static final ClassBytesSource JDK = name -> {
        // Names outside these prefixes return null without touching the system class loader. The
        // stream is closed by try-with-resources.
        if (name.startsWith("java/") || name.startsWith("javax/")
                || name.startsWith("jdk/") || name.startsWith("sun/")) {
            try (var in = ClassLoader.getSystemResourceAsStream(name + ".class")) {
                return in == null ? null : in.readAllBytes();
            }
        } else {
            return null;
        }
    };

    public ClassIndex(ClassBytesSource source) {
        this(source, Map.of());
    }

    /**
     * @param extraInterfaces class internal name to the interfaces (as
     *                        {@code class/name}) and member signatures ‚Äî method {@code name + descriptor},
     *                        field {@code name + ":descriptor"} ‚Äî it
     *                        implements
     */
    public ClassIndex(ClassBytesSource source, Map<String, List<String>> extraInterfaces) {
        this.source = source.or(JDK);
        // Copying shields the index from later changes to the caller's map. Map.copyOf also
        // rejects null keys and values.
        this.extraInterfaces = Map.copyOf(extraInterfaces);
    }

    /**
     * The info for {@code internalName}, or {@code null} if it cannot be read.
     */
    public ClassInfo get(String internalName) {
        // ConcurrentHashMap runs load at most once per name, so a class that cannot be read is
        // cached as MISSING and never retried. MISSING is turned back into null here.
        var info = cache.computeIfAbsent(internalName, this::load);
        return info == MISSING ? null : info;
    }

    /**
     * The direct supertypes ‚Äî the superclass, when there is one, followed by the
     * interfaces ‚Äî or {@code null} when the class cannot be read.
     */
    public List<String> supertypes(String internalName) {
        var info = get(internalName);
        if (info == null) return null;
        // A fresh list on every call. For example, a class extending java/lang/Object and
        // implementing java/lang/Runnable gives [java/lang/Object, java/lang/Runnable].
        var types = new ArrayList<String>(info.interfaces().size() + 1);
        if (info.superName() != null) types.add(info.superName());
        types.addAll(info.interfaces());
        return types;
    }

    /**
     * Whether the class can be read from the index's source.
     */
    public boolean contains(String internalName) {
        return get(internalName) != null;
    }

    /** The parsed class node for {@code internalName}, or {@code null} when the class is absent or unreadable. */
    public ClassNode readNode(String internalName) {
        // Unlike get, this parses anew from the source's bytes on every call.
        return readNode(internalName, ClassReader.SKIP_FRAMES);
    }

    public ClassNode readNode(String internalName, int parsingOptions) {
        return source.readNode(internalName, parsingOptions);
    }

    private ClassInfo load(String internalName) {
        byte[] data;
        try {
            // An IOException from any source, the JDK fallback included, makes the class MISSING
            // instead of failing get.
            data = source.read(internalName);
        } catch (IOException e) {
            return MISSING;
        }
        if (data == null) return MISSING;
        try {
            var collector = new Collector();
            // Only the header and member declarations are needed, so skipping code, debug info and
            // frames keeps loading cheap.
            new ClassReader(data).accept(collector, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG |
                                                    ClassReader.SKIP_FRAMES);
            var interfaces = new ArrayList<String>(collector.interfaces == null ? List.of()
                    : List.of(collector.interfaces));
            for (var extra : extraInterfaces.getOrDefault(internalName, List.of())) {
                if (extra.indexOf('(') >= 0) collector.methods.putIfAbsent(extra, Opcodes.ACC_PUBLIC);
                else if (extra.indexOf(':') >= 0) collector.fields.putIfAbsent(extra, Opcodes.ACC_PUBLIC);
                else interfaces.add(extra);
            }
            return new ClassInfo(collector.superName, List.copyOf(interfaces),
                    Collections.unmodifiableMap(collector.methods), Collections.unmodifiableMap(collector.fields));
        } catch (RuntimeException | StackOverflowError | OutOfMemoryError e) {
            // Bytes that make ASM throw, or exhaust stack or memory, are cached as MISSING just
            // like absent classes.
            return MISSING;
        }
    }

    /**
     * Whether a member lookup is certain, unanswerable from what we see, or absent.
     *
     * <ul>
     *   <li>{@link #FOUND}: declared or inherited here; certain.
     *   <li>{@link #MISSING}: everything else resolves, nothing declares it; certain.
     *   <li>{@link #UNKNOWN}: the search reached a class that cannot be read,
     *       so whether the member exists cannot be decided.
     * </ul>
     */
    public enum Resolution {
        FOUND,
        MISSING,
        UNKNOWN
    }

    /**
     * Whether {@code owner} or any of its supertypes declares the method.
     */
    public Resolution resolveMethod(String owner, String nameAndDesc) {
        // Only an exact name-plus-descriptor match counts, for example
        // toString()Ljava/lang/String;, and access flags are not checked.
        return resolve(owner, info -> info.methods().containsKey(nameAndDesc));
    }

    public Resolution resolveField(String owner, String nameAndDesc) {
        return resolve(owner, info -> info.fields().containsKey(nameAndDesc));
    }

    /**
     * A breadth-first walk over superclass and interfaces. seen stops an interface shared by
     * several paths from being visited twice.
     */
    private Resolution resolve(String owner, Predicate<ClassInfo> has) {
        var queue = new ArrayDeque<String>();
        var seen = new HashSet<String>();
        queue.add(owner);
        var leftIndex = false;
        while (!queue.isEmpty()) {
            var name = queue.poll();
            if (!seen.add(name)) continue;
            var info = get(name);
            // An unreadable type is noted and the walk continues. A declaration found elsewhere
            // still gives FOUND, but if B extends an unreadable A and B lacks the member, the
            // result is UNKNOWN.
            if (info == null) {
                leftIndex = true;
                continue;
            }
            if (has.test(info)) return Resolution.FOUND;
            // java/lang/Object has no superclass, so the chain ends there.
            if (info.superName() != null) queue.add(info.superName());
            queue.addAll(info.interfaces());
        }
        return leftIndex ? Resolution.UNKNOWN : Resolution.MISSING;
    }

    /** Reads only the structural facts, as the record's fields carry nothing else. */
    private static final class Collector extends ClassVisitor {
        String superName;
        String[] interfaces;
        /**
         * Insertion order keeps class-file order. Keys include the descriptor, so overloads stay
         * separate.
         */
        final Map<String, Integer> methods = new LinkedHashMap<>();
        final Map<String, Integer> fields = new LinkedHashMap<>();

        Collector() {
            super(Opcodes.ASM9);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName,
                          String[] interfaces) {
            this.superName = superName;
            this.interfaces = interfaces;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                         String[] exceptions) {
            methods.put(name + descriptor, access);
            // Returning null tells ASM not to visit the method's body or annotations. Field visits
            // do the same.
            return null;
        }

        @Override
        public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
            fields.put(name + ":" + descriptor, access);
            return null;
        }
    }
}

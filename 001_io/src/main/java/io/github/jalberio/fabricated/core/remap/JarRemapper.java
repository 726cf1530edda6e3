/*
 * Rebuilds a mod jar under dev names in two passes over its entries. The first pass reads every
 * non-directory, non-signature entry into memory. When the table has plain members, it also
 * records each class's direct parents, so inherited plain methods can be resolved against the
 * jar's own hierarchy before the configured Supertypes. The second pass handles each entry by
 * kind. Classes run through a visitor chain: SelectorPins and LeavingOut when needed, then
 * InferredTargets, LambdaAwareRemapper and the ClassWriter. So selector pinning, member removal
 * and target inference all see pre-remap names. Notes on left-out or colliding members collect in
 * the Result next to the remapped files and the stripped signature names. The static helpers copy
 * a jar unsigned and clean its manifest.
 */
package io.github.jalberio.fabricated.core.remap;

import io.github.jalberio.fabricated.core.archive.ArchiveException;
import io.github.jalberio.fabricated.core.archive.SafeArchive;
import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;
import io.github.jalberio.fabricated.core.mixin.MixinPreflight;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.regex.Pattern;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.MethodRemapper;

/**
 * Remaps a mod jar from intermediary to dev names: classes through ASM, the given refmaps and
 * {@code META-INF/services} files through the token remapper, and the manifest reduced to its
 * main attributes.
 *
 * <p>Signature files cannot survive any byte change and are stripped instead; the result lists
 * them.
 */
public final class JarRemapper {

    /** A remap outcome: remapped entries, the stripped signature files, and left-out members. */
    public record Result(
            Map<String, byte[]> files, List<String> strippedSignatureFiles, List<String> leftOutMembers) {}

    /**
     * A whole bare method token, used to decide whether an injector selector can be pinned.
     */
    private static final Pattern INTERMEDIARY_METHOD = Pattern.compile("method_\\d+");

    /** Package prefixes of Mixin's and MixinExtras' injector annotations. */
    private static final List<String> INJECTOR_PACKAGES = List.of(
            "Lorg/spongepowered/asm/mixin/injection/",
            "Lcom/llamalad7/mixinextras/injector/");

    /**
     * Descriptors of the two shim annotations whose implicit target InferredTargets writes out.
     */
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";

    /**
     * Any whole member token, used to decide whether an inferred shim target needs pinning.
     */
    private static final Pattern INTERMEDIARY_MEMBER = Pattern.compile("(?:method|field|comp)_\\d+");

    private final MappingTable table;
    private final Supertypes supertypes;
    private final IntermediaryRemapper remapper;
    private final TokenRemapper tokens;

    /**
     * Creates a jar remapper over {@code table}, with nothing known about any parents.
     *
     * @param table the loaded intermediary → dev mapping
     */
    public JarRemapper(MappingTable table) {
        // With no parent oracle, inherited plain methods resolve only through the jar's own
        // classes during remap.
        this(table, Supertypes.NONE);
    }

    /**
     * Creates a jar remapper over {@code table} that knows the parents {@code supertypes} reports,
     * which is what resolves the declarers of inherited plain methods.
     *
     * @param table the loaded intermediary → dev mapping
     * @param supertypes the parent oracle, or {@link Supertypes#NONE}
     */
    public JarRemapper(MappingTable table, Supertypes supertypes) {
        this.table = table;
        this.supertypes = supertypes;
        // This base remapper renames entry paths and serves the public remapClass; remap may build
        // a second one that also knows the jar's classes.
        this.remapper = new IntermediaryRemapper(table, supertypes);
        this.tokens = remapper.tokens();
    }

    /**
     * Returns a remapper that asks {@code first} about parents before the ones this one knows.
     */
    public JarRemapper with(Supertypes first) {
        // Leaves this instance as it is and returns a new one in which first is asked before the
        // current oracle.
        return new JarRemapper(table, first.or(supertypes));
    }

    /**
     * Remaps {@code archive}: every class is remapped and moved to its dev-named path, the manifest
     * is cleaned, {@code META-INF/services} files and the given {@code refmaps} are token-remapped;
     * signature files come back in the stripped list; every other entry passes through untouched.
     *
     * <p>When the table has plain members, the parents of the jar's own classes are consulted
     * before the ones this remapper already knows.
     */
    public Result remap(SafeArchive archive, Set<String> refmaps)
            throws ArchiveException, MappingException {
        // LinkedHashMap keeps the output in the archive's entry order.
        Map<String, byte[]> out = new LinkedHashMap<>();
        List<String> stripped = new ArrayList<>();
        List<String> leftOut = new ArrayList<>();
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Maps each class's internal name to its direct parents, filled only when plain members
        // exist.
        Map<String, List<String>> classes = new HashMap<>();
        for (String name : archive.entryNames()) {
            // Directory entries are not carried into the output at all.
            if (archive.isDirectory(name)) {
                continue;
            }
            // Signature files are never read, only named in the result.
            if (isSignatureFile(name)) {
                stripped.add(name);
                continue;
            }
            byte[] data = archive.read(name);
            // An entry the archive returns no bytes for is left out of the output entirely.
            if (data == null) {
                continue;
            }
            entries.put(name, data);
            // Index the parents of the jar's own classes in the same pass that reads them.
            if (table.hasPlainMembers() && name.endsWith(".class")) {
                try {
                    ClassReader reader = new ClassReader(data);
                    // If two entries declare the same class name, the first one's parents are
                    // kept.
                    classes.putIfAbsent(reader.getClassName(), Supertypes.of(reader));
                } catch (RuntimeException unreadable) {
                    // Still remapped below, which reports the failure.
                }
            }
        }
        // classes::get answers null for a class not in this jar, so the combined oracle falls back
        // to the configured one. The fresh remapper gets its own ancestor cache for this jar.
        IntermediaryRemapper names = classes.isEmpty()
                ? remapper
                : new IntermediaryRemapper(table, ((Supertypes) classes::get).or(supertypes));
        // Each source entry is dropped once it is handled, so the raw contents don't outlive it.
        Iterator<Map.Entry<String, byte[]>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, byte[]> entry = it.next();
            // Removed before handling, so each source array can be collected once its output
            // exists.
            it.remove();
            String name = entry.getKey();
            byte[] data = entry.getValue();
            if (name.endsWith(".class")) {
                // Class bytes are remapped with the jar-aware resolver, and any left-out or
                // collision notes are added to leftOut.
                byte[] remapped = remapClass(data, name, leftOut, names);
                // The path comes from the class's own entry name, so "a/B.class" becomes
                // map("a/B") + ".class"; a later class landing on the same path replaces the
                // earlier one in out.
                String newName = remapClassPath(name);
                out.put(newName, remapped);
            } else if (name.equals("META-INF/MANIFEST.MF")) {
                // The manifest is matched by exact path, before the services and refmap checks.
                out.put(name, cleanManifest(data));
            } else if (name.startsWith("META-INF/services/")) {
                // Both the service file's name and its UTF-8 text go through the token remapper,
                // and the file is written back under the same directory.
                String service = name.substring("META-INF/services/".length());
                String newService = tokens.remap(service);
                String content = tokens.remap(new String(data, StandardCharsets.UTF_8));
                out.put("META-INF/services/" + newService, content.getBytes(StandardCharsets.UTF_8));
            } else if (refmaps.contains(name)) {
                out.put(name, remapRefmap(data, name));
            } else {
                // Every other entry is copied byte for byte.
                out.put(name, data);
            }
        }
        // Only the notes list is copied; out and stripped are handed over as they are.
        return new Result(out, stripped, List.copyOf(leftOut));
    }

    /**
     * Remaps {@code data} to dev names.
     *
     * @param data the intermediary class bytes
     * @param nameForErrors the class name for {@link MappingException} messages
     * @return the remapped class bytes
     * @throws MappingException the class cannot be read or written
     */
    public byte[] remapClass(byte[] data, String nameForErrors) throws MappingException {
        // Uses the base remapper and throws away any notes about left-out members.
        return remapClass(data, nameForErrors, new ArrayList<>(), remapper);
    }

    /**
     * Like the public variant, but the caller gets the notes about left-out members.
     */
    byte[] remapClass(byte[] data, String nameForErrors, List<String> leftOut)
            throws MappingException {
        return remapClass(data, nameForErrors, leftOut, remapper);
    }

    /** Remaps class bytes against a specific {@code names} resolver. */
    private byte[] remapClass(byte[] data, String nameForErrors, List<String> leftOut,
            IntermediaryRemapper names) throws MappingException {
        try {
            ClassReader reader = new ClassReader(data);
            // With flags 0 the writer computes neither frames nor max stack sizes, and writes the
            // values it reads; renaming leaves the instruction stream the same length.
            ClassWriter writer = new ClassWriter(0);
            // Innermost first: InferredTargets sees original names, and ClassRemapper renames what
            // it forwards, including any value it inserts.
            ClassVisitor remapping = new InferredTargets(new LambdaAwareRemapper(writer, names));
            // Members that would collapse into a single Fabric member after remapping are left
            // out, keeping the Fabric one (REMAP-4).
            Set<String> twins = otherLoadersTwins(reader, leftOut, names);
            if (!twins.isEmpty()) {
                // Wrapped outside the remapper, so left-out members are dropped while their names
                // still match the intermediary keys.
                remapping = new LeavingOut(remapping, twins);
            }
            // Injector selectors naming an overloaded intermediary method get its descriptor.
            if (table.hasOverloadedMethods()) {
                // Outermost, so selectors are pinned while still in intermediary form, before the
                // remapper sees them.
                remapping = new SelectorPins(remapping, table);
            }
            // Flags 0 means a full read, with code, debug information and frames.
            reader.accept(remapping, 0);
            return writer.toByteArray();
        } catch (RuntimeException e) {
            throw new MappingException("Failed to remap " + nameForErrors + ": " + e, e);
        }
    }

    /**
     * The members of this class that remap onto the same name and descriptor as another one.
     * When exactly one of such a group names no runtime-only class, it is the Fabric member and
     * the others are returned to be left out; otherwise the group is only reported. Every decision
     * is noted in {@code notes} (REMAP-4).
     */
    private Set<String> otherLoadersTwins(ClassReader reader, List<String> notes,
            IntermediaryRemapper names) {
        String owner = reader.getClassName();
        Map<String, List<String>> members = new LinkedHashMap<>();
        // Only declarations matter here, so code, debug information and frames are skipped.
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public FieldVisitor visitField(int access, String name, String descriptor,
                    String signature, Object value) {
                members.computeIfAbsent(
                        names.mapFieldName(owner, name, descriptor) + ":"
                                + names.mapDesc(descriptor),
                        k -> new ArrayList<>(1)).add(name + ":" + descriptor);
                return null;
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                    String signature, String[] exceptions) {
                // Method keys need no separator, because the descriptor starts with '('.
                members.computeIfAbsent(
                        names.mapMethodName(owner, name, descriptor)
                                + names.mapMethodDesc(descriptor),
                        k -> new ArrayList<>(1)).add(name + descriptor);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        Set<String> twins = new java.util.HashSet<>();
        for (Map.Entry<String, List<String>> member : members.entrySet()) {
            List<String> same = member.getValue();
            // A key with one member is no collision.
            if (same.size() < 2) {
                continue;
            }
            // The members that name no runtime-only class are the Fabric ones.
            List<String> fabric = same.stream().filter(m -> !namesARuntimeOnlyClass(m)).toList();
            // Example: group [a(Lx;)V, b(Ly;)V] where only y is runtime-only gives
            // fabric=[a(Lx;)V], so b(Ly;)V is left out and noted.
            if (fabric.size() == 1) {
                for (String twin : same) {
                    if (!twin.equals(fabric.get(0))) {
                        twins.add(twin);
                        notes.add("Left out " + owner + "." + twin
                                + ", written for another loader: remapped, it is the same member"
                                + " as the Fabric " + fabric.get(0) + ", which is kept (REMAP-4)");
                    }
                }
            } else {
                // No single Fabric member to keep: the collision is only reported.
                notes.add("Remapped, " + same + " of " + owner + " are all " + member.getKey()
                        + ", which a class can't hold twice; the class will fail to load (REMAP-4)");
            }
        }
        return twins;
    }

    /**
     * Whether {@code member} — a {@code name(descriptor)} or {@code name:descriptor} — names a class
     * that the table leaves unchanged but that is itself the dev name of a mapped class.
     */
    private boolean namesARuntimeOnlyClass(String member) {
        // A method key contains '(' and its descriptor starts there; a field key has its
        // descriptor after ':'.
        int split = member.indexOf('(');
        if (split < 0) {
            // With neither character present, split becomes -1 + 1 = 0, and the whole string is
            // parsed as a descriptor.
            split = member.indexOf(':') + 1;
        }
        String descriptor = member.substring(split);
        org.objectweb.asm.Type type = org.objectweb.asm.Type.getType(descriptor);
        List<org.objectweb.asm.Type> types = new ArrayList<>();
        if (type.getSort() == org.objectweb.asm.Type.METHOD) {
            types.addAll(List.of(type.getArgumentTypes()));
            types.add(type.getReturnType());
        } else {
            types.add(type);
        }
        for (org.objectweb.asm.Type t : types) {
            // getElementType removes every array dimension, so [[La/B; is checked as a/B.
            if (t.getSort() == org.objectweb.asm.Type.ARRAY) {
                t = t.getElementType();
            }
            if (t.getSort() != org.objectweb.asm.Type.OBJECT) {
                continue;
            }
            String name = t.getInternalName();
            // True for a name the table leaves as it is but can map back, meaning it is already a
            // dev name. For example, mapClass("a/Dev") is "a/Dev" while unmapClass("a/Dev") is
            // "a/Int".
            if (table.mapClass(name).equals(name) && !table.unmapClass(name).equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Removes every member that was decided to hold another loader's code (REMAP-4). */
    private static final class LeavingOut extends ClassVisitor {
        /**
         * Keys use the collision scan's formats over original names: "name:desc" for fields and
         * name+desc for methods.
         */
        private final Set<String> members;

        LeavingOut(ClassVisitor next, Set<String> members) {
            super(Opcodes.ASM9, next);
            this.members = members;
        }

        @Override
        public FieldVisitor visitField(int access, String name, String descriptor,
                String signature, Object value) {
            // Returning null for a member keeps it from reaching the rest of the chain and the
            // writer, so it is not written.
            return members.contains(name + ":" + descriptor)
                    ? null : super.visitField(access, name, descriptor, signature, value);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor,
                String signature, String[] exceptions) {
            return members.contains(name + descriptor)
                    ? null : super.visitMethod(access, name, descriptor, signature, exceptions);
        }
    }

    /**
     * A {@link ClassRemapper} that also passes every {@code invokedynamic} name through
     * {@link IntermediaryRemapper#mapLambdaMethodName} before the stock remapping.
     */
    private static final class LambdaAwareRemapper extends ClassRemapper {
        private final IntermediaryRemapper names;

        LambdaAwareRemapper(ClassVisitor next, IntermediaryRemapper names) {
            // The same resolver backs the stock remapping and the extra lambda-name step.
            super(next, names);
            this.names = names;
        }

        @Override
        protected MethodVisitor createMethodRemapper(MethodVisitor methodVisitor) {
            // Only the method-body remapper is replaced; every other part of ClassRemapper is
            // stock.
            return new MethodRemapper(api, methodVisitor, names) {
                @Override
                public void visitInvokeDynamicInsn(String name, String descriptor, Handle bootstrap,
                        Object... arguments) {
                    // The pre-mapped name then goes through MethodRemapper's own invokedynamic
                    // mapping. A dev name that does not start with a token prefix comes through
                    // that unchanged. The descriptor and bootstrap arguments are remapped only by
                    // the stock code.
                    super.visitInvokeDynamicInsn(names.mapLambdaMethodName(name, descriptor, bootstrap, arguments),
                            descriptor, bootstrap, arguments);
                }
            };
        }
    }

    /**
     * Pins implicit shim targets: {@code @Accessor}/{@code @Invoker} without an authored target
     * name the intermediary member through the method name, so the inferred name goes in
     * explicitly, where it is remapped with the other values.
     */
    private static final class InferredTargets extends ClassVisitor {
        InferredTargets(ClassVisitor next) {
            super(Opcodes.ASM9, next);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor,
                String signature, String[] exceptions) {
            MethodVisitor method = super.visitMethod(access, name, descriptor, signature, exceptions);
            // Nothing to wrap when the rest of the chain dropped the method.
            if (method == null) {
                return null;
            }
            return new org.objectweb.asm.MethodVisitor(api, method) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    AnnotationVisitor inner = super.visitAnnotation(descriptor, visible);
                    boolean accessor = descriptor.equals(ACCESSOR);
                    if (inner == null
                            || !(accessor || descriptor.equals(INVOKER))) {
                        return inner;
                    }
                    // The name is still the intermediary method name here, because this visitor
                    // runs before the remapper.
                    String inferred = accessor
                            ? MixinPreflight.inferAccessorName(name)
                            : MixinPreflight.inferInvokerName(name);
                    // Only an inferred name that is a whole member token is pinned; any other
                    // inferred name is left implicit.
                    if (inferred == null || !INTERMEDIARY_MEMBER.matcher(inferred).matches()) {
                        return inner; // no intermediary target to pin
                    }
                    return new AnnotationVisitor(api, inner) {
                        private boolean written;

                        @Override
                        public void visit(String attribute, Object value) {
                            // A non-empty String value means the author named the target, so
                            // nothing is added at the end. An empty one is swallowed here and
                            // replaced in visitEnd.
                            if ("value".equals(attribute)
                                    && value instanceof String target) {
                                if (target.isEmpty()) {
                                    return; // an empty value is the implicit target
                                }
                                written = true;
                            }
                            super.visit(attribute, value);
                        }

                        @Override
                        public void visitEnd() {
                            if (!written) {
                                // Written last, just before the end of the annotation, and then
                                // passed down the chain to the remapper like an authored value.
                                super.visit("value", inferred);
                            }
                            super.visitEnd();
                        }
                    };
                }
            };
        }
    }

    /**
     * Appends the table's descriptor to an injector's {@code method} selector that is a bare
     * intermediary method name of an overloaded method, so the selector stays unambiguous.
     */
    private static final class SelectorPins extends ClassVisitor {
        private final MappingTable table;

        SelectorPins(ClassVisitor next, MappingTable table) {
            super(Opcodes.ASM9, next);
            this.table = table;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor,
                String signature, String[] exceptions) {
            MethodVisitor method = super.visitMethod(access, name, descriptor, signature, exceptions);
            if (method == null) {
                return null;
            }
            return new org.objectweb.asm.MethodVisitor(api, method) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    AnnotationVisitor inner = super.visitAnnotation(descriptor, visible);
                    // Only annotations whose descriptor begins with one of the injector package
                    // prefixes are wrapped.
                    if (inner == null || INJECTOR_PACKAGES.stream().noneMatch(descriptor::startsWith)) {
                        return inner;
                    }
                    return new AnnotationVisitor(api, inner) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            AnnotationVisitor array = super.visitArray(name);
                            // Only the array attribute named "method" is wrapped; its elements
                            // arrive through visitArray.
                            if (array == null || !"method".equals(name)) {
                                return array;
                            }
                            return new AnnotationVisitor(api, array) {
                                @Override
                                public void visit(String unnamed, Object value) {
                                    // Array elements have no names; a value that is not a String
                                    // is passed on as it is.
                                    super.visit(unnamed, value instanceof String selector
                                            ? pinned(selector) : value);
                                }
                            };
                        }
                    };
                }
            };
        }

        /**
         * The selector with the overloaded method's descriptor appended, or unchanged when it is
         * not a bare intermediary method name or the table knows no overload for it.
         */
        private String pinned(String selector) {
            // Only the whole string counts, so "method_12(I)V" or "Lx;method_12" comes back
            // unchanged.
            if (!INTERMEDIARY_METHOD.matcher(selector).matches()) {
                return selector;
            }
            String desc = table.overloadedDescriptor(selector);
            // For example, "method_12" with the table's overload descriptor "(I)V" becomes
            // "method_12(I)V".
            return desc == null ? selector : selector + desc;
        }
    }

    /** Computes the dev-named entry path for an intermediary class entry path. */
    private String remapClassPath(String name) {
        // Removes the ".class" suffix, maps the internal name with the base remapper, and adds the
        // suffix back.
        String internal = name.substring(0, name.length() - ".class".length());
        return remapper.map(internal) + ".class";
    }

    /**
     * Remaps a mixin refmap: every key and string value goes through the token remapper.
     */
    public byte[] remapRefmap(byte[] data, String nameForErrors) throws MappingException {
        try {
            // Only a JSON failure is turned into a MappingException naming the refmap; any other
            // exception passes through.
            Object tree = Json.parse(new String(data, StandardCharsets.UTF_8), 16 * 1024 * 1024, 64);
            return Json.write(remapJsonValues(tree), true).getBytes(StandardCharsets.UTF_8);
        } catch (JsonException e) {
            throw new MappingException("Refmap " + nameForErrors + " is not valid JSON: " + e.getMessage(), e);
        }
    }

    /** Walks a parsed document and token-remaps every string. */
    private Object remapJsonValues(Object node) {
        // Keys are remapped as well as values; keys that are not Strings are first turned into
        // Strings.
        if (node instanceof String s) {
            return tokens.remap(s);
        }
        if (node instanceof java.util.Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // If two keys remap to the same string, the later one replaces the earlier one in
                // the copy.
                copy.put(tokens.remap(String.valueOf(e.getKey())), remapJsonValues(e.getValue()));
            }
            return copy;
        }
        if (node instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            for (Object o : list) {
                copy.add(remapJsonValues(o));
            }
            return copy;
        }
        // Numbers, booleans and null come back unchanged.
        return node;
    }

    /**
     * The unchanged, signature-free contents of {@code archive}, with the manifest cleaned.
     */
    public static Map<String, byte[]> unsignedCopy(SafeArchive archive) throws ArchiveException {
        // Uses the same entry filters as remap, but renames nothing.
        Map<String, byte[]> out = new LinkedHashMap<>();
        for (String name : archive.entryNames()) {
            if (archive.isDirectory(name) || isSignatureFile(name)) {
                continue;
            }
            byte[] data = archive.read(name);
            if (data == null) {
                continue;
            }
            out.put(name, name.equals("META-INF/MANIFEST.MF") ? cleanManifest(data) : data);
        }
        return out;
    }

    /**
     * Whether an entry is signature material: anything directly under {@code META-INF/} with a
     * signature extension, or {@code META-INF/SIG-*}.
     */
    static boolean isSignatureFile(String name) {
        // Only direct children of META-INF count, so "META-INF/CERT.RSA" matches while
        // "META-INF/sub/X.SF" does not; the META-INF/ prefix itself is case-sensitive.
        if (!name.startsWith("META-INF/") || name.indexOf('/', "META-INF/".length()) >= 0) {
            return false;
        }
        // The suffix and SIG- checks ignore case, so "META-INF/cert.sf" also matches.
        String upper = name.toUpperCase(Locale.ROOT);
        return upper.endsWith(".SF")
                || upper.endsWith(".RSA")
                || upper.endsWith(".DSA")
                || upper.endsWith(".EC")
                || upper.startsWith("META-INF/SIG-");
    }

    /** Rewrites the manifest with only its main attributes, dropping per-entry digests. */
    static byte[] cleanManifest(byte[] data) {
        try {
            java.util.jar.Manifest original = new java.util.jar.Manifest(
                    new java.io.ByteArrayInputStream(data));
            java.util.jar.Manifest clean = new java.util.jar.Manifest();
            // Only the main section is copied; the per-entry sections are left behind.
            clean.getMainAttributes().putAll(original.getMainAttributes());
            // Makes sure the written manifest always has a Manifest-Version attribute.
            if (clean.getMainAttributes().getValue(Attributes.Name.MANIFEST_VERSION) == null) {
                clean.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            clean.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            // A manifest that fails to parse is replaced with one that holds only the version.
            return "Manifest-Version: 1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8);
        }
    }
}

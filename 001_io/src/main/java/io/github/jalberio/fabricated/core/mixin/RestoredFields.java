/*
 * Reads the mixin configs in jars or directories, parses each listed mixin's class header, and
 * records per target class the plain fields and public fabricated$ bridge methods that mixin adds.
 * The table is fixed once built. over wraps a class source so that each read of a target splices
 * in the members the class lacks. bridgedFields lists the getter bridges by owner and field. Read
 * bridges keep the mixin's bytes, so their body is copied and remapped onto the target; the others
 * become stubs returning a default value. Every added method is marked with MixinMerged, naming
 * its mixin and priority.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.json.JsonException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.MethodRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The fields and bridge methods mixins add to their targets, and a view of the game's classes with those members added.
 */
public final class RestoredFields {
    /**
     * Fields or methods carrying either of these annotation descriptors are never restored onto a
     * target.
     */
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String UNIQUE = "Lorg/spongepowered/asm/mixin/Unique;";

    /**
     * Target internal name to the fields and bridge methods a mixin restores onto it.
     */
    private final Map<String, Added> added;

    /**
     * Instances come only from of, with a map that is already unmodifiable.
     */
    private RestoredFields(Map<String, Added> added) {
        this.added = added;
    }

    /**
     * Collects the fields and bridge methods the mixins of the given jars or directories add, from the mixin configs they carry.
     * Best-effort: a file that cannot be read contributes nothing.
     *
     * @param fabricatedFiles the jars or directories to read
     * @return the restorations those files carry
     */
    public static RestoredFields of(List<Path> fabricatedFiles) {
        // One table for all files, so several mixins targeting one class append into the same
        // lists.
        Map<String, Added> added = new HashMap<>();
        for (Path file : fabricatedFiles) {
            try {
                // A failure stops only the current file. Additions its earlier configs made before
                // the failure stay in the table.
                collect(file, added);
            } catch (IOException | JsonException | RuntimeException ignored) {
                // An unreadable file contributes nothing
            }
        }

        // Map.copyOf freezes only the outer map; each Added still holds its own ArrayLists.
        return new RestoredFields(Map.copyOf(added));
    }

    /**
     * The getter bridges the restorations add, keyed {@code owner field}, to the bridge method's name.
     */
    public Map<String, String> bridgedFields() {
        // A TreeMap gives the keys in sorted order, and bridges with the same key from several
        // mixins collapse to one entry.
        Map<String, String> fields = new TreeMap<>();
        added.forEach((owner, more) -> {
            for (AddedMethod method : more.methods()) {
                // Only no-argument getters count. For example, owner a/B with bridge
                // fabricated$get$count becomes key "a/B count" mapped to fabricated$get$count.
                if (method.name().startsWith("fabricated$get$") && method.desc().startsWith("()")) {
                    fields.put(owner + " " + (method.name().substring("fabricated$get$".length())), method.name());
                }
            }
        });

        return fields;
    }

    /**
     * The game's classes with the restored members added. A member the class already declares keeps its own declaration.
     */
    public ClassBytesSource over(ClassBytesSource game) {
        // With nothing restored, the source is returned as is and no class is parsed.
        if (added.isEmpty()) {
            return game;
        }

        return name -> {
            byte[] data = game.read(name);
            Added more = added.get(name);
            // Classes the source lacks, or with no additions, pass through byte for byte.
            if (data == null || more == null) {
                return data;
            }

            ClassNode node = new ClassNode();
            new ClassReader(data).accept(node, 0);
            for (FieldNode field : more.fields()) {
                // Fields match by name alone, so a same-named field of another type keeps the
                // class's own. The initial value is dropped by passing null.
                if (node.fields.stream().noneMatch(f -> f.name.equals(field.name))) {
                    node.fields.add(new FieldNode(field.access, field.name, field.desc, field.signature, null));
                }
            }

            for (AddedMethod method : more.methods()) {
                // Methods match by name and descriptor. A second mixin adding the same bridge is
                // skipped because the first copy is already in the node.
                if (node.methods.stream().noneMatch(m -> m.name.equals(method.name()) && m.desc.equals(method.desc()))) {
                    node.methods.add(method.merged(name));
                }
            }

            // A ClassWriter with flags 0 computes neither maxs nor frames. Stubs set their own
            // maxs and need no frames, and copied code keeps the frames read from the mixin.
            ClassWriter writer = new ClassWriter(0);
            node.accept(writer);
            return writer.toByteArray();
        };
    }

    /**
     * What the mixins add onto one target.
     */
    private record Added(List<FieldNode> fields, List<AddedMethod> methods) {
    }

    /**
     * A bridge method a mixin adds, with the bytes of the mixin class when its code is to be copied.
     */
    private record AddedMethod(int access, String name, String desc, String signature, String mixin, int priority,
                               byte[] mixinClass) {
        /**
         * The method as added to the target: a stub returning a default value, or the mixin's code remapped to the target,
         * marked with {@code @MixinMerged}.
         */
        MethodNode merged(String target) {
            // Only read bridges carry mixin bytes; every other bridge becomes a default-value
            // stub.
            MethodNode merged = mixinClass == null
                    ? declaration(access, name, desc, signature)
                    : withCode(target);
            AnnotationNode mark = new AnnotationNode("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;");
            // ASM annotation values alternate name and value. The mixin name goes from slashes to
            // dots, so a/b/C becomes a.b.C.
            mark.values = new ArrayList<>(List.of("mixin", mixin.replace('/', '.'), "priority", priority));
            // A freshly built MethodNode may have no annotation list yet, so one is created before
            // adding the mark.
            if (merged.visibleAnnotations == null) {
                merged.visibleAnnotations = new ArrayList<>();
            }

            merged.visibleAnnotations.add(mark);
            return merged;
        }

        private MethodNode withCode(String target) {
            ClassNode node = new ClassNode();
            // The mixin bytes are parsed again on every call; nothing is cached.
            new ClassReader(mixinClass).accept(node, 0);
            MethodNode method = PreflightAsm.declared(node, name, desc);
            MethodNode copy = new MethodNode(access, name, desc, signature,
                    method.exceptions == null ? null : method.exceptions.toArray(String[]::new));
            // SimpleRemapper renames references to the mixin class into the target class, so the
            // copied body refers to the target instead.
            method.accept(new MethodRemapper(copy, new SimpleRemapper(mixin, target)));
            return copy;
        }
    }

    @FunctionalInterface
    private interface EntryReader {
        /**
         * Like a class source, but it may throw IOException and returns null when the named entry
         * is absent.
         */
        byte[] read(String name) throws IOException;
    }

    /**
     * A non-abstract method whose body returns the default value of its return type.
     */
    private static MethodNode declaration(int access, String name, String desc, String signature) {
        // ACC_ABSTRACT is cleared because the stub gets a body. The default branch covers int,
        // boolean, byte, char and short with ICONST_0.
        MethodNode copy = new MethodNode(access & ~Opcodes.ACC_ABSTRACT, name, desc, signature, null);
        Type returned = Type.getReturnType(desc);
        switch (returned.getSort()) {
            case Type.VOID -> copy.visitInsn(Opcodes.RETURN);
            case Type.FLOAT -> {
                copy.visitInsn(Opcodes.FCONST_0);
                copy.visitInsn(Opcodes.FRETURN);
            }
            case Type.LONG -> {
                copy.visitInsn(Opcodes.LCONST_0);
                copy.visitInsn(Opcodes.LRETURN);
            }
            case Type.DOUBLE -> {
                copy.visitInsn(Opcodes.DCONST_0);
                copy.visitInsn(Opcodes.DRETURN);
            }
            case Type.ARRAY, Type.OBJECT -> {
                copy.visitInsn(Opcodes.ACONST_NULL);
                copy.visitInsn(Opcodes.ARETURN);
            }
            default -> {
                copy.visitInsn(Opcodes.ICONST_0);
                copy.visitInsn(Opcodes.IRETURN);
            }
        }

        // Two stack slots fit the widest constant pushed; the locals cover the receiver and the arguments
        copy.visitMaxs(2, 1 + (Type.getArgumentsAndReturnSizes(desc) >> 2));
        return copy;
    }

    private static void collect(Path file, Map<String, Added> added) throws IOException, JsonException {
        // In a directory, only top-level .mixins.json files are configs, and class names resolve
        // against the directory itself.
        if (Files.isDirectory(file)) {
            List<Path> configs;
            try (Stream<Path> listed = Files.list(file)) {
                configs = listed.filter(p -> p.getFileName().toString().endsWith(".mixins.json")).toList();
            }

            for (Path config : configs) {
                collect(Files.readString(config), name -> {
                    Path path = file.resolve(name);
                    // A missing class file yields null, which makes the caller skip that mixin.
                    return Files.isRegularFile(path) ? Files.readAllBytes(path) : null;
                }, added);
            }
        } else if (Files.isRegularFile(file)) {
            try (ZipFile zip = new ZipFile(file.toFile())) {
                // In a jar, only entries at the root whose names end in .mixins.json are read as
                // configs.
                List<? extends ZipEntry> configs = zip.stream()
                        .filter(e -> !e.getName().contains("/") && e.getName().endsWith(".mixins.json"))
                        .toList();
                EntryReader entries = name -> {
                    ZipEntry entry = zip.getEntry(name);
                    if (entry == null) {
                        return null;
                    }

                    try (InputStream in = zip.getInputStream(entry)) {
                        return in.readAllBytes();
                    }
                };
                for (ZipEntry config : configs) {
                    // The config is decoded as UTF-8. Its name came from the jar's own listing, so
                    // the entry exists.
                    collect(new String(entries.read(config.getName()), StandardCharsets.UTF_8), entries, added);
                }
            }
        }
    }

    private static void collect(String json, EntryReader files, Map<String, Added> added)
            throws IOException, JsonException {
        MixinConfigFile config = MixinConfigFile.parse(json);
        for (String mixin : config.allMixins()) {
            // A mixin whose class file is not found contributes nothing and the rest still run.
            byte[] data = files.read(config.internalName(mixin) + ".class");
            if (data == null) {
                continue;
            }

            ClassNode node = new ClassNode();
            // SKIP_CODE is enough because only headers and annotations are read here. A read
            // bridge's code is parsed later from the stored bytes.
            new ClassReader(data).accept(node, ClassReader.SKIP_CODE);
            // Synthetic, shadow and unique fields are not added to the target
            List<FieldNode> fields = new ArrayList<>();
            for (FieldNode field : node.fields) {
                if ((field.access & Opcodes.ACC_SYNTHETIC) == 0
                        && Annotations.find(field, SHADOW) == null
                        && Annotations.find(field, UNIQUE) == null) {
                    fields.add(field);
                }
            }

            // The priority is worked out once per mixin and shared by all of its bridges.
            int priority = PreflightAsm.priority(node, config);
            List<AddedMethod> methods = new ArrayList<>();
            for (MethodNode method : node.methods) {
                boolean bridge = method.name.startsWith("fabricated$get$")
                        || method.name.startsWith("fabricated$set$")
                        || method.name.startsWith("fabricated$start$")
                        || method.name.startsWith("fabricated$end$")
                        || method.name.startsWith("fabricated$read$");
                // A bridge counts only when public, not static, not synthetic and not @Shadow.
                if (bridge
                        && (method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC)) == 0
                        && (method.access & Opcodes.ACC_PUBLIC) != 0
                        && Annotations.find(method, SHADOW) == null) {
                    methods.add(new AddedMethod(method.access, method.name, method.desc, method.signature,
                            node.name, priority, method.name.startsWith("fabricated$read$") ? data : null));
                }
            }

            // A mixin adding nothing is skipped before its targets are looked up.
            if (fields.isEmpty() && methods.isEmpty()) {
                continue;
            }

            AnnotationNode ann = Annotations.find(node.invisibleAnnotations, node.visibleAnnotations,
                    "Lorg/spongepowered/asm/mixin/Mixin;");
            // Targets come from the Type entries in the Mixin annotation's value list. Entries of
            // other kinds are passed over.
            if (ann != null && Annotations.value(ann, "value") instanceof List<?> targets) {
                for (Object target : targets) {
                    if (target instanceof Type type) {
                        // The same field and method lists are appended to every target of the
                        // mixin, so the FieldNode objects are shared between targets.
                        Added into = added.computeIfAbsent(type.getInternalName(),
                                k -> new Added(new ArrayList<>(), new ArrayList<>()));
                        into.fields().addAll(fields);
                        into.methods().addAll(methods);
                    }
                }
            }
        }
    }
}

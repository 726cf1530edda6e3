/*
 * Helpers over ASM annotation nodes. A raw byte scan lets callers skip parsing classes that never
 * mention a descriptor. The find overloads search two annotation lists in the order given. value,
 * put and remove edit the flat name/value list that ASM keeps in AnnotationNode.values. list, all
 * and ofParameter copy annotations into fresh lists, so changing a result never changes the node.
 */
package io.github.jalberio.fabricated.core.bytecode;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Annotation manipulation for ASM models. Owns the cheap byte-level scan used to
 * decide whether parsing a class is worth the cost, and the typed accessors used
 * on annotation values.
 */
public final class Annotations {

    public static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    public static final String ENVIRONMENT = "Lnet/fabricmc/api/Environment;";

    private Annotations() {}

    /**
     * Whether the class bytes contain {@code descriptor} anywhere. Annotation
     * descriptors are stored as string constants, so this is a way to skip
     * classes that carry no annotations of interest without parsing them.
     */
    public static boolean mentions(byte[] classFile, byte[] descriptor) {
        // Every start offset is tried. When the descriptor is longer than the class bytes, the
        // bound goes negative and the loop never runs, so the answer is false.
        outer:
        for (int i = 0; i <= classFile.length - descriptor.length; i++) {
            for (int j = 0; j < descriptor.length; j++) {
                if (classFile[i + j] != descriptor[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    /**
     * second is consulted only when first has no match, so the argument order decides which list
     * wins when both hold the descriptor.
     */
    public static AnnotationNode find(List<AnnotationNode> first,
                                      List<AnnotationNode> second, String desc) {
        AnnotationNode a = find(first, desc);
        return a != null ? a : find(second, desc);
    }

    public static AnnotationNode find(List<AnnotationNode> list, String desc) {
        if (list == null) return null;
        for (AnnotationNode a : list) {
            if (a.desc.equals(desc)) return a;
        }
        return null;
    }

    public static AnnotationNode find(MethodNode method, String desc) {
        return find(method.visibleAnnotations, method.invisibleAnnotations, desc);
    }

    public static AnnotationNode find(FieldNode field, String desc) {
        return find(field.visibleAnnotations, field.invisibleAnnotations, desc);
    }

    public static Object value(AnnotationNode ann, String key) {
        if (ann.values == null) return null;
        // ASM stores elements as alternating name and value entries. Stepping by two while
        // requiring i + 1 in range skips a trailing name that has no value.
        for (int i = 0; i + 1 < ann.values.size(); i += 2) {
            if (key.equals(ann.values.get(i))) return ann.values.get(i + 1);
        }
        return null;
    }

    /**
     * An existing key keeps its position and only its value is replaced. Otherwise the pair is
     * appended, and the list is created on first use.
     */
    public static void put(AnnotationNode ann, String key, Object value) {
        if (ann.values == null) ann.values = new ArrayList<>();
        for (int i = 0; i + 1 < ann.values.size(); i += 2) {
            if (key.equals(ann.values.get(i))) {
                ann.values.set(i + 1, value);
                return;
            }
        }
        ann.values.add(key);
        ann.values.add(value);
    }

    public static void remove(AnnotationNode ann, String key) {
        if (ann.values == null) return;
        for (int i = 0; i + 1 < ann.values.size(); i += 2) {
            if (key.equals(ann.values.get(i))) {
                // The value is removed first because removing index i first would shift the value
                // down to i, and the second call would then delete the next pair's name.
                ann.values.remove(i + 1);
                ann.values.remove(i);
                return;
            }
        }
    }

    /** Flattens a single or repeated annotation value into a list of annotations. */
    public static List<AnnotationNode> list(Object value) {
        List<AnnotationNode> ret = new ArrayList<>();
        // Both a single annotation and a list are accepted. Any other value, including null, gives
        // an empty list, and list entries that are not annotations are dropped.
        if (value instanceof AnnotationNode a) ret.add(a);
        if (value instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof AnnotationNode a) ret.add(a);
            }
        }
        return ret;
    }

    /** All runtime-visible and invisible annotations of a method, as one view. */
    public static List<AnnotationNode> all(MethodNode method) {
        List<AnnotationNode> ret = new ArrayList<>();
        if (method.visibleAnnotations != null) ret.addAll(method.visibleAnnotations);
        if (method.invisibleAnnotations != null) ret.addAll(method.invisibleAnnotations);
        return ret;
    }

    /** All annotations on the given method parameter, visible or invisible. */
    public static List<AnnotationNode> ofParameter(MethodNode method, int index) {
        List<AnnotationNode> ret = new ArrayList<>();
        // Each array may be absent, shorter than the index, or hold a null slot, so an index past
        // the end of either array contributes nothing.
        if (method.visibleParameterAnnotations != null && index < method.visibleParameterAnnotations.length
                && method.visibleParameterAnnotations[index] != null) {
            ret.addAll(method.visibleParameterAnnotations[index]);
        }
        if (method.invisibleParameterAnnotations != null && index < method.invisibleParameterAnnotations.length
                && method.invisibleParameterAnnotations[index] != null) {
            ret.addAll(method.invisibleParameterAnnotations[index]);
        }
        return ret;
    }

    /** The environment named by an {@code @Environment}/{@code @EnvironmentInterface} (its {@code value} is the enum descriptor and constant name). */
    public static String side(AnnotationNode ann) {
        // ASM gives an enum element as a two-string array of the enum descriptor and the constant
        // name, so env[1] is the constant, for example CLIENT. A null annotation or any other
        // value shape gives null.
        return ann != null && value(ann, "value") instanceof String[] env && env.length == 2 ? env[1] : null;
    }
}

/*
 * Compares a mixin interface before and after some of its methods were removed or rewritten, and
 * detects when the change left it holding only accessor or invoker methods. If such a mixin is
 * listed and contributes nothing, it is marked to be left out. Otherwise, any declared
 * superinterface that is also one of its targets is removed from both the interface list and the
 * generic signature, and the class is rewritten. Each Result carries the bytes to use and a note
 * explaining the decision. UNCHANGED results carry the after bytes and no note.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.mixin.InterfaceInjects;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;
import org.objectweb.asm.signature.SignatureWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Mixin interfaces that became accessor-shaped once some of their methods were left out or
 * rewritten: Mixin would take them for accessor mixins and make their targets implement them.
 *
 * <p>Such a mixin is left out where it is listed and adds nothing; otherwise the interfaces it
 * declares that are also its targets are taken out of it.
 */
final class AccessorShapedMixins {

    /**
     * Descriptors of the two Mixin annotations that mark a method as an accessor or an invoker.
     */
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";

    private AccessorShapedMixins() {}

    /** What was done to the mixin. */
    enum Outcome { UNCHANGED, LEAVE_OUT, REWRITTEN }

    record Result(Outcome outcome, byte[] bytes, String note) {}

    /**
     * The ordinary entry point: referenced says whether the mixin is listed, which is what allows
     * it to be left out.
     */
    static Result of(byte[] before, byte[] after, boolean referenced) {
        return of(before, after, referenced, "With the methods above left out");
    }

    /** The same check for a mixin whose injectors were rewritten; such a mixin is never left out. */
    static Result ofRepaired(byte[] before, byte[] after) {
        // Passing false for referenced means this path can only rewrite the mixin or leave it
        // unchanged.
        return of(before, after, false, "With its injectors made handlers Fabricated applies (INTERFACE-1)");
    }

    private static Result of(byte[] before, byte[] after, boolean referenced, String construction) {
        ClassReader reader = new ClassReader(after);
        // A class without the interface flag is returned as it is, without being parsed into a
        // tree.
        if ((reader.getAccess() & Opcodes.ACC_INTERFACE) == 0) {
            // Only a mixin interface can be taken for an accessor mixin.
            return new Result(Outcome.UNCHANGED, after, null);
        }
        ClassNode original = read(before);
        ClassNode transformed = read(after);
        // Only the transition counts: the original had an ordinary method and the transformed one
        // has none. A mixin that was accessor-only from the start, or still has an ordinary
        // method, is left alone.
        if (!ordinary(original) || ordinary(transformed)) {
            return new Result(Outcome.UNCHANGED, after, null);
        }
        List<String> targets = ModTranslator.mixinTargets(transformed);
        // The declared interfaces that are not targets, and those that are.
        Set<String> declared = new LinkedHashSet<>(transformed.interfaces);
        // Example: interfaces [A, B] with targets [B, C] leave declared as [A] and targeted as
        // [B]; insertion order is kept for the note text.
        Set<String> targeted = new LinkedHashSet<>(declared);
        targeted.retainAll(targets);
        declared.removeAll(targets);
        // Since the transformed mixin has no ordinary methods, it is additive only if it still has
        // an accessor or invoker, or a method InterfaceInjects marks.
        boolean additive = transformed.methods.stream()
                .anyMatch(method -> accessor(method) || InterfaceInjects.marked(method));
        String name = String.join(", ", targets).replace('/', '.');
        // All three must hold to leave it out: it is listed, it adds nothing, and it declares no
        // interface other than its targets.
        if (referenced && !additive && declared.isEmpty()) {
            // A listed mixin that adds nothing to its targets is left out rather than applied as
            // an accessor mixin.
            return new Result(Outcome.LEAVE_OUT, after, "Left out whole: with the methods above left out"
                    + " it adds nothing to " + name
                    + ", and Mixin would take it for an accessor mixin and make " + name
                    + " implement it" + (targeted.isEmpty()
                    ? "" : ", which, as it extends " + String.join(", ", targeted).replace('/', '.')
                    + ", would make that its own supertype"));
        }
        // There is nothing to remove, so the accessor-shaped class is kept as it is.
        if (targeted.isEmpty()) {
            return new Result(Outcome.UNCHANGED, after, null);
        }
        // The raw interface list and, where present, the generic signature lose the same names, so
        // the two never disagree about the superinterfaces.
        transformed.interfaces.removeAll(targeted);
        if (transformed.signature != null) {
            transformed.signature = withoutInterfaces(transformed.signature, targeted);
        }
        // Flags of 0 mean no frames or maximums are recomputed; the method code is not changed, so
        // the existing values still hold.
        ClassWriter writer = new ClassWriter(0);
        transformed.accept(writer);
        return new Result(Outcome.REWRITTEN, writer.toByteArray(), construction
                + ", Mixin takes it for an accessor mixin and makes " + name
                + " implement it; it no longer extends " + String.join(", ", targeted).replace('/', '.')
                + ", which would make that its own supertype (CORPUS-76, CORPUS-96)");
    }

    /** Whether the mixin has a non-synthetic method that is neither an accessor nor an invoker. */
    private static boolean ordinary(ClassNode mixin) {
        // Synthetic methods are not counted, so compiler-generated methods never make a mixin
        // ordinary.
        return mixin.methods.stream()
                .anyMatch(method -> (method.access & Opcodes.ACC_SYNTHETIC) == 0 && !accessor(method));
    }

    private static boolean accessor(MethodNode method) {
        // Only runtime-visible annotations are checked.
        return Annotations.find(method.visibleAnnotations, ACCESSOR) != null
                || Annotations.find(method.visibleAnnotations, INVOKER) != null;
    }

    private static ClassNode read(byte[] data) {
        ClassNode node = new ClassNode();
        // Parsed with no flags, so code, frames and debug information all survive the rewrite.
        new ClassReader(data).accept(node, 0);
        return node;
    }

    /**
     * The class signature without the interfaces named in {@code removed}.
     */
    static String withoutInterfaces(String signature, Set<String> removed) {
        List<NamedWriter> interfaces = new ArrayList<>();
        // Formal type parameters and the superclass go into head. Each interface is sent to a
        // writer of its own, so no interface text ever lands in head.
        SignatureWriter head = new SignatureWriter() {
            @Override
            public SignatureVisitor visitInterface() {
                NamedWriter itf = new NamedWriter();
                interfaces.add(itf);
                return itf;
            }
        };
        // Example: "<T:Ljava/lang/Object;>Ljava/lang/Object;La/A<TT;>;La/B;" with removed {a/B}
        // gives head "<T:Ljava/lang/Object;>Ljava/lang/Object;" followed by "La/A<TT;>;".
        new SignatureReader(signature).accept(head);
        StringBuilder out = new StringBuilder(head.toString());
        for (NamedWriter itf : interfaces) {
            // Interfaces are matched by their outermost class name only, and the kept ones are
            // appended in their original order.
            if (!removed.contains(itf.name)) {
                out.append(itf);
            }
        }
        return out.toString();
    }

    /** Writes one type signature and remembers the first class name in it. */
    private static final class NamedWriter extends SignatureWriter {

        private String name;

        @Override
        public void visitClassType(String name) {
            // Type arguments reach this same writer and visit their own class types later, so only
            // the first name, the interface's own, is kept.
            if (this.name == null) {
                this.name = name;
            }
            super.visitClassType(name);
        }
    }
}

/*
 * Parses class files with ASM and reports references to checked classes, methods and fields that
 * the available ClassIndex lacks. Issues are appended to a caller-supplied list that is shared
 * across calls and capped at MAX_ISSUES. check skips client code when not on the client side and
 * sends mixins to checkConstructions, which looks only at constructor calls. Other classes have
 * their supertypes and every instruction that names an owner passed through checkClass, with a
 * per-class seen set that stops duplicate reports. missingSupertype is a separate query that reads
 * the header first and does a full parse only when a supertype matches.
 */
package io.github.jalberio.fabricated.core.bytecode;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Finds references to classes and members that are missing from the available class index.
 */
public final class LinkageChecker {
    /**
     * One report: the internal name of the referencing class ("?" when the class file could not be
     * parsed), the dotted reference text, and its kind (class, method or field).
     */
    public record Issue(String fromClass, String reference, String kind) {
        @Override public String toString() {
            // Example: fromClass a/B, kind method and reference c.D.run()V print a.B -> missing
            // method c.D.run()V.
            return fromClass.replace('/', '.') + " -> missing " + kind + " " + reference;
        }
    }

    /**
     * Compared with the size of the shared output list, so the cap covers everything gathered
     * across calls. Supertype checks run before the loop's first cap test, so the list can end a
     * few entries above it.
     */
    private static final int MAX_ISSUES = 25;

    private final ClassIndex available;
    /**
     * Decides which internal names are judged at all; checkClass treats names it rejects as
     * resolved, and member checks skip them.
     */
    private final Predicate<String> isChecked;
    private final boolean clientSide;

    /**
     * @param isChecked classes whose references are verified against {@code available}.
     * @param clientSide whether client-only classes are checked too; when {@code false} they are
     *                  skipped.
     */
    public LinkageChecker(ClassIndex available, Predicate<String> isChecked, boolean clientSide) {
        this.available = available;
        this.isChecked = isChecked;
        this.clientSide = clientSide;
    }

    /**
     * Checks one class file, appending any missing references to {@code out} (capped at
     * {@link #MAX_ISSUES} entries overall).
     */
    public void check(byte[] classFile, List<Issue> out) {
        // Stops early once the shared list is full, before spending effort on a parse.
        if (out.size() >= MAX_ISSUES) return;
        ClassNode node = new ClassNode();
        try {
            // Debug info and stack frames are skipped because only names, descriptors and
            // instructions are inspected.
            new ClassReader(classFile).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (RuntimeException | StackOverflowError | OutOfMemoryError e) {
            // A parse failure, including deep recursion or memory exhaustion on malformed input,
            // becomes a single class issue with no source name instead of ending the caller's
            // scan.
            out.add(new Issue("?", "unreadable class file", "class"));
            return;
        }
        // When not on the client side, a class that is itself client-only or touches client code
        // is skipped entirely and reports nothing.
        if (!clientSide && (isClientOnly(node) || referencesClientCode(node))) {
            return;
        }
        // Mixins are judged only on their constructor invocations, and none of their other
        // references are checked.
        if (isMixin(node)) {
            checkConstructions(node, out);
            return;
        }
        // Keys are prefixed c:, m: or f:, so one set deduplicates classes, methods and fields. The
        // set is new for each call, so the same missing reference can be reported again from
        // another class.
        Set<String> seen = new LinkedHashSet<>();
        checkClass(node.name, node.superName, seen, out);
        if (node.interfaces != null) {
            for (String itf : node.interfaces) checkClass(node.name, itf, seen, out);
        }
        for (MethodNode method : node.methods) {
            if (method.instructions == null) continue;
            for (AbstractInsnNode insn : method.instructions) {
                if (out.size() >= MAX_ISSUES) return;
                if (insn instanceof MethodInsnNode mi) {
                    // Calls on array types, such as clone on owner [I, have an array descriptor as
                    // owner rather than a class name, so they are skipped.
                    if (mi.owner.startsWith("[")) continue;
                    // A method is looked up only when checkClass finds its owner present or
                    // unchecked. A missing owner therefore yields one class issue and no extra
                    // method issue. The key includes the descriptor, so each overload is reported
                    // separately.
                    if (checkClass(node.name, mi.owner, seen, out) && isChecked.test(mi.owner)
                            && available.resolveMethod(mi.owner, mi.name + mi.desc) == ClassIndex.Resolution.MISSING
                            && seen.add("m:" + mi.owner + "." + mi.name + mi.desc)) {
                        out.add(new Issue(node.name, mi.owner.replace('/', '.') + "." + mi.name + mi.desc, "method"));
                    }
                } else if (insn instanceof FieldInsnNode fi) {
                    // Fields are resolved by name:descriptor but deduplicated by owner and name
                    // only. Two descriptors of the same missing field on one owner give one issue.
                    if (checkClass(node.name, fi.owner, seen, out) && isChecked.test(fi.owner)
                            && available.resolveField(fi.owner, fi.name + ":" + fi.desc) == ClassIndex.Resolution.MISSING
                            && seen.add("f:" + fi.owner + "." + fi.name)) {
                        out.add(new Issue(node.name, fi.owner.replace('/', '.') + "." + fi.name, "field"));
                    }
                } else if (insn instanceof TypeInsnNode ti) {
                    // The operand may be an internal name or an array descriptor; elementClass
                    // reduces it to the class to check.
                    checkClass(node.name, elementClass(ti.desc), seen, out);
                } else if (insn instanceof MultiANewArrayInsnNode ma) {
                    checkClass(node.name, elementClass(ma.desc), seen, out);
                } else if (insn instanceof LdcInsnNode ld) {
                    // Only class literals of object sort are checked; array class literals and
                    // other constants are ignored.
                    if (ld.cst instanceof Type t && t.getSort() == Type.OBJECT) {
                        checkClass(node.name, t.getInternalName(), seen, out);
                    }
                } else if (insn instanceof InvokeDynamicInsnNode id) {
                    // Only method handle arguments of the bootstrap call are examined, so a
                    // lambda's implementation owner is checked as a class, but the bootstrap
                    // handle itself is not.
                    for (Object arg : id.bsmArgs) {
                        if (arg instanceof Handle h) checkClass(node.name, h.getOwner(), seen, out);
                    }
                }
            }
        }
    }

    /**
     * For a mixin, only checks constructor invocations outside its own constructors: a checked
     * class that is in the index but lacks the invoked constructor is reported.
     */
    private void checkConstructions(ClassNode node, List<Issue> out) {
        // Deduplicates on owner plus descriptor, within this mixin only.
        Set<String> seen = new LinkedHashSet<>();
        for (MethodNode method : node.methods) {
            // Skipping the mixin's own constructors also skips their super() and this() calls.
            if (method.instructions == null || method.name.equals("<init>")) continue;
            for (AbstractInsnNode insn : method.instructions) {
                if (out.size() >= MAX_ISSUES) return;
                // Only INVOKESPECIAL calls to <init> on checked owners pass, which are the object
                // constructions made in ordinary methods.
                if (!(insn instanceof MethodInsnNode mi)
                        || mi.getOpcode() != Opcodes.INVOKESPECIAL
                        || !mi.name.equals("<init>")
                        || !isChecked.test(mi.owner)) {
                    continue;
                }
                ClassIndex.ClassInfo declared = available.get(mi.owner);
                /* Only classes present in the index are judged. */
                if (declared != null && declared.methodAccess(mi.name + mi.desc) == null && seen.add(mi.owner + mi.desc)) {
                    out.add(new Issue(node.name, mi.owner.replace('/', '.') + "." + mi.name + mi.desc, "method"));
                }
            }
        }
    }

    /**
     * The first declared supertype of {@code classFile} accepted by {@code missing}, or
     * {@code null}. Mixins, unreadable classes and, off the client side, client-only classes
     * yield {@code null}.
     */
    public String missingSupertype(byte[] classFile, Predicate<String> missing) {
        String found;
        try {
            ClassReader header = new ClassReader(classFile);
            // The superclass is preferred; otherwise the first interface, in declaration order,
            // that the predicate accepts. Reading only the header avoids a full parse when nothing
            // matches.
            found = header.getSuperName() != null && missing.test(header.getSuperName())
                    ? header.getSuperName() : null;
            for (String itf : header.getInterfaces()) {
                if (found == null && missing.test(itf)) found = itf;
            }
        } catch (RuntimeException e) {
            // Only RuntimeException is caught here, and an unreadable header gives null.
            return null;
        }
        if (found == null) return null;
        // The full tree is needed only for the annotation tests and the client-reference test.
        ClassNode node = new ClassNode();
        try {
            new ClassReader(classFile).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (RuntimeException | StackOverflowError | OutOfMemoryError e) {
            return null;
        }
        // Same filters as check: mixins never report a supertype, and neither do client classes
        // when not on the client side.
        if (isMixin(node) || (!clientSide && (isClientOnly(node) || referencesClientCode(node)))) return null;
        return found;
    }

    /**
     * Returns true when owner is null, unchecked or in the index, meaning member lookups on it may
     * go ahead. Returns false for a missing checked class, recording at most one class issue per
     * owner per seen set.
     */
    private boolean checkClass(String from, String owner, Set<String> seen, List<Issue> out) {
        if (owner == null || !isChecked.test(owner)) return true;
        if (available.contains(owner)) return true;
        if (seen.add("c:" + owner)) {
            out.add(new Issue(from, owner.replace('/', '.'), "class"));
        }
        return false;
    }

    private static String elementClass(String desc) {
        String element = desc;
        while (element.startsWith("[")) element = element.substring(1);
        if (element.startsWith("L") && element.endsWith(";")) {
            return element.substring(1, element.length() - 1);
        }
        return element.length() == 1 ? null : element;
    }

    private static boolean isMixin(ClassNode node) {
        // Looks in both runtime-visible and invisible annotations.
        return Annotations.find(node.visibleAnnotations, node.invisibleAnnotations,
                "Lorg/spongepowered/asm/mixin/Mixin;") != null;
    }

    /** Whether the class is annotated {@code @Environment(CLIENT)}. */
    private static boolean isClientOnly(ClassNode node) {
        // Any side value other than exactly CLIENT, including none, counts as not client-only.
        return "CLIENT".equals(Annotations.side(Annotations.find(node.visibleAnnotations,
                node.invisibleAnnotations, "Lnet/fabricmc/api/Environment;")));
    }

    /**
     * Whether the class extends, implements or references client code in its supertypes, method
     * descriptors or method bodies.
     */
    private static boolean referencesClientCode(ClassNode node) {
        if (isClientName(node.superName)) return true;
        if (node.interfaces != null) {
            for (String i : node.interfaces) {
                if (isClientName(i)) return true;
            }
        }
        for (MethodNode m : node.methods) {
            // Any method descriptor that mentions a class_ type counts, so intermediary-named game
            // types in signatures mark the whole class as client code.
            if (GamePackages.mentionsClient(m.desc) || m.desc.contains("Lnet/minecraft/class_")) return true;
            if (m.instructions == null) continue;
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof MethodInsnNode mi && isClientName(mi.owner)) return true;
                if (insn instanceof FieldInsnNode fi && isClientName(fi.owner)) return true;
                if (insn instanceof TypeInsnNode ti && isClientName(ti.desc)) return true;
            }
        }
        return false;
    }

    /** A client package class or an intermediary-named {@code net/minecraft/class_} class. */
    private static boolean isClientName(String name) {
        // && binds tighter than ||, so the null test guards only the prefix branch, and
        // GamePackages.isClient receives the name as it is.
        return GamePackages.isClient(name)
                || name != null && name.startsWith("net/minecraft/class_");
    }
}

/*
 * Decides when Mixin will skip an @Inject handler because its captured locals cannot match, and
 * which mixin fields then lose their writers. skipped checks one injector: its parameters must be
 * the target's own, then a CallbackInfo, then the captured locals. positions finds its injection
 * points in the target's code, and foundAt rebuilds the locals in scope at each point from loads,
 * stores and the local variable table. unsupplied maps, through access, which injectors read and
 * write the mixin's own fields. It then keeps dropping readers whose fields are written only by
 * skipped or already dropped injectors, until nothing changes. types renders type lists for the
 * messages.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Finds {@code @Inject} handlers whose captured locals differ from the locals Mixin finds in the
 * platform's code at every one of their points, so that Mixin skips them there, and the mixin fields
 * whose readers are left without any writer once those handlers are skipped.
 */
final class SkippedCaptures {

    /** The {@code locals=} values that capture locals. */
    private static final Set<String> CAPTURING = Set.of(
            "CAPTURE_FAILSOFT", "CAPTURE_FAILHARD", "CAPTURE_FAILEXCEPTION");

    static final String SKIPPED = ": Mixin skips it there (SEAM-2)";

    private SkippedCaptures() {}

    /** A capture that Mixin skips in a target, and the locals it finds there instead. */
    record Skipped(MethodNode method, List<Type> captured, List<Type> found) {

        /** The handler's captured locals set against those Mixin finds in the target. */
        String describe(String injectorName, MethodNode handler, MixinPreflight.Context ctx) {
            // For a handler onTick capturing a String in tick(I)V where an int is found, this
            // reads "... onTick captures the locals (String) in tick(int), where Mixin finds (int)
            // in ...".
            return injectorName + " " + handler.name + " captures the locals " + types(captured)
                    + " in " + method.name + types(List.of(Type.getArgumentTypes(method.desc)))
                    + ", where Mixin finds " + types(found) + " in " + ctx.platform()
                    + "'s code at each of its points";
        }
    }

    /**
     * Returns the mismatch when an {@code @Inject} with a single {@code at=}, a capturing {@code locals=}
     * and no slice captures locals other than those found at every point of every target. Anything that
     * does not fit (overloads, coercions, shifts, unknown locals, a matching point) gives null.
     */
    static Skipped skipped(ClassNode mixin, MethodNode handler, AnnotationNode inject, List<MethodNode> targets,
            BiFunction<String, MethodNode, MethodNode> framed, String owner, MixinPreflight.Context ctx) {
        // Only @Inject handlers are checked; any other annotation gives null.
        if (!inject.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")) {
            return null;
        }
        Object locals = Annotations.value(inject, "locals");
        // ASM stores an enum annotation value as a two-element String array holding the enum's
        // descriptor and constant name, so l[1] is the constant. Any slice could narrow the
        // points, so a slice gives up.
        if (!(locals instanceof String[] l) || l.length != 2 || !CAPTURING.contains(l[1])
                || targets.isEmpty() || Annotations.value(inject, "slice") != null) {
            return null;
        }
        // An overloaded handler name, or any @Coerce parameter, means the captured types need not
        // match the found types exactly, so the check gives up.
        if (mixin.methods.stream().anyMatch(m -> m != handler && m.name.equals(handler.name))
                || Type.getArgumentTypes(handler.desc).length > 0 && java.util.stream.IntStream.range(0,
                        Type.getArgumentTypes(handler.desc).length).anyMatch(i -> Annotations.ofParameter(
                                handler, i).stream().anyMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/injection/Coerce;")))) {
            return null;
        }
        List<Type> args = PreflightAsm.handlerArgs(handler);
        List<AnnotationNode> ats = Annotations.list(Annotations.value(inject, "at"));
        // Exactly one at= is required; with several, one point could match while another does not.
        if (args == null || ats.size() != 1) {
            return null;
        }
        Skipped skipped = null;
        for (MethodNode target : targets) {
            List<Type> own = List.of(Type.getArgumentTypes(target.desc));
            // The handler must start with all of the target's parameters, then a CallbackInfo
            // type, then at least one captured local. For a target (ILjava/lang/String;)V and a
            // handler taking (int, String, CallbackInfo, long), the captured list is [long].
            if (args.size() <= own.size() + 1 || !args.subList(0, own.size()).equals(own)
                    || !PreflightAsm.isCallbackInfo(args.get(own.size()))) {
                return null;
            }
            List<Type> captured = args.subList(own.size() + 1, args.size());
            // The local variable table is required, since foundAt reads types only from it.
            MethodNode m = framed.apply(owner, target);
            if (m == null || m.instructions == null || m.localVariables == null || m.localVariables.isEmpty()) {
                return null;
            }
            List<Integer> positions = positions(ats.get(0), m, ctx);
            if (positions == null || positions.isEmpty()) {
                return null;
            }
            // Every point of every target must mismatch. A single matching point, or one whose
            // locals cannot be told, clears the whole result.
            for (int p : positions) {
                List<Type> found = foundAt(m, p, captured.size());
                if (found == null || found.equals(captured)) {
                    return null; // unknown locals, or a point where the capture matches
                }
                // Only the first mismatch is kept for the message; later targets are still
                // checked, so a match there can still return null.
                skipped = skipped == null ? new Skipped(target, List.copyOf(captured), found) : skipped;
            }
        }
        return skipped;
    }

    /**
     * Lists the instruction indexes of an at= in a method, or null when the point cannot be placed
     * exactly.
     */
    private static List<Integer> positions(AnnotationNode at, MethodNode method, MixinPreflight.Context ctx) {
        Object shift = Annotations.value(at, "shift");
        // A shift other than NONE, or a nonzero by, moves the injection away from the matched
        // instruction, so such points are not resolved.
        if (shift instanceof String[] s && s.length == 2 && !s[1].equals("NONE")
                || Annotations.value(at, "by") instanceof Integer by && by != 0) {
            return null;
        }
        String point = InjectionPoints.pointOf(at);
        int ordinal = InjectionPoints.ordinalOf(at);
        List<Integer> found;
        if (point.equals("RETURN") || point.equals("TAIL")) {
            found = PreflightAsm.returns(method);
            if (point.equals("TAIL")) {
                // TAIL is the last return instruction only; RETURN keeps every return.
                return found.isEmpty() ? found : List.of(found.get(found.size() - 1));
            }
        } else if (point.equals("INVOKE") || point.equals("FIELD")) {
            if (!(Annotations.value(at, "target") instanceof String raw)) {
                return null;
            }
            MemberRef ref = MemberRef.parse(ctx.resolve(raw));
            // A fuzzy reference could match more than the parsed member, so it is not resolved.
            if (ref.fuzzy()) {
                return null;
            }
            found = PreflightAsm.matching(method, point, ref, InjectionPoints.opcodeOf(at));
        } else {
            return null;
        }
        // A non-negative ordinal picks one match by position: ordinal 1 over matches [12, 40]
        // gives [40]. An ordinal past the end gives an empty list, which skipped treats as no
        // skip.
        if (ordinal >= 0) {
            return ordinal < found.size() ? List.of(found.get(ordinal)) : List.of();
        }
        return found;
    }

    /**
     * The types of the first {@code count} locals past the method's parameters at an instruction index,
     * by the local variable table in scope at their last load or store; null when a slot cannot be told
     * (a frame passed since it was last used) or fewer locals are found.
     */
    static List<Type> foundAt(MethodNode method, int point, int count) {
        // Slots before first hold the parameters, so only later slots count as captured locals.
        // The arrays are sized to at least first in case maxLocals is smaller.
        int first = OverloadRepairs.firstLocalSlot(method);
        int size = Math.max(method.maxLocals, first);
        String[] local = new String[size];
        boolean[] known = new boolean[size];
        // Every slot starts known and empty, so a slot never loaded or stored before the point is
        // passed over rather than blocking the result.
        Arrays.fill(known, true);
        VarInsnNode store = null;
        // The scan includes the point itself, so a load or store there counts.
        for (int i = 0; i <= point && i < method.instructions.size(); i++) {
            AbstractInsnNode in = method.instructions.get(i);
            if (store != null) {
                // a store's variable comes into scope after the store itself
                give(method, i, store.var, local, known);
                store = null;
            }
            if (in instanceof FrameNode) {
                // A frame marks merging control flow, after which a slot may hold a different
                // variable. Every slot therefore becomes unknown until it is loaded or stored
                // again.
                Arrays.fill(known, false);
            } else if (in instanceof VarInsnNode var && var.var < size) {
                // ILOAD through ALOAD are the loads; every other VarInsnNode opcode is held over
                // as a store.
                if (var.getOpcode() >= Opcodes.ILOAD && var.getOpcode() <= Opcodes.ALOAD) {
                    give(method, i, var.var, local, known);
                } else {
                    store = var;
                }
            }
        }
        List<Type> found = new ArrayList<>();
        // Collects slots from first upward until count types are found. An unknown slot before
        // then gives null, and known empty slots are skipped. For count 2, with String at first,
        // nothing at first+1 and int at first+2, the result is [String, int].
        for (int slot = first; slot < size && found.size() < count; slot++) {
            if (!known[slot]) {
                return null;
            }
            if (local[slot] != null) {
                found.add(Type.getType(local[slot]));
            }
        }
        // Finding fewer locals than were captured also gives null, which skipped treats as no
        // skip.
        return found.size() == count ? found : null;
    }

    /** Records the local variable covering a slot at an instruction index, if any. */
    private static void give(MethodNode method, int index, int slot, String[] local, boolean[] known) {
        // When several table entries cover the slot at this index, the last one in the table wins.
        String covering = null;
        for (LocalVariableNode lv : method.localVariables) {
            if (lv.index == slot && PreflightAsm.inScope(method, lv, index)) {
                covering = lv.desc;
            }
        }
        // A slot with no covering entry becomes unknown rather than empty.
        known[slot] = covering != null;
        local[slot] = covering;
        // A long or double fills two slots, so the slot after it is marked unknown; reaching it
        // while collecting makes foundAt give null.
        if (covering != null && Type.getType(covering).getSize() == 2 && slot + 1 < known.length) {
            known[slot + 1] = false;
        }
    }

    // --- Deadstore ----------------------------------------------------------------------------------

    /** Fields an injector reads that no applied injector writes any more, and the skipped writers. */
    record Unsupplied(Set<String> fields, Set<String> writers) {}

    /**
     * For each injector that reads a mixin field no longer written by any injector still applied, once
     * those in {@code skipped} (and those already left without fields) are dropped: the fields and their
     * dropped writers. Fields written by constructors or static initialisers count as supplied. Null when
     * the mixin has inner classes or an injector without code.
     */
    static Map<String, Unsupplied> unsupplied(ClassNode mixin, Set<String> skipped, Set<String> gone) {
        // An inner class of the mixin may touch its fields where access cannot follow, so the
        // analysis gives up.
        for (InnerClassNode inner : mixin.innerClasses) {
            if (inner.name.startsWith(mixin.name + "$")) {
                return null;
            }
        }
        // Fields are keyed name:desc, such as count:I. @Shadow fields belong to the target and are
        // not tracked.
        Set<String> own = new HashSet<>();
        for (FieldNode field : mixin.fields) {
            if (Annotations.find(field, "Lorg/spongepowered/asm/mixin/Shadow;") == null) {
                own.add(field.name + ":" + field.desc);
            }
        }
        // Methods are keyed by name plus descriptor; skipped and gone are looked up with this same
        // key, and the results use it too.
        Map<String, MethodNode> methods = new HashMap<>();
        for (MethodNode method : mixin.methods) {
            if (Annotations.find(method, "Lorg/spongepowered/asm/mixin/Shadow;") == null) {
                methods.put(method.name + method.desc, method);
            }
        }
        Map<String, Set<String>> reads = new LinkedHashMap<>();
        Map<String, Set<String>> writes = new LinkedHashMap<>();
        Set<String> initialised = new HashSet<>();
        for (MethodNode method : mixin.methods) {
            String key = method.name + method.desc;
            if (method.name.equals("<init>") || method.name.equals("<clinit>")) {
                // Writes in constructors and static initialisers go into initialised, and their
                // reads go into a throwaway set; fields written there are never reported.
                access(mixin, method, own, methods, new HashSet<>(), initialised, new HashSet<>());
                continue;
            }
            // Only non-@Shadow methods with an injector annotation are tracked as readers and
            // writers; helper methods are reached through access instead.
            if (!methods.containsKey(key)
                    || Annotations.all(method).stream().noneMatch(a -> PreflightAsm.isInjector(a.desc))) {
                continue;
            }
            if (method.instructions == null || method.instructions.size() == 0) {
                return null;
            }
            Set<String> read = new HashSet<>();
            Set<String> written = new HashSet<>();
            access(mixin, method, own, methods, read, written, new HashSet<>());
            reads.put(key, read);
            writes.put(key, written);
        }
        // without starts as gone and grows with each reader found unsupplied; a writer in without
        // no longer supplies its fields.
        Set<String> without = new HashSet<>(gone);
        Map<String, Unsupplied> left = new LinkedHashMap<>();
        boolean changed = true;
        // Repeats until a full pass drops no reader, because dropping a reader also drops what it
        // writes. Take A, in gone and skipped, writing f; B reading f and writing g; and C reading
        // g. B drops with fields {f} and writers {A}. C then drops with {g} and {B} once B is in
        // left, in the same pass or the next.
        while (changed) {
            changed = false;
            for (Map.Entry<String, Set<String>> reader : reads.entrySet()) {
                if (without.contains(reader.getKey())) {
                    continue;
                }
                Set<String> fields = new TreeSet<>();
                Set<String> writers = new TreeSet<>();
                for (String field : reader.getValue()) {
                    if (initialised.contains(field)) {
                        continue;
                    }
                    Set<String> by = new TreeSet<>();
                    boolean stored = false;
                    boolean fromSkipped = false;
                    for (Map.Entry<String, Set<String>> writer : writes.entrySet()) {
                        // A field counts as stored if any writer outside without writes it.
                        // Writers inside without are collected as its dropped writers.
                        if (writer.getValue().contains(field)) {
                            if (without.contains(writer.getKey())) {
                                by.add(writer.getKey());
                            } else {
                                stored = true;
                            }
                            fromSkipped |= skipped.contains(writer.getKey()) || left.containsKey(writer.getKey());
                        }
                    }
                    // A field with no live writer is reported only when one of its writers was
                    // skipped or is itself unsupplied; a field no injector writes is not reported.
                    if (!stored && fromSkipped) {
                        // The descriptor is cut off, so the report names only the field, in sorted
                        // order.
                        fields.add(field.substring(0, field.indexOf(':')));
                        writers.addAll(by);
                    }
                }
                if (!fields.isEmpty()) {
                    left.put(reader.getKey(), new Unsupplied(fields, writers));
                    without.add(reader.getKey());
                    changed = true;
                }
            }
        }
        return left;
    }

    /** A method's reads and writes of the mixin's own fields, following calls into the mixin's own
     * methods and the method handles it passes to invokedynamic. */
    private static void access(ClassNode mixin, MethodNode method, Set<String> own,
            Map<String, MethodNode> methods, Set<String> reads, Set<String> writes, Set<MethodNode> seen) {
        // seen is shared through the recursion, so each method is scanned once per root and mutual
        // calls end.
        if (!seen.add(method) || method.instructions == null) {
            return;
        }
        for (AbstractInsnNode in : method.instructions) {
            if (in instanceof FieldInsnNode field && field.owner.equals(mixin.name)
                    && own.contains(field.name + ":" + field.desc)) {
                ((field.getOpcode() == Opcodes.PUTFIELD || field.getOpcode() == Opcodes.PUTSTATIC)
                        ? writes : reads).add(field.name + ":" + field.desc);
            } else if (in instanceof MethodInsnNode call && call.owner.equals(mixin.name)
                    && methods.get(call.name + call.desc) != null) {
                access(mixin, methods.get(call.name + call.desc), own, methods, reads, writes, seen);
            } else if (in instanceof InvokeDynamicInsnNode indy) {
                for (Object arg : indy.bsmArgs) {
                    if (arg instanceof Handle handle && handle.getOwner().equals(mixin.name)) {
                        // A handle to an own field counts as both a read and a write, since its
                        // tag is not examined. A handle to an own method is followed like a direct
                        // call.
                        if (own.contains(handle.getName() + ":" + handle.getDesc())) {
                            reads.add(handle.getName() + ":" + handle.getDesc());
                            writes.add(handle.getName() + ":" + handle.getDesc());
                        }
                        MethodNode callee = methods.get(handle.getName() + handle.getDesc());
                        if (callee != null) {
                            access(mixin, callee, own, methods, reads, writes, seen);
                        }
                    }
                }
            }
        }
    }

    // --- rendering --------------------------------------------------------------------------------

    static String types(List<Type> types) {
        // Keeps each type's simple name after the last dot, so java.lang.String[] gives String[]
        // and int stays int, joined as (String[], int).
        return types.stream()
                .map(t -> t.getClassName().substring(t.getClassName().lastIndexOf('.') + 1))
                .collect(Collectors.joining(", ", "(", ")"));
    }

}

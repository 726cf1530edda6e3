/*
 * Judges from bytecode alone whether a mixin handler's @Local parameters and argument lists can be
 * met by its target methods, using ASM trees of both. missingLocal is the entry for @Local
 * lookups: it matches names and types against local variable tables and, for reference types
 * without an ordinal, hands off to lackedAtPoints. lackedAtPoints picks the @At instruction
 * indices in a framed copy of each target and asks resolvesAt about every @Local there.
 * resolvesAt, tableLocalAt, givenAt and tableLocalsAt answer 1, 0 or -1 so that "cannot tell"
 * stays apart from "does not resolve". storedType and flowType read a stack value's type from the
 * instruction that pushed it, and ambiguousLocal flags by-type locals that several slots hold at a
 * single exact @At point.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * The unqualified helpers (storesTo, pickedAt, localsOfTypeAt, heldAt, coveringType,
 * keptLocalTypes, absentAt) and the fields classes and keepsLocalsPastScope used below are
 * inherited rather than declared here.
 */
public final class MixinPreflight extends PreflightPart {

    /** The type of a stack value produced at an instruction, or null when it cannot be read syntactically. */
    private static Type storedType(MethodNode method, int index, String owner, boolean isStatic, int argSlots,
            Map<AbstractInsnNode, String> handlers) {
        // The consumed value is taken to be whatever the instruction just before the consumer
        // pushed; line number nodes carry no code and are skipped.
        AbstractInsnNode producer = method.instructions.get(index).getPrevious();
        while (producer instanceof LineNumberNode) {
            producer = producer.getPrevious();
        }
        // A frame before the consumer means control can arrive from elsewhere, so the type is
        // known only when the label before the frame starts an exception handler, whose caught
        // internal name the handlers map gives.
        if (producer instanceof FrameNode) {
            AbstractInsnNode label = producer.getPrevious();
            while (label instanceof LineNumberNode) {
                label = label.getPrevious();
            }
            String caught = label instanceof LabelNode ? handlers.get(label) : null;
            return caught == null ? null : Type.getObjectType(caught);
        }
        // A bare label likewise tells the type only when it starts a handler.
        if (producer instanceof LabelNode) {
            String caught = handlers.get(producer);
            return caught == null ? null : Type.getObjectType(caught);
        }
        // The start of the list was reached, so nothing visible pushed the value.
        if (producer == null) {
            return null;
        }
        switch (producer.getOpcode()) {
            case Opcodes.ACONST_NULL:
                // VOID_TYPE marks the null constant, which has no class of its own, so callers
                // must tell it apart from a real reference type.
                return Type.VOID_TYPE;
            case Opcodes.GETSTATIC, Opcodes.GETFIELD:
                return Type.getType(((FieldInsnNode) producer).desc);
            case Opcodes.INVOKEVIRTUAL, Opcodes.INVOKESTATIC, Opcodes.INVOKEINTERFACE:
                return Type.getReturnType(((MethodInsnNode) producer).desc);
            case Opcodes.INVOKESPECIAL:
                MethodInsnNode call = (MethodInsnNode) producer;
                // A constructor returns void, so for <init> the owner type is returned: the
                // reference left by NEW and DUP is of that type.
                return call.name.equals("<init>") ? Type.getObjectType(call.owner) : Type.getReturnType(call.desc);
            case Opcodes.INVOKEDYNAMIC:
                return Type.getReturnType(((InvokeDynamicInsnNode) producer).desc);
            case Opcodes.CHECKCAST:
                return Type.getObjectType(((TypeInsnNode) producer).desc);
            case Opcodes.ANEWARRAY:
                // ANEWARRAY names the element type, and prefixing "[" to its descriptor gives the
                // array, e.g. java/lang/String becomes [Ljava/lang/String;.
                return Type.getType("[" + Type.getObjectType(((TypeInsnNode) producer).desc).getDescriptor());
            case Opcodes.MULTIANEWARRAY:
                return Type.getType(((MultiANewArrayInsnNode) producer).desc);
            case Opcodes.LDC:
                // A String, Type or Handle constant pushes a String, a Class or MethodType, or a
                // MethodHandle; numeric and other constants give null.
                Object constant = ((LdcInsnNode) producer).cst;
                if (constant instanceof String) {
                    return Type.getType(String.class);
                }
                if (constant instanceof Type t) {
                    return Type.getObjectType(t.getSort() == Type.METHOD ? "java/lang/invoke/MethodType"
                            : "java/lang/Class");
                }
                if (constant instanceof Handle) {
                    return Type.getObjectType("java/lang/invoke/MethodHandle");
                }
                return null;
            case Opcodes.ALOAD:
                int slot = ((VarInsnNode) producer).var;
                int at = method.instructions.indexOf(producer);
                // A load is typed by the table entry for its slot whose [start, end) instruction
                // range contains the load.
                for (LocalVariableNode local : method.localVariables) {
                    if (local.index == slot && method.instructions.indexOf(local.start) <= at
                            && method.instructions.indexOf(local.end) > at) {
                        return Type.getType(local.desc);
                    }
                }
                // An unnamed value is this or a parameter
                if (!isStatic && slot == 0) {
                    return Type.getObjectType(owner);
                }
                // A slot at or past argSlots that the table does not describe is an untyped local.
                if (slot >= argSlots) {
                    return null;
                }
                // Parameters start at slot 1, or 0 when static, and long or double take two slots;
                // e.g. a non-static (JLjava/lang/String;) puts the String at slot 3.
                int arg = isStatic ? 0 : 1;
                for (Type argType : Type.getArgumentTypes(method.desc)) {
                    if (arg == slot) {
                        return argType;
                    }
                    arg += argType.getSize();
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * The type of a value consumed at an instruction: when it is loaded from a parameter slot the method never
     * stores to, that parameter's type, otherwise the producing instruction's result.
     */
    static Type flowType(MethodNode method, int index, String owner, boolean isStatic, int argSlots,
            Map<AbstractInsnNode, String> handlers) {
        AbstractInsnNode producer = method.instructions.get(index).getPrevious();
        while (producer instanceof LineNumberNode) {
            producer = producer.getPrevious();
        }
        // A parameter load is typed by its declared parameter type, without consulting the table,
        // but only when no instruction in the method stores to that slot, since a store could put
        // another type there.
        if (producer instanceof VarInsnNode load && load.getOpcode() == Opcodes.ALOAD) {
            // Unlike storedType, a load past the parameters returns null here instead of falling
            // back to the table.
            if (load.var >= argSlots) {
                return null;
            }
            for (AbstractInsnNode insn : method.instructions) {
                if (storesTo(insn, load.var)) {
                    // A stored-to parameter returns null rather than the storedType answer.
                    return null;
                }
            }
            if (!isStatic && load.var == 0) {
                return Type.getObjectType(owner);
            }
            int arg = isStatic ? 0 : 1;
            for (Type argType : Type.getArgumentTypes(method.desc)) {
                if (arg == load.var) {
                    return argType;
                }
                arg += argType.getSize();
            }
            return null;
        }
        // Any other producer is read by storedType.
        return storedType(method, index, owner, isStatic, argSlots, handlers);
    }

    /** Whether every target's parameters are the handler's arguments after the first. */
    private static boolean acceptsArgsSignature(MethodNode handler, List<MethodNode> targets) {
        List<Type> args = PreflightAsm.handlerArgs(handler);
        // handlerArgs may give null, and with no argument beyond the first there is nothing to
        // compare, so the check passes.
        if (args == null || args.size() <= 1) {
            return true;
        }
        List<Type> wanted = args.subList(1, args.size());
        // The match is exact and ordered: e.g. handler arguments (Foo, int, String) need every
        // target to take exactly (int, String).
        return targets.stream().allMatch(target -> List.of(Type.getArgumentTypes(target.desc)).equals(wanted));
    }

    /** Whether every target's parameters are the handler's arguments before a trailing Operation. */
    private static boolean acceptsWrapperSignature(MethodNode handler, List<MethodNode> targets) {
        List<Type> args = PreflightAsm.handlerArgs(handler);
        // Only a handler whose last argument is Operation is checked; any other passes.
        if (args == null || args.isEmpty() || !args.get(args.size() - 1).getDescriptor()
                .equals("Lcom/llamalad7/mixinextras/injector/wrapoperation/Operation;")) {
            return true;
        }
        List<Type> wanted = args.subList(0, args.size() - 1);
        // E.g. handler arguments (String, int, Operation) need every target to take exactly
        // (String, int).
        return targets.stream().allMatch(target -> List.of(Type.getArgumentTypes(target.desc)).equals(wanted));
    }

    /** A @Local the targets lack, and how they lack it. */
    record MissingLocal(String local, String lack) {
    }

    /**
     * The first of the handler's @Local parameters that the targets lack, by name, among their parameters or by
     * type, or null when none is found lacking.
     */
    static MissingLocal missingLocal(MethodNode handler, AnnotationNode injector, List<MethodNode> targets,
            ClassNode owner, int require, PreflightClasses classes, Context ctx) {
        Type[] params = Type.getArgumentTypes(handler.desc);
        // Each @Local on each handler parameter is judged in parameter order, and the first one
        // found lacking is returned.
        for (int i = 0; i < params.length; i++) {
            for (AnnotationNode annotation : Annotations.ofParameter(handler, i)) {
                if (!annotation.desc.equals("Lcom/llamalad7/mixinextras/sugar/Local;")) {
                    continue;
                }
                // A non-empty name list is judged against the tables alone: it is lacking when
                // some target has a table and none lists any of the names, and the first name is
                // reported.
                if (Annotations.value(annotation, "name") instanceof List<?> names && !names.isEmpty()) {
                    if (!judgedMissing(targets,
                            local -> names.contains(local.name))) {
                        continue;
                    }
                    return new MissingLocal(String.valueOf(names.get(0)), "does not declare");
                }
                Type type = params[i];
                // An explicit index, or a parameter whose type is in the sugar ref package, is not
                // judged here.
                if (Annotations.value(annotation, "index") != null
                        || type.getDescriptor().startsWith("Lcom/llamalad7/mixinextras/sugar/ref/")) {
                    continue;
                }
                // With argsOnly the local is lacking only when no target has a parameter of
                // exactly that type.
                if (Boolean.TRUE.equals(Annotations.value(annotation, "argsOnly"))) {
                    if (targets.stream().noneMatch(m -> List.of(Type.getArgumentTypes(m.desc)).contains(type))) {
                        return new MissingLocal("of type " + type.getClassName() + " among its parameters",
                                "does not declare");
                    }
                    continue;
                }
                // By type, the local goes on to be judged only when the tables prove it missing; a
                // target without a table proves nothing.
                if (!judgedMissing(targets,
                        local -> local.desc.equals(type.getDescriptor()))) {
                    continue;
                }
                // A reference type without an ordinal may still sit in slots the table does not
                // describe, so the @At points decide; primitives and ordinal lookups are reported
                // as undeclared outright.
                String lack = Annotations.value(annotation, "ordinal") == null
                        && (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY)
                                ? lackedAtPoints(handler, type, injector, targets, owner, require, classes, ctx)
                                : "does not declare";
                // lackedAtPoints gives null when enough points resolve, and then the search goes
                // on to the next annotation.
                if (lack != null) {
                    return new MissingLocal("of type " + type.getClassName(), lack);
                }
            }
        }
        return null;
    }

    /**
     * How a local of the type is lacking at the injector's @At points: the method does not declare it, it holds
     * at too few of its points, or it holds with the other locals its handler takes at fewer points than required.
     * Null when the handler's locals resolve at enough points.
     */
    private static String lackedAtPoints(MethodNode handler, Type type, AnnotationNode injector,
            List<MethodNode> targets, ClassNode owner, int require, PreflightClasses classes, Context ctx) {
        List<AnnotationNode> slices = Annotations.list(Annotations.value(injector, "slice"));
        Type[] params = Type.getArgumentTypes(handler.desc);
        int found = 0;
        int held = 0;
        int points = 0;
        // told stays true only while every answer could be decided; one unpicked @At or
        // undecidable point turns a shortfall into the plain "does not declare".
        boolean told = true;
        boolean several = false;
        for (MethodNode target : targets) {
            // withFrames may give null, in which case no @At is picked for that target and told
            // becomes false.
            MethodNode m = classes.withFrames(owner.name, target);
            // The TreeSet merges the indices of every @At, drops duplicates and visits them in
            // order.
            Set<Integer> picked = new TreeSet<>();
            for (AnnotationNode at : Annotations.list(Annotations.value(injector, "at"))) {
                List<Integer> atPoint = m == null ? null : pickedAt(at, slices, m, ctx);
                if (atPoint == null) {
                    told = false;
                    continue;
                }
                picked.addAll(atPoint);
            }
            if (picked.isEmpty()) {
                continue;
            }
            GeneratedLocals generated = new GeneratedLocals(owner, m, classes::info);
            for (int index : picked) {
                points++;
                // count is the number of slots of the type at the point: exactly one is counted as
                // held, more than one feeds the "more than one" report.
                int count = localsOfTypeAt(type, index, generated);
                if (count == 1) {
                    held++;
                }
                several |= count > 1;
                boolean dropped = false;
                boolean untold = false;
                // Every @Local of the handler must resolve at the point, and the parameter scan
                // stops once one is known not to.
                for (int p = 0; p < params.length && !dropped; p++) {
                    for (AnnotationNode local : Annotations.ofParameter(handler, p)) {
                        if (!local.desc.equals("Lcom/llamalad7/mixinextras/sugar/Local;")) {
                            continue;
                        }
                        int resolved = resolvesAt(local, params[p], index, generated, classes.keepsLocalsPastScope);
                        dropped |= resolved == 0;
                        untold |= resolved < 0;
                    }
                }
                // A point is found only when no local is dropped and none is undecidable.
                if (!dropped && !untold) {
                    found++;
                }
                // A point whose only trouble is an undecidable local leaves the outcome untold,
                // while a known drop keeps it told.
                told &= dropped || !untold;
            }
        }
        // At least one point is needed even when require is 0; e.g. require 2 with found 1 falls
        // through to describe the lack.
        if (found >= Math.max(require, 1)) {
            return null;
        }
        if (!told || points == 0) {
            return "does not declare";
        }
        // Some point held the type alone, so the shortfall comes from the handler's other locals.
        if (held > 0) {
            return "holds, with the other locals its handler takes, at fewer of its @At points than the injector "
                    + "requires";
        }
        return several ? "has more than one of where its @At points are" : "doesn't hold where its @At points are";
    }

    /**
     * Whether one @Local parameter resolves at a point: 1 when it does, 0 when it does not, -1 when it cannot be
     * told.
     */
    private static int resolvesAt(AnnotationNode local, Type param, int point, GeneratedLocals generated, boolean kept) {
        MethodNode m = generated.method;
        // Primitive and sugar ref parameter types are not judged.
        if (param.getSort() != Type.OBJECT && param.getSort() != Type.ARRAY
                || param.getDescriptor().startsWith("Lcom/llamalad7/mixinextras/sugar/ref/")) {
            return -1;
        }
        String desc = param.getDescriptor();
        // An absent or negative ordinal or index counts as unset, -1.
        int ordinal = Annotations.value(local, "ordinal") instanceof Integer o && o >= 0 ? o : -1;
        boolean named = Annotations.value(local, "name") instanceof List<?> names && !names.isEmpty();
        int slot = Annotations.value(local, "index") instanceof Integer index && index >= 0 ? index : -1;
        if (Boolean.TRUE.equals(Annotations.value(local, "argsOnly"))) {
            // With argsOnly only a bare type or an ordinal is judged, by counting the target's
            // parameters of the type: e.g. (String, int, String) counts 2, so ordinal 1 resolves
            // and a bare type does not.
            if (!named && (slot < 0 || ordinal >= 0)) {
                long count = List.of(Type.getArgumentTypes(m.desc)).stream().filter(param::equals).count();
                return (ordinal >= 0 ? count > ordinal : count == 1L) ? 1 : 0;
            }
            return -1;
        }
        // base keeps slot 0, this, out of non-static lookups.
        int base = (m.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        if (ordinal < 0 && (named || slot >= 0)) {
            // A name or an index is looked up in the table's locals in scope at the point
            for (LocalVariableNode lv : m.localVariables) {
                if (lv.index >= base && lv.desc.equals(desc) && m.instructions.indexOf(lv.start) <= point
                        && point < m.instructions.indexOf(lv.end)
                        && (named ? ((List<?>) Annotations.value(local, "name")).contains(lv.name)
                                : lv.index == slot)) {
                    return 1;
                }
            }
            // An unmatched name does not resolve, while an unmatched index may still be held by a
            // slot outside the table, so it is untold.
            return named ? 0 : -1;
        }
        // With no table entry of the type at all, only an ordinal-free lookup is decided, by slot
        // count: one resolves, several do not, a negative count is untold.
        if (m.localVariables.stream().noneMatch(lv -> lv.desc.equals(desc))) {
            if (ordinal >= 0) {
                return -1;
            }
            int count = localsOfTypeAt(param, point, generated);
            return count < 0 ? -1 : count == 1 ? 1 : 0;
        }
        return tableLocalAt(param, ordinal, point, kept, generated);
    }

    /**
     * Whether a local of the type resolves at the point, by its ordinal or, without one, as the only slot holding
     * the type there: 1 when it does, 0 when it does not, -1 when it cannot be told.
     */
    static int tableLocalAt(Type type, int ordinal, int point, boolean kept, GeneratedLocals generated) {
        MethodNode m = generated.method;
        String desc = type.getDescriptor();
        int base = (m.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        // given are slots known to hold the type at the point; slots gathers every candidate,
        // given ones included.
        Set<Integer> given = givenAt(desc, m, point);
        // Every slot holding the type at the point: the table's, the given ones and the parameters of the type
        Set<Integer> slots = tableLocalsAt(desc, m, point, generated.owner, kept);
        // tableLocalsAt returns a new set, so adding to it here is fine.
        slots.addAll(given);
        // Parameters of the type join whether or not they are stored to, unlike in givenAt.
        int parameter = base;
        for (Type arg : Type.getArgumentTypes(m.desc)) {
            if (arg.equals(type)) {
                slots.add(parameter);
            }
            parameter += arg.getSize();
        }
        // The target's own slots that hold the type at the point
        for (int s = base; s < m.maxLocals; s++) {
            if (heldAt(type, s, point, generated)) {
                slots.add(s);
            }
        }
        if (ordinal >= 0) {
            // With an ordinal, enough given slots prove it resolves and too few candidates prove
            // it does not; e.g. ordinal 1: given {2, 3} gives 1, slots {2} gives 0, given {2} with
            // slots {2, 4} gives -1.
            return given.size() > ordinal ? 1 : slots.size() <= ordinal ? 0 : -1;
        }
        // Without an ordinal, no candidate or several candidates do not resolve.
        if (slots.size() != 1) {
            return 0;
        }
        // The single slot resolves only when it is a given one and no other slot holds the type
        return given.equals(slots) && absentAt(type, m, point, generated.owner,
                slot -> slot < base || slots.contains(slot), generated) ? 1 : -1;
    }

    /**
     * The slots holding a value of the descriptor at the point: parameters of that type the method never stores
     * to, and slots whose latest load or store since the preceding frame covers that type.
     */
    static Set<Integer> givenAt(String desc, MethodNode m, int point) {
        Set<Integer> given = new HashSet<>();
        int base = (m.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        int parameter = base;
        // A parameter of the type is given only when no instruction stores to its slot, so it
        // holds its value everywhere.
        for (Type arg : Type.getArgumentTypes(m.desc)) {
            int slot = parameter;
            parameter += arg.getSize();
            if (arg.getDescriptor().equals(desc)) {
                boolean stored = false;
                for (AbstractInsnNode insn : m.instructions) {
                    stored |= storesTo(insn, slot);
                }
                if (!stored) {
                    given.add(slot);
                }
            }
        }
        // Walking back to the preceding frame, the latest load or store of each slot decides its type
        Set<Integer> seen = new HashSet<>();
        // The walk starts at the point, clamped to the last instruction, and stops before the
        // nearest frame, where other paths may join; seen keeps only each slot's latest access.
        for (int i = Math.min(point, m.instructions.size() - 1); i >= 0
                && !(m.instructions.get(i) instanceof FrameNode); i--) {
            // Slot this and RET's return-address slot are left out.
            if (m.instructions.get(i) instanceof VarInsnNode var && var.var >= base
                    && var.getOpcode() != Opcodes.RET) {
                boolean load = var.getOpcode() >= Opcodes.ILOAD && var.getOpcode() <= Opcodes.ALOAD;
                if (!load && i == point) {
                    // A store at the point itself is not counted
                } else {
                    // A long or double store fills the next slot too, so that slot is marked seen
                    // and older accesses to it cannot claim it.
                    if (!load && (var.getOpcode() == Opcodes.LSTORE || var.getOpcode() == Opcodes.DSTORE)) {
                        seen.add(var.var + 1);
                    }
                    // A load is typed at the load itself and a store after it has run, at i + 1.
                    if (seen.add(var.var) && desc.equals(coveringType(m, load ? i : i + 1, var.var))) {
                        given.add(var.var);
                    }
                }
            }
        }
        return given;
    }

    /**
     * The slots of the descriptor that the table covers at the point, and, when locals are kept past their
     * scope, those the kept local types give there.
     */
    static Set<Integer> tableLocalsAt(String desc, MethodNode m, int point, String owner, boolean kept) {
        int base = (m.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        // A new mutable set is returned each call, which tableLocalAt relies on when adding to it.
        Set<Integer> found = new HashSet<>();
        for (LocalVariableNode lv : m.localVariables) {
            // Entries count when their [start, end) instruction range contains the point, with
            // this excluded by base.
            if (lv.index >= base && lv.desc.equals(desc) && m.instructions.indexOf(lv.start) <= point
                    && point < m.instructions.indexOf(lv.end)) {
                found.add(lv.index);
            }
        }
        if (kept) {
            // When locals are kept past their scope, keptLocalTypes gives one descriptor per slot
            // at the point, read from base up.
            String[] types = keptLocalTypes(m, owner, point);
            for (int slot = base; slot < types.length; slot++) {
                if (desc.equals(types[slot])) {
                    found.add(slot);
                }
            }
        }
        return found;
    }

    private Ambiguity ambiguousLocal(ClassNode mixin, MethodNode handler, AnnotationNode injector,
            List<MethodNode> targets, String owner, Context ctx) {
        List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
        if (ats.size() != 1) {
            // Only a single @At point is judged
            return null;
        }
        AnnotationNode at = ats.get(0);
        // The @At value is compared case-insensitively; a non-String value matches none of the
        // accepted points.
        String point = Annotations.value(at, "value") instanceof String text
                ? text.toUpperCase(Locale.ROOT) : "";
        // Only INVOKE, INVOKE_ASSIGN, FIELD and NEW with a String target are judged: a different
        // point or a missing target both return null.
        if (!point.equals("INVOKE") && !point.equals("INVOKE_ASSIGN") && !point.equals("FIELD")
                && !point.equals("NEW")
                || !(Annotations.value(at, "target") instanceof String raw)) {
            return null;
        }
        MemberRef ref = MemberRef.parse(ctx.resolve(raw));
        if (ref.fuzzy()) {
            // A fuzzy target may match more than one member
            return null;
        }
        // Only @Local parameters with no name, index, ordinal or argsOnly, and not of a sugar ref
        // type, are looked up by type.
        List<Type> byType = new ArrayList<>();
        Type[] params = Type.getArgumentTypes(handler.desc);
        for (int p = 0; p < params.length; p++) {
            for (AnnotationNode local : Annotations.ofParameter(handler, p)) {
                if (local.desc.equals("Lcom/llamalad7/mixinextras/sugar/Local;")
                        && Annotations.value(local, "name") == null
                        && Annotations.value(local, "index") == null
                        && Annotations.value(local, "ordinal") == null
                        && !Boolean.TRUE.equals(Annotations.value(local, "argsOnly"))
                        && !params[p].getDescriptor().startsWith("Lcom/llamalad7/mixinextras/sugar/ref/")) {
                    byType.add(params[p]);
                }
            }
        }
        // When the injector modifies a local by type and the mixin does not overwrite the targets,
        // the handler's return type is looked up by type too, appended last so its index tells it
        // apart.
        boolean modifiesByType = LocalRepairs.modifiesByType(injector, targets)
                && !PreflightAsm.overwrites(mixin, targets);
        if (modifiesByType) {
            byType.add(Type.getReturnType(handler.desc));
        }
        for (int t = 0; t < byType.size(); t++) {
            String type = byType.get(t).getDescriptor();
            boolean ambiguous = false;
            boolean ambiguousInScope = false;
            for (MethodNode target : targets) {
                if (target.localVariables == null || target.localVariables.isEmpty()) {
                    // Without the table nothing is known about what is in scope at the point
                    return null;
                }
                // With locals kept past scope the framed copy is read when withFrames gives one,
                // and otherwise the target itself.
                MethodNode framed = keepsLocalsPastScope ? classes.withFrames(owner, target) : null;
                MethodNode m = framed != null ? framed : target;
                List<Integer> points = LocalRepairs.mixinPoints(injector, m, ctx);
                // A target whose points cannot be picked abandons the whole judgement.
                if (points == null) {
                    return null;
                }
                for (int i : points) {
                    // One count uses the table alone and the other also kept locals when a framed
                    // copy is read; a count above 1 at any point of any target marks ambiguity.
                    ambiguousInScope |= tableLocalsAt(type, m, i, owner, false).size() > 1;
                    ambiguous |= tableLocalsAt(type, m, i, owner, framed != null).size() > 1;
                }
            }
            if (ambiguous) {
                // kept is true when the table alone was never ambiguous, so only kept locals make
                // it so; modified is true for the appended return type.
                return new Ambiguity(byType.get(t).getClassName(), !ambiguousInScope,
                        modifiesByType && t == byType.size() - 1);
            }
        }
        return null;
    }

    /**
     * An ambiguous by-type local: its class name, whether only kept locals make it ambiguous, and
     * whether it is the modified return value.
     */
    private record Ambiguity(String type, boolean kept, boolean modified) {
    }

    /**
     * Whether some target has a local variable table and no target's table holds a wanted local. False when no
     * target has a table.
     */
    private static boolean judgedMissing(List<MethodNode> targets, Predicate<LocalVariableNode> wanted) {
        boolean judged = false;
        for (MethodNode m : targets) {
            if (m.localVariables == null || m.localVariables.isEmpty()) {
                // Without the table nothing is known about its locals
                continue;
            }
            // At least one table exists, so a verdict of missing becomes possible.
            judged = true;
            for (LocalVariableNode local : m.localVariables) {
                if (wanted.test(local)) {
                    // Any table holding a wanted local settles that it is not missing.
                    return false;
                }
            }
        }
        return judged;
    }

}

/*
 * Pre-checks mixin classes as ASM tree nodes against their target classes and target methods, to
 * find injectors that would fail or misbehave once applied. Each check takes a handler, its
 * injector annotation and the resolved target methods. When it cannot reach a firm answer it
 * returns a neutral value: null, -1, or true for the signature checks. When it can, it returns a
 * reason text, a type name or a number. Mapped names go through Context.resolve, and injection
 * points are counted or located through InjectionPoints.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class MixinPreflight extends PreflightPart {

    private String platformFieldReplaced(ClassNode mixin, ClassNode target, Context ctx) {
        MethodNode targetInit = PreflightAsm.declared(target, "<clinit>", "()V");
        // Both classes need a static initializer; without one on either side there is no pair of
        // competing assignments to compare.
        if (PreflightAsm.declared(mixin, "<clinit>", "()V") == null || targetInit == null || targetInit.instructions == null) {
            return null;
        }
        Map<String, String> shadows = new HashMap<>();
        for (FieldNode field : mixin.fields) {
            if ((field.access & Opcodes.ACC_STATIC) == 0
                    || Annotations.find(field, "Lorg/spongepowered/asm/mixin/Shadow;") == null
                    || Annotations.find(field, "Lorg/spongepowered/asm/mixin/Mutable;") == null)
                continue;
            // The key is the mixin's own name and descriptor, because that is what its PUTSTATIC
            // instructions reference. The value is the resolved target name, which falls back to
            // the declared name through nameOr.
            shadows.put(field.name + ":" + field.desc, MemberRef.parse(ctx.resolve(field.name)).nameOr(field.name));
        }
        if (shadows.isEmpty()) return null;
        // The instructions come from a fresh read of the mixin class through modClasses rather
        // than from the passed node; if the class cannot be read, the check gives null.
        ClassNode code = modClasses.readNode(mixin.name, ClassReader.SKIP_FRAMES);
        MethodNode init = code == null ? null : PreflightAsm.declared(code, "<clinit>", "()V");
        if (init == null || init.instructions == null) return null;
        // Only stores owned by the mixin class itself count, and the first one whose target value
        // is platform code wins, in initializer order.
        for (AbstractInsnNode insn : init.instructions) {
            if (!(insn instanceof FieldInsnNode put) || put.getOpcode() != Opcodes.PUTSTATIC
                    || !put.owner.equals(mixin.name)) continue;
            String name = shadows.get(put.name + ":" + put.desc);
            String source = name == null ? null : platformValue(targetInit, target.name, name, put.desc);
            if (source != null) return name + ", which is " + source;
        }
        return null;
    }

    /**
     * Looks for a PUTSTATIC to owner.name:desc in the given initializer and names the instruction
     * that pushed the stored value. Only INVOKESTATIC and GETSTATIC producers are recognised, and
     * only when they are platform code.
     */
    private static String platformValue(MethodNode init, String owner, String name, String desc) {
        for (AbstractInsnNode insn : init.instructions) {
            if (!(insn instanceof FieldInsnNode put) || put.getOpcode() != Opcodes.PUTSTATIC
                    || !put.owner.equals(owner) || !put.name.equals(name) || !put.desc.equals(desc)) continue;
            // Labels, line numbers and frames report opcode -1, so the walk steps back over them
            // to reach the real producer of the value.
            AbstractInsnNode value = put.getPrevious();
            while (value != null && value.getOpcode() < 0) value = value.getPrevious();
            String from = value instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESTATIC
                    ? call.owner + "." + call.name
                    : value instanceof FieldInsnNode get && get.getOpcode() == Opcodes.GETSTATIC
                            ? get.owner + "." + get.name : null;
            // A non-platform or unrecognised producer does not end the search, because a later
            // store to the same field may still qualify.
            if (from == null || !MixinNames.isPlatformCode(from)) continue;
            // Drops the package and turns nested-class separators into dots, e.g.
            // "pkg/Holder$Inner.VALUE" becomes "Holder.Inner.VALUE".
            return from.substring(from.lastIndexOf('/') + 1).replace('$', '.');
        }
        return null;
    }

    private static void checkWildcardPoints(MethodNode handler, AnnotationNode ann, int require,
            List<AnnotationNode> slices, String injectorName, List<MethodNode> methods, ClassNode target, Context ctx) {
        // A require below 1 sets no minimum, so there is nothing to check.
        if (require < 1) return;
        int injections = 0;
        List<String> points = new ArrayList<>();
        for (AnnotationNode at : Annotations.list(Annotations.value(ann, "at"))) {
            // The point name is upper-cased with Locale.ROOT, so "invoke" and "INVOKE" are treated
            // alike; a missing value becomes "".
            String point = Annotations.value(at, "value") instanceof String v ? v.toUpperCase(Locale.ROOT) : "";
            String rawTarget = Annotations.value(at, "target") instanceof String t ? ctx.resolve(t) : null;
            int ordinal = Annotations.value(at, "ordinal") instanceof Integer i ? i : -1;
            int opcode = Annotations.value(at, "opcode") instanceof Integer i ? i : -1;
            AnnotationNode slice = InjectionPoints.sliceFor(at, slices);
            for (MethodNode m : methods) {
                int n = InjectionPoints.count(point, rawTarget, ordinal, opcode,
                        slice == null ? InjectionPoints.Range.ALL : InjectionPoints.sliceRange(slice, m, ctx), m);
                // A negative count means the point could not be evaluated for that method, and the
                // whole check is abandoned instead of reporting a false shortfall.
                if (n < 0) return;
                injections += n;
            }
            // The summary shows point, target and ordinal only; opcode and slice are counted but
            // not printed.
            points.add("@At(\"" + point + "\""
                    + (rawTarget != null ? ", target=\"" + rawTarget + "\"" : "")
                    + (ordinal >= 0 ? ", ordinal=" + ordinal : "") + ")");
        }
        if (points.isEmpty() || injections >= require) return;
        ctx.injector(handler, require,
                injectorName + " " + handler.name + " selects the methods of " + target.name.replace('/', '.')
                        + " by \"*\" and applies " + injections + " time(s) where it requires " + require + ": "
                        + String.join(", ", points) + " occurs "
                        + (injections == 0 ? "in none of them" : "that often in them"),
                ctx.changer(true) + " changed the code it hooks; the mod needs an update or this mixin must be skipped.");
    }

    /**
     * Gives the local slot that an argument-modifying injector writes, or -1 when this cannot be
     * pinned down. Slots start at 1 for instance methods, because of this, and long and double
     * take two. E.g. instance (IJI)V with an int handler arg gives matching [1, 4]: ordinal 1
     * picks 4, and no ordinal is ambiguous, so -1.
     */
    private static int modifiedSlot(MethodNode handler, AnnotationNode injector, MethodNode method) {
        Type[] handlerArgs = Type.getArgumentTypes(handler.desc);
        if (handlerArgs.length == 0) return -1;
        // A name selector makes the slot undecidable here, even when an index is also given.
        if (Annotations.value(injector, "name") != null) return -1;
        if (Annotations.value(injector, "index") instanceof Integer index && index >= 0) return index;
        if (!Boolean.TRUE.equals(Annotations.value(injector, "argsOnly"))) return -1;
        int ordinal = Annotations.value(injector, "ordinal") instanceof Integer o ? o : -1;
        int slot = (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        List<Integer> matching = new ArrayList<>();
        for (Type arg : Type.getArgumentTypes(method.desc)) {
            if (arg.equals(handlerArgs[0])) matching.add(slot);
            slot += arg.getSize();
        }
        if (ordinal >= 0) return ordinal < matching.size() ? matching.get(ordinal) : -1;
        return matching.size() == 1 ? matching.get(0) : -1;
    }

    /**
     * Returns false only when the handler ends in a CallbackInfo, has leading parameters, and
     * those parameters equal the full parameter list of no target. Every undecidable case answers
     * true.
     */
    private static boolean acceptsCallbackSignature(MethodNode handler, AnnotationNode inject,
            List<MethodNode> targets) {
        if (Annotations.value(inject, "locals") != null) return true;
        List<Type> args = PreflightAsm.handlerArgs(handler);
        if (args == null) return true;
        if (args.isEmpty() || !PreflightAsm.isCallbackInfo(args.get(args.size() - 1))) return true;
        if (args.size() == 1) return true;
        List<Type> wanted = args.subList(0, args.size() - 1);
        for (MethodNode target : targets) {
            if (List.of(Type.getArgumentTypes(target.desc)).equals(wanted)) return true;
        }
        return false;
    }

    /**
     * True when the injector asks for locals on a single target, and the handler captures
     * something past target params + CallbackInfo. The target must have no locals beyond its
     * arguments, its point must be found, and the mixin must lack a plain overload.
     */
    private static boolean capturesWithoutLocals(ClassNode mixin, MethodNode handler, AnnotationNode inject,
            List<MethodNode> targets, Context ctx) {
        if (Annotations.value(inject, "locals") == null || targets.size() != 1) return false;
        MethodNode target = targets.get(0);
        Type[] own = Type.getArgumentTypes(target.desc);
        List<Type> args = PreflightAsm.handlerArgs(handler);
        if (args == null || args.size() <= own.length + 1
                || !PreflightAsm.isCallbackInfo(args.get(own.length))) return false;
        // maxLocals not above the first local slot means the method has no slot past its
        // arguments, so there is nothing to capture.
        if (target.maxLocals > OverloadRepairs.firstLocalSlot(target)) return false;
        List<AnnotationNode> ats = Annotations.list(Annotations.value(inject, "at"));
        if (ats.isEmpty() || InjectionPoints.pointsIn(ats,
                Annotations.list(Annotations.value(inject, "slice")), target, ctx) != InjectionPoints.Verdict.FOUND)
            return false;
        // Builds the descriptor the handler would have without captures. E.g. target
        // (ILjava/lang/String;)V gives (ILjava/lang/String;<CallbackInfo>)V.
        Type[] plain = Arrays.copyOf(own, own.length + 1);
        plain[own.length] = args.get(own.length);
        String surrogate = Type.getMethodDescriptor(Type.VOID_TYPE, plain);
        return mixin.methods.stream().noneMatch(m -> m.name.equals(handler.name) && m.desc.equals(surrogate));
    }

    /**
     * The first handler argument is the modified value, and the remaining ones must be a leading
     * prefix of every target's parameters. The ModifyConstant instanceof form (Object, Class, ...)
     * shifts captures to start at index 2.
     */
    private static boolean acceptsModifierSignature(MethodNode handler, AnnotationNode injector,
            List<MethodNode> targets) {
        List<Type> args = PreflightAsm.handlerArgs(handler);
        if (args == null || args.size() <= 1) return true;
        Type object = Type.getType(Object.class);
        Type type = Type.getType(Class.class);
        boolean instanceOf = injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyConstant;")
                && args.get(0).equals(object) && args.get(1).equals(type)
                && Annotations.list(Annotations.value(injector, "constant")).stream()
                        .anyMatch(c -> Annotations.value(c, "classValue") != null);
        Type result = Type.getReturnType(handler.desc);
        // The instanceof form must return boolean or Class; any other return type fails at once.
        if (instanceOf && !result.equals(Type.BOOLEAN_TYPE) && !result.equals(type)) return false;
        List<Type> captured = args.subList(instanceOf ? 2 : 1, args.size());
        return targets.stream().allMatch(target -> {
            List<Type> params = List.of(Type.getArgumentTypes(target.desc));
            return captured.size() <= params.size()
                    && params.subList(0, captured.size()).equals(captured);
        });
    }

    /**
     * For a ModifyConstant without slices, reports the first class-literal constant whose matched
     * instruction Mixin rejects for this handler shape, else null.
     */
    private static String refusedClassConstant(MethodNode handler, AnnotationNode injector, List<MethodNode> targets) {
        List<Type> args = PreflightAsm.handlerArgs(handler);
        if (args == null
                || !injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyConstant;")
                || Annotations.value(injector, "slice") != null) return null;
        boolean instanceOf = args.size() >= 2 && args.get(0).equals(Type.getType(Object.class))
                && args.get(1).equals(Type.getType(Class.class));
        for (AnnotationNode constant : Annotations.list(Annotations.value(injector, "constant"))) {
            if (!(Annotations.value(constant, "classValue") instanceof Type type)
                    || Annotations.value(constant, "slice") != null) continue;
            int ordinal = Annotations.value(constant, "ordinal") instanceof Integer n ? n : -1;
            for (MethodNode target : targets) {
                List<AbstractInsnNode> found = InjectionPoints.constantInsns(constant, target);
                for (int i = 0; i < found.size(); i++) {
                    int op = found.get(i).getOpcode();
                    // With an ordinal, only that position among the found instructions is judged.
                    // A CHECKCAST is always refused, while INSTANCEOF and LDC depend on whether
                    // the handler takes (Object, Class).
                    String why = ordinal >= 0 && i != ordinal ? null
                            : op == Opcodes.CHECKCAST ? "a cast there, which Mixin's @ModifyConstant refuses"
                            : op == Opcodes.INSTANCEOF && !instanceOf
                                    ? "an instanceof there, whose handler Mixin requires to take the object and the class"
                            : op == Opcodes.LDC && instanceOf
                                    ? "a class literal there, whose handler Mixin requires to take the class, not the object and the class" : null;
                    if (why != null) return "the constant " + type.getClassName() + ".class (ordinal " + i
                            + ") of " + target.name + target.desc + ", " + why;
                }
            }
        }
        return null;
    }

    /**
     * For an argsOnly ModifyVariable with no explicit name or index, describes the argument that
     * no target can supply, or null if some target has it.
     */
    static String unmatchedArgument(MethodNode handler, AnnotationNode injector, List<MethodNode> targets) {
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyVariable;")
                || targets.isEmpty()
                || !Boolean.TRUE.equals(Annotations.value(injector, "argsOnly"))
                || Annotations.value(injector, "name") != null
                || (Annotations.value(injector, "index") instanceof Integer index && index >= 0)
                || Boolean.TRUE.equals(Annotations.value(injector, "print"))) return null;
        Type type = Type.getReturnType(handler.desc);
        if (type.getSort() == Type.VOID) return null;
        int ordinal = Annotations.value(injector, "ordinal") instanceof Integer o ? o : -1;
        for (MethodNode m : targets) {
            long count = List.of(Type.getArgumentTypes(m.desc)).stream().filter(type::equals).count();
            // With an ordinal, the type must occur more than ordinal times; without one, exactly
            // once. E.g. (II)V with int: no ordinal is ambiguous, and ordinal 1 matches.
            if (ordinal >= 0 ? count > ordinal : count == 1) return null;
        }
        return ordinal >= 0 ? "argument " + ordinal + " among those of type " + type.getClassName()
                : "the only argument of type " + type.getClassName();
    }

    /**
     * Returns the handler's reference type only when every target provably lacks any local of that
     * type. A single uncertain target yields null.
     */
    static String absentLocalType(MethodNode handler, AnnotationNode injector, List<MethodNode> targets,
            String owner) {
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyVariable;")
                || targets.isEmpty()
                || Boolean.TRUE.equals(Annotations.value(injector, "argsOnly"))
                || Annotations.value(injector, "name") != null
                || (Annotations.value(injector, "index") instanceof Integer index && index >= 0)
                || Boolean.TRUE.equals(Annotations.value(injector, "print"))) return null;
        Type type = Type.getReturnType(handler.desc);
        // Primitive returns are skipped because the scan below only follows ASTORE.
        if (type.getSort() != Type.OBJECT && type.getSort() != Type.ARRAY) return null;
        for (MethodNode m : targets)
            if (!noLocalOfType(type, m, owner)) return null;
        return type.getClassName();
    }

    /**
     * Whether the method has no argument, debug local or stored local of exactly this type. A catch handler shared
     * by blocks of different exception types is mapped to null, and any uncertain or conflicting store answers false.
     */
    static boolean noLocalOfType(Type type, MethodNode method, String owner) {
        // Without instructions or a debug local table, absence cannot be shown, so the answer is
        // false.
        if (method.instructions == null || method.instructions.size() == 0
                || method.localVariables == null || method.localVariables.isEmpty()) return false;
        if (List.of(Type.getArgumentTypes(method.desc)).contains(type)) return false;
        for (LocalVariableNode local : method.localVariables)
            if (local.desc.equals(type.getDescriptor())) return false;
        Map<AbstractInsnNode, String> handlers = new HashMap<>();
        for (TryCatchBlockNode block : method.tryCatchBlocks) {
            // A null catch type covers any throwable and is recorded as Throwable.
            String caught = block.type == null ? "java/lang/Throwable" : block.type;
            // containsKey is needed because a conflicting handler is stored as null, so put's
            // return value alone could not tell "unseen" from "conflict". Once nulled, an entry
            // stays null.
            String previous = handlers.containsKey(block.handler) ? handlers.get(block.handler)
                    : handlers.put(block.handler, caught);
            if (previous != null && !previous.equals(caught)) handlers.put(block.handler, null);
        }
        boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        // argSlots counts this plus argument sizes; storedType receives it along with the handler
        // map.
        int argSlots = isStatic ? 0 : 1;
        for (Type arg : Type.getArgumentTypes(method.desc)) {
            argSlots += arg.getSize();
        }
        Map<Integer, Type> slotTypes = new HashMap<>();
        for (int i = 0; i < method.instructions.size(); i++) {
            AbstractInsnNode insn = method.instructions.get(i);
            if (insn.getOpcode() == Opcodes.ASTORE) {
                int slot = ((VarInsnNode) insn).var;
                Type stored = storedType(method, i, owner, isStatic, argSlots, handlers);
                // An unknown stored type ends the proof at once, as does a store of the sought
                // type itself.
                if (stored == null || stored.equals(type)) return false;
                if (stored.getSort() != Type.VOID) {
                    // One slot holding two different stored types makes the picture unreliable, so
                    // the answer is false.
                    Type before = slotTypes.putIfAbsent(slot, stored);
                    if (before != null && !before.equals(stored)) return false;
                }
            }
        }
        return true;
    }

    static String absentLocalTypeAtPoints(MethodNode handler, AnnotationNode injector, List<MethodNode> targets,
            String owner, Context ctx) {
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyVariable;")
                || targets.isEmpty()
                || Boolean.TRUE.equals(Annotations.value(injector, "argsOnly"))
                || Annotations.value(injector, "name") != null
                || (Annotations.value(injector, "index") instanceof Integer index && index >= 0)
                || Boolean.TRUE.equals(Annotations.value(injector, "print"))) return null;
        Type type = Type.getReturnType(handler.desc);
        if (type.getSort() != Type.OBJECT && type.getSort() != Type.ARRAY) return null;
        // Without an explicit ordinal, one absent point is enough to report. With an ordinal, at
        // least one point must be evaluated and all of them must be absent.
        boolean implicit = !(Annotations.value(injector, "ordinal") instanceof Integer o && o >= 0);
        List<AnnotationNode> slices = Annotations.list(Annotations.value(injector, "slice"));
        boolean anyAbsent = false;
        boolean allAbsent = true;
        boolean anyPoint = false;
        for (AnnotationNode at : Annotations.list(Annotations.value(injector, "at"))) {
            for (MethodNode m : targets) {
                List<Integer> picked = pickedAt(at, slices, m, ctx);
                if (picked == null) {
                    allAbsent = false;
                    continue;
                }
                for (int index : picked) {
                    anyPoint = true;
                    if (absentAt(type, m, index, owner)) anyAbsent = true;
                    else allAbsent = false;
                }
            }
        }
        return (implicit ? anyAbsent : anyPoint && allAbsent) ? type.getClassName() : null;
    }

    private static List<Integer> pickedAt(AnnotationNode at, List<AnnotationNode> slices,
            MethodNode m, Context ctx) {
        String point = Annotations.value(at, "value") instanceof String v ? v.toUpperCase(Locale.ROOT) : "";
        String rawTarget = Annotations.value(at, "target") instanceof String t ? t : null;
        // ASM keeps an enum value as a {descriptor, constant} pair, so shift[1] is the shift name.
        // Any shift other than NONE, or a nonzero by, disqualifies the point.
        boolean shifted = Annotations.value(at, "shift") instanceof String[] shift
                && (shift.length == 2 && !shift[1].equals("NONE"))
                || Annotations.value(at, "by") instanceof Integer by && by != 0;
        if ((!point.equals("INVOKE") && !point.equals("FIELD")) || rawTarget == null || shifted
                || m.instructions == null || m.localVariables == null || m.localVariables.isEmpty()) return null;
        AnnotationNode slice = InjectionPoints.sliceFor(at, slices);
        return InjectionPoints.indexes(point, ctx.resolve(rawTarget),
                Annotations.value(at, "ordinal") instanceof Integer n ? n : -1,
                Annotations.value(at, "opcode") instanceof Integer n ? n : -1,
                slice == null ? InjectionPoints.Range.ALL : InjectionPoints.sliceRange(slice, m, ctx), m);
    }

    /**
     * For a narrow-int ModifyVariable with an explicit ordinal, returns the largest
     * narrowLocalsAtMost bound over all picked instructions. It does so only when no bound exceeds
     * the ordinal, else -1. E.g. ordinal 2 with bounds 1 and 2 yields 2, and a bound of 3 anywhere
     * yields -1.
     */
    static int ordinalBeyondLocals(MethodNode handler, AnnotationNode injector, List<MethodNode> targets,
            Context ctx) {
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyVariable;")
                || targets.isEmpty()
                || Boolean.TRUE.equals(Annotations.value(injector, "argsOnly"))
                || Annotations.value(injector, "name") != null
                || (Annotations.value(injector, "index") instanceof Integer index && index >= 0)
                || Boolean.TRUE.equals(Annotations.value(injector, "print"))
                || !(Annotations.value(injector, "ordinal") instanceof Integer ordinal) || ordinal < 0) return -1;
        Type type = Type.getReturnType(handler.desc);
        // Only boolean, byte, char and short handler types take part; every other type returns -1.
        if (!List.of(Type.BOOLEAN, Type.BYTE, Type.CHAR, Type.SHORT).contains(type.getSort())) return -1;
        List<AnnotationNode> slices = Annotations.list(Annotations.value(injector, "slice"));
        int most = -1;
        for (AnnotationNode at : Annotations.list(Annotations.value(injector, "at"))) {
            String point = Annotations.value(at, "value") instanceof String v ? v.toUpperCase(Locale.ROOT) : "";
            String rawTarget = Annotations.value(at, "target") instanceof String t ? t : null;
            boolean shifted = Annotations.value(at, "shift") instanceof String[] shift
                    && (shift.length == 2 && !shift[1].equals("NONE"))
                    || Annotations.value(at, "by") instanceof Integer by && by != 0;
            if ((!point.equals("INVOKE") && !point.equals("FIELD")) || rawTarget == null || shifted) return -1;
            AnnotationNode slice = InjectionPoints.sliceFor(at, slices);
            for (MethodNode m : targets) {
                if (m.instructions == null || m.localVariables == null || m.localVariables.isEmpty()) return -1;
                InjectionPoints.Range range = slice == null ? InjectionPoints.Range.ALL
                        : InjectionPoints.sliceRange(slice, m, ctx);
                // Unlike absentLocalTypeAtPoints, any point or slice that cannot be evaluated
                // abandons the whole check with -1.
                List<Integer> picked = range == InjectionPoints.Range.UNEVALUATED ? null
                        : InjectionPoints.indexes(point, ctx.resolve(rawTarget),
                                Annotations.value(at, "ordinal") instanceof Integer n ? n : -1,
                                Annotations.value(at, "opcode") instanceof Integer n ? n : -1, range, m);
                if (picked == null) return -1;
                for (int index : picked) {
                    int found = narrowLocalsAtMost(type, m, index);
                    if (found > ordinal) return -1;
                    most = Math.max(most, found);
                }
            }
        }
        return most;
    }

}

/*
 * Checks and rewrites Mixin injector annotations whose targets are constructors, using where each
 * constructor makes its super() or this() call. beforeDelegateRejected only reports a point that
 * lands at or before that call. constructorPointRepairs and handoffRepairs change the
 * AnnotationNodes in place and return one sentence for each change. The instance methods read
 * constructorInjects, loader and handsOffConstructorArguments from the PreflightPart base.
 * handoffRepairs retargets an @Inject from a forwarding constructor to its this() delegate and
 * adds a bridge. It then runs constructorPointRepairs on the retargeted injector, so a moved point
 * can be repaired as well.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Constructor-point preflight: unsafe points, after-delegate repairs, and handoff repairs. */
final class ConstructorRepairs extends PreflightPart {

    ConstructorRepairs(PreflightClasses classes) { super(classes); }

    /**
     * Keyed by injector annotation descriptor: only these three injector kinds are checked against
     * the delegating call, and each only for the listed point names.
     */
    private static final Map<String, Set<String>> STATIC_BEFORE_DELEGATE = Map.of(
            "Lorg/spongepowered/asm/mixin/injection/ModifyArg;", Set.of("INVOKE"),
            "Lorg/spongepowered/asm/mixin/injection/ModifyArgs;", Set.of("INVOKE"),
            "Lorg/spongepowered/asm/mixin/injection/Redirect;", Set.of("INVOKE", "FIELD"));

    /** The injection point of a non-static handler's injector that picks an instruction at or before
     *  a matched constructor's delegating call; else null. */
    static String beforeDelegateRejected(MethodNode handler, AnnotationNode injector, ClassNode owner,
            List<MethodNode> matched, MixinPreflight.Context ctx) {
        // A null set means the injector kind is not checked at all.
        Set<String> points = STATIC_BEFORE_DELEGATE.get(injector.desc);
        // Static handlers are skipped, and so are selections that match no constructor.
        if (points == null || (handler.access & Opcodes.ACC_STATIC) != 0
                || matched.stream().noneMatch(m -> m.name.equals("<init>")))
            return null;
        List<AnnotationNode> slices = Annotations.list(Annotations.value(injector, "slice"));
        for (AnnotationNode at : Annotations.list(Annotations.value(injector, "at"))) {
            String point = InjectionPoints.pointOf(at);
            if (!points.contains(point)) continue;
            // The target is resolved through ctx only when it is a String; otherwise the point
            // matches without a target.
            String target = Annotations.value(at, "target") instanceof String t ? ctx.resolve(t) : null;
            int ordinal = InjectionPoints.ordinalOf(at);
            int opcode = InjectionPoints.opcodeOf(at);
            // Each @At gets its own slice, picked from the injector's slice list; without one the
            // whole method is searched.
            AnnotationNode slice = InjectionPoints.sliceFor(at, slices);
            for (MethodNode m : matched) {
                if (!m.name.equals("<init>")) continue;
                // A constructor with no super()/this() call gives -1, which leaves picked null, so
                // that constructor never causes a rejection.
                int delegate = delegateCall(m, owner);
                List<Integer> picked = delegate < 0 ? null : InjectionPoints.indexes(point, target, ordinal, opcode,
                        slice == null ? InjectionPoints.Range.ALL : InjectionPoints.sliceRange(slice, m, ctx), m);
                // For example, with the delegating call at index 5, a picked index of 3 or 5
                // rejects, but 6 does not. The first point kind found is returned.
                if (picked != null && picked.stream().anyMatch(i -> i <= delegate)) return point;
            }
        }
        return null;
    }

    /**
     * Points that inject at a method's exits; atEndOnly tests the same two names directly.
     */
    static final Set<String> RETURN_POINTS = Set.of("RETURN", "TAIL");

    /** Points that name an instruction to inject at. */
    private static final Set<String> PLACED_POINTS =
            Set.of("INVOKE", "INVOKE_ASSIGN", "INVOKE_STRING", "FIELD", "NEW");

    /**
     * Constructor points of an @Inject that Fabric's Mixin takes but the loader's rejects, repaired in
     * place: a head point of constructors that all delegate is marked unsafe, and a placed point
     * shifted to a position after the super() call is marked unsafe, or moved to a Fabricated
     * constructor point when constructors take injections at returns only.
     */
    List<String> constructorPointRepairs(MethodNode handler, AnnotationNode injector,
            List<ClassNode> targets, MixinPreflight.Context ctx) {
        // In AFTER_DELEGATE mode nothing needs repair, and only plain @Inject injectors are ever
        // rewritten.
        if (constructorInjects == MixinPreflight.ConstructorInjects.AFTER_DELEGATE
                || !injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")) return List.of();
        boolean returnsOnly = constructorInjects == MixinPreflight.ConstructorInjects.RETURNS_ONLY;
        // In returns-only mode a cancellable @Inject is left untouched, so none of its points is
        // moved.
        if (returnsOnly && Boolean.TRUE.equals(Annotations.value(injector, "cancellable"))) return List.of();
        List<AnnotationNode> slices = Annotations.list(Annotations.value(injector, "slice"));
        List<String> changed = new ArrayList<>();
        for (AnnotationNode at : Annotations.list(Annotations.value(injector, "at"))) {
            String point = InjectionPoints.pointOf(at);
            // A null shift means the shift component could not be read as an enum value; such
            // points are skipped below.
            Integer shift = shift(at);
            // Points already marked unsafe are skipped, so running this again adds no second
            // marking or message.
            if (Boolean.TRUE.equals(Annotations.value(at, "unsafe"))) continue;
            // a constructor head, or HEAD with a static handler
            if (!returnsOnly && (point.equals("CTOR_HEAD")
                    || (point.equals("HEAD") && (handler.access & Opcodes.ACC_STATIC) != 0))) {
                // A null result means some selected constructor lacks a delegating call, or none
                // is selected; the point is then left as it is.
                String where = constructorsDelegating(injector, targets, ctx);
                if (where == null) continue;
                Annotations.put(at, "unsafe", true);
                changed.add("the constructor of " + where + " at @At(\"" + point + "\")"
                        + (point.equals("HEAD") ? ", before its super() call, with a static handler" : "")
                        + ", which " + loader + "'s Mixin takes only at a point marked unsafe; it is so marked, as Fabric's Mixin takes it");
                continue;
            }
            // Only points that name an instruction and have a readable shift are checked against
            // the delegating call.
            if (!PLACED_POINTS.contains(point) || shift == null) continue;
            String target = Annotations.value(at, "target") instanceof String t ? ctx.resolve(t) : null;
            int ordinal = InjectionPoints.ordinalOf(at);
            int opcode = InjectionPoints.opcodeOf(at);
            AnnotationNode slice = InjectionPoints.sliceFor(at, slices);
            // afterDelegate starts true and is AND-ed for every found index, so a single
            // constructor or index that fails leaves the point unchanged.
            boolean picked = false, afterDelegate = true;
            String where = null;
            for (ClassNode t : targets)
                for (MethodNode m : PreflightAsm.selectedMethods(injector, t, ctx)) {
                    if (!m.name.equals("<init>")) continue;
                    int delegate = delegateCall(m, t);
                    InjectionPoints.Range range = slice == null ? InjectionPoints.Range.ALL
                            : InjectionPoints.sliceRange(slice, m, ctx);
                    List<Integer> found = InjectionPoints.indexes(point, target, ordinal, opcode, range, m);
                    // A selected constructor with no delegating call, or one where the point finds
                    // nothing, blocks the repair for every target.
                    if (delegate < 0 || found == null) {
                        afterDelegate = false;
                        continue;
                    }
                    for (int i : found) {
                        picked = true;
                        // For example, with the call at index 4 and a match at index 4, AFTER
                        // gives 5 (after the call) and BEFORE gives 3 (not after it). The shifted
                        // index must also stay inside the instruction list.
                        afterDelegate &= i + shift > delegate && i + shift < m.instructions.size();
                    }
                    where = t.name.replace('/', '.');
                }
            // Repair only when at least one index was found and every shifted index falls after
            // the delegating call.
            if (!picked || !afterDelegate) continue;
            String described = "the constructor of " + where + " at @At(\"" + point + "\""
                    + (target != null ? ", target=\"" + target + "\"" : "")
                    + ") after its super() call, which " + loader + "'s Mixin takes only at ";
            if (returnsOnly) {
                // Rewrites the @At as the constructor marker, carrying the original point and
                // shift as args so the placement can be rebuilt later.
                toConstructorPoint(at, point, shift);
                changed.add(described + "a return; Fabricated's injection point stands for it there, which "
                        + loader + "'s Mixin takes anywhere after that call, as Fabric's Mixin takes it");
            } else {
                Annotations.put(at, "unsafe", true);
                changed.add(described + "a point marked unsafe; it is so marked, as Fabric's Mixin takes it");
            }
        }
        return changed;
    }

    /**
     * An instance handler of a plain @Inject whose points miss its one constructor, but hit the
     * constructor that one only calls, is pointed at that other constructor and given a bridge that
     * hands it the arguments the first was called with - only when the handler takes exactly the
     * first constructor's parameters followed by a CallbackInfo.
     */
    List<String> handoffRepairs(ClassNode mixin, MethodNode handler, AnnotationNode injector,
            ClassNode target, MixinPreflight.Context ctx, List<MethodNode> bridges) {
        // Only an instance handler of a plain, non-cancellable @Inject in a class mixin qualifies.
        // It must have no locals, no slices and exactly one method selector given as a String.
        if (!handsOffConstructorArguments || !injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                || (handler.access & Opcodes.ACC_STATIC) != 0 || (mixin.access & Opcodes.ACC_INTERFACE) != 0
                || Annotations.value(injector, "locals") != null || Boolean.TRUE.equals(Annotations.value(injector, "cancellable"))
                || !Annotations.list(Annotations.value(injector, "slice")).isEmpty()
                || !(Annotations.value(injector, "method") instanceof List<?> selectors)
                || selectors.size() != 1 || !(selectors.get(0) instanceof String raw))
            return List.of();
        // Fuzzy selectors, and selectors naming anything other than a constructor, are not
        // retargeted.
        MemberRef ref = MemberRef.parse(ctx.resolve(raw));
        if (ref.fuzzy() || !"<init>".equals(ref.name())) return List.of();
        // Takes the first constructor of the target that matches the selector exactly.
        MethodNode constructor = target.methods.stream()
                .filter(m -> ref.matchesMethod(m.name, m.desc)).findFirst().orElse(null);
        // thisCall yields null unless the constructor does nothing but call another constructor of
        // the same class and return.
        MethodNode delegate = constructor == null ? null : thisCall(constructor, target);
        List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
        // The points must find nothing in the selected constructor and find something in its
        // delegate. The handler must take exactly that constructor's parameters plus a
        // CallbackInfo.
        if (delegate == null || ats.isEmpty() || !takesExactly(handler, constructor)
                || InjectionPoints.pointsIn(ats, List.of(), constructor, ctx)
                        != InjectionPoints.Verdict.MISSING
                || InjectionPoints.pointsIn(ats, List.of(), delegate, ctx)
                        != InjectionPoints.Verdict.FOUND)
            return List.of();
        // The bridge name is kept free of the mixin's members and of earlier bridges. Its field is
        // the one ConstructorHandoffs gives for this constructor's descriptor.
        bridges.add(HandlerBridges.handedOffBridge(mixin.name, handler, injector, constructor, delegate,
                ConstructorHandoffs.field(mixin, constructor.desc),
                HandlerBridges.freeName(mixin, bridges, handler.name + "$fabricated")));
        // The selector list belongs to the annotation itself, so setting its first element
        // retargets the injector in place.
        @SuppressWarnings("unchecked")
        List<Object> values = (List<Object>) selectors;
        values.set(0, delegate.name + delegate.desc);
        String moved = constructor.name + constructor.desc + ", which " + loader
                + " keeps only to call " + delegate.name + delegate.desc + "; the injector is pointed"
                + " there, and its handler is given the arguments the first was called with (a"
                + " construction through the other alone, which Fabric doesn't have, doesn't"
                + " call it)";
        // the injector now targets the delegate, whose constructor points may need repairs too
        for (String marked : constructorPointRepairs(handler, injector, List.of(target), ctx)) {
            // Each point repaired on the new target is appended to the single message, so one
            // handoff still yields one entry.
            moved += "; it injects into " + marked;
        }
        return List.of(moved);
    }

    /** The names of the targets, joined, when every selected constructor has a delegating call;
     *  null when one lacks it or none is selected. */
    private static String constructorsDelegating(AnnotationNode injector, List<ClassNode> targets,
            MixinPreflight.Context ctx) {
        // A TreeSet sorts the class names and drops duplicates when several constructors of one
        // target are selected.
        Set<String> where = new TreeSet<>();
        for (ClassNode t : targets)
            for (MethodNode m : PreflightAsm.selectedMethods(injector, t, ctx)) {
                if (!m.name.equals("<init>")) continue;
                // One selected constructor without a delegating call ends the search with null at
                // once.
                if (delegateCall(m, t) < 0) return null;
                where.add(t.name.replace('/', '.'));
            }
        return where.isEmpty() ? null : String.join(", ", where);
    }

    /** The `shift` component as an instruction offset, `by` for BY; null when it isn't an enum value. */
    private static Integer shift(AnnotationNode at) {
        Object shift = Annotations.value(at, "shift");
        // ASM stores an enum value as a two-element array of descriptor and constant name. An
        // absent shift counts as NONE, and any other form yields null.
        String name = shift instanceof String[] e && e.length == 2 ? e[1] : shift == null ? "NONE" : null;
        if (name == null) return null;
        return switch (name) {
            case "NONE" -> 0;
            case "BEFORE" -> -1;
            case "AFTER" -> 1;
            // BY without an Integer `by` component is treated as no offset.
            case "BY" -> Annotations.value(at, "by") instanceof Integer by ? by : 0;
            default -> null;
        };
    }

    /** Rewrite the @At in place as a Fabricated constructor point (the marker in `value`; the
     *  original point and shift in `fabricated.` args). */
    private static void toConstructorPoint(AnnotationNode at, String point, int shift) {
        List<Object> values = new ArrayList<>();
        List<String> args = new ArrayList<>();
        // AnnotationNode.values alternates names and values. A null list leaves only the args pair
        // in the rewritten annotation.
        for (int i = 0; at.values != null && i < at.values.size(); i += 2) {
            String key = (String) at.values.get(i);
            Object value = at.values.get(i + 1);
            // shift and by are dropped because they travel in the args below.
            if (key.equals("shift") || key.equals("by")) continue;
            if (key.equals("args")) {
                // Existing args are kept in order, and the two fabricated entries go after them.
                for (Object arg : (List<?>) value) args.add((String) arg);
            } else {
                values.add(key);
                values.add(key.equals("value") ? "FABRICATED:CONSTRUCTOR" : value);
            }
        }
        // For example, INVOKE with shift AFTER adds "fabricated.point=INVOKE" and
        // "fabricated.shift=1".
        args.add("fabricated.point=" + point);
        args.add("fabricated.shift=" + shift);
        values.add("args");
        values.add(args);
        at.values = values;
    }

    /** Index of `constructor`'s super()/this() call, skipping constructor calls that complete a
     *  `new`; -1 when there is no such call. */
    static int delegateCall(MethodNode constructor, ClassNode owner) {
        // Counts NEW instructions per type that are still waiting for their constructor call.
        Map<String, Integer> made = new HashMap<>();
        for (int i = 0; i < constructor.instructions.size(); i++) {
            AbstractInsnNode insn = constructor.instructions.get(i);
            if (insn instanceof TypeInsnNode type && type.getOpcode() == Opcodes.NEW) {
                made.merge(type.desc, 1, Integer::sum);
            } else if (insn instanceof MethodInsnNode call
                    && call.getOpcode() == Opcodes.INVOKESPECIAL && call.name.equals("<init>")) {
                Integer pending = made.get(call.owner);
                // For example, in super(new Bar()) the Bar <init> call uses up the pending NEW
                // Bar. The next <init> call, on the own class or its superclass, is returned as
                // the delegating call.
                if (pending != null && pending > 0) made.put(call.owner, pending - 1);
                else if (call.owner.equals(owner.name) || call.owner.equals(owner.superName)) return i;
            }
        }
        return -1;
    }

    /** The this() delegate of a constructor that only calls it, when the constructor is deprecated,
     *  or when the delegate was added by the platform and the constructor just forwards its
     *  parameters to it; else null. */
    static MethodNode keptConstructorDelegate(MethodNode constructor, ClassNode target, ClassNode vanilla) {
        if (!constructor.name.equals("<init>")) return null;
        MethodNode delegate = thisCall(constructor, target);
        if (delegate == null) return null;
        // A deprecated forwarding constructor qualifies without the platform and parameter checks.
        if (PreflightAsm.deprecated(constructor)) return delegate;
        return platformAdded(constructor, delegate, vanilla) && forwardsItsParameters(constructor, delegate)
                ? delegate : null;
    }

    /** Whether `delegate` takes, past `method`'s parameters, a platform type, or is missing from the
     *  vanilla class that declares `method`. */
    static boolean platformAdded(MethodNode method, MethodNode delegate, ClassNode vanilla) {
        // Only the delegate's parameters beyond the method's own count are checked for platform
        // types.
        Type[] all = Type.getArgumentTypes(delegate.desc);
        for (int i = Type.getArgumentTypes(method.desc).length; i < all.length; i++)
            if (all[i].getSort() == Type.OBJECT && MixinNames.isPlatformCode(all[i].getInternalName()))
                return true;
        // With a vanilla class available, the delegate also counts as added when the method exists
        // there but the delegate does not.
        return vanilla != null
                && PreflightAsm.declared(vanilla, method.name, method.desc) != null
                && PreflightAsm.declared(vanilla, delegate.name, delegate.desc) == null;
    }

    /** The this() delegate a constructor calls when only a return follows that call and it builds
     *  no instance of its own class; else null. */
    private static MethodNode thisCall(MethodNode constructor, ClassNode target) {
        MethodNode delegate = null;
        for (AbstractInsnNode insn : constructor.instructions) {
            // Negative opcodes are labels, line numbers and frames, so they are ignored.
            if (insn.getOpcode() < 0) continue;
            if (delegate != null) {
                // Once the this() call is seen, any real instruction other than a plain RETURN
                // disqualifies the constructor.
                if (insn.getOpcode() != Opcodes.RETURN) return null;
            } else if (insn instanceof TypeInsnNode type && type.getOpcode() == Opcodes.NEW
                    && type.desc.equals(target.name)) {
                // Building an instance of its own class disqualifies the constructor, so that
                // NEW's <init> call is never mistaken for this().
                return null;
            } else if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESPECIAL
                    && call.name.equals("<init>") && call.owner.equals(target.name)) {
                // The called constructor must be declared in the target; otherwise there is no
                // delegate.
                delegate = PreflightAsm.declared(target, call.name, call.desc);
                if (delegate == null) return null;
            }
        }
        return delegate;
    }

    /** Whether `method`'s real instructions are only the receiver if any, its parameters loaded in
     *  order, constants pushed for `delegate`'s further parameters, the call to `delegate` and the
     *  return of its value. */
    static boolean forwardsItsParameters(MethodNode method, MethodNode delegate) {
        Type[] own = Type.getArgumentTypes(method.desc);
        Type[] all = Type.getArgumentTypes(delegate.desc);
        boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        // The delegate must take more parameters, have the same static modifier and return the
        // same type; its leading parameters must then equal the method's.
        if (all.length <= own.length || isStatic != ((delegate.access & Opcodes.ACC_STATIC) != 0)
                || !Type.getReturnType(method.desc).equals(Type.getReturnType(delegate.desc))) return false;
        for (int i = 0; i < own.length; i++) if (!own[i].equals(all[i])) return false;
        List<AbstractInsnNode> code = new ArrayList<>();
        for (AbstractInsnNode insn : method.instructions) if (insn.getOpcode() >= 0) code.add(insn);
        int first = isStatic ? 0 : 1;
        // For example, an instance method with two parameters and a three-parameter delegate needs
        // six instructions. These are: the receiver load, two loads, one constant, the call and
        // the return.
        if (code.size() != first + all.length + 2) return false;
        if (!isStatic && (!(code.get(0) instanceof VarInsnNode self)
                || self.getOpcode() != Opcodes.ALOAD || self.var != 0)) return false;
        // slot tracks the local variable index; long and double parameters take two slots.
        int slot = first;
        for (int i = 0; i < own.length; i++) {
            // getOpcode(ILOAD) yields the load matching the type, such as LLOAD for long or ALOAD
            // for objects.
            if (!(code.get(first + i) instanceof VarInsnNode load)
                    || load.getOpcode() != own[i].getOpcode(Opcodes.ILOAD) || load.var != slot) return false;
            slot += own[i].getSize();
        }
        for (int i = first + own.length; i < code.size() - 2; i++) {
            int op = code.get(i).getOpcode();
            // Constants here are ACONST_NULL through SIPUSH, LDC, a static field read, or a static
            // call that takes no arguments.
            boolean constant = (op >= Opcodes.ACONST_NULL && op <= Opcodes.SIPUSH) || op == Opcodes.LDC
                    || op == Opcodes.GETSTATIC
                    || op == Opcodes.INVOKESTATIC && Type.getArgumentTypes(((MethodInsnNode) code.get(i)).desc).length == 0;
            if (!constant) return false;
        }
        // For a constructor the return type is void, so the last instruction must be RETURN.
        return code.get(code.size() - 2) instanceof MethodInsnNode call
                && (call.getOpcode() == Opcodes.INVOKESTATIC) == isStatic
                && call.name.equals(delegate.name) && call.desc.equals(delegate.desc)
                && code.get(code.size() - 1).getOpcode() == Type.getReturnType(method.desc)
                        .getOpcode(Opcodes.IRETURN);
    }

    /** Whether the handler's parameters are exactly the method's, unannotated, followed by one
     *  CallbackInfo. */
    static boolean takesExactly(MethodNode handler, MethodNode method) {
        Type[] h = Type.getArgumentTypes(handler.desc);
        Type[] m = Type.getArgumentTypes(method.desc);
        // The handler needs exactly one more parameter than the method, and that last one must be
        // a CallbackInfo.
        if (h.length != m.length + 1 || !PreflightAsm.isCallbackInfo(h[m.length])) return false;
        for (int i = 0; i < m.length; i++)
            if (!h[i].equals(m[i]) || !Annotations.ofParameter(handler, i).isEmpty()) return false;
        return true;
    }

    /**
     * True when every point is RETURN or TAIL, and also true for an empty list.
     */
    static boolean atEndOnly(List<AnnotationNode> ats) {
        for (AnnotationNode at : ats) {
            String point = InjectionPoints.pointOf(at);
            if (!point.equals("RETURN") && !point.equals("TAIL")) return false;
        }
        return true;
    }
}

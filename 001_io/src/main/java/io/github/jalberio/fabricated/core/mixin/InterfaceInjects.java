/*
 * Carries the Mixin injector handlers declared in an interface mixin into every class that mixin
 * applies to, by rewriting ASM class trees. The work takes two calls in a fixed order. mark checks
 * a handler against all its targets and only then renames it, makes it public and synthetic, swaps
 * its injector for a copy with resolved selectors and adds a marker holding its require count.
 * apply later finds the marked methods in one target class, finds their sites again and weaves
 * calls to them into the target's methods. refusal runs the same checks as mark without changing
 * anything.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Carries the {@code @Inject}, {@code @Redirect}, {@code @WrapOperation} and {@code @ModifyConstant} handlers of an interface mixin over into the classes it applies to
*
* <p>Each handler is checked whole, in {@link #mark}, and carried out in the class it applies to, in {@link #apply}; a handler that can't be refuses with the reason (INTERFACE-1)
*
* <p>A site where a {@code @Local} or a CAPTURE_FAILSOFT capture can't be found is left out with a warning (INTERFACE-2)
*/
public final class InterfaceInjects {
    /**
     * Descriptor of the invisible annotation that tells a carried handler from a woven one;
     * marked() and apply look for it, and its only value is the handler's require count.
     */
    static final String MARKER = "Lio/github/jalberio/fabricated/InterfaceInject;";
    private static final String CALLBACK_INFO = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    /**
     * Used wherever the target method returns a value, in check() and in callback(); it also
     * carries the value at a return and the value a cancelled callback returns.
     */
    private static final String CALLBACK_INFO_RETURNABLE = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";
    private static final String OPERATION = "com/llamalad7/mixinextras/injector/wrapoperation/Operation";
    private static final String WRAP_OPERATION = "Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;";
    /**
     * Bootstrap method of the invokedynamic that operation() emits to turn a static bridge and its
     * captured operands into an Operation.
     */
    private static final Handle METAFACTORY = new Handle(Opcodes.H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory",
        "metafactory",
        "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;",
        false);

    /** The injectors carried out, with the attributes each of them may set; any other attribute is refused (INTERFACE-1) */
    private static final Map<String, Set<String>> INJECTORS = Map.of(
        "Lorg/spongepowered/asm/mixin/injection/Inject;",
            Set.of("method", "at", "cancellable", "locals", "id", "remap", "require", "expect", "allow"),
        "Lorg/spongepowered/asm/mixin/injection/Redirect;",
            Set.of("method", "at", "remap", "require", "expect", "allow"),
        WRAP_OPERATION,
            Set.of("method", "at", "remap", "require", "expect", "allow"),
        "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;",
            Set.of("method", "constant", "remap", "require", "expect", "allow"));
    /** The injectors this class carries out */
    static final String APPLIED = "@Inject, @Redirect, @ModifyConstant and @WrapOperation injectors";
    private static final Set<String> AT_KEYS =
        Set.of("value", "target", "ordinal", "opcode", "shift", "remap");
    private static final List<String> CONSTANT_VALUES = List.of("intValue", "floatValue", "longValue",
        "doubleValue", "stringValue", "classValue");
    /**
     * The value names again plus ordinal, which picks one occurrence of the constant.
     */
    private static final Set<String> CONSTANT_KEYS = Set.of("intValue", "floatValue", "longValue",
        "doubleValue", "stringValue", "classValue", "ordinal");
    private static final Set<String> LOCAL_KEYS = Set.of("ordinal", "index", "argsOnly");

    /**
     * Only static members; never instantiated.
     */
    private InterfaceInjects() {}

    /** Checks and marks one handler, returning the reason it can't go through, or null; the handler is renamed, keeps its injector with resolved selectors, and gets a marker carrying its require, for {@link #apply} (INTERFACE-1) */
    static String mark(ClassNode mixin, MethodNode handler, AnnotationNode injector, List<ClassNode> targets,
                       UnaryOperator<String> resolve, int defaultRequire) {
        // A Refused thrown anywhere in the checks lands in the catch below before the handler is
        // touched, since every change comes after checked returns.
        try {
            // All checks run on a copy of the injector, so a refusal leaves the handler and its
            // annotations as they were.
            AnnotationNode resolved = checked(mixin, handler, injector, targets, resolve, defaultRequire);
            // A missing or negative require falls back to the default; e.g. require = -1 with a
            // default of 1 stores 1 in the marker.
            int require = Annotations.value(injector, "require") instanceof Integer r && r >= 0
                ? r : defaultRequire;
            // The new name is computed from the handler's current name before rename changes it;
            // rename also updates calls and method handles of the handler inside the mixin.
            rename(mixin, handler, markedName(mixin, handler));
            // The original injector is dropped from whichever list holds it, and the resolved copy
            // goes into the invisible list, so apply reads already resolved selectors.
            if (handler.visibleAnnotations != null)
                handler.visibleAnnotations.remove(injector);
            if (handler.invisibleAnnotations != null)
                handler.invisibleAnnotations.remove(injector);
            // Created only when absent, so the resolved injector and the marker can always be
            // added.
            if (handler.invisibleAnnotations == null)
                handler.invisibleAnnotations = new ArrayList<>();
            handler.invisibleAnnotations.add(resolved);
            AnnotationNode marker = new AnnotationNode(MARKER);
            Annotations.put(marker, "require", require);
            // The marker carries the require count to apply, which has no default of its own and
            // reads 0 where it is missing.
            handler.invisibleAnnotations.add(marker);
            // Public and synthetic while marked
            handler.access = handler.access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)
                | Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC;
            // Null means the handler is marked; any other return is the reason it was refused.
            return null;
        } catch (Refused e) {
            // The message is the reason text alone; callers build the full sentence around it.
            return e.getMessage();
        }
    }

    /** The reason {@link #mark} would refuse one handler, or null, leaving the handler as it is (INTERFACE-1) */
    static String refusal(ClassNode mixin, MethodNode handler, AnnotationNode injector, List<ClassNode> targets,
                          UnaryOperator<String> resolve, int defaultRequire) {
        try {
            // Same checks as mark, with the resolved copy thrown away, so the handler keeps its
            // name, access and annotations.
            checked(mixin, handler, injector, targets, resolve, defaultRequire);
            return null;
        } catch (Refused e) {
            return e.getMessage();
        }
    }

    /**
     * Runs every check mark needs and returns the injector copy with resolved selectors; it
     * refuses another injector on the handler, a target with no selected method or no site, counts
     * outside require or allow, and a clash with the marked name.
     */
    private static AnnotationNode checked(ClassNode mixin, MethodNode handler, AnnotationNode injector,
                                          List<ClassNode> targets, UnaryOperator<String> resolve,
                                          int defaultRequire) throws Refused {
        // Only one injector is carried per handler, so a second injector or a @Group on the same
        // method refuses it.
        for (AnnotationNode other : Annotations.all(handler))
            if (other != injector && (PreflightAsm.isInjector(other.desc) || other.desc.equals(
                "Lorg/spongepowered/asm/mixin/injection/Group;")))
                throw new Refused("it is also annotated @" + PreflightAsm.simpleName(other.desc));
        // accept copies every attribute into a fresh node, so resolving selectors below never
        // alters the handler's own annotation.
        AnnotationNode resolved = new AnnotationNode(injector.desc);
        injector.accept(resolved);
        // Selectors are resolved before parsing, so the sites searched are the names as they
        // appear in the targets.
        resolveSelectors(resolved, resolve);
        Injector parsed = Injector.of(resolved);
        int require = Annotations.value(injector, "require") instanceof Integer r && r >= 0
            ? r : defaultRequire;
        // -1 stands for no upper limit.
        int allow = Annotations.value(injector, "allow") instanceof Integer a ? a : -1;
        // Counts are checked per target, not summed: with require 1 and two targets, each target
        // needs a site of its own.
        for (ClassNode target : targets) {
            Map<MethodNode, List<AbstractInsnNode>> sites = sites(target, handler, parsed);
            // An empty map means none of the selectors names a method of this target.
            if (sites.isEmpty())
                throw new Refused("it targets no method of " + dotted(target));
            int injections = 0;
            // Each selected method must yield at least one site, even where other selected methods
            // yield plenty.
            for (Map.Entry<MethodNode, List<AbstractInsnNode>> e : sites.entrySet())
                if (e.getValue().isEmpty())
                    throw new Refused("it finds no " + parsed.describe() + " in "
                        + where(e.getKey(), target));
                else injections += e.getValue().size();
            // E.g. two sites found with require 3 refuses with "it injects 2 time(s) ..., where it
            // requires 3".
            if (injections < require)
                throw new Refused("it injects " + injections + " time(s) in " + dotted(target)
                    + ", where it requires " + require);
            if (allow >= 0 && injections > allow)
                throw new Refused("it injects " + injections + " time(s) in " + dotted(target)
                    + ", where it allows " + allow);
        }
        // After renaming, the handler would clash with a method of the mixin that already has the
        // marked name and the same descriptor; a different descriptor does not clash.
        String name = markedName(mixin, handler);
        for (MethodNode m : mixin.methods)
            if (m != handler && m.name.equals(name) && m.desc.equals(handler.desc))
                throw new Refused("the mixin already declares " + name + handler.desc);
        return resolved;
    }

    /** The name a handler is renamed to in its mixin */
    private static String markedName(ClassNode mixin, MethodNode handler) {
        // The simple name of the mixin joins the handler's name; e.g. mixin a/b/FooMixin and
        // handler onTick give fabricated$FooMixin$onTick. Without a slash lastIndexOf yields -1
        // and the whole name is used.
        return "fabricated$" + mixin.name.substring(mixin.name.lastIndexOf('/') + 1) + "$" + handler.name;
    }

    /** Whether a method is a marked handler not yet carried out */
    public static boolean marked(MethodNode method) {
        // Looks only among invisible annotations, where mark puts the marker.
        return method.invisibleAnnotations != null
            && Annotations.find(method.invisibleAnnotations, MARKER) != null;
    }

    /** Carries out every marked handler in a class, the {@code @WrapOperation}s after the other injectors, and yields how many handlers there were; a handler that can't apply fails with the reason (INTERFACE-1), and a site it can't find a {@code @Local} at is left out with a warning (INTERFACE-2) */
    public static int apply(ClassNode target, LocalsAt locals, Consumer<String> warn) {
        // Sites are found for every handler before any is woven, so all handlers search the
        // target's code as it was before this call.
        record Planned(MethodNode handler, Injector injector, int require, int allow,
                       Map<MethodNode, List<AbstractInsnNode>> sites) {}
        List<Planned> planned = new ArrayList<>();
        // Marked handlers are found by scanning a snapshot of the target's methods.
        for (MethodNode handler : List.copyOf(target.methods)) {
            AnnotationNode marker = handler.invisibleAnnotations == null ? null
                : Annotations.find(handler.invisibleAnnotations, MARKER);
            if (marker == null)
                continue;
            // The injector is the first invisible annotation that is one of the four carried
            // kinds; null where none is left.
            AnnotationNode injector = handler.invisibleAnnotations.stream()
                .filter(a -> INJECTORS.containsKey(a.desc)).findFirst().orElse(null);
            // Marker and injector are removed before any check, so a handler that fails below is
            // left unmarked and private all the same.
            handler.invisibleAnnotations.remove(marker);
            handler.invisibleAnnotations.remove(injector);
            // The marker made the handler public and synthetic; in its target it is private
            handler.access = handler.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED | Opcodes.ACC_SYNTHETIC)
                | Opcodes.ACC_PRIVATE;
            try {
                // A marker without its injector cannot be woven and fails the whole apply.
                if (injector == null)
                    throw new Refused("its injector is missing");
                Injector parsed = Injector.of(injector);
                // require comes from the marker and defaults to 0; allow comes from the injector
                // and defaults to -1, no limit.
                planned.add(new Planned(handler, parsed,
                    Annotations.value(marker, "require") instanceof Integer r ? r : 0,
                    Annotations.value(injector, "allow") instanceof Integer a ? a : -1,
                    sites(target, handler, parsed)));
            } catch (Refused e) {
                throw failed(handler, target, e.getMessage());
            }
        }
        // Booleans sort false first and List.sort is stable, so every other injector keeps its
        // order and the @WrapOperations come last, where they can wrap calls an earlier @Redirect
        // or @WrapOperation put in place.
        planned.sort(Comparator.comparing(p -> p.injector.desc().equals(WRAP_OPERATION)));
        // The locals the injections add are kept out of those a handler can find
        Map<MethodNode, Integer> ownLocals = new HashMap<>();
        // Records each target method's maxLocals before any weaving; putIfAbsent keeps that first
        // value while injections below raise maxLocals with temporaries.
        for (Planned p : planned)
            for (MethodNode m : p.sites.keySet())
                ownLocals.putIfAbsent(m, m.maxLocals);
        // Wraps the given LocalsAt and cuts each answer to the slots the method had before
        // weaving; e.g. 5 locals before and an array of 8 yields the first 5, so a @Local or
        // capture never finds a temporary an injection added.
        LocalsAt mixins = (m, i) -> {
            String[] there = locals.at(m, i);
            return there == null ? null
                : Arrays.copyOf(there, Math.min(there.length,
                    ownLocals.getOrDefault(m, there.length)));
        };
        // Maps each originally found call to the handler call that replaced it, shared across
        // handlers so a later one finds the current call.
        Map<AbstractInsnNode, AbstractInsnNode> replaced = new HashMap<>();
        for (Planned p : planned) {
            // Counts are kept per handler over all its target methods in this class.
            int injected = 0;
            int leftOut = 0;
            for (Map.Entry<MethodNode, List<AbstractInsnNode>> e : p.sites.entrySet())
                for (AbstractInsnNode at : e.getValue())
                    try {
                        // inject yields false only where a CAPTURE_FAILSOFT capture doesn't match;
                        // such a site counts neither as injected nor as left out.
                        if (inject(target, e.getKey(), p.handler, p.injector, at, replaced, mixins, warn))
                            injected++;
                    } catch (LeftOut l) {
                        warn.accept(p.injector.kind() + " handler " + p.handler.name + " of an interface mixin" +
                            " is left out in " + where(e.getKey(), target) + ": " +
                            l.getMessage() + " (INTERFACE-2)");
                        // A left-out site counts toward require but not toward allow.
                        leftOut++;
                    } catch (Refused r) {
                        throw failed(p.handler, target, r.getMessage());
                    }
            // E.g. require 2 with one injected and one left out passes; require 3 fails the whole
            // apply.
            if (injected + leftOut < p.require)
                throw failed(p.handler, target, "it injects " + injected
                    + " time(s), where its " + p.injector.kind() + " requires " + p.require);
            // Only actual injections are held against allow.
            if (p.allow >= 0 && injected > p.allow)
                throw failed(p.handler, target, "it injects " + injected
                    + " time(s), where its " + p.injector.kind() + " allows " + p.allow);
        }
        // The number of marked handlers found, including any whose every site was left out or
        // skipped.
        return planned.size();
    }

    /**
     * Turns a refusal reason into the exception apply throws, naming handler, descriptor and
     * target class.
     */
    private static IllegalStateException failed(MethodNode handler, ClassNode target, String why) {
        return new IllegalStateException("The handler " + handler.name + handler.desc
            + " of an interface mixin can't apply in " + dotted(target) + ": " + why
            + " (INTERFACE-1)");
    }

    /** The methods of a class that a handler's selectors name, each with the instructions its injection points find there; a selector that is a pattern is refused, and marked handlers are never targets (INTERFACE-1) */
    private static Map<MethodNode, List<AbstractInsnNode>> sites(ClassNode target, MethodNode handler, Injector injector) throws Refused {
        // Insertion order keeps methods in selector order, and each value holds the found
        // instructions in code order.
        Map<MethodNode, List<AbstractInsnNode>> sites = new LinkedHashMap<>();
        // Trailing @Local parameters are left out of the type checks; sugar() also refuses a
        // handler whose parameters break its rules.
        int sugar = sugar(handler).size();
        Type[] args = Type.getArgumentTypes(handler.desc);
        // The handler's own parameters, those its injector itself supplies.
        Type[] own = Arrays.copyOf(args, args.length - sugar);
        boolean handlerStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
        for (String selector : injector.methods()) {
            MemberRef ref = MemberRef.parse(selector);
            // A selector without a plain name, or a pattern, refuses the handler outright.
            if (ref.fuzzy() || ref.name() == null)
                throw new Refused("it selects its target method by a pattern");
            for (MethodNode m : target.methods)
                if (ref.matchesMethod(m.name, m.desc) && !marked(m)) {
                    sites.putIfAbsent(m, null);
                    // A selector without a descriptor takes only the first method of that name.
                    if (ref.desc() == null)
                        break;
                }
        }
        // The null placeholders are filled here, once every selected method is known.
        for (MethodNode m : sites.keySet()) {
            String where = where(m, target);
            // A method with no code has nowhere to inject.
            if ((m.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0)
                throw new Refused("it targets " + where + ", which has no code");
            boolean targetStatic = (m.access & Opcodes.ACC_STATIC) != 0;
            // An @Inject handler is static exactly where its target is; any other handler must be
            // static in a static target
            if (injector.desc().equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                    ? handlerStatic != targetStatic : targetStatic && !handlerStatic)
                throw new Refused("its handler is " + (handlerStatic ? "" : "not ") + "static where "
                    + where + " is" + (handlerStatic ? " not" : ""));
            // Every found instruction is checked against the handler's signature; a mismatch at
            // any one refuses the whole handler.
            List<AbstractInsnNode> found = injector.find(m);
            for (AbstractInsnNode at : found)
                injector.check(own, Type.getReturnType(handler.desc), m, at, where);
            // An empty list is kept, so checked can report "finds no" for this method.
            sites.put(m, found);
        }
        return sites;
    }

    /** Injects a handler at one found instruction and yields whether it did; a site it can only leave out throws {@link LeftOut} (INTERFACE-2). A call an earlier handler replaced stands for the replacing call, so later handlers wrap it in turn (INTERFACE-1) */
    private static boolean inject(ClassNode owner, MethodNode method, MethodNode handler, Injector injector,
                                  AbstractInsnNode found, Map<AbstractInsnNode, AbstractInsnNode> replaced,
                                  LocalsAt locals, Consumer<String> warn) throws Refused {
        // Where an earlier handler replaced the found call, its call is the one worked on.
        AbstractInsnNode at = replaced.getOrDefault(found, found);
        String where = where(method, owner);
        // A call can be replaced once; a second @Redirect there is left out with a warning rather
        // than failing.
        if (injector.desc().equals("Lorg/spongepowered/asm/mixin/injection/Redirect;") && at != found)
            throw new LeftOut("another handler already replaces the call there");
        Type[] args = Type.getArgumentTypes(handler.desc);
        List<AnnotationNode> sugar = sugar(handler);
        // Number of the handler's parameters before its trailing @Locals.
        int own = args.length - sugar.size();
        // The loads of the handler's @Local parameters
        InsnList sugarLoads = new InsnList();
        // @Local slots are resolved before any code is inserted, so a LeftOut thrown here leaves
        // the method unchanged.
        for (int i = own; i < args.length; i++)
            sugarLoads.add(new VarInsnNode(args[i].getOpcode(Opcodes.ILOAD),
                local(owner, method, at, args[i], sugar.get(i - own), locals)));
        InsnList code = new InsnList();
        boolean handlerStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
        switch (injector.desc()) {
            case "Lorg/spongepowered/asm/mixin/injection/Inject;":
                // @Inject has its own code path, given the count of own parameters and the ready
                // @Local loads.
                return callback(owner, method, handler, injector, at, own, sugarLoads, locals, warn, where);
            case "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;":
                // this goes in before the constant, so it lies under the constant on the stack;
                // after the constant come the target's arguments, the @Locals and the call, whose
                // result takes the constant's place.
                if (!handlerStatic)
                    method.instructions.insertBefore(at, new VarInsnNode(Opcodes.ALOAD, 0));
                // own - 1 because the handler's first parameter is the constant itself; e.g. a
                // handler (int, String) in a target whose first parameter is String loads that one
                // argument.
                loadArguments(code, method, own - 1);
                code.add(sugarLoads);
                code.add(invoke(owner, handler));
                method.instructions.insert(at, code);
                break;
            default:
                // Here the site is a call: the one found, or the handler call an earlier injection
                // left there.
                MethodInsnNode call = (MethodInsnNode) at;
                // Operands of the call as it stands now, which may be an earlier handler's call
                // with more parameters than the original.
                Type[] stack = stack(call);
                // A replacing call of an instance handler takes its receiver ahead of the
                // operands the original call took
                int leading = call != found && call.getOpcode() != Opcodes.INVOKESTATIC ? 1 : 0;
                // given is the number of operands the originally found call took, whatever
                // replaced it since.
                int given = stack((MethodInsnNode) found).length;
                // Every operand gets a fresh slot at the end of the locals; maxLocals grows by
                // each operand's size.
                int[] slots = new int[stack.length];
                for (int i = 0; i < stack.length; i++) {
                    slots[i] = method.maxLocals;
                    method.maxLocals += stack[i].getSize();
                }
                // Stored from last to first, since the last operand is on top of the stack.
                for (int i = stack.length - 1; i >= 0; i--)
                    code.add(new VarInsnNode(stack[i].getOpcode(Opcodes.ISTORE), slots[i]));
                // The receiver of an instance handler goes in under its arguments.
                if (!handlerStatic)
                    code.add(new VarInsnNode(Opcodes.ALOAD, 0));
                // The operands the original call took become the handler's leading parameters.
                for (int i = leading; i < leading + given; i++)
                    code.add(new VarInsnNode(stack[i].getOpcode(Opcodes.ILOAD), slots[i]));
                // What remains of the handler's own parameters is a prefix of the target's
                // arguments.
                int extra = own - given;
                if (injector.desc().equals(WRAP_OPERATION)) {
                    // The operands outside the original ones, an earlier handler's receiver and
                    // trailing arguments, are loaded for the invokedynamic below, which binds them
                    // into the Operation.
                    for (int i = 0; i < stack.length; i++)
                        if (i < leading || i >= leading + given)
                            code.add(new VarInsnNode(stack[i].getOpcode(Opcodes.ILOAD), slots[i]));
                    // Leaves an Operation on the stack as the handler's next parameter.
                    code.add(operation(owner, handler, call, leading, given));
                    // The Operation is one of the handler's own parameters
                    extra--;
                }
                // Then the target method's leading arguments, as many as the handler takes.
                loadArguments(code, method, extra);
                code.add(sugarLoads);
                AbstractInsnNode invoked = invoke(owner, handler);
                code.add(invoked);
                // Inserting before and then removing leaves the handler call in the exact place of
                // the call it replaces.
                method.instructions.insertBefore(call, code);
                method.instructions.remove(call);
                // Records the new call under the originally found one, so a later @WrapOperation
                // at this site wraps it.
                replaced.put(found, invoked);
                // Room for the stored operands when reloaded.
                method.maxStack += Arrays.stream(stack).mapToInt(Type::getSize).sum();
                break;
        }
        // Room for the handler's arguments
        method.maxStack += argumentSlots(handler.desc) + 2;
        return true;
    }

    /** Inserts an {@code @Inject} callback before the found instruction, capturing the locals its handler asks for; yields false where a CAPTURE_FAILSOFT capture doesn't match and the site is skipped */
    private static boolean callback(ClassNode owner, MethodNode method, MethodNode handler, Injector injector,
                                    AbstractInsnNode at, int own, InsnList sugarLoads, LocalsAt locals,
                                    Consumer<String> warn, String where) throws Refused {
        // Builds, before the site, the callback info, the handler call and, if cancellable, an
        // early return.
        Type returnType = Type.getReturnType(method.desc);
        Type[] args = Type.getArgumentTypes(method.desc);
        Type[] handlerArgs = Type.getArgumentTypes(handler.desc);
        boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        // A handler with one own parameter takes the callback info alone, at 0; any other takes
        // every target argument first; e.g. a target (int, String) puts it at 2.
        int info = own == 1 ? 0 : args.length;
        // The captured locals are loaded after the callback info
        InsnList captured = new InsnList();
        // More own parameters than the callback info and what precedes it means captured locals,
        // which check() allows only with a capture mode.
        if (own > info + 1) {
            // The types the handler wants, those after the callback info.
            List<Type> wanted = List.of(handlerArgs).subList(info + 1, own);
            String[] there = locals.at(method, at);
            List<Type> available = new ArrayList<>();
            // Walks from the first slot after the parameters, taking every non-null descriptor
            // until as many as wanted are found, and loads each; e.g. wanted [int] and locals [..,
            // .., .., null, I] pick slot 4.
            for (int slot = OverloadRepairs.firstLocalSlot(method); there != null
                    && slot < there.length && available.size() < wanted.size(); slot++)
                if (there[slot] != null) {
                    Type type = Type.getType(there[slot]);
                    available.add(type);
                    captured.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), slot));
                }
            // Types compare by descriptor, so the captured locals must match in type and order
            // exactly.
            if (!available.equals(wanted)) {
                String message = "@Inject handler " + handler.name + " of an interface mixin captures" +
                    " the locals " + names(wanted) + " in " + where + ", where Mixin finds "
                    + (there == null ? "none it can tell" : names(available));
                // CAPTURE_FAILHARD, and any mode other than CAPTURE_FAILSOFT, fails the whole
                // apply.
                if (!"CAPTURE_FAILSOFT".equals(injector.capture()))
                    throw new Refused(message);
                warn.accept(message + "; it is skipped there, as Mixin skips it (CAPTURE_FAILSOFT, INTERFACE-1)");
                // The site is skipped without inserting anything.
                return false;
            }
        }
        // At a return of a value, the value is kept for the CallbackInfoReturnable
        boolean atValue = at.getOpcode() >= Opcodes.IRETURN && at.getOpcode() <= Opcodes.ARETURN;
        // In Type's numbering, arrays and objects come after every primitive sort, so this is true
        // for references.
        boolean object = returnType.getSort() >= Type.ARRAY;
        String infoClass = returnType.getSort() == Type.VOID ? CALLBACK_INFO : CALLBACK_INFO_RETURNABLE;
        InsnList code = new InsnList();
        int value = -1;
        // The returned value is duplicated and its copy stored, leaving the original on the stack
        // for the return instruction.
        if (atValue) {
            value = method.maxLocals;
            method.maxLocals += returnType.getSize();
            code.add(new InsnNode(returnType.getSize() == 2 ? Opcodes.DUP2 : Opcodes.DUP));
            code.add(new VarInsnNode(returnType.getOpcode(Opcodes.ISTORE), value));
        }
        // A fresh local slot holds the callback info for the handler call and the cancel check.
        int callbackInfo = method.maxLocals++;
        code.add(new TypeInsnNode(Opcodes.NEW, infoClass));
        code.add(new InsnNode(Opcodes.DUP));
        // The callback info is named by the injector's id, or by the target method's name where no
        // id is set.
        code.add(new LdcInsnNode(injector.id().isEmpty() ? method.name : injector.id()));
        code.add(new InsnNode(injector.cancellable() ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
        String constructor = "(Ljava/lang/String;Z)V";
        if (atValue) {
            code.add(new VarInsnNode(returnType.getOpcode(Opcodes.ILOAD), value));
            // References go through the Object constructor; primitives through the one of their
            // own descriptor.
            constructor = "(Ljava/lang/String;Z"
                + (object ? "Ljava/lang/Object;" : returnType.getDescriptor()) + ")V";
        }
        code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, infoClass, "<init>", constructor, false));
        code.add(new VarInsnNode(Opcodes.ASTORE, callbackInfo));
        // The handler's receiver, where the target, and so the handler, is an instance method.
        if (!isStatic)
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // info is also the number of target arguments the handler takes before its callback info,
        // 0 for a handler taking the info alone.
        loadArguments(code, method, info);
        code.add(new VarInsnNode(Opcodes.ALOAD, callbackInfo));
        code.add(captured);
        // The @Local parameters come last
        code.add(sugarLoads);
        code.add(invoke(owner, handler));
        // After the handler returns, an uncancelled callback jumps past the early return and the
        // method carries on.
        if (injector.cancellable()) {
            LabelNode carryOn = new LabelNode();
            code.add(new VarInsnNode(Opcodes.ALOAD, callbackInfo));
            code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, infoClass, "isCancelled", "()Z", false));
            code.add(new JumpInsnNode(Opcodes.IFEQ, carryOn));
            if (returnType.getSort() == Type.VOID)
                code.add(new InsnNode(Opcodes.RETURN));
            else {
                // A cancelled callback returns the value its callback info carries
                code.add(new VarInsnNode(Opcodes.ALOAD, callbackInfo));
                code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, infoClass,
                    object ? "getReturnValue"
                        : "getReturnValue" + returnType.getDescriptor(),
                    "()" + (object ? "Ljava/lang/Object;" : returnType.getDescriptor()), false));
                // The Object getter needs a cast to the method's return type before returning.
                if (object)
                    code.add(new TypeInsnNode(Opcodes.CHECKCAST, returnType.getInternalName()));
                code.add(new InsnNode(returnType.getOpcode(Opcodes.IRETURN)));
            }
            code.add(carryOn);
        }
        // With a shift, at is already the instruction after or before the point, so the code lands
        // there.
        method.instructions.insertBefore(at, code);
        // Room for building the callback info, or for the handler's arguments
        method.maxStack += Math.max(4 + 2 * returnType.getSize(), 2 + argumentSlots(handler.desc));
        return true;
    }

    /** Adds a static bridge that takes the captured operands and an {@code Object[]} of the given ones, makes the wrapped call and boxes what it returns, and yields an invokedynamic of {@code LambdaMetafactory} that makes an {@code Operation} of the bridge over the captured operands */
    private static AbstractInsnNode operation(ClassNode owner, MethodNode handler, MethodInsnNode call,
                                              int leading, int given) {
        // Builds the Operation a @WrapOperation handler gets: a bridge in the owner that makes the
        // call, and an invokedynamic over it.
        Type[] stack = stack(call);
        // The operands not passed to the handler directly, those before and after the given ones,
        // are bound when the Operation is made.
        List<Type> captured = new ArrayList<>(List.of(stack).subList(0, leading));
        captured.addAll(List.of(stack).subList(leading + given, stack.length));
        Type returnType = Type.getReturnType(call.desc);
        Type boxed = boxed(returnType);
        // Avoids every name already in the owner; e.g. if fabricated$operation$h is taken, $1,
        // then $2 and so on are tried.
        String name = "fabricated$operation$" + handler.name;
        Set<String> taken = owner.methods.stream().map(m -> m.name).collect(Collectors.toSet());
        for (int n = 1; taken.contains(name); n++)
            name = "fabricated$operation$" + handler.name + "$" + n;
        // The bridge takes the captured operands first and the Object[] of given arguments last.
        List<Type> parameters = new ArrayList<>(captured);
        parameters.add(Type.getType(Object[].class));
        MethodNode bridge = new MethodNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
            name, Type.getMethodDescriptor(boxed, parameters.toArray(Type[]::new)), null, null);
        // The array's slot follows the captured operands; e.g. captured [Owner, long] put it at
        // slot 3.
        int array = captured.stream().mapToInt(Type::getSize).sum();
        InsnList code = bridge.instructions;
        // Checks the number of arguments the operation is called with
        code.add(new VarInsnNode(Opcodes.ALOAD, array));
        code.add(new LdcInsnNode(given));
        code.add(new LdcInsnNode(Arrays.stream(stack, leading, leading + given)
            .map(Type::getClassName).collect(Collectors.joining(", ", "[", "]"))));
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
            "com/llamalad7/mixinextras/injector/wrapoperation/WrapOperationRuntime",
            "checkArgumentCount", "([Ljava/lang/Object;ILjava/lang/String;)V", false));
        // A primitive comes boxed from the array and is unboxed; an object is cast to its type
        int slot = 0;
        // Rebuilds the full operand list in the call's own order: given ones from the array,
        // captured ones from their slots.
        for (int i = 0; i < stack.length; i++) {
            Type type = stack[i];
            if (i >= leading && i < leading + given) {
                code.add(new VarInsnNode(Opcodes.ALOAD, array));
                code.add(new LdcInsnNode(i - leading));
                code.add(new InsnNode(Opcodes.AALOAD));
                // A primitive sort comes before ARRAY: the element is cast to its box and unboxed,
                // e.g. int through Integer.intValue.
                if (type.getSort() < Type.ARRAY) {
                    code.add(new TypeInsnNode(Opcodes.CHECKCAST, boxed(type).getInternalName()));
                    code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, boxed(type).getInternalName(),
                        type.getClassName() + "Value", "()" + type.getDescriptor(), false));
                } else if (!type.getDescriptor().equals("Ljava/lang/Object;"))
                    code.add(new TypeInsnNode(Opcodes.CHECKCAST, type.getInternalName()));
            } else {
                code.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), slot));
                slot += type.getSize();
            }
        }
        // The wrapped call itself, with the opcode, owner, name, descriptor and interface flag it
        // had.
        code.add(new MethodInsnNode(call.getOpcode(), call.owner, call.name, call.desc, call.itf));
        // void yields null and a primitive is boxed through valueOf; a reference is returned as it
        // is.
        if (returnType.getSort() == Type.VOID)
            code.add(new InsnNode(Opcodes.ACONST_NULL));
        else if (returnType.getSort() < Type.ARRAY)
            code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, boxed.getInternalName(), "valueOf",
                "(" + returnType.getDescriptor() + ")" + boxed.getDescriptor(), false));
        code.add(new InsnNode(Opcodes.ARETURN));
        // Every parameter slot, the array being the last.
        bridge.maxLocals = array + 1;
        // At least three for the argument check, or every operand plus two.
        bridge.maxStack = Math.max(3, Arrays.stream(stack).mapToInt(Type::getSize).sum() + 2);
        // The bridge must live in the owner, where the handle below points.
        owner.methods.add(bridge);
        // The handle is an interface method's where the owner is an interface
        boolean itf = (owner.access & Opcodes.ACC_INTERFACE) != 0;
        // The invokedynamic takes the captured operands and yields an Operation whose erased
        // method is ([Object)Object, bound to the bridge, which returns the boxed type.
        return new InvokeDynamicInsnNode("call",
            Type.getMethodDescriptor(Type.getObjectType(OPERATION), captured.toArray(Type[]::new)),
            METAFACTORY, new Object[]{Type.getMethodType("([Ljava/lang/Object;)Ljava/lang/Object;"),
                new Handle(Opcodes.H_INVOKESTATIC, owner.name, name, bridge.desc, itf),
                Type.getMethodType("([Ljava/lang/Object;)" + boxed.getDescriptor())});
    }

    /** The slot of the local a {@code @Local} names, by its ordinal, its index or its type alone, among the method's parameters where it is argsOnly and otherwise among the locals at the instruction; where there is no such one, the site is left out (INTERFACE-2) */
    private static int local(ClassNode owner, MethodNode method, AbstractInsnNode at, Type type,
                             AnnotationNode local, LocalsAt locals) throws LeftOut {
        // Finds a @Local's slot; the site is left out where it finds none or no single one.
        boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        String[] slots;
        // With argsOnly, the slot table is built from the descriptor alone: this, then each
        // parameter, a wide one leaving its second slot null.
        if (Boolean.TRUE.equals(Annotations.value(local, "argsOnly"))) {
            slots = new String[OverloadRepairs.firstLocalSlot(method)];
            int slot = 0;
            if (!isStatic)
                slots[slot++] = Type.getObjectType(owner.name).getDescriptor();
            for (Type arg : Type.getArgumentTypes(method.desc)) {
                slots[slot] = arg.getDescriptor();
                slot += arg.getSize();
            }
        } else {
            // Otherwise the locals at the instruction, already cut to the slots the method had
            // before weaving.
            slots = locals.at(method, at);
            if (slots == null)
                throw new LeftOut("its @Local " + type.getClassName()
                    + " finds no locals Mixin can tell there");
        }
        // seen counts every slot of the type from slot 0, this included, while only slots from
        // base up can be taken.
        int ordinal = InjectionPoints.ordinalOf(local);
        int index = Annotations.value(local, "index") instanceof Integer i ? i : -1;
        int base = isStatic ? 0 : 1;
        List<Integer> ofType = new ArrayList<>();
        for (int slot = 0, seen = 0; slot < slots.length; slot++)
            if (type.getDescriptor().equals(slots[slot])) {
                // With an ordinal, the seen-th local of the type is taken; without one, the slot
                // equal to index.
                if (slot >= base && (ordinal >= 0 ? seen == ordinal : slot == index))
                    return slot;
                if (slot >= base)
                    ofType.add(slot);
                seen++;
            }
        // With neither an ordinal nor an index, the one local of the type is taken
        if (ordinal >= 0 || index >= base || ofType.size() != 1)
            throw new LeftOut("its @Local " + type.getClassName() + (ordinal >= 0 ? " with ordinal " + ordinal
                : index >= base ? " at " + index : "") + " finds "
                + (ofType.isEmpty() ? "no local" : ofType.size() + " locals") + " of that type there");
        // The one local of the type, from base up.
        return ofType.get(0);
    }

    /** The {@code @Local}s of a handler's trailing parameters; any other Mixin annotation on a parameter, a {@code @Local} taking a reference, or a parameter after a {@code @Local} is refused (INTERFACE-1) */
    private static List<AnnotationNode> sugar(MethodNode handler) throws Refused {
        // Reads each parameter's annotations and collects the @Locals, which must form an unbroken
        // trailing run.
        Type[] args = Type.getArgumentTypes(handler.desc);
        List<AnnotationNode> sugar = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            AnnotationNode local = null;
            // A @Local is checked for unknown attributes; any other annotation from the Mixin or
            // MixinExtras packages refuses the handler.
            for (AnnotationNode a : Annotations.ofParameter(handler, i)) {
                if (a.desc.equals("Lcom/llamalad7/mixinextras/sugar/Local;")) {
                    refuseAttributes(a, LOCAL_KEYS, "@Local");
                    local = a;
                } else if (a.desc.startsWith("Lorg/spongepowered/") || a.desc.startsWith("Lcom/llamalad7/"))
                    throw new Refused("its handler's parameter " + (i + 1) + " is annotated @"
                        + PreflightAsm.simpleName(a.desc));
            }
            // A @Local taking a reference holder, rather than the value itself, is refused.
            if (local != null && args[i].getSort() == Type.OBJECT
                    && args[i].getInternalName().startsWith("com/llamalad7/mixinextras/sugar/ref/"))
                throw new Refused("its handler's @Local takes a reference to the local");
            // Once one @Local is seen, every later parameter must be one too, so the count of
            // @Locals is what sites() and inject() strip from the end.
            if (local != null)
                sugar.add(local);
            else if (!sugar.isEmpty())
                throw new Refused("its handler takes parameter " + (i + 1) + " after its @Local");
        }
        return sugar;
    }

    /** The descriptors of the locals at an instruction of a method, by slot, or null where they can't be told */
    @FunctionalInterface
    public interface LocalsAt {
        /**
         * Yields descriptors indexed by slot, null where a slot holds nothing known, or null where
         * the locals can't be told at all.
         */
        String[] at(MethodNode method, AbstractInsnNode insn);
    }

    /** One injector: its annotation, the methods it selects, the points it names, whether it is cancellable, what it captures and its id */
    private record Injector(String desc, List<String> methods, List<Point> points, boolean cancellable,
                             String capture, String id) {
        /**
         * Parses an injector into its selectors and injection points, refusing what can't be
         * carried: an unknown kind, an unknown attribute, an unsupported point or shift, or a
         * capture mode other than the two fail modes.
         */
        static Injector of(AnnotationNode ann) throws Refused {
            // Only the four carried injectors have an entry here.
            Set<String> keys = INJECTORS.get(ann.desc);
            if (keys == null)
                throw new Refused("it is a @" + PreflightAsm.simpleName(ann.desc));
            refuseAttributes(ann, keys, "@" + PreflightAsm.simpleName(ann.desc));
            boolean inject = ann.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;");
            List<String> methods = new ArrayList<>();
            // Selectors that are not strings are ignored.
            if (Annotations.value(ann, "method") instanceof List<?> selectors)
                for (Object o : selectors)
                    if (o instanceof String s)
                        methods.add(s);
            List<Point> points = new ArrayList<>();
            // Each @Constant becomes a CONSTANT point with its ordinal, no opcode, no shift and
            // the first value it sets.
            for (AnnotationNode constant : Annotations.list(Annotations.value(ann, "constant"))) {
                refuseAttributes(constant, CONSTANT_KEYS, "@Constant");
                Object value = CONSTANT_VALUES.stream().map(v -> Annotations.value(constant, v))
                    .filter(Objects::nonNull).findFirst()
                    .orElseThrow(() -> new Refused("its @Constant names no value"));
                points.add(new Point("CONSTANT", null, ordinal(constant), -1, 0, value));
            }
            for (AnnotationNode at : Annotations.list(Annotations.value(ann, "at"))) {
                refuseAttributes(at, AT_KEYS, "@At");
                // A missing value becomes "", which no injector allows, so it is refused below.
                String value = Annotations.value(at, "value") instanceof String v ? v : "";
                String target = Annotations.value(at, "target") instanceof String t ? t : null;
                int ordinal = ordinal(at);
                // ASM keeps an enum as a descriptor and a name; s[1] is the constant's name.
                String shift = Annotations.value(at, "shift") instanceof String[] s ? s[1] : "NONE";
                boolean member = value.equals("INVOKE") || value.equals("FIELD");
                // @Inject may use HEAD, RETURN, TAIL, INVOKE and FIELD; @Redirect and
                // @WrapOperation only INVOKE.
                if (!(inject ? Set.of("HEAD", "RETURN", "TAIL", "INVOKE", "FIELD") : Set.of("INVOKE")).contains(value))
                    throw new Refused("it injects at " + value);
                // HEAD and TAIL each find one instruction, so an ordinal is refused there.
                if (ordinal >= 0 && (value.equals("HEAD") || value.equals("TAIL")))
                    throw new Refused("it injects at an ordinal of " + value);
                // INVOKE and FIELD need a target with a plain name, not a pattern.
                if (member && (target == null || MemberRef.parse(target).fuzzy()
                        || MemberRef.parse(target).name() == null))
                    throw new Refused("its @At(" + value + ") names no "
                        + (value.equals("FIELD") ? "field" : "method") + " plainly");
                // Only @Inject may shift, and only BEFORE or AFTER.
                if (!shift.equals("NONE") && (!inject || (!shift.equals("BEFORE") && !shift.equals("AFTER"))))
                    throw new Refused("its @At shifts " + shift);
                int opcode = InjectionPoints.opcodeOf(at);
                // A shift becomes an offset of -1, +1 or 0 in the instruction list, applied in
                // find().
                points.add(new Point(value, target, ordinal, opcode,
                    shift.equals("BEFORE") ? -1 : shift.equals("AFTER") ? 1 : 0, null));
            }
            if (points.isEmpty())
                throw new Refused("it names no injection point");
            // NO_CAPTURE counts as no capture at all.
            String capture = Annotations.value(ann, "locals") instanceof String[] e
                    && !e[1].equals("NO_CAPTURE") ? e[1] : null;
            if (capture != null && !capture.equals("CAPTURE_FAILSOFT") && !capture.equals("CAPTURE_FAILHARD"))
                throw new Refused("it captures locals " + capture);
            // An unset id is kept as "", for which callback() uses the target method's name.
            return new Injector(ann.desc, methods, points,
                Boolean.TRUE.equals(Annotations.value(ann, "cancellable")), capture,
                Annotations.value(ann, "id") instanceof String id ? id : "");
        }

        String kind() {
            return "@" + PreflightAsm.simpleName(desc);
        }

        /**
         * Joins the points for a refusal message, e.g. "INVOKE Lx;y()V:1 or RETURN".
         */
        String describe() {
            return points.stream().map(Point::toString).collect(Collectors.joining(" or "));
        }

        /** The distinct instructions the injection points name in a method, in the order found, or it refuses a shifted point outside the method */
        List<AbstractInsnNode> find(MethodNode method) throws Refused {
            // Works through each point in turn and applies its shift to what it picks.
            InsnList insns = method.instructions;
            // Distinct instructions, in the order they are found
            Set<AbstractInsnNode> found = new LinkedHashSet<>();
            for (Point point : points) {
                // The returns are gathered in code order, for TAIL and RETURN.
                List<AbstractInsnNode> returns = new ArrayList<>();
                for (AbstractInsnNode i : insns)
                    if (PreflightAsm.isReturn(i.getOpcode()))
                        returns.add(i);
                List<AbstractInsnNode> picked = new ArrayList<>();
                switch (point.value()) {
                    // HEAD is the first node of the list, whatever kind it is.
                    case "HEAD" -> { if (insns.size() > 0) picked.add(insns.getFirst()); }
                    // TAIL is the last return in the list.
                    case "TAIL" -> { if (!returns.isEmpty()) picked.add(returns.get(returns.size() - 1)); }
                    case "RETURN" -> {
                        // Without an ordinal every return is picked; an ordinal past the last
                        // return picks none.
                        if (point.ordinal() < 0)
                            picked.addAll(returns);
                        else if (point.ordinal() < returns.size())
                            picked.add(returns.get(point.ordinal()));
                    }
                    case "CONSTANT" -> {
                        // seen counts every occurrence of the constant, so an ordinal picks the
                        // seen-th one.
                        int seen = 0;
                        for (AbstractInsnNode i : insns)
                            if (point.constant().equals(InjectionPoints.constantOf(i))) {
                                if (point.ordinal() < 0 || seen == point.ordinal()) {
                                    // A class constant named by a cast or instanceof is refused
                                    // rather than modified.
                                    if (i instanceof TypeInsnNode check)
                                        throw new Refused("its @Constant " + ((Type) point.constant()).getClassName()
                                            + " is the class "
                                            + (check.getOpcode() == Opcodes.CHECKCAST
                                                ? "a cast" : "an instanceof check") + " names in "
                                            + method.name + method.desc + ", which Fabricated doesn't modify");
                                    picked.add(i);
                                }
                                seen++;
                            }
                    }
                    // INVOKE and FIELD go through InjectionPoints over the whole method.
                    default -> InjectionPoints.indexes(point.value(), point.target(), point.ordinal(),
                            point.opcode(), InjectionPoints.Range.ALL, method)
                        .forEach(index -> picked.add(insns.get(index)));
                }
                for (AbstractInsnNode insn : picked) {
                    // The shift moves the pick one node on or back; e.g. AFTER on the method's
                    // last node falls outside and is refused.
                    int index = insns.indexOf(insn) + point.shift();
                    if (index < 0 || index >= insns.size())
                        throw new Refused("its shifted @At is outside " + method.name + method.desc);
                    // The set drops duplicates, e.g. two points picking the same return.
                    found.add(insns.get(index));
                }
            }
            return List.copyOf(found);
        }

        /** Checks that a handler takes and returns what its injector gives it at one instruction, refusing it otherwise (INTERFACE-1) */
        void check(Type[] own, Type returnType, MethodNode method, AbstractInsnNode at, String where)
                throws Refused {
            // Checks one site: for @Inject the callback info and its place, otherwise the operands
            // and return against the handler's parameters and return.
            Type[] targetArgs = Type.getArgumentTypes(method.desc);
            if (desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")) {
                // An @Inject handler must return void.
                if (returnType.getSort() != Type.VOID)
                    throw new Refused("its handler returns a value");
                String info = Type.getReturnType(method.desc).getSort() == Type.VOID
                    ? CALLBACK_INFO : CALLBACK_INFO_RETURNABLE;
                // A handler with one parameter takes the callback info alone; any other takes the
                // target's parameters before it
                int index = own.length == 1 ? 0 : targetArgs.length;
                if (own.length == 0 || index >= own.length
                        || !own[index].getDescriptor().equals("L" + info + ";"))
                    throw new Refused("its handler doesn't take the callback info " + where + " gives");
                // The parameters before the callback info must be the target's, type for type.
                if (!Arrays.equals(own, 0, index, targetArgs, 0, index))
                    throw new Refused("its handler's parameters aren't those of " + where);
                // Parameters after the callback info are only allowed when locals are captured.
                if (own.length > index + 1 && capture == null)
                    throw new Refused("its handler takes more than the callback info " + where + " gives");
                // Capturing locals needs the target's parameters first, unless the target has
                // none.
                if (capture != null && index == 0 && targetArgs.length > 0)
                    throw new Refused("its handler captures locals without the parameters of " + where);
                return;
            }
            Type[] expected;
            Type expectedReturn;
            if (desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyConstant;")) {
                Object constant = InjectionPoints.constantOf(at);
                // The handler takes and returns the constant's own type; anything not numeric or a
                // string is taken as a class.
                Type type = constant instanceof Integer ? Type.INT_TYPE
                    : constant instanceof Float ? Type.FLOAT_TYPE : constant instanceof Long
                        ? Type.LONG_TYPE : constant instanceof Double ? Type.DOUBLE_TYPE
                        : constant instanceof String ? Type.getType(String.class) : Type.getType(Class.class);
                expected = new Type[]{type};
                expectedReturn = type;
            } else {
                MethodInsnNode call = (MethodInsnNode) at;
                // Constructor and super calls through INVOKESPECIAL are refused.
                if (call.getOpcode() == Opcodes.INVOKESPECIAL)
                    throw new Refused("it replaces a constructor's or super call in " + where);
                // The call's operands, receiver first for an instance call, plus an Operation for
                // @WrapOperation.
                expected = stack(call);
                if (desc.equals(WRAP_OPERATION)) {
                    expected = Arrays.copyOf(expected, expected.length + 1);
                    expected[expected.length - 1] = Type.getObjectType(OPERATION);
                }
                expectedReturn = Type.getReturnType(call.desc);
            }
            // Extra trailing parameters must be a prefix of the target's; e.g. a call of
            // Foo.bar(int)String gives (Foo, int), and a handler (Foo, int, String)String passes
            // in a target whose first parameter is a String.
            int extra = own.length - expected.length;
            if (!returnType.equals(expectedReturn) || extra < 0 || extra > targetArgs.length
                    || !Arrays.equals(own, 0, expected.length, expected, 0, expected.length)
                    || !Arrays.equals(own, expected.length, own.length, targetArgs, 0, extra))
                throw new Refused("its handler doesn't take and return what its " + kind()
                    + " gives it in " + where + ": " + Type.getMethodDescriptor(expectedReturn, expected));
        }
    }

    /** One injection point: its value, its target, its ordinal, its opcode, its shift, or the constant a {@code @Constant} finds */
    private record Point(String value, String target, int ordinal, int opcode, int shift, Object constant) {
        @Override
        public String toString() {
            // Shows the value with its constant or target, then the ordinal after a colon where
            // one is set.
            String what = constant != null ? value + " " + constant
                    : target != null ? value + " " + target : value;
            return ordinal >= 0 ? what + ":" + ordinal : what;
        }
    }

    /**
     * Carries a refusal reason; the constructor turns off suppression and the stack trace, so only
     * the message matters.
     */
    private static class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        Refused(String why) {
            super(why, null, false, false);
        }
    }

    /** A site left out with a warning, rather than failing its handler (INTERFACE-2) */
    private static final class LeftOut extends Refused {
        private static final long serialVersionUID = 1L;
        LeftOut(String why) {
            super(why);
        }
    }

    /** Resolves an injector's method selectors and its {@code @At} targets through the given function */
    private static void resolveSelectors(AnnotationNode injector, UnaryOperator<String> resolve) {
        // Each selector string goes through the function; anything else is kept as it is.
        if (Annotations.value(injector, "method") instanceof List<?> selectors) {
            List<Object> resolved = new ArrayList<>();
            for (Object o : selectors)
                resolved.add(o instanceof String s ? resolve.apply(s) : o);
            Annotations.put(injector, "method", resolved);
        }
        // Every @At target is resolved the same way.
        for (AnnotationNode at : Annotations.list(Annotations.value(injector, "at")))
            if (Annotations.value(at, "target") instanceof String target)
                Annotations.put(at, "target", resolve.apply(target));
    }

    /** Refuses an annotation that sets an attribute other than the known ones (INTERFACE-1) */
    private static void refuseAttributes(AnnotationNode annotation, Set<String> known, String kind) throws Refused {
        // An annotation without attributes has nothing to refuse.
        if (annotation.values == null)
            return;
        // ASM keeps names and values alternately, so every second entry is a name.
        for (int i = 0; i < annotation.values.size(); i += 2)
            if (!known.contains(annotation.values.get(i)))
                throw new Refused("its " + kind + " sets " + annotation.values.get(i));
    }

    private static int ordinal(AnnotationNode annotation) {
        return InjectionPoints.ordinalOf(annotation);
    }

    /** The operands a call takes from the stack: the receiver first, unless the call is static, then its arguments */
    private static Type[] stack(MethodInsnNode call) {
        // The receiver is typed by the call's owner.
        Type[] args = Type.getArgumentTypes(call.desc);
        if (call.getOpcode() == Opcodes.INVOKESTATIC)
            return args;
        Type[] stack = new Type[args.length + 1];
        stack[0] = Type.getObjectType(call.owner);
        System.arraycopy(args, 0, stack, 1, args.length);
        return stack;
    }

    /** Loads the first count arguments of a method, in order, from the slots they lie in */
    private static void loadArguments(InsnList code, MethodNode method, int count) {
        // Starts after this for an instance method; e.g. a static (long, int) loads lload 0 then
        // iload 2.
        int slot = (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        Type[] args = Type.getArgumentTypes(method.desc);
        for (int i = 0; i < count; i++) {
            code.add(new VarInsnNode(args[i].getOpcode(Opcodes.ILOAD), slot));
            slot += args[i].getSize();
        }
    }

    /** A call of the handler, static or special, on its owner */
    private static MethodInsnNode invoke(ClassNode owner, MethodNode handler) {
        // An instance handler is private in its target, so it is called with INVOKESPECIAL; the
        // interface flag follows the owner.
        boolean isStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
        return new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL,
            owner.name, handler.name, handler.desc, (owner.access & Opcodes.ACC_INTERFACE) != 0);
    }

    /** The slots a method's arguments take, the receiver not counted */
    private static int argumentSlots(String desc) {
        // ASM packs the argument size, counting the implicit this, above two bits; subtracting 1
        // leaves the argument slots, e.g. (JI)V gives 4 - 1 = 3.
        return (Type.getArgumentsAndReturnSizes(desc) >> 2) - 1;
    }

    private static Type boxed(Type type) {
        // void maps to Void; a reference type comes back unchanged.
        return switch (type.getSort()) {
            case Type.VOID -> Type.getObjectType("java/lang/Void");
            case Type.BOOLEAN -> Type.getObjectType("java/lang/Boolean");
            case Type.CHAR -> Type.getObjectType("java/lang/Character");
            case Type.BYTE -> Type.getObjectType("java/lang/Byte");
            case Type.SHORT -> Type.getObjectType("java/lang/Short");
            case Type.INT -> Type.getObjectType("java/lang/Integer");
            case Type.FLOAT -> Type.getObjectType("java/lang/Float");
            case Type.LONG -> Type.getObjectType("java/lang/Long");
            case Type.DOUBLE -> Type.getObjectType("java/lang/Double");
            default -> type;
        };
    }

    private static String names(List<Type> types) {
        // E.g. [int, java.lang.String], for capture messages.
        return types.stream().map(Type::getClassName).collect(Collectors.joining(", ", "[", "]"));
    }

    private static String where(MethodNode method, ClassNode owner) {
        // E.g. tick()V in a.b.C, used in every message.
        return method.name + method.desc + " in " + dotted(owner);
    }

    private static String dotted(ClassNode node) {
        return node.name.replace('/', '.');
    }

    /** Renames a method, and the calls and method handles of it within its own mixin */
    private static void rename(ClassNode mixin, MethodNode method, String name) {
        // Calls and method handles whose owner is the mixin and whose name and descriptor are the
        // method's are updated; handles are immutable, so they are rebuilt. The method itself is
        // renamed last, while the old name is still needed for matching.
        String old = method.name;
        for (MethodNode m : mixin.methods)
            for (AbstractInsnNode insn : m.instructions)
                if (insn instanceof MethodInsnNode call && call.owner.equals(mixin.name)
                        && call.name.equals(old) && call.desc.equals(method.desc))
                    call.name = name;
                else if (insn instanceof InvokeDynamicInsnNode indy)
                    for (int i = 0; i < indy.bsmArgs.length; i++)
                        if (indy.bsmArgs[i] instanceof Handle h && h.getOwner().equals(mixin.name)
                                && h.getName().equals(old) && h.getDesc().equals(method.desc))
                            indy.bsmArgs[i] = new Handle(h.getTag(), h.getOwner(), name, h.getDesc(),
                                h.isInterface());
        method.name = name;
    }
}

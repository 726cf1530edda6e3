/*
 * Repairs mixin injectors whose selected method in a patched game class no longer holds what they
 * inject into, by repointing the selector at a related method. Candidates are an overload the
 * method calls or delegates to, a deprecated method's replacement, a helper its code was split
 * into, or an overload reached through an inherited method. Each public entry point checks the
 * injector's annotation values, looks for a candidate by scanning ASM trees of the target and of
 * `vanillaClass`, and confirms that the injection points resolve there. It then rewrites the
 * selector list in place and returns one description per change. When the handler's parameters no
 * longer line up, bridge methods are added to the caller's `bridges` list under names from
 * `HandlerBridges.freeName`, and `@Local` sugar edits are held back as `Runnable`s until a repair
 * is kept. The static helpers below analyse straight-line bytecode: stack effects, forwarded
 * parameters, local scopes and stack map frames.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * The repairs use lookups such as `vanillaClass`, `gameTarget`, `codeOf`, `declaration`,
 * `isSubtype`, `independentOf`, `classes` and `loader`, which are reached through `PreflightPart`;
 * `calls` supplies `pointsThroughOverloads` for rewriting points that only resolve through further
 * overloads.
 */
final class OverloadRepairs extends PreflightPart {
    private final CallRepairs calls;
    /**
     * Returned by `nthLocalOfType` when two locals in scope share a slot, so the local an ordinal
     * picks can't be told. It is kept apart from -1 ("no such local") so
     * `variableByOrdinalRepairs` can drop the whole repair instead of just skipping one load.
     */
    private static final int AMBIGUOUS = -2;

    OverloadRepairs(PreflightClasses classes, CallRepairs calls) {
        super(classes);
        this.calls = calls;
    }

    /**
     * For a selector naming a method without a descriptor where the target
     * declares several methods of that name: pins it to the one the handler's
     * parameters fit, when exactly one does and whether it's the first declared
     * one matches {@code declaredFirst}.
     */
    static List<String> overloadByParameters(MethodNode handler, AnnotationNode injector, ClassNode target,
                                              MixinPreflight.Context ctx, boolean declaredFirst) {
        // A `locals` capture ties the handler's signature to the target's locals as well as its
        // parameters, so such injectors are never pinned here; without a `method` list there is
        // nothing to rewrite.
        if (Annotations.value(injector, "locals") != null
                || !(Annotations.value(injector, "method") instanceof List<?> selectors)) return List.of();
        // Null means this injector kind's parameters say nothing about which overload is meant,
        // for example a `@Redirect` or an `@Inject` whose last parameter isn't a `CallbackInfo`.
        Predicate<MethodNode> fits = fitsHandler(handler, injector);
        if (fits == null) return List.of();
        List<String> pinned = new ArrayList<>();
        for (int i = 0; i < selectors.size(); i++) {
            if (!(selectors.get(i) instanceof String raw)) continue;
            MemberRef ref = MemberRef.parse(ctx.resolve(raw));
            // Only bare names are pinned: a selector that already carries a descriptor names one
            // method, and fuzzy selectors are left as they are.
            if (ref.fuzzy() || ref.name() == null || ref.desc() != null) continue;
            MethodNode first = null, fitting = null;
            int named = 0, fitted = 0;
            for (MethodNode m : target.methods) {
                if (!m.name.equals(ref.name())) continue;
                named++;
                if (first == null) first = m;
                if (fits.test(m)) { fitting = m; fitted++; }
            }
            // Pinning needs at least two methods of the name and exactly one that fits, and
            // `declaredFirst` picks which pass this is. Example: the target declares `tick()` then
            // `tick(F)`, and the handler fits only `tick(F)`; named=2, fitted=1, fitting≠first, so
            // the selector is pinned only when `declaredFirst` is false.
            if (fitted != 1 || named < 2 || (fitting == first) != declaredFirst) continue;
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) selectors;
            // The selector list inside the annotation is changed in place, so later passes and
            // Mixin itself see the full `name+desc`. The unchecked cast only widens the `List<?>`
            // pattern binding so it can be written to.
            list.set(i, fitting.name + fitting.desc);
            pinned.add(fitting.name + fitting.desc);
        }
        return pinned;
    }

    /**
     * The target methods a handler's parameters fit: for {@code @Inject} and
     * {@code @WrapMethod}, exactly the parameters before the trailing
     * {@code CallbackInfo} or {@code Operation}; for value modifiers, the
     * parameters after the value as a prefix, and for
     * {@code @ModifyReturnValue} the return type as well. Null when the
     * handler's parameters don't tell.
     */
    static Predicate<MethodNode> fitsHandler(MethodNode handler, AnnotationNode injector) {
        List<Type> args = PreflightAsm.handlerArgs(handler);
        // With fewer than two parameters nothing is left after the trailing callback or
        // `Operation`, or after a modifier's value, to compare with a target's parameters.
        if (args == null || args.size() < 2) return null;
        Type last = args.get(args.size() - 1);
        // `&&` binds tighter than `||`, so this reads as (`@Inject` ending in `CallbackInfo`) or
        // (`@WrapMethod` ending in `Operation`).
        if (injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;") && PreflightAsm.isCallbackInfo(last)
                || injector.desc.equals("Lcom/llamalad7/mixinextras/injector/wrapmethod/WrapMethod;")
                    && last.getDescriptor().equals("Lcom/llamalad7/mixinextras/injector/wrapoperation/Operation;")) {
            // These handlers must repeat the target's parameters exactly. Example: handler `(int,
            // String, CallbackInfo)` fits `m(ILjava/lang/String;)V` and `m(ILjava/lang/String;)Z`,
            // but not `m(I)V` or `m(ILjava/lang/String;J)V`.
            List<Type> wanted = args.subList(0, args.size() - 1);
            return m -> List.of(Type.getArgumentTypes(m.desc)).equals(wanted);
        }
        // For a value modifier, the first parameter is the value and the rest must be a leading
        // run of the target's parameters. Example: handler `(float value, int a)` fits `m(ID)` and
        // `m(I)`, but not `m(DI)`.
        if (MixinNames.VALUE_MODIFIERS.contains(injector.desc)) {
            Type value = args.get(0);
            List<Type> captured = args.subList(1, args.size());
            // Only `@ModifyReturnValue` ties the value to the target's return type; for the other
            // modifiers the value comes from somewhere inside the method.
            boolean returned = injector.desc.equals("Lcom/llamalad7/mixinextras/injector/ModifyReturnValue;");
            return m -> {
                List<Type> params = List.of(Type.getArgumentTypes(m.desc));
                // A handler that captures nothing (`captured` empty) matches any parameter list,
                // leaving only the return-type test to tell overloads apart.
                return captured.size() <= params.size()
                        && params.subList(0, captured.size()).equals(captured)
                        && (!returned || Type.getReturnType(m.desc).equals(value));
            };
        }
        // Any other injector kind returns null, and `overloadByParameters` then pins nothing for
        // it.
        return null;
    }

    /**
     * Points an injector at the overload its target method delegates to or
     * had its code moved into (called, deprecated for, or split off into),
     * bridging the handler where the overload's parameters differ and
     * adjusting its {@code @Local} sugars to the overload's locals.
     */
    List<String> overloadRepairs(ClassNode mixin, MethodNode handler, AnnotationNode injector,
                                          ClassNode target, MixinPreflight.Context ctx, List<MethodNode> bridges) {
        // Unlike `overloadByParameters`, this accepts selectors that carry a descriptor, since it
        // changes which method is meant rather than making a name more exact.
        if (!(Annotations.value(injector, "method") instanceof List<?> selectors)) return List.of();
        List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
        if (ats.isEmpty() || Annotations.value(injector, "locals") != null) return List.of();
        // An explicit `index`, `ordinal`, `name` or `argsOnly` picks a local of the original
        // method, which may not mean the same thing in another method; the ordinal case is handled
        // by `variableByOrdinalRepairs`.
        if (injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyVariable;")
                && (Annotations.value(injector, "index") != null
                || Annotations.value(injector, "ordinal") != null
                || Annotations.value(injector, "name") != null
                || Boolean.TRUE.equals(Annotations.value(injector, "argsOnly")))) {
            return List.of();
        }
        // Only an `@Inject` handler is checked here; other kinds keep `takesParameters` false and
        // are bridged through `capturedFrom` and `capturedPrefix` below.
        boolean takesParameters = false;
        if (injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")) {
            List<Type> args = PreflightAsm.handlerArgs(handler);
            // An `@Inject` whose handler doesn't end in a `CallbackInfo` can't be reasoned about,
            // so it is left for Mixin to report.
            if (args == null || args.isEmpty() || !PreflightAsm.isCallbackInfo(args.get(args.size() - 1))) return List.of();
            // a handler taking more than the CallbackInfo takes the method's parameters
            takesParameters = args.size() > 1;
        }
        boolean inject = injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;");
        // Slices are read once for all selectors; any slice rules out the first branch below and
        // the split and point-rewriting paths of the second.
        List<AnnotationNode> slices = Annotations.list(Annotations.value(injector, "slice"));
        List<String> moved = new ArrayList<>();
        for (int i = 0; i < selectors.size(); i++) {
            if (!(selectors.get(i) instanceof String raw)) continue;
            MemberRef ref = MemberRef.parse(ctx.resolve(raw));
            if (ref.fuzzy() || ref.name() == null) continue;
            MethodNode chosen = null;
            // The first declared method that matches wins, as with the other entry points here.
            for (MethodNode m : target.methods) if (ref.matchesMethod(m.name, m.desc)) { chosen = m; break; }
            if (chosen == null) continue;
            // Stays empty unless the repair moves a `HEAD` injection, where it explains why the
            // delegate is called in the same places.
            String why = "";
            // Only `FOUND` and `MISSING` are tested below; any other verdict counts as "not shown
            // missing" and takes the first branch.
            InjectionPoints.Verdict inChosen = InjectionPoints.pointsIn(ats, slices, chosen, ctx);
            // a captured local that's missing counts like points that weren't found
            boolean localsGone = inject && inChosen == InjectionPoints.Verdict.FOUND
                    && MixinPreflight.missingLocal(handler, injector, List.of(chosen),
                    target, ctx.require(handler, injector), classes, ctx) != null;
            MethodNode overload;
            String how;
            // The first branch handles a method whose points are still there but which has become
            // a kept-only delegate (a constructor) or a deprecated one. The second handles a
            // method whose points or captured locals are gone, by following its code to where it
            // went.
            if (inChosen != InjectionPoints.Verdict.MISSING && !localsGone) {
                boolean constructor = chosen.name.equals("<init>");
                // `atStart` holds only for non-constructor `@Inject`s whose points are all
                // unshifted `HEAD`s.
                boolean atStart = inject && !constructor && atStart(ats);
                ClassNode vanilla = vanillaClass(target.name);
                // Constructors look for the delegate the constructor is kept only to call. Other
                // methods look for a deprecated delegate only for `@Inject`s at `HEAD` or
                // `RETURN`, and everything else gets null and is skipped.
                overload = constructor
                        ? ConstructorRepairs.keptConstructorDelegate(chosen, target, vanilla)
                        : inject && (atStart || atReturns(ats))
                        ? deprecatedDelegate(chosen, target, vanilla) : null;
                // The delegate is rejected when there are slices, when the points are neither all
                // `HEAD` nor end-only, or when the handler's locals don't fit it. At `HEAD` it is
                // also rejected unless the delegate is called in exactly the places vanilla's
                // class called the method, so the handler runs as often as before.
                if (overload == null || !slices.isEmpty()
                        || !atStart && !ConstructorRepairs.atEndOnly(ats)
                        || !LocalRepairs.localsFit(handler, overload)
                        || atStart && !calledInItsPlace(chosen, overload, target, vanilla)) continue;
                if (atStart) why = ", as its class calls it in place of each of vanilla's calls of the first";
                if (takesParameters) {
                    // A bridge translating the delegate's parameters fits only one target, so
                    // there must be one selector and a non-interface mixin. The method must
                    // forward all its parameters, and the handler must take exactly the method's
                    // parameters.
                    if (selectors.size() != 1 || (mixin.access & Opcodes.ACC_INTERFACE) != 0
                            || !ConstructorRepairs.forwardsItsParameters(chosen, overload)
                            || !ConstructorRepairs.takesExactly(handler, chosen)) continue;
                    bridges.add(HandlerBridges.bridge(mixin.name, handler, injector, chosen, overload,
                            HandlerBridges.freeName(mixin, bridges, handler.name + "$fabricated")));
                }
                // `how` holds the middle of the description, between the old and new selectors.
                how = constructor ? ", which " + loader + " keeps only to call "
                        : ", which " + loader + " deprecated for ";
            } else {
                // The second branch tries first an overload of the same name that the method
                // calls, then the method a `@Deprecated` one was deprecated for, and only then a
                // helper split off from it.
                overload = calledOverload(chosen, target);
                MethodNode replacement = overload == null ? replacementOf(chosen, target) : null;
                if (replacement != null) overload = replacement;
                // Split-off helpers are sought only when the points are plainly `MISSING`; a
                // method whose points exist but whose captured locals are gone is not searched for
                // a helper.
                boolean split = overload == null && inChosen == InjectionPoints.Verdict.MISSING;
                if (split) {
                    overload = splitOff(chosen, target, ats, slices, ctx);
                }
                // Staticness must match so the handler's `this` handling stays valid. Except for
                // split helpers, the return type must match too, since a `CallbackInfoReturnable`
                // or return-value handler is typed on it.
                if (overload == null || (overload.access & Opcodes.ACC_STATIC) != (chosen.access & Opcodes.ACC_STATIC)
                        || !split && !Type.getReturnType(overload.desc).equals(Type.getReturnType(chosen.desc))) continue;
                List<AnnotationNode> found = ats;
                // When the original points aren't all in the overload, `pointsThroughOverloads`
                // may supply rewritten points; this is tried only without a split, lost locals or
                // slices, and the rewritten points must then be found.
                if (InjectionPoints.pointsIn(ats, slices, overload, ctx) != InjectionPoints.Verdict.FOUND) {
                    found = !split && !localsGone && slices.isEmpty()
                            ? calls.pointsThroughOverloads(mixin, handler, injector, overload, ctx) : null;
                    if (found == null || InjectionPoints.pointsIn(found, slices, overload, ctx)
                            != InjectionPoints.Verdict.FOUND) continue;
                }
                // A split helper with another return type can't serve an `@Inject` whose handler
                // expects a `CallbackInfoReturnable`. Every split repair also requires the handler
                // to be among `independentOf(mixin)`.
                if (split && (inject && !Type.getReturnType(overload.desc).equals(Type.getReturnType(chosen.desc))
                        && PreflightAsm.last(PreflightAsm.handlerArgs(handler)).getDescriptor()
                            .equals("Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;")
                        || !independentOf(mixin).contains(handler.name + handler.desc))) continue;
                // With identical parameter lists the handler needs no bridge, which the -1 in
                // `captured` records.
                boolean sameParameters = Arrays.equals(Type.getArgumentTypes(chosen.desc), Type.getArgumentTypes(overload.desc));
                // `captured` is where the handler's copy of the method's parameters starts: 0 for
                // an `@Inject` that takes them, and otherwise the trailing run `capturedFrom`
                // finds. Example: a `@ModifyArg` handler `(int v, String s, int n)` on
                // `m(Ljava/lang/String;I)` gives 1.
                int captured = sameParameters ? -1 : inject ? (takesParameters ? 0 : -1) : capturedFrom(handler, chosen);
                // `inserted` is the overload's extra parameter. A replacement's is read from the
                // descriptors alone; otherwise the method's own code must just forward its
                // parameters plus one value.
                int inserted = replacement != null ? CallRepairs.insertedArgument(chosen.desc, overload.desc)
                        : insertedParameter(chosen, overload);
                // Handlers that don't take the full parameter list may still take a leading run of
                // it, and `prefix` counts it. Example: handler `(float v, int a)` on
                // `m(ILjava/lang/String;)` gives 1.
                int prefix = !inject && captured < 0 && !sameParameters
                        ? capturedPrefix(handler, chosen) : 0;
                // An inserted parameter inside the captured run would shift it. Example: prefix 1
                // with overload `(X, int, String)` (inserted 0) would hand the handler's `int` an
                // `X`, so that repair is skipped.
                if (prefix > 0 && inserted < prefix) continue;
                // `forwarded` covers an `@Inject` taking the parameters where the overload adds no
                // single parameter but still receives all of the method's own.
                boolean forwarded = inject && captured >= 0 && inserted < 0
                        && ConstructorRepairs.forwardsItsParameters(chosen, overload)
                        && ConstructorRepairs.takesExactly(handler, chosen);
                // `passedOn` decides whether vanilla's ordinals can be mapped onto the overload;
                // for a replacement, every call of it in the method must pass the parameters with
                // the extra value at `inserted`.
                boolean passedOn = inserted >= 0 && (replacement == null
                        || passesItsParameters(chosen, target, overload, inserted));
                // When the handler's locals already fit, nothing needs changing; otherwise the
                // changes are computed now but run only after every check has passed.
                List<Runnable> locals = LocalRepairs.localsFit(handler, overload) ? List.of()
                        : localsInOverload(handler, target, chosen, overload,
                                 inserted, passedOn, found, ctx);
                // Bridging (`captured >= 0`) also needs the original points unchanged, an inserted
                // parameter or forwarding, one selector and a non-interface mixin; a null from
                // `localsInOverload` means a sugar can't be carried over.
                if (locals == null || captured >= 0 && (found != ats || (inserted < 0 && !forwarded)
                        || selectors.size() != 1 || (mixin.access & Opcodes.ACC_INTERFACE) != 0)) continue;
                // Sugar edits run only from here on, so a rejected selector leaves the handler's
                // annotations as they were.
                locals.forEach(Runnable::run);
                if (captured >= 0) {
                    String name = HandlerBridges.freeName(mixin, bridges, handler.name + "$fabricated");
                    // A forwarding overload is bridged by matching parameters; otherwise the
                    // bridge drops the argument at `inserted` and passes the rest on to the
                    // handler from `captured`.
                    bridges.add(forwarded
                            ? HandlerBridges.bridge(mixin.name, handler, injector, chosen, overload, name)
                            : HandlerBridges.insertedParameterBridge(mixin.name, handler,
                                    injector, captured, Type.getArgumentTypes(chosen.desc).length,
                                    overload, inserted, name));
                }
                how = localsGone ? ", which " + loader + " reduced to a call to "
                        : replacement != null ? ", which " + loader + " deprecated for "
                        : split ? ", the code of which there " + loader + " split off into "
                        : ", whose code " + loader + " moved into ";
            }
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) selectors;
            // The selector is replaced by the overload's exact `name+desc`, so Mixin never has to
            // resolve a bare name again.
            list.set(i, overload.name + overload.desc);
            moved.add(chosen.name + chosen.desc + how + overload.name + overload.desc
                    + "; the injector is pointed there" + why);
        }
        return moved;
    }

    /**
     * Points an {@code @Inject} on a method the target's class no longer
     * overrides at the target's overload the inherited method passes its
     * parameters on to, when vanilla's class overrode the method and the
     * overload is the loader's addition.
     */
    List<String> inheritedOverloadRepairs(ClassNode mixin, MethodNode handler, AnnotationNode injector,
                                                   ClassNode target, MixinPreflight.Context ctx, List<MethodNode> bridges) {
        // Only a single-selector `@Inject` without `locals` or slices, in a non-interface mixin on
        // a class target with a superclass, is handled.
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                || (mixin.access & Opcodes.ACC_INTERFACE) != 0
                || (target.access & Opcodes.ACC_INTERFACE) != 0
                || Annotations.value(injector, "locals") != null
                || !Annotations.list(Annotations.value(injector, "slice")).isEmpty()
                || !(Annotations.value(injector, "method") instanceof List<?> selectors)
                || selectors.size() != 1 || !(selectors.get(0) instanceof String raw)
                || target.superName == null) return List.of();
        List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
        Type[] args = Type.getArgumentTypes(handler.desc);
        // Reading `handler.desc` directly means the handler's last parameter must itself be a
        // `CallbackInfo`.
        if (ats.isEmpty() || args.length == 0 || !PreflightAsm.isCallbackInfo(args[args.length - 1])) return List.of();
        MemberRef ref = MemberRef.parse(ctx.resolve(raw));
        // Constructors and static initialisers are never inherited, and a method the mixin adds
        // itself isn't a vanilla method to look for.
        if (ref.fuzzy() || ref.name() == null || ref.name().startsWith("<")
                || PreflightAsm.addsMethod(mixin, ref)) return List.of();
        // the target still declares the method
        for (MethodNode m : target.methods) if (ref.matchesMethod(m.name, m.desc)) return List.of();
        // Vanilla's class must have declared the method as an overridable instance method, or the
        // target's class never overrode it.
        ClassNode vanillaTarget = vanillaClass(target.name);
        MethodNode overridden = null;
        for (MethodNode m : vanillaTarget == null ? List.<MethodNode>of() : vanillaTarget.methods)
            if (ref.matchesMethod(m.name, m.desc)) { overridden = m; break; }
        if (overridden == null
                || (overridden.access & (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE)) != 0) return List.of();
        // `declaration` finds the class up the superclass chain that now supplies the method's
        // code.
        PreflightClasses.Code inherited = declaration(target.superName, overridden.name, overridden.desc);
        ClassNode owner = inherited == null ? null : codeOf(inherited.owner());
        MethodNode method = inherited == null ? null : inherited.method();
        // The inherited method must be an instance method of a class, not of an interface, so its
        // last call is dispatched on the target's object.
        if (owner == null || (owner.access & Opcodes.ACC_INTERFACE) != 0
                || (method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE)) != 0) return List.of();
        // the last call the inherited method makes
        MethodInsnNode call = null;
        // The loop leaves `call` on the last call in the method; earlier calls are ignored.
        for (var insn : method.instructions) if (insn instanceof MethodInsnNode m) call = m;
        // An `INVOKEVIRTUAL` on a supertype of the target dispatches into the target's override
        // when it has one, and that override is the candidate.
        if (call == null || call.getOpcode() != Opcodes.INVOKEVIRTUAL || call.name.startsWith("<")
                || !isSubtype(target.name, call.owner)) return List.of();
        MethodNode overload = PreflightAsm.declared(target, call.name, call.desc);
        // The overload must be a concrete instance method of the target whose return type matches
        // the one the handler was written for.
        if (overload == null
                || (overload.access & (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_ABSTRACT)) != 0
                || !Type.getReturnType(overload.desc).equals(Type.getReturnType(overridden.desc))) return List.of();
        int inserted = insertedParameter(method, overload);
        boolean forwarded = inserted < 0 && ConstructorRepairs.forwardsItsParameters(method, overload);
        if (inserted < 0 && !forwarded) return List.of();
        ClassNode vanillaOwner = vanillaClass(inherited.owner());
        // The overload counts as added only when vanilla's owner declared the old method but not
        // the overload, and vanilla's target didn't declare the overload either.
        if (vanillaOwner == null || PreflightAsm.declared(vanillaOwner, overridden.name, overridden.desc) == null
                || PreflightAsm.declared(vanillaOwner, overload.name, overload.desc) != null
                || PreflightAsm.declared(vanillaTarget, overload.name, overload.desc) != null) return List.of();
        if (InjectionPoints.pointsIn(ats, List.of(), overload, ctx) != InjectionPoints.Verdict.FOUND) return List.of();
        // A handler taking only the `CallbackInfo` needs no bridge; one that also takes the
        // parameters gets one, with the captured parameters starting at index 0.
        if (args.length > 1) {
            if (!ConstructorRepairs.takesExactly(handler, method)) return List.of();
            String name = HandlerBridges.freeName(mixin, bridges, handler.name + "$fabricated");
            bridges.add(forwarded
                    ? HandlerBridges.bridge(mixin.name, handler, injector, method, overload, name)
                    : HandlerBridges.insertedParameterBridge(mixin.name, handler, injector,
                    0, Type.getArgumentTypes(method.desc).length, overload, inserted, name));
        }
        @SuppressWarnings("unchecked")
        List<Object> list = (List<Object>) selectors;
        list.set(0, overload.name + overload.desc);
        return List.of(overridden.name + overridden.desc + ", which " + loader + "'s "
                + target.name.replace('/', '.') + " no longer overrides: the "
                + inherited.owner().replace('/', '.') + " method it inherits only passes its parameters on to "
                + overload.name + overload.desc + ", which it overrides with vanilla's code"
                + "; the injector is pointed there");
    }

    /**
     * Points a locals-capturing {@code @Inject} on a method without locals of
     * its own at the overload the method calls, bridging the handler to the
     * locals as they are there.
     */
    List<String> capturedLocalsRepairs(ClassNode mixin, MethodNode handler, AnnotationNode injector,
                                                ClassNode target, MixinPreflight.Context ctx, List<MethodNode> bridges) {
        // The same single-selector, sliceless, non-interface limits as above, plus no parameter
        // annotations, since the bridge rebuilds the argument list by position.
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                || Annotations.value(injector, "locals") == null
                || (mixin.access & Opcodes.ACC_INTERFACE) != 0 || Annotations.value(injector, "slice") != null
                || !(Annotations.value(injector, "method") instanceof List<?> selectors)
                || selectors.size() != 1 || !(selectors.get(0) instanceof String raw)
                || hasParameterAnnotations(handler)) return List.of();
        MemberRef ref = MemberRef.parse(ctx.resolve(raw));
        if (ref.fuzzy() || ref.name() == null) return List.of();
        MethodNode chosen = null;
        for (MethodNode m : target.methods) if (ref.matchesMethod(m.name, m.desc)) { chosen = m; break; }
        if (chosen == null) return List.of();
        // The method must have no locals of its own. Example: instance `m(IJ)` has
        // `firstLocalSlot` 1+1+2=4, and `maxLocals` 4 means there is nothing beyond the
        // parameters.
        if (chosen.maxLocals > firstLocalSlot(chosen)) return List.of();
        Type[] own = Type.getArgumentTypes(chosen.desc);
        Type[] args = Type.getArgumentTypes(handler.desc);
        // The handler must be `(method's parameters…, CallbackInfo, captured locals…)` with at
        // least one captured local and a void return.
        if (args.length <= own.length + 1
                || !Arrays.equals(Arrays.copyOf(args, own.length), own)
                || !PreflightAsm.isCallbackInfo(args[own.length])
                || Type.getReturnType(handler.desc) != Type.VOID_TYPE) return List.of();
        MethodNode overload = calledOverload(chosen, target);
        if (overload == null) return List.of();
        int inserted = insertedParameter(chosen, overload);
        List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
        if (inserted < 0 || InjectionPoints.pointsIn(ats, List.of(), overload, ctx)
                != InjectionPoints.Verdict.FOUND) return List.of();
        // the locals must be the same at every point
        List<Integer> positions = pointPositions(ats, overload, ctx);
        // Null means the points resolve to no readable positions, such as a shifted point, several
        // points not at the end, or a fuzzy target.
        if (positions == null) return List.of();
        List<Type> locals = null;
        for (int position : positions) {
            List<Type> there = localsAt(overload, position);
            // A position whose locals can't be read, or that differs from the others, makes the
            // bridge's local layout unclear, so the repair is dropped.
            if (there == null || locals != null && !locals.equals(there)) return List.of();
            locals = there;
        }
        List<Type> captured = List.of(args).subList(own.length + 1, args.length);
        int[] picked = new int[captured.size()];
        int last = -1;
        for (int i = 0; i < captured.size(); i++) {
            Type type = captured.get(i);
            // Each captured type must appear once among the overload's locals and once among the
            // captured ones, so it maps to one local. Example: locals `[int, String, int]` with
            // captured `[String]` picks 1; captured `[int]` is rejected.
            if (locals.stream().filter(type::equals).count() != 1
                    || captured.stream().filter(type::equals).count() != 1) return List.of();
            picked[i] = locals.indexOf(type);
            last = Math.max(last, picked[i]);
        }
        // The bridge receives the overload's locals up to the last picked one, and `picked` says
        // which of them go to each handler parameter.
        bridges.add(HandlerBridges.capturedLocalsBridge(mixin.name, handler, injector, overload,
                inserted, locals.subList(0, last + 1), picked,
                HandlerBridges.freeName(mixin, bridges, handler.name + "$fabricated")));
        @SuppressWarnings("unchecked")
        List<Object> list = (List<Object>) selectors;
        list.set(0, overload.name + overload.desc);
        return List.of(
                chosen.name + chosen.desc + ", which " + loader + " reduced to a call to " + overload.name + overload.desc
                        + "; the injector is pointed there, taking its locals as they are there");
    }

    /**
     * Points a {@code @ModifyVariable} by ordinal at a {@code LOAD} at the
     * overload its method was reduced to a call of or deprecated for, when the
     * ordinal picks vanilla's local there; the point's ordinal is adjusted
     * where the overload loads the local before vanilla's loads.
     */
    List<String> variableByOrdinalRepairs(MethodNode handler, AnnotationNode injector,
                                                   ClassNode target, MixinPreflight.Context ctx) {
        // Only a positional `ordinal` (≥ 0) without `index`, `name` or `argsOnly` is handled, for
        // a single selector and a handler without parameter annotations.
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyVariable;")
                || !(Annotations.value(injector, "ordinal") instanceof Integer ordinal && ordinal >= 0)
                || Annotations.value(injector, "index") != null
                || Annotations.value(injector, "name") != null
                || Boolean.TRUE.equals(Annotations.value(injector, "argsOnly"))
                || !(Annotations.value(injector, "method") instanceof List<?> selectors)
                || selectors.size() != 1 || !(selectors.get(0) instanceof String raw)
                || hasParameterAnnotations(handler)) return List.of();
        List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
        if (ats.size() != 1) return List.of();
        AnnotationNode at = ats.get(0);
        String point = InjectionPoints.pointOf(at);
        // Only a bare `LOAD` point is handled; an explicit `opcode`, `shift` or `by` would change
        // which instructions match.
        if (!(point.equals("LOAD") && Annotations.value(at, "opcode") == null
                && Annotations.value(at, "shift") == null && Annotations.value(at, "by") == null)) return List.of();
        Type value = Type.getReturnType(handler.desc);
        Type[] args = Type.getArgumentTypes(handler.desc);
        // The handler must return the variable's type and take it first, in the usual
        // `@ModifyVariable` shape.
        if (value.getSort() == Type.VOID || args.length == 0 || !args[0].equals(value)) return List.of();
        MemberRef ref = MemberRef.parse(ctx.resolve(raw));
        if (ref.fuzzy() || ref.name() == null) return List.of();
        MethodNode chosen = null;
        for (MethodNode m : target.methods) if (ref.matchesMethod(m.name, m.desc)) { chosen = m; break; }
        if (chosen == null) return List.of();
        AnnotationNode slice = InjectionPoints.sliceFor(at, Annotations.list(Annotations.value(injector, "slice")));
        int pointOrdinal = InjectionPoints.ordinalOf(at);
        // Without a slice the whole method is searched; an `UNEVALUATED` range means the slice's
        // bounds couldn't be placed.
        InjectionPoints.Range inChosen = slice == null ? InjectionPoints.Range.ALL
                : InjectionPoints.sliceRange(slice, chosen, ctx);
        // When `accessesAnyLocal` reports a match in the chosen method, there is nothing to
        // repoint.
        if (inChosen == InjectionPoints.Range.UNEVALUATED
                || InjectionPoints.accessesAnyLocal(true, value, -1, pointOrdinal, inChosen, chosen)) return List.of();
        // A called overload is preferred; the replacement of a deprecated method is tried only
        // when there is none, and `replaced` keeps the wording of the description right.
        MethodNode overload = calledOverload(chosen, target);
        int inserted = overload == null ? -1 : insertedParameter(chosen, overload);
        boolean replaced = false;
        if (overload == null) {
            overload = replacementOf(chosen, target);
            inserted = overload == null ? -1 : CallRepairs.insertedArgument(chosen.desc, overload.desc);
            replaced = true;
        }
        if (overload == null || inserted < 0
                || (overload.access & Opcodes.ACC_STATIC) != (chosen.access & Opcodes.ACC_STATIC)) return List.of();
        // An inserted parameter of the value's type would be one more local of that type in scope,
        // shifting every ordinal, so the repair is skipped.
        if (Type.getArgumentTypes(overload.desc)[inserted].equals(value)) return List.of();
        // Without a local variable table the ordinal can't be read from the overload at all.
        if (overload.localVariables == null || overload.localVariables.isEmpty()) return List.of();
        // Parameters the handler captures must all come before the inserted one, or they would
        // line up with the wrong overload parameters.
        if (capturedPrefix(handler, chosen) > inserted) return List.of();
        ClassNode original = vanillaClass(target.name);
        MethodNode before = original == null ? null
                : PreflightAsm.declared(original, chosen.name, chosen.desc);
        // `PatchAlignment` pairs each instruction of vanilla's method with its place in the
        // overload; `placeOf` gives -1 for an instruction that has no counterpart.
        PatchAlignment alignment = before == null ? null : PatchAlignment.of(before, overload);
        if (alignment == null) return List.of();
        InjectionPoints.Range inVanilla = slice == null ? InjectionPoints.Range.ALL
                : InjectionPoints.sliceRange(slice, before, ctx);
        InjectionPoints.Range inOverload = slice == null ? InjectionPoints.Range.ALL
                : InjectionPoints.sliceRange(slice, overload, ctx);
        if (inVanilla == InjectionPoints.Range.UNEVALUATED
                || inOverload == InjectionPoints.Range.UNEVALUATED) return List.of();
        // bounded slices must start and end at aligned places
        if (slice != null && (Annotations.value(slice, "from") != null
                    && alignment.placeOf(inVanilla.start()) != inOverload.start()
                || Annotations.value(slice, "to") != null
                    && alignment.placeOf(inVanilla.end()) != inOverload.end())) return List.of();
        // `getOpcode(ILOAD)` gives the load for the value's type, for example `ILOAD` for `int`
        // and `ALOAD` for any reference.
        int opcode = value.getOpcode(Opcodes.ILOAD);
        // the overload's loads of the local the ordinal picks
        List<Integer> matched = new ArrayList<>();
        // The range is clamped because a range may start before 0 or end past the last
        // instruction.
        for (int i = Math.max(inOverload.start(), 0); i <= Math.min(inOverload.end(), overload.instructions.size() - 1); i++) {
            if (!(overload.instructions.get(i) instanceof VarInsnNode var) || var.getOpcode() != opcode) continue;
            // A load counts as matched when it reads the slot that the handler's ordinal picks at
            // that position.
            int slot = nthLocalOfType(overload, value, ordinal, i, null);
            if (slot == AMBIGUOUS) return List.of();
            if (slot == var.var) matched.add(i);
        }
        // `vanillaAt` is the inverse of the alignment, from overload index to vanilla index or -1,
        // and `vanillaPlaces` lists the overload places that came from vanilla.
        int[] vanillaAt = new int[overload.instructions.size()];
        Arrays.fill(vanillaAt, -1);
        Set<Integer> vanillaPlaces = new HashSet<>();
        for (int i = 0; i < before.instructions.size(); i++) {
            int place = alignment.placeOf(i);
            if (place >= 0) { vanillaAt[place] = i; vanillaPlaces.add(place); }
        }
        // the slot the aligned loads read in vanilla's method must be one
        int vanillaSlot = -1;
        for (int i : matched) {
            if (vanillaAt[i] < 0) continue;
            // Every aligned matched instruction is a load, since it matched the load opcode in the
            // overload and its vanilla counterpart is aligned to it.
            int slot = ((VarInsnNode) before.instructions.get(vanillaAt[i])).var;
            if (vanillaSlot >= 0 && vanillaSlot != slot) return List.of();
            vanillaSlot = slot;
        }
        if (vanillaSlot < 0) return List.of();
        // every vanilla load of that slot must align with a matched load
        List<Integer> vanillas = new ArrayList<>();
        // Loads outside vanilla's slice range are ignored, the same clamping applying as in the
        // overload.
        for (int i = Math.max(inVanilla.start(), 0); i <= Math.min(inVanilla.end(), before.instructions.size() - 1); i++) {
            if (!(before.instructions.get(i) instanceof VarInsnNode var) || var.getOpcode() != opcode
                    || var.var != vanillaSlot) continue;
            int place = alignment.placeOf(i);
            if (place < 0 || !matched.contains(place)) return List.of();
            vanillas.add(place);
        }
        int newOrdinal = pointOrdinal;
        List<Integer> applied;
        // With a point ordinal, the chosen vanilla load is found and renumbered among the
        // overload's matches. Example: vanilla's loads align to [7, 20] and the matches are [3, 7,
        // 20]; ordinal 1 gives applied [20] and newOrdinal 2. Without an ordinal, every match must
        // be one of vanilla's.
        if (pointOrdinal >= 0) {
            if (pointOrdinal >= vanillas.size()) return List.of();
            applied = List.of(vanillas.get(pointOrdinal));
            newOrdinal = matched.indexOf(applied.get(0));
        } else {
            if (matched.size() != vanillas.size()) return List.of();
            applied = matched;
        }
        // at each applied load the ordinal must pick the same local counting only vanilla's locals
        for (int i : applied) {
            // The ordinal must land on the same slot whether or not locals the overload added are
            // counted, or the handler would see another variable.
            int slot = nthLocalOfType(overload, value, ordinal, i, null);
            if (slot < 0 || slot != nthLocalOfType(overload, value, ordinal, i, vanillaPlaces)) return List.of();
        }
        @SuppressWarnings("unchecked")
        List<Object> list = (List<Object>) selectors;
        list.set(0, overload.name + overload.desc);
        String repointed = "";
        if (newOrdinal != pointOrdinal) {
            // The point's ordinal is written back only when the overload's own loads come first
            // and shift it.
            Annotations.put(at, "ordinal", newOrdinal);
            repointed = ", at its load with ordinal " + newOrdinal + " there, vanilla's with ordinal " + pointOrdinal
                    + " (" + loader + "'s code loads it before)";
        }
        return List.of(
                chosen.name + chosen.desc + ", which " + loader + (replaced ? " deprecated for " : " reduced to a call to ") + overload.name + overload.desc
                        + "; the injector is pointed there" + repointed
                        + ", the local of type " + value.getClassName() + " with ordinal " + ordinal + " being vanilla's there");
    }

    /** the slot of the {@code ordinal}-th local of a type in scope at a
     *  position, counting only vanilla's locals when their places are given:
     *  {@code -2} when two locals in scope share a slot, {@code -1} when there
     *  is none or it's {@code this}. */
    private static int nthLocalOfType(MethodNode method, Type type, int ordinal, int position,
                                      Set<Integer> vanillaPlaces) {
        // A `TreeMap` keeps the locals in slot order, the order ordinals count in.
        TreeMap<Integer, LocalVariableNode> bySlot = new TreeMap<>();
        for (var local : method.localVariables) {
            if (!PreflightAsm.inScope(method, local, position)) continue;
            // Two locals in scope in one slot means the debug info can't say which one the ordinal
            // means.
            if (bySlot.put(local.index, local) != null) return AMBIGUOUS;
        }
        int base = (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        int seen = 0;
        for (var local : bySlot.values()) {
            if (!local.desc.equals(type.getDescriptor())) continue;
            if (vanillaPlaces != null && !LocalRepairs.isVanillasLocal(method, local, vanillaPlaces)) continue;
            // Example: instance method with an `int` parameter in slot 1 and an `int` local in
            // slot 2; ordinal 1 returns 2. A type match in slot 0 of an instance method is `this`,
            // and gives -1.
            if (seen++ == ordinal) return local.index >= base ? local.index : -1;
        }
        return -1;
    }

    /**
     * Replaces an {@code @Inject} at the returns of a private static method the
     * loader deprecated and no longer calls with a {@code @WrapOperation} on
     * the call that took its place in each of vanilla's callers, through a
     * bridge that hands the handler a {@code CallbackInfoReturnable} holding
     * the call's result and returns its return value.
     */
    List<String> abandonedMethodWrappers(ClassNode mixin, MethodNode handler,
            AnnotationNode injector, ClassNode target, MixinPreflight.Context ctx, List<MethodNode> bridges) {
        // The bridge calls the handler with `INVOKESTATIC`, so the handler must be static;
        // `target`, `constraints` and other extras are refused because the replacement
        // `@WrapOperation` can't carry them.
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                || (mixin.access & Opcodes.ACC_INTERFACE) != 0
                || (handler.access & Opcodes.ACC_STATIC) == 0
                || Annotations.value(injector, "locals") != null
                || Annotations.value(injector, "slice") != null
                || Annotations.value(injector, "target") != null
                || Annotations.value(injector, "constraints") != null
                || !(Annotations.value(injector, "method") instanceof List<?> selectors)
                || selectors.size() != 1 || !(selectors.get(0) instanceof String raw)
                || hasParameterAnnotations(handler)
                || Type.getReturnType(handler.desc) != Type.VOID_TYPE) return List.of();
        List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
        if (ats.isEmpty()) return List.of();
        // only plain RETURN points
        for (AnnotationNode at : ats) {
            // An `@At` with exactly two entries in `values` holds only its `value` name/value
            // pair, so nothing but the point name is set.
            if (InjectionPoints.pointOf(at).equals("RETURN")
                    && at.values != null && at.values.size() == 2) continue;
            return List.of();
        }
        MemberRef ref = MemberRef.parse(ctx.resolve(raw));
        if (ref.fuzzy() || ref.name() == null) return List.of();
        MethodNode method = null;
        for (MethodNode m : target.methods) if (ref.matchesMethod(m.name, m.desc)) { method = m; break; }
        // Both `ACC_STATIC` and `ACC_PRIVATE` must be set.
        if (method == null || (method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE))
                != (Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE)) return List.of();
        Type result = Type.getReturnType(method.desc);
        // Only reference results are handled: the bridge casts `getReturnValue()`'s `Object` and
        // returns it with `ARETURN`, with no unboxing.
        if (result.getSort() != Type.OBJECT && result.getSort() != Type.ARRAY) return List.of();
        Type[] args = Type.getArgumentTypes(handler.desc);
        Type[] params = Type.getArgumentTypes(method.desc);
        // The handler must end in a `CallbackInfoReturnable` and take either nothing else or
        // exactly the method's parameters before it.
        if (args.length == 0 || !args[args.length - 1].getDescriptor()
                    .equals("Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;")
                || !(args.length == 1 || Arrays.equals(Arrays.copyOf(args, args.length - 1), params))) return List.of();
        ClassNode vanilla = vanillaClass(target.name);
        MethodNode vanillaMethod = vanilla == null ? null
                : PreflightAsm.declared(vanilla, method.name, method.desc);
        // The method must be deprecated now but not in vanilla's class.
        if (!PreflightAsm.deprecated(method) || vanillaMethod == null
                || PreflightAsm.deprecated(vanillaMethod)) return List.of();
        // nothing in the target's nest may call the method any more
        if (target.nestHostClass != null) return List.of();
        List<ClassNode> nest = new ArrayList<>(List.of(target));
        if (target.nestMembers != null) for (String member : target.nestMembers) {
            ClassNode node = gameTarget(member);
            // A nest member that can't be read means its calls can't be counted, so the repair is
            // given up.
            if (node == null) return List.of();
            nest.add(node);
        }
        // A single remaining call anywhere in the nest would still reach the method, and the
        // handler would no longer run there.
        for (ClassNode node : nest) if (calls(node, target.name, method.name, method.desc) > 0) return List.of();
        // each of vanilla's callers must make, in place of its calls of the
        // method, as many calls of one other static method of that descriptor
        List<String> callers = new ArrayList<>();
        String replacement = null;
        for (MethodNode caller : vanilla.methods) {
            int made = calls(caller, vanilla.name, method.name, method.desc);
            if (made == 0) continue;
            MethodNode patched = PreflightAsm.declared(target, caller.name, caller.desc);
            // Each vanilla caller must still exist under the same name and descriptor, as a static
            // method.
            if (patched == null || (patched.access & Opcodes.ACC_STATIC) == 0) return List.of();
            Map<String, Integer> before = callsOfDescriptor(caller, method.desc);
            Map<String, Integer> after = callsOfDescriptor(patched, method.desc);
            // Vanilla's removed calls are taken off its counts. Example: the caller made 2 calls
            // of `target.m` and 1 of `U.x`, so before is `{m:0, x:1}`; if the patched caller makes
            // `{x:1, V.y:2}`, `V.y` gains 2 = made and becomes `added`.
            before.merge(vanilla.name + "." + method.name, -made, Integer::sum);
            String added = null;
            for (Map.Entry<String, Integer> e : after.entrySet()) {
                // Any call that lost count, or a second call that gained, or a gain not equal to
                // `made`, leaves the replacement unclear.
                int extra = e.getValue() - before.getOrDefault(e.getKey(), 0);
                if (extra < 0) return List.of();
                if (extra == 0) continue;
                if (added == null && extra == made) added = e.getKey();
                else return List.of();
            }
            // No call of the descriptor may appear fewer times after patching than before.
            for (Map.Entry<String, Integer> e : before.entrySet())
                if (e.getValue() > after.getOrDefault(e.getKey(), 0)) return List.of();
            // All callers must use the same replacement, since one `@WrapOperation` names one
            // target.
            if (added == null || (replacement != null && !replacement.equals(added))) return List.of();
            replacement = added;
            callers.add(patched.name + patched.desc);
        }
        if (replacement == null) return List.of();
        // Keys are `owner.name` with an internal owner name, which uses slashes, so the last dot
        // separates the method name.
        int dot = replacement.lastIndexOf('.');
        String owner = replacement.substring(0, dot);
        String name = replacement.substring(dot + 1);
        if (owner.equals(target.name) && name.equals(method.name)) return List.of();
        // the bridge: call the operation with the parameters, wrap its result
        // in a CallbackInfoReturnable, call the handler, return its return value
        List<Type> wrapperParams = new ArrayList<>(List.of(params));
        // The bridge takes `@WrapOperation`'s shape: the wrapped call's arguments followed by the
        // `Operation`.
        wrapperParams.add(Type.getType("Lcom/llamalad7/mixinextras/injector/wrapoperation/Operation;"));
        MethodNode bridge = HandlerBridges.bridgeMethod(true,
                HandlerBridges.freeName(mixin, bridges, handler.name + "$fabricated"),
                wrapperParams, result);
        InsnList code = bridge.instructions;
        // The `Operation` sits right after the parameters; `resultSlot` is the first slot after
        // all bridge parameters, and `resultSlot + 1` holds the `CallbackInfoReturnable`.
        int operation = HandlerBridges.slotOf(true, wrapperParams, params.length);
        int resultSlot = HandlerBridges.slotOf(
                true, wrapperParams, wrapperParams.size());
        // `Operation.call` takes its arguments as one `Object[]`, so each parameter is loaded and
        // boxed into a fresh array before the call.
        code.add(new VarInsnNode(Opcodes.ALOAD, operation));
        code.add(new LdcInsnNode(params.length));
        code.add(new TypeInsnNode(Opcodes.ANEWARRAY, "java/lang/Object"));
        for (int i = 0; i < params.length; i++) {
            code.add(new InsnNode(Opcodes.DUP));
            code.add(new LdcInsnNode(i));
            code.add(new VarInsnNode(params[i].getOpcode(Opcodes.ILOAD), HandlerBridges.slotOf(true, wrapperParams, i)));
            HandlerBridges.box(code, params[i]);
            code.add(new InsnNode(Opcodes.AASTORE));
        }
        code.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE,
                Type.getType("Lcom/llamalad7/mixinextras/injector/wrapoperation/Operation;").getInternalName(),
                "call", "([Ljava/lang/Object;)Ljava/lang/Object;", true));
        String cir = Type.getType("Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;")
                .getInternalName();
        // The call's result is kept in a local because it is needed both for the constructor and,
        // through the callback, as the returned value.
        code.add(new VarInsnNode(Opcodes.ASTORE, resultSlot));
        // `new CallbackInfoReturnable(name, cancellable, result)`, using the constructor that
        // takes the return value; the injector's `cancellable` flag becomes the boolean.
        code.add(new TypeInsnNode(Opcodes.NEW, cir));
        code.add(new InsnNode(Opcodes.DUP));
        code.add(new LdcInsnNode(method.name));
        code.add(new InsnNode(Boolean.TRUE.equals(Annotations.value(injector, "cancellable"))
                ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
        code.add(new VarInsnNode(Opcodes.ALOAD, resultSlot));
        code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, cir, "<init>",
                "(Ljava/lang/String;ZLjava/lang/Object;)V", false));
        code.add(new VarInsnNode(Opcodes.ASTORE, resultSlot + 1));
        int stack = 0;
        // The parameters are passed on only when the handler takes them, and `stack` counts their
        // slots for `maxStack`.
        if (args.length > 1) {
            for (int i = 0; i < params.length; i++) {
                code.add(new VarInsnNode(params[i].getOpcode(Opcodes.ILOAD), HandlerBridges.slotOf(true, wrapperParams, i)));
                stack += params[i].getSize();
            }
        }
        code.add(new VarInsnNode(Opcodes.ALOAD, resultSlot + 1));
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, mixin.name, handler.name, handler.desc, false));
        // The handler may have replaced the value through the callback, so the bridge returns what
        // the callback holds, not the raw result.
        code.add(new VarInsnNode(Opcodes.ALOAD, resultSlot + 1));
        code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, cir, "getReturnValue", "()Ljava/lang/Object;", false));
        // Array types are cast by their descriptor and other reference types by internal name.
        code.add(new TypeInsnNode(Opcodes.CHECKCAST, result.getSort() == Type.ARRAY
                ? result.getDescriptor() : result.getInternalName()));
        code.add(new InsnNode(Opcodes.ARETURN));
        bridge.maxStack = Math.max(6, Math.max(5, stack + 1));
        // Two locals past the parameters: the raw result and the callback.
        bridge.maxLocals = resultSlot + 2;
        // The new injector wraps the replacement's `INVOKE` in each caller found above.
        AnnotationNode wrapper = new AnnotationNode("Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;");
        Annotations.put(wrapper, "method", new ArrayList<Object>(callers));
        AnnotationNode wrappedAt = new AnnotationNode("Lorg/spongepowered/asm/mixin/injection/At;");
        Annotations.put(wrappedAt, "value", "INVOKE");
        Annotations.put(wrappedAt, "target", "L" + owner + ";" + name + method.desc);
        Annotations.put(wrapper, "at", new ArrayList<Object>(List.of(wrappedAt)));
        // `remap` is copied only when the original set it explicitly.
        if (Annotations.value(injector, "remap") != null)
            Annotations.put(wrapper, "remap", Annotations.value(injector, "remap"));
        // After this the original `@Inject` is gone from the handler and the bridge carries the
        // `@WrapOperation`.
        HandlerBridges.replaceInjector(handler, injector, wrapper, bridge);
        bridges.add(bridge);
        return List.of(method.name + method.desc + ", which " + loader + " deprecated and no longer calls: where vanilla's"
                + " class calls it (" + String.join(", ", callers) + "), " + loader
                + "'s calls " + owner.replace('/', '.') + "." + name + method.desc
                + "; the injector wraps that call, handing the handler its result as at the method's return");
    }

    /**
     * Sums the call counts of every method of the class.
     */
    private static int calls(ClassNode node, String owner, String name, String desc) {
        int count = 0;
        for (MethodNode m : node.methods) count += calls(m, owner, name, desc);
        return count;
    }

    /**
     * Counts calls matching owner, name and descriptor, whatever the invoke opcode.
     */
    private static int calls(MethodNode method, String owner, String name, String desc) {
        int count = 0;
        for (var insn : method.instructions)
            if (insn instanceof MethodInsnNode call && call.owner.equals(owner) && call.name.equals(name)
                    && call.desc.equals(desc)) count++;
        return count;
    }

    /** the static calls of a descriptor a method makes, counted by owner and name. */
    private static Map<String, Integer> callsOfDescriptor(MethodNode method, String desc) {
        // A `TreeMap` gives a stable key order; keys have the form `owner.name`, for static calls
        // only.
        Map<String, Integer> found = new TreeMap<>();
        for (var insn : method.instructions)
            if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESTATIC
                    && call.desc.equals(desc)) found.merge(call.owner + "." + call.name, 1, Integer::sum);
        return found;
    }

    /**
     * True when any handler parameter carries an annotation, such as a sugar, that rebuilding the
     * argument list by position would lose.
     */
    static boolean hasParameterAnnotations(MethodNode handler) {
        for (int i = 0; i < Type.getArgumentTypes(handler.desc).length; i++)
            if (!Annotations.ofParameter(handler, i).isEmpty()) return true;
        return false;
    }

    /** the first slot after {@code this} and the parameters. */
    static int firstLocalSlot(MethodNode method) {
        // Example: static `(JI)V` gives 0 + 2 + 1 = 3; instance `(Ljava/lang/String;)V` gives 1 +
        // 1 = 2.
        int slot = (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        for (Type t : Type.getArgumentTypes(method.desc)) slot += t.getSize();
        return slot;
    }

    /** the types of the locals after the parameters in scope at a position, in
     *  slot order, or {@code null} when debug info is missing, names two locals
     *  in one slot, or leaves a gap. */
    private static List<Type> localsAt(MethodNode method, int position) {
        if (method.localVariables == null || method.localVariables.isEmpty()) return null;
        int first = firstLocalSlot(method);
        TreeMap<Integer, LocalVariableNode> bySlot = new TreeMap<>();
        for (LocalVariableNode local : method.localVariables) {
            // Parameters and `this` are skipped, so the list starts at the first slot after them.
            if (local.index < first || !PreflightAsm.inScope(method, local, position)) continue;
            if (bySlot.put(local.index, local) != null) return null;
        }
        List<Type> types = new ArrayList<>();
        int next = first;
        for (var entry : bySlot.entrySet()) {
            // Slots must follow each other with no gap. Example: first slot 3 with a `long` at 3
            // and an `int` at 5 gives `[J, I]`; an `int` at 6 instead returns null.
            if (entry.getKey() != next) return null;
            Type type = Type.getType(entry.getValue().desc);
            types.add(type);
            next += type.getSize();
        }
        return types;
    }

    /**
     * Points a {@code @ModifyConstant} whose constants are all missing from
     * its method at the one method split off from it that holds them all.
     */
    List<String> constantSplitRepairs(ClassNode mixin, MethodNode handler,
                                               AnnotationNode injector, ClassNode target, MixinPreflight.Context ctx) {
        // A `@ModifyConstant` handler taking only the constant and without slices is handled;
        // handlers capturing more would need bridging.
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyConstant;")
                || !(Annotations.value(injector, "method") instanceof List<?> selectors)
                || (Annotations.value(injector, "slice") != null
                    || PreflightAsm.handlerArgs(handler) == null || PreflightAsm.handlerArgs(handler).size() != 1)) return List.of();
        List<AnnotationNode> constants = Annotations.list(Annotations.value(injector, "constant"));
        // Constants with ordinals or slices, or ones `constantDescription` can't describe, can't
        // be located in a helper, so none of the constants may have them.
        if (constants.isEmpty()
                || constants.stream().anyMatch(c -> Annotations.value(c, "ordinal") != null
                    || Annotations.value(c, "slice") != null
                    || InjectionPoints.constantDescription(c) == null)) return List.of();
        List<String> moved = new ArrayList<>();
        for (int i = 0; i < selectors.size(); i++) {
            if (!(selectors.get(i) instanceof String raw)) continue;
            MemberRef ref = MemberRef.parse(ctx.resolve(raw));
            if (ref.fuzzy() || ref.name() == null) continue;
            MethodNode chosen = null;
            for (MethodNode m : target.methods) if (ref.matchesMethod(m.name, m.desc)) { chosen = m; break; }
            final MethodNode from = chosen;
            // Only a method from which every constant is `MISSING` is repointed; a partial or
            // unclear verdict leaves it alone.
            if (from == null || constants.stream().anyMatch(c -> InjectionPoints.constantVerdict(c, from)
                    != InjectionPoints.Verdict.MISSING)) continue;
            // The helper must hold all the constants, since the whole injector moves there.
            MethodNode split = splitOff(from, target,
                    candidate -> constants.stream().allMatch(c -> InjectionPoints.constantVerdict(c, candidate)
                            == InjectionPoints.Verdict.FOUND));
            if (split == null || (split.access & Opcodes.ACC_STATIC) != (from.access & Opcodes.ACC_STATIC)) continue;
            // Like split `@Inject` repairs, this requires the handler among
            // `independentOf(mixin)`.
            if (!independentOf(mixin).contains(handler.name + handler.desc)) continue;
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) selectors;
            list.set(i, split.name + split.desc);
            moved.add(from.name + from.desc + ", the code of which there " + loader + " split off into "
                    + split.name + split.desc + "; the injector is pointed there");
        }
        return moved;
    }

    /**
     * The method split off from a method that holds the injector's points,
     * for points without slices or ordinals.
     */
    private static MethodNode splitOff(MethodNode method, ClassNode target,
                                                List<AnnotationNode> ats, List<AnnotationNode> slices, MixinPreflight.Context ctx) {
        // Ordinals and slices count positions in the original method and would mean something else
        // in a helper, so points that use them are never moved.
        if (!slices.isEmpty() || ats.stream().anyMatch(at -> Annotations.value(at, "ordinal") != null)) return null;
        return splitOff(method, target,
                callee -> InjectionPoints.pointsIn(ats, slices, callee, ctx) == InjectionPoints.Verdict.FOUND);
    }

    /**
     * The one method of the class the method calls that holds, when the class
     * calls it only once outside methods that do nothing but call it.
     */
    private static MethodNode splitOff(MethodNode method, ClassNode target, Predicate<MethodNode> holds) {
        // Candidates are target methods the method calls, other than itself, constructors or
        // initialisers. A second distinct candidate that holds the points makes the choice
        // unclear.
        MethodNode found = null;
        for (var insn : method.instructions) {
            if (!(insn instanceof MethodInsnNode call) || !call.owner.equals(target.name)) continue;
            MethodNode callee = PreflightAsm.declared(target, call.name, call.desc);
            if (callee == null || callee == method || callee == found || callee.name.startsWith("<")
                    || !holds.test(callee)) continue;
            if (found != null) return null;
            found = callee;
        }
        if (found == null) return null;
        // Calls of the helper are counted in every method of the class, except thin wrappers that
        // only call it (the method itself is always counted). Exactly one call, the method's own,
        // proves the helper runs only for the method.
        int calls = 0;
        for (MethodNode m : target.methods) {
            if (m == method || !onlyCalls(m, target, found)) {
                for (var insn : m.instructions) if (insn instanceof MethodInsnNode call
                        && call.owner.equals(target.name) && call.name.equals(found.name)
                        && call.desc.equals(found.desc)) calls++;
            }
        }
        return calls == 1 ? found : null;
    }

    /** whether a method does nothing but load locals or constants, call the
     *  callee and return. */
    private static boolean onlyCalls(MethodNode method, ClassNode target, MethodNode callee) {
        boolean called = false;
        for (var insn : method.instructions) {
            // Labels, line numbers and frames have opcode -1 and are skipped.
            if (insn.getOpcode() < 0) continue;
            // After the call, the next real instruction must be a return.
            if (called) return PreflightAsm.isReturn(insn.getOpcode());
            if (insn instanceof MethodInsnNode call) {
                if (!call.owner.equals(target.name) || !call.name.equals(callee.name)
                        || !call.desc.equals(callee.desc)) return false;
                called = true;
            } else if (!(insn instanceof VarInsnNode load
                    && load.getOpcode() >= Opcodes.ILOAD && load.getOpcode() <= Opcodes.ALOAD)
                    && (insn.getOpcode() < Opcodes.ACONST_NULL || insn.getOpcode() > Opcodes.LDC)) return false;
        }
        // Reached when the method never calls the callee, or calls it as its last instruction with
        // no return after it.
        return false;
    }

    /** the method a {@code @Deprecated} method was deprecated for: the one
     *  method of the class it calls that takes its parameters plus one, or
     *  else the one method of its name that does; null when there are several. */
    static MethodNode replacementOf(MethodNode method, ClassNode target) {
        if (!PreflightAsm.deprecated(method)) return null;
        MethodNode found = null;
        for (var insn : method.instructions) {
            if (!(insn instanceof MethodInsnNode call) || !call.owner.equals(target.name)) continue;
            // `insertedArgument` ≥ 0 means the call's descriptor is the method's parameters plus
            // one.
            if (CallRepairs.insertedArgument(method.desc, call.desc) < 0) continue;
            MethodNode callee = PreflightAsm.declared(target, call.name, call.desc);
            if (callee == null || callee == found
                    || (callee.access & Opcodes.ACC_STATIC) != (method.access & Opcodes.ACC_STATIC)) continue;
            // Two different callees make the replacement unclear; repeated calls of one callee are
            // counted once.
            if (found != null) return null;
            found = callee;
        }
        if (found != null) return found;
        // When the body calls no such method, a same-named method taking the parameters plus one
        // is looked up by name, again only if there is one.
        for (MethodNode m : target.methods) {
            if (m.name.equals(method.name) && CallRepairs.insertedArgument(method.desc, m.desc) >= 0
                    && (m.access & Opcodes.ACC_STATIC) == (method.access & Opcodes.ACC_STATIC)) {
                if (found != null) return null;
                found = m;
            }
        }
        return found;
    }

    /**
     * The method of the class a deprecated method's last call goes to, when
     * the deprecated method forwards its parameters to it and the platform
     * added it.
     */
    static MethodNode deprecatedDelegate(MethodNode method, ClassNode target, ClassNode vanilla) {
        if (method.name.startsWith("<") || !PreflightAsm.deprecated(method)) return null;
        MethodInsnNode call = null;
        // Only the method's last call is examined, and it must go to a method of the target
        // itself.
        for (var insn : method.instructions) if (insn instanceof MethodInsnNode m) call = m;
        MethodNode delegate = call == null || !call.owner.equals(target.name) ? null
                : PreflightAsm.declared(target, call.name, call.desc);
        // The delegate must receive the deprecated method's parameters, and `platformAdded` must
        // say it was added compared with vanilla's class.
        return delegate == null || !ConstructorRepairs.forwardsItsParameters(method, delegate)
                || !ConstructorRepairs.platformAdded(method, delegate, vanilla) ? null : delegate;
    }

    /** whether every point is {@code RETURN} without an ordinal. */
    private static boolean atReturns(List<AnnotationNode> ats) {
        for (AnnotationNode at : ats)
            if (!(Annotations.value(at, "value") instanceof String v && v.equalsIgnoreCase("RETURN")
                    && Annotations.value(at, "ordinal") == null)) return false;
        return true;
    }

    /** whether every point is {@code HEAD} without a shift. */
    private static boolean atStart(List<AnnotationNode> ats) {
        for (AnnotationNode at : ats)
            if (!(Annotations.value(at, "value") instanceof String v && v.equalsIgnoreCase("HEAD")
                    && Annotations.value(at, "shift") == null)) return false;
        return true;
    }

    /** whether, with both methods private, the game's class calls the method
     *  or the overload exactly where vanilla's class called the method. */
    private boolean calledInItsPlace(MethodNode method, MethodNode overload,
            ClassNode target, ClassNode vanilla) {
        MethodNode before = vanilla == null ? null : PreflightAsm.declared(vanilla, method.name, method.desc);
        // Both methods must be private, so all their calls come from within the nest that
        // `callsByMethod` scans.
        if (before == null || (before.access & Opcodes.ACC_PRIVATE) == 0
                || (overload.access & Opcodes.ACC_PRIVATE) == 0) return false;
        Map<String, List<Integer>> made = callsByMethod(vanilla, method, method, this::vanillaClass);
        // An empty map would make equality hollow, so vanilla's class must call the method at
        // least once.
        return made != null && !made.isEmpty()
                && made.equals(callsByMethod(target, method, overload, this::gameTarget));
    }

    /** the calls a class's nest makes to the method or the overload, by
     *  calling method (the method itself left out), each as the number of
     *  backward jumps around it; null when the class is a nest member, a member
     *  can't be read, or a handle refers to either method. */
    static Map<String, List<Integer>> callsByMethod(ClassNode node, MethodNode method, MethodNode overload,
                                                    Function<String, ClassNode> classes) {
        // A nest member would need its host's other members too, so only a nest host or a class
        // outside any nest is read.
        if (node.nestHostClass != null) return null;
        List<ClassNode> nest = new ArrayList<>(List.of(node));
        for (String member : node.nestMembers == null ? List.<String>of() : node.nestMembers) {
            ClassNode read = classes.apply(member);
            if (read == null) return null;
            nest.add(read);
        }
        Predicate<String> named = nameAndDesc ->
                nameAndDesc.equals(method.name + method.desc) || nameAndDesc.equals(overload.name + overload.desc);
        Map<String, List<Integer>> calls = new TreeMap<>();
        for (ClassNode c : nest) for (MethodNode m : c.methods) {
            // The method's own body is left out of the host's methods, so its call of the overload
            // doesn't count.
            if (c == node && m.name.equals(method.name) && m.desc.equals(method.desc)) continue;
            List<Integer> jumps = new ArrayList<>();
            for (int i = 0; i < m.instructions.size(); i++) {
                var insn = m.instructions.get(i);
                // A method handle in an `invokedynamic` bootstrap argument or an `LDC` constant
                // can invoke either method without a call instruction, so any such handle makes
                // the counts unreliable.
                Object[] constants = insn instanceof InvokeDynamicInsnNode indy ? indy.bsmArgs
                        : insn instanceof LdcInsnNode ldc ? new Object[] {ldc.cst} : new Object[0];
                for (Object constant : constants)
                    if (constant instanceof Handle handle
                            && handle.getOwner().equals(node.name)
                            && named.test(handle.getName() + handle.getDesc())) return null;
                if (!(insn instanceof MethodInsnNode call) || !call.owner.equals(node.name)
                        || !named.test(call.name + call.desc)) continue;
                // Each call is recorded with the number of backward jumps around it, so a call
                // inside a loop and one outside don't compare equal.
                jumps.add(backwardJumpsAround(m, i));
            }
            // Keys name the calling method by class, name and descriptor, and the `TreeMap` makes
            // two maps compare regardless of insertion order.
            if (!jumps.isEmpty()) calls.put(c.name + "." + m.name + m.desc, jumps);
        }
        return calls;
    }

    /** the jumps after an instruction that go back to it or before it. */
    private static int backwardJumpsAround(MethodNode method, int index) {
        int jumps = 0;
        // Example: a call at index 10, with a `GOTO` at 15 targeting index 4 and an `IFEQ` at 20
        // targeting 18, counts 1.
        for (int i = index + 1; i < method.instructions.size(); i++)
            if (method.instructions.get(i) instanceof JumpInsnNode jump
                    && method.instructions.indexOf(jump.label) <= index) jumps++;
        return jumps;
    }

    /**
     * The one overload of the same name, declared by the class, that a method
     * calls; null when it calls none or several.
     */
    static MethodNode calledOverload(MethodNode method, ClassNode target) {
        MethodNode overload = null;
        for (var insn : method.instructions) {
            // Only calls of another descriptor under the same name count, so recursion is ignored.
            if (!(insn instanceof MethodInsnNode call) || !call.owner.equals(target.name)
                    || !call.name.equals(method.name) || call.desc.equals(method.desc)) continue;
            MethodNode candidate = PreflightAsm.declared(target, call.name, call.desc);
            // Repeated calls of one overload count once; a second distinct overload returns null.
            if (candidate == null || candidate == overload) continue;
            if (overload != null) return null;
            overload = candidate;
        }
        return overload;
    }

    /**
     * The position of the parameter an overload adds, when a method does
     * nothing but call it with its own parameters and one other value and
     * return its result; {@code -1} otherwise.
     */
    static int insertedParameter(MethodNode method, MethodNode overload) {
        if ((overload.access & Opcodes.ACC_STATIC) != (method.access & Opcodes.ACC_STATIC)) return -1;
        List<AbstractInsnNode> code = new ArrayList<>();
        // Real instructions only, so labels and line numbers don't break the shape checks.
        for (var insn : method.instructions) if (insn.getOpcode() >= 0) code.add(insn);
        // The shape is at least one push, then the call second to last, then the return of the
        // method's own type last.
        if (code.size() < 3 || !(code.get(code.size() - 2) instanceof MethodInsnNode call)
                || !call.name.equals(overload.name) || !call.desc.equals(overload.desc)
                || code.get(code.size() - 1).getOpcode() != Type.getReturnType(method.desc).getOpcode(Opcodes.IRETURN)) return -1;
        for (int i = 0; i < code.size() - 2; i++) {
            int op = code.get(i).getOpcode();
            // Any store, `IINC`, jump, switch, return or throw before the call means the method
            // does more than compute arguments.
            boolean stores = op >= Opcodes.ISTORE && op <= Opcodes.SASTORE
                    || op == Opcodes.PUTFIELD || op == Opcodes.PUTSTATIC || op == Opcodes.IINC;
            if (stores || code.get(i) instanceof JumpInsnNode || code.get(i) instanceof TableSwitchInsnNode
                    || code.get(i) instanceof LookupSwitchInsnNode || PreflightAsm.isReturn(op) || op == Opcodes.ATHROW) return -1;
        }
        return passedOnWith(method, call);
    }

    /**
     * The position among a call's arguments of the one that isn't a load of
     * the method's own parameters, when the method passes all its parameters
     * on in order, unchanged; {@code -1} otherwise.
     */
    static int passedOnWith(MethodNode method, MethodInsnNode call) {
        Type[] own = Type.getArgumentTypes(method.desc), all = Type.getArgumentTypes(call.desc);
        boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        // The call must take exactly one argument more, and be static exactly when the method is.
        if (all.length != own.length + 1 || isStatic != (call.getOpcode() == Opcodes.INVOKESTATIC)) return -1;
        int[] slots = new int[own.length];
        // `slots[i]` is the local slot of parameter i, wide types taking two.
        for (int i = 0, slot = isStatic ? 0 : 1; i < own.length; i++) { slots[i] = slot; slot += own[i].getSize(); }
        // no parameter may be written to
        int slot = isStatic ? 0 : 1;
        for (Type t : own) slot += t.getSize();
        // A parameter written anywhere in the method may no longer hold its incoming value, so the
        // loads below would not prove forwarding.
        for (var insn : method.instructions)
            if (insn instanceof VarInsnNode var && var.getOpcode() >= Opcodes.ISTORE && var.getOpcode() <= Opcodes.ASTORE
                            && var.var < slot || insn instanceof IincInsnNode inc && inc.var < slot) return -1;
        AbstractInsnNode[] pushed = pushedBy(method, call);
        if (pushed == null) return -1;
        int offset = isStatic ? 0 : 1;
        // Loading slot 0 with `ALOAD` is taken as passing `this` as the receiver.
        if (!isStatic && !isLoad(pushed[0], Type.getObjectType("java/lang/Object"), 0)) return -1;
        int inserted = -1;
        int j = 0;
        // Parameters are matched in order against the arguments, and the one argument that isn't
        // the next parameter's load is the inserted one. Example: own `(I, String)` and call `(I,
        // F, String)` in an instance method with slots [1, 2]: `ILOAD 1` matches, the float
        // doesn't, so inserted=1, then `ALOAD 2` matches; result 1.
        for (int i = 0; i < all.length; i++) {
            if (j < own.length && own[j].equals(all[i]) && isLoad(pushed[offset + i], own[j], slots[j])) { j++; continue; }
            if (inserted >= 0) return -1;
            inserted = i;
        }
        // The inserted argument must not be a load of any parameter, or the method would pass a
        // parameter twice.
        return j == own.length && inserted >= 0 && !isAnyParameterLoad(pushed[offset + inserted], own, slots)
                ? inserted : -1;
    }

    private static boolean isAnyParameterLoad(AbstractInsnNode insn, Type[] own, int[] slots) {
        for (int j = 0; j < own.length; j++) if (isLoad(insn, own[j], slots[j])) return true;
        return false;
    }

    /**
     * The instruction that pushes each value a call takes, the receiver first,
     * found walking back in straight-line code; {@code null} when a jump target
     * or an instruction of unknown stack effect is in the way.
     */
    static AbstractInsnNode[] pushedBy(MethodNode method, MethodInsnNode call) {
        // A jump target on the way back means other paths could reach the call with other values
        // on the stack.
        Set<LabelNode> entered = PreflightAsm.jumpTargets(method);
        int values = Type.getArgumentTypes(call.desc).length + (call.getOpcode() == Opcodes.INVOKESTATIC ? 0 : 1);
        AbstractInsnNode[] pushed = new AbstractInsnNode[values];
        List<Integer> stack = new ArrayList<>();
        // The expected stack holds argument indices with the last argument on top; walking back,
        // each pushing instruction removes the top entry and adds one -1 placeholder per value it
        // consumed. Example: `ALOAD 0, ILOAD 1, ICONST_2, IADD, INVOKEVIRTUAL (I)V`: `IADD` is
        // recorded for argument 1, `ICONST_2` and `ILOAD 1` fill its placeholders, and `ALOAD 0`
        // is recorded for the receiver.
        for (int i = 0; i < values; i++) stack.add(i);
        int open = values;
        for (var insn = call.getPrevious(); open > 0; insn = insn.getPrevious()) {
            if (insn == null || entered.contains(insn)) return null;
            if (insn.getOpcode() < 0) continue;
            int[] effect = stackEffect(insn);
            // An instruction pushing more values than are still tracked can't be placed, so the
            // search gives up.
            if (effect == null || stack.size() < effect[1]) return null;
            if (effect[1] == 1) {
                int value = stack.remove(stack.size() - 1);
                if (value >= 0) { pushed[value] = insn; open--; }
            }
            for (int i = 0; i < effect[0]; i++) stack.add(-1);
        }
        return pushed;
    }

    /** an instruction's stack effect as {@code {values taken, values pushed}},
     *  or null for instructions not handled. */
    private static int[] stackEffect(AbstractInsnNode insn) {
        int op = insn.getOpcode();
        // Values are counted, not slots, so `long` and `double` count as one. This line covers
        // constants (1–18), loads (21–25) and `GETSTATIC`; the JVM opcode numbers are used as
        // ranges.
        if (op >= 1 && op <= 18 || op >= 21 && op <= 25 || op == Opcodes.GETSTATIC) return new int[] {0, 1};
        // Two in, one out: array loads (46–53), binary arithmetic (96–115), shifts and bitwise
        // operations (120–131) and comparisons (148–152).
        if (op >= 46 && op <= 53 || op >= 96 && op <= 115 || op >= 120 && op <= 131
                || op >= 148 && op <= 152) return new int[] {2, 1};
        // One in, one out: negations (116–119), primitive conversions (133–147), field reads,
        // casts, `instanceof` and `arraylength`; `IINC` (132) lies between the ranges and is
        // excluded.
        if (op >= 116 && op <= 119 || op >= 133 && op <= 147 || op == Opcodes.GETFIELD
                || op == Opcodes.CHECKCAST || op == Opcodes.INSTANCEOF || op == Opcodes.ARRAYLENGTH) return new int[] {1, 1};
        // Constructor calls are excluded because they pair with a `NEW`/`DUP` whose stack effect
        // isn't modelled.
        if (insn instanceof MethodInsnNode m && !m.name.startsWith("<"))
            return new int[] {Type.getArgumentTypes(m.desc).length + (op == Opcodes.INVOKESTATIC ? 0 : 1),
                    Type.getReturnType(m.desc) == Type.VOID_TYPE ? 0 : 1};
        if (insn instanceof InvokeDynamicInsnNode indy)
            return new int[] {Type.getArgumentTypes(indy.desc).length,
                    Type.getReturnType(indy.desc) == Type.VOID_TYPE ? 0 : 1};
        // Stack shuffles such as `DUP` and `SWAP`, `NEW`, stores and jumps return null, which
        // stops `pushedBy`.
        return null;
    }

    private static boolean isLoad(AbstractInsnNode insn, Type type, int slot) {
        // Both the slot and the load opcode for the type must match, so an `ILOAD` of a `long`
        // slot isn't taken as that parameter.
        return insn instanceof VarInsnNode load && load.getOpcode() == type.getOpcode(Opcodes.ILOAD) && load.var == slot;
    }

    /**
     * Where the handler's arguments end in exactly the method's parameters,
     * the index they start at; {@code -1} otherwise.
     */
    private static int capturedFrom(MethodNode handler, MethodNode method) {
        List<Type> args = PreflightAsm.handlerArgs(handler), params = List.of(Type.getArgumentTypes(method.desc));
        // The handler needs at least one argument besides the parameters. Example: handler args
        // `(float, int, String)` and method `(I, String)` give 1; args `(int, String)` alone give
        // -1.
        if (args == null || params.isEmpty() || args.size() <= params.size()) return -1;
        return args.subList(args.size() - params.size(), args.size()).equals(params) ? args.size() - params.size() : -1;
    }

    /**
     * The length of the longest run of the method's leading parameters that
     * the handler's parameters without sugar annotations end in.
     */
    private static int capturedPrefix(MethodNode handler, MethodNode method) {
        Type[] own = Type.getArgumentTypes(handler.desc);
        List<Type> args = new ArrayList<>();
        // Sugar parameters (`@Local` and the like) are filled by MixinExtras, not by position, so
        // they are left out before matching.
        for (int i = 0; i < own.length; i++)
            if (Annotations.ofParameter(handler, i).stream().noneMatch(a -> a.desc.startsWith("Lcom/llamalad7/mixinextras/sugar/")))
                args.add(own[i]);
        List<Type> params = List.of(Type.getArgumentTypes(method.desc));
        // The longest run is tried first. Example: sugar-free args `[float, int]` and method `(I,
        // String)`: k=2 fails, k=1 matches `[int]`, giving 1.
        for (int k = Math.min(params.size(), args.size()); k > 0; k--)
            if (args.subList(args.size() - k, args.size()).equals(params.subList(0, k))) return k;
        return 0;
    }

    /**
     * Whether the method calls the overload at least once, and every call
     * passes its parameters on with the other argument at {@code inserted}.
     */
    static boolean passesItsParameters(MethodNode method, ClassNode target, MethodNode overload, int inserted) {
        if (inserted < 0 || (method.access & Opcodes.ACC_STATIC) != (overload.access & Opcodes.ACC_STATIC)) return false;
        int calls = 0;
        for (var insn : method.instructions) {
            if (!(insn instanceof MethodInsnNode call) || !call.owner.equals(target.name)
                    || !call.name.equals(overload.name) || !call.desc.equals(overload.desc)) continue;
            // Every call must pass the parameters on with the extra value at the same position;
            // one call that differs fails the whole check.
            if (passedOnWith(method, call) != inserted) return false;
            calls++;
        }
        return calls > 0;
    }

    /**
     * The changes that make the handler's {@code @Local} sugars pick the same
     * locals in the overload, to be run once the repair is kept; null when a
     * sugar can't be carried over.
     */
    private List<Runnable> localsInOverload(MethodNode handler, ClassNode target,
                                                MethodNode chosen, MethodNode overload, int inserted,
                                                boolean passedOn, List<AnnotationNode> ats, MixinPreflight.Context ctx) {
        Type[] types = Type.getArgumentTypes(handler.desc), params = Type.getArgumentTypes(overload.desc);
        boolean isStatic = (overload.access & Opcodes.ACC_STATIC) != 0;
        // The slot of the inserted parameter is worked out so implicit sugars can exclude it when
        // counting locals.
        int insertedSlot = -1;
        int slot = isStatic ? 0 : 1;
        for (int i = 0; i < params.length; i++) {
            if (i == inserted) insertedSlot = slot;
            slot += params[i].getSize();
        }
        List<Runnable> changes = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            for (AnnotationNode a : Annotations.ofParameter(handler, i)) {
                if (!a.desc.equals("Lcom/llamalad7/mixinextras/sugar/Local;")) continue;
                Type type = types[i];
                // An `argsOnly` sugar is kept only when its type appears once among the overload's
                // parameters, so it still picks one of them.
                if (Boolean.TRUE.equals(Annotations.value(a, "argsOnly"))) {
                    if (List.of(params).stream().filter(type::equals).count() != 1) return null;
                    continue;
                }
                // `LocalRef` types wrap a local for writing, and carrying those over isn't
                // attempted.
                if (type.getDescriptor().startsWith("Lcom/llamalad7/mixinextras/sugar/ref/")) return null;
                if (Annotations.value(a, "ordinal") != null) {
                    // Vanilla's method is consulted only when the parameters are passed on, since
                    // mapping its locals needs that correspondence.
                    ClassNode vanilla = passedOn ? vanillaClass(target.name) : null;
                    MethodNode original = vanilla == null ? null
                            : PreflightAsm.declared(vanilla, chosen.name, chosen.desc);
                    int ordinal = original != null && Annotations.value(a, "ordinal") instanceof Integer nth
                            ? vanillasOrdinalThere(original, target, overload, inserted,
                                    type.getDescriptor(), nth, ats, ctx) : -1;
                    if (ordinal < 0) return null;
                    // The new ordinal is written only when the repair is kept, through the
                    // returned change.
                    changes.add(() -> Annotations.put(a, "ordinal", ordinal));
                    continue;
                }
                if (Annotations.value(a, "index") != null) return null;
                if (Annotations.value(a, "name") instanceof List<?> names && !names.isEmpty()) {
                    // `!noneMatch` is `anyMatch`: a named sugar is kept as it is when some local
                    // of the overload has one of its names.
                    if (overload.localVariables != null
                            && !overload.localVariables.stream().noneMatch(local -> names.contains(local.name))) continue;
                    return null;
                }
                // an implicit sugar gets the ordinal of the one local of its type besides the inserted parameter
                List<Integer> positions = pointPositions(ats, overload, ctx);
                // Positions can't be read, or no single other local of the type exists, and the
                // sugar is then dropped with the repair.
                int ordinal = positions == null ? -1 : ordinalAt(overload, type, insertedSlot, positions);
                if (ordinal < 0) return null;
                changes.add(() -> {
                    // Annotation `values` alternate name and value, so the pair is appended; an
                    // annotation without values gets a fresh list.
                    a.values = a.values == null ? new ArrayList<>() : a.values;
                    a.values.add("ordinal"); a.values.add(ordinal);
                });
            }
        }
        return changes;
    }

    /** the ordinal in the overload of the local of a type that has ordinal
     *  {@code nth} in vanilla's method at the injector's points; {@code -1}
     *  when it can't be told. */
    private int vanillasOrdinalThere(MethodNode original, ClassNode target, MethodNode overload,
                                     int inserted, String desc, int nth, List<AnnotationNode> ats,
                                     MixinPreflight.Context ctx) {
        MethodNode framed;
        // Staticness must match so `this` holds the same slot on both sides.
        if (nth < 0 || (original.access & Opcodes.ACC_STATIC) != (overload.access & Opcodes.ACC_STATIC)) return -1;
        Type[] own = Type.getArgumentTypes(original.desc), all = Type.getArgumentTypes(overload.desc);
        if (inserted < 0 || all.length != own.length + 1) return -1;
        // vanilla's parameter slots mapped to the overload's
        Map<Integer, Integer> parameterSlots = new HashMap<>();
        int base = (original.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        if (base == 1) parameterSlots.put(0, 0);
        int[] overloadSlots = new int[all.length];
        // `overloadSlots[i]` is the slot of overload parameter i, and vanilla's parameter slots
        // map onto them, skipping the inserted one. Example: vanilla `(I, J)` at slots 1, 2 with
        // overload `(I, F, J)` gives `{0→0, 1→1, 2→3}`.
        for (int i = 0, slot = base; i < all.length; i++) { overloadSlots[i] = slot; slot += all[i].getSize(); }
        for (int i = 0, slot = base; i < own.length; i++) {
            if (!own[i].equals(all[i < inserted ? i : i + 1])) return -1;
            parameterSlots.put(slot, overloadSlots[i < inserted ? i : i + 1]);
            slot += own[i].getSize();
        }
        Set<Integer> overloadParameterSlots = new HashSet<>(parameterSlots.values());
        overloadParameterSlots.add(overloadSlots[inserted]);
        List<Integer> before = pointPositions(ats, original, ctx);
        List<Integer> after = pointPositions(ats, overload, ctx);
        // `withFrames` gives a version of the overload with stack map frames, used to check
        // whether a frame drops the chosen local before a point.
        framed = classes.withFrames(target.name, overload);
        List<Integer> framedAt = framed != null && framed.localVariables != null ? pointPositions(ats, framed, ctx) : null;
        if (before == null || after == null || framedAt == null
                || before.size() != after.size() || framedAt.size() != after.size()) return -1;
        // the locals of the type in scope must be the same at every point
        List<LocalVariableNode> vanillas = null, patched = null;
        for (int k = 0; k < before.size(); k++) {
            // The locals of the type in scope must be the same at every point on each side, or one
            // ordinal could not serve them all.
            List<LocalVariableNode> vanillaScope = inScope(original, desc, before.get(k));
            List<LocalVariableNode> patchedScope = inScope(overload, desc, after.get(k));
            if (vanillaScope == null || patchedScope == null
                    || vanillas != null && !vanillaScope.equals(vanillas)
                    || patched != null && !patchedScope.equals(patched)) return -1;
            vanillas = vanillaScope;
            patched = patchedScope;
        }
        if (vanillas.size() <= nth) return -1;
        Set<Integer> vanillasParameters = new TreeSet<>(), theirParameters = new TreeSet<>();
        List<LocalVariableNode> vanillasLocals = new ArrayList<>(), theirLocals = new ArrayList<>();
        // Locals are split into parameter entries and true locals; vanilla's parameters are
        // translated to overload slots so the two sets compare.
        for (LocalVariableNode local : vanillas) {
            if (isParameterEntry(original, local, parameterSlots.keySet())) vanillasParameters.add(parameterSlots.get(local.index));
            else vanillasLocals.add(local);
        }
        for (LocalVariableNode local : patched) {
            if (isParameterEntry(overload, local, overloadParameterSlots)) {
                // The inserted parameter is ignored on the overload's side, since vanilla had no
                // counterpart to it.
                if (local.index != overloadSlots[inserted]) theirParameters.add(local.index);
            } else theirLocals.add(local);
        }
        if (!vanillasParameters.equals(theirParameters)) return -1;
        int chosen;
        LocalVariableNode taken = vanillas.get(nth);
        // A parameter maps directly to its overload slot; a true local needs one local on each
        // side stored at aligned places.
        if (isParameterEntry(original, taken, parameterSlots.keySet())) chosen = parameterSlots.get(taken.index);
        else {
            // a single local on each side, stored at aligned places
            if (vanillasLocals.size() != 1 || theirLocals.size() != 1) return -1;
            int store = LocalRepairs.storeBefore(original, taken);
            PatchAlignment alignment = store < 0 ? null : PatchAlignment.of(original, overload);
            int place = alignment == null ? -1 : alignment.placeOf(store);
            if (place < 0 || LocalRepairs.storeBefore(overload, theirLocals.get(0)) != place) return -1;
            chosen = theirLocals.get(0).index;
        }
        // The ordinal counts the overload's locals of the type below the chosen slot. Example:
        // patched locals of the type at slots 2, 5 and 7 with chosen 5 give ordinal 1.
        int ordinal = 0;
        for (LocalVariableNode local : patched) if (local.index < chosen) ordinal++;
        // A local at or below the chosen slot that a frame has dropped before a point would change
        // which local the ordinal reaches there.
        for (int at : framedAt) for (LocalVariableNode local : patched)
            if (local.index <= chosen && droppedByAFrame(framed, local.index, at)) return -1;
        // When `keepsLocalsPastScope` is set, the ordinal must also hold counting the locals the
        // frames keep past their scope.
        return keepsLocalsPastScope && !keptAsInScope(target, framed, framedAt, desc, chosen) ? -1 : ordinal;
    }

    /** whether, at every point, the locals kept past their scope agree with
     *  the locals of the type in scope up to the chosen slot, which must hold
     *  the type. */
    private static boolean keptAsInScope(ClassNode target, MethodNode framed,
            List<Integer> points, String desc, int chosen) {
        for (int at : points) {
            List<LocalVariableNode> inScope = inScope(framed, desc, at);
            // `keptLocalTypes` gives the type kept in each slot at the point, `"?"` where it can't
            // be told.
            String[] kept = MixinPreflight.keptLocalTypes(framed, target.name, at);
            if (inScope == null || chosen >= kept.length || !desc.equals(kept[chosen])) return false;
            Set<Integer> scoped = new TreeSet<>();
            for (LocalVariableNode local : inScope) scoped.add(local.index);
            for (int s = 0; s < chosen; s++) {
                // An unknown slot counts as the type unless it's a parameter known to be of
                // another type; each slot below the chosen one must count exactly when a local of
                // the type is in scope there.
                boolean ofType = "?".equals(kept[s]) ? !isParameterOfAnotherType(framed, s, desc)
                    : desc.equals(kept[s]);
                if (ofType != scoped.contains(s)) return false;
            }
        }
        return true;
    }

    /** whether the last frame before a point that says anything about a slot,
     *  with no access of the slot after it, leaves the slot out or holds
     *  null or an uninitialized {@code this} there. */
    static boolean droppedByAFrame(MethodNode method, int slot, int point) {
        // the locals of the implicit first frame
        List<Object> locals = new ArrayList<>();
        // The implicit first frame holds `this` (uninitialized in a constructor) and one entry per
        // parameter. Only their sizes and their being neither null nor `TOP` matter here, so
        // parameters are entered just as `INTEGER` or `LONG`.
        if ((method.access & Opcodes.ACC_STATIC) == 0)
            locals.add(method.name.equals("<init>") ? Opcodes.UNINITIALIZED_THIS : "java/lang/Object");
        for (Type arg : Type.getArgumentTypes(method.desc))
            locals.add(arg.getSize() == 2 ? Opcodes.LONG : Opcodes.INTEGER);
        boolean dropped = false;
        for (int i = 0; i < point && i < method.instructions.size(); i++) {
            var insn = method.instructions.get(i);
            // A load, store or `IINC` of the slot after a frame means the slot is in use again.
            if (insn instanceof VarInsnNode var && var.var == slot || insn instanceof IincInsnNode inc && inc.var == slot)
                dropped = false;
            else if (!(insn instanceof FrameNode frame)) continue;
            else {
                // Full and new frames replace the locals, append frames add to them, and chop
                // frames drop the last ones; same frames leave them unchanged.
                if (frame.type == Opcodes.F_NEW || frame.type == Opcodes.F_FULL) locals = new ArrayList<>(frame.local);
                else if (frame.type == Opcodes.F_APPEND) locals.addAll(frame.local);
                else if (frame.type == Opcodes.F_CHOP)
                    locals = new ArrayList<>(locals.subList(0, Math.max(0, locals.size() - frame.local.size())));
                Object held = null;
                // Entries are walked while slots are summed, with `LONG` and `DOUBLE` taking two,
                // to find the entry at the slot.
                for (int k = 0, s = 0; k < locals.size() && s <= slot;
                        s += (Opcodes.LONG.equals(locals.get(k)) || Opcodes.DOUBLE.equals(locals.get(k))) ? 2 : 1, k++)
                    if (s == slot) held = locals.get(k);
                // A missing entry, `NULL` or an uninitialized `this` counts as dropped, `TOP`
                // leaves the previous state, and any other type keeps the slot.
                if (held == null || Opcodes.NULL.equals(held) || Opcodes.UNINITIALIZED_THIS.equals(held))
                    dropped = true;
                else if (!Opcodes.TOP.equals(held)) dropped = false;
            }
        }
        return dropped;
    }

    /** whether a local is a parameter's entry: in a parameter slot and not
     *  stored before. */
    private static boolean isParameterEntry(MethodNode method, LocalVariableNode local, Set<Integer> slots) {
        // A local in a parameter slot with no store before it is the parameter's own value, not a
        // later local that reuses the slot.
        return slots.contains(local.index) && LocalRepairs.storeBefore(method, local) < 0;
    }

    /** whether a parameter slot holds just one local, of another type, never
     *  stored to and in scope to the method's last instruction. */
    private static boolean isParameterOfAnotherType(MethodNode method, int slot, String desc) {
        if (slot >= firstLocalSlot(method)) return false;
        LocalVariableNode only = null;
        for (var local : method.localVariables) {
            if (local.index != slot) continue;
            if (only != null) return false;
            only = local;
        }
        return only != null && !only.desc.equals(desc) && LocalRepairs.storeBefore(method, only) < 0
                && method.instructions.indexOf(only.end) >= lastRealInstruction(method);
    }

    private static int lastRealInstruction(MethodNode method) {
        for (int i = method.instructions.size() - 1; i >= 0; i--)
            if (method.instructions.get(i).getOpcode() >= 0) return i;
        return -1;
    }

    /** the locals of a type in scope at a point, slot-ordered -  or null when
     *  debug info is missing or names two locals in one slot. */
    private static List<LocalVariableNode> inScope(MethodNode method, String desc, int index) {
        if (method.localVariables == null || method.localVariables.isEmpty()) return null;
        TreeMap<Integer, LocalVariableNode> bySlot = new TreeMap<>();
        for (var local : method.localVariables) {
            // Only locals of the given type are collected, unlike `localsAt`, which takes every
            // type.
            if (!local.desc.equals(desc) || !PreflightAsm.inScope(method, local, index)) continue;
            if (bySlot.put(local.index, local) != null) return null;
        }
        return new ArrayList<>(bySlot.values());
    }

    /** the instruction indices the points select: the returns for points at
     *  the end only, or the matches of a single unshifted {@code INVOKE},
     *  {@code FIELD} or {@code NEW} point; null when none or not readable. */
    private static List<Integer> pointPositions(List<AnnotationNode> ats, MethodNode method, MixinPreflight.Context ctx) {
        // Points that are all at the end select every return; no returns gives null.
        if (ConstructorRepairs.atEndOnly(ats)) {
            List<Integer> positions = PreflightAsm.returns(method);
            return positions.isEmpty() ? null : positions;
        }
        if (ats.size() != 1) return null;
        AnnotationNode at = ats.get(0);
        String point = InjectionPoints.pointOf(at);
        // Only `INVOKE`, `FIELD` or `NEW` with a `target` and no `shift` or `by` can be resolved
        // to instruction indices here.
        if (!(List.of("INVOKE", "FIELD", "NEW").contains(point)
                && Annotations.value(at, "target") instanceof String raw
                && Annotations.value(at, "shift") == null && Annotations.value(at, "by") == null)) return null;
        MemberRef ref = MemberRef.parse(ctx.resolve(raw));
        if (ref.fuzzy()) return null;
        List<Integer> positions = PreflightAsm.matching(method, point, ref, InjectionPoints.opcodeOf(at));
        int ordinal = InjectionPoints.ordinalOf(at);
        // An ordinal beyond the matches gives null rather than an empty list, so callers treat it
        // as unreadable.
        if (ordinal >= 0) return ordinal < positions.size() ? List.of(positions.get(ordinal)) : null;
        return positions.isEmpty() ? null : positions;
    }

    /** the ordinal, among the locals of a type in scope, of the one local
     *  besides the inserted parameter, the same at every position; {@code -1}
     *  when there's no such local or it differs. */
    private static int ordinalAt(MethodNode method, Type type, int insertedSlot, List<Integer> positions) {
        if (method.localVariables == null || method.localVariables.isEmpty()) return -1;
        int found = -1;
        for (int i : positions) {
            TreeSet<Integer> inScope = new TreeSet<>();
            for (var local : method.localVariables)
                if (local.desc.equals(type.getDescriptor()) && PreflightAsm.inScope(method, local, i)) inScope.add(local.index);
            TreeSet<Integer> others = new TreeSet<>(inScope);
            others.remove(insertedSlot);
            if (others.size() != 1) return -1;
            // The ordinal counts every in-scope local of the type below the other one, the
            // inserted parameter included. Example: `int` locals in scope at slots 1 (inserted), 3
            // and nothing else give ordinal 1 for slot 3.
            int ordinal = inScope.headSet(others.first()).size();
            // The ordinal must agree across positions, since a sugar has one ordinal for all of
            // them.
            if (found >= 0 && found != ordinal) return -1;
            found = ordinal;
        }
        return found;
    }
}

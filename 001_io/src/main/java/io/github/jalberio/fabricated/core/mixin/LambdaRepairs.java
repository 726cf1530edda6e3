/*
 * Repairs Mixin injector annotations whose method selectors or handler signatures no longer fit a
 * target class. It either rewrites entries of the annotation's "method" list in place or moves the
 * injector onto a generated bridge method, and returns one readable note per repair. Lambda bodies
 * are matched between the vanilla class (from vanillaClass) and the target by the invokedynamic
 * instructions that create them, by aligned code shapes, and by parameter types and uses. Bridges
 * are appended to the caller's list and named against it. Every entry point returns an empty list,
 * changing nothing, when a precondition fails.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.*;

/**
 * The static methods work only on the nodes passed in; the instance ones also need vanillaClass,
 * isSubtype and the inherited exactStaticInjects and loader.
 */
final class LambdaRepairs extends PreflightPart {
    LambdaRepairs(PreflightClasses classes) { super(classes); }

    /**
     * For each exact lambda selector that no target declares, picks the one other same-prefixed
     * lambda that fits the descriptor, or the handler's captured values and return kind. Every
     * target must agree on its name and descriptor. Returns each repaired selector as it was
     * written.
     */
    static List<String> lambdaRepairs(MethodNode handler, AnnotationNode injector,
                                             List<ClassNode> targets, MixinPreflight.Context ctx) {
        // Only a list value is worked on; a missing value or one of another kind yields no repair.
        if (!(Annotations.value(injector, "method") instanceof List<?> selectors)) return List.of();
        List<String> repaired = new ArrayList<>();
        // The loop keeps the index i so the repaired entry can replace the raw string at the same
        // position.
        for (int i = 0; i < selectors.size(); i++) {
            if (!(selectors.get(i) instanceof String raw)) continue;
            MemberRef ref = MemberRef.parse(ctx.resolve(raw));
            // only an exact selector naming a lambda; fuzzy selectors are left alone
            Matcher lambda = ref.fuzzy() || ref.name() == null ? null : MixinNames.LAMBDA.matcher(ref.name());
            if (lambda == null || !lambda.matches()) continue;
            // the parameters an inlined lambda's body takes: the captured values only
            List<Type> params = ref.desc() != null ? null : lambdaParameters(handler, injector);
            // A descriptor-less selector whose handler is not an @Inject ending in a CallbackInfo
            // leaves nothing to compare candidates by.
            if (ref.desc() == null && params == null) continue;
            // only a lambda not in the target under that name, where exactly one other
            // lambda of the same method fits, is repaired
            String prefix = "lambda$" + lambda.group(1) + "$";
            MethodNode renamed = null;
            targets:
            for (ClassNode target : targets) {
                // A descriptor-less selector that any target still declares by name already
                // resolves, so the whole selector is left alone.
                if (ref.desc() == null
                        && target.methods.stream().anyMatch(m -> m.name.equals(ref.name()))) {
                    renamed = null;
                    break;
                }
                MethodNode only = null;
                for (MethodNode m : target.methods) {
                    // Without a descriptor, a candidate must take exactly params and return void
                    // exactly when the handler does not take CallbackInfoReturnable.
                    if (ref.desc() != null ? !m.desc.equals(ref.desc())
                            : !List.of(Type.getArgumentTypes(m.desc)).equals(params)
                            || Type.getReturnType(m.desc).equals(Type.VOID_TYPE) == returnsValue(handler)) continue;
                    // A fitting method under the selector's own name means it still resolves; the
                    // search over all targets stops with nothing renamed.
                    if (m.name.equals(ref.name())) {
                        renamed = null;
                        break targets;
                    }
                    if (m.name.startsWith(prefix) && MixinNames.LAMBDA.matcher(m.name).matches()) {
                        // A second fitting lambda makes this target ambiguous: only is cleared and
                        // the scan of this target ends.
                        if (only != null) {
                            only = null;
                            break;
                        }
                        only = m;
                    }
                }
                // The target's sole candidate survives only if it matches earlier targets' pick by
                // name and descriptor; targets picking lambda$a$1 and lambda$a$2 give null, and
                // the loop stops.
                renamed = only == null || renamed != null
                        && !(renamed.name + renamed.desc).equals(only.name + only.desc) ? null : only;
                if (renamed == null) break;
            }
            if (renamed == null) continue;
            ((List<Object>) selectors).set(i, renamed.name + renamed.desc);
            // The note uses the parsed name, with the descriptor only when the selector carried
            // one.
            repaired.add(ref.name() + (ref.desc() != null ? ref.desc() : ""));
        }
        return repaired;
    }

    // a lambda this game build placed elsewhere than vanilla: the lambda found in
    // vanilla's place in every target replaces the selector
    List<String> vanillaLambdaRepairs(AnnotationNode injector, List<ClassNode> targets,
                                      MixinPreflight.Context ctx) {
        if (!(Annotations.value(injector, "method") instanceof List<?> selectors)) return List.of();
        List<String> repaired = new ArrayList<>();
        for (int i = 0; i < selectors.size(); i++) {
            if (!(selectors.get(i) instanceof String raw)) continue;
            MemberRef ref = MemberRef.parse(ctx.resolve(raw));
            // Fuzzy selectors, nameless ones, and constructors or static initializers (names
            // starting with "<") are never remapped.
            if (ref.fuzzy() || ref.name() == null || ref.name().startsWith("<")) continue;
            // a selector not named as a lambda is left alone where a target has a
            // method other than a lambda body by that name
            if (!MixinNames.LAMBDA.matcher(ref.name()).matches()
                    && targets.stream().anyMatch(t -> namesOtherThanLambda(t, ref))) continue;
            // Every target must yield the same lambda; one miss or one disagreement drops the
            // repair for this selector.
            MethodNode placed = null;
            for (ClassNode target : targets) {
                MethodNode there = lambdaInVanillasPlace(target, ref);
                if (there == null || placed != null
                        && !(placed.name + placed.desc).equals(there.name + there.desc)) {
                    placed = null;
                    break;
                }
                placed = there;
            }
            // Nothing is rewritten when vanilla's place already holds the selected name, and the
            // descriptor too where one was given, since the selector still works.
            if (placed == null || placed.name.equals(ref.name())
                    && (ref.desc() == null || placed.desc.equals(ref.desc()))) continue;
            ((List<Object>) selectors).set(i, placed.name + placed.desc);
            repaired.add(ref.name() + (ref.desc() != null ? ref.desc() : ""));
        }
        return repaired;
    }

    // the lambda in the target at the place vanilla's one lambda body of that name has
    private MethodNode lambdaInVanillasPlace(ClassNode target, MemberRef ref) {
        // Needs the vanilla counterpart of the target; without it the place cannot be found.
        ClassNode original = vanillaClass(target.name);
        if (original == null) return null;
        MethodNode lambda = null;
        for (MethodNode m : original.methods) {
            // Exactly one vanilla method may carry the selector's name (and descriptor, if given);
            // a second one returns null as ambiguous.
            if (m.name.equals(ref.name()) && (ref.desc() == null || m.desc.equals(ref.desc()))) {
                if (lambda != null) return null;
                lambda = m;
            }
        }
        if (lambda == null || !isLambdaBody(lambda)) return null;
        // The renamed flag is set when the selector's name does not match the lambda pattern, i.e.
        // it names a body found only by being synthetic; depth starts at zero for the recursion.
        return lambdaPlace(original, target, lambda, !MixinNames.LAMBDA.matcher(ref.name()).matches(), 0);
    }

    // the lambda the target's counterpart of vanilla's creator makes at the place
    // vanilla's lambda has: by aligned shapes, else by the same index where the
    // interfaces agree, else the one lambda of the same interface
    private MethodNode lambdaPlace(ClassNode original, ClassNode target,
                                   MethodNode lambda, boolean renamed, int depth) {
        // Exactly one vanilla method may create the lambda; two creators leave its place
        // undecided.
        MethodNode creator = null;
        for (MethodNode m : original.methods) {
            if (!createsLambda(m, lambda)) continue;
            if (creator != null) return null;
            creator = m;
        }
        if (creator == null) return null;
        MethodNode patched = null;
        // A creator that is itself a lambda body has no stable name in the target, so it is
        // located only through recursion, only for renamed selectors, and at most three levels
        // deep.
        if (!isLambdaBody(creator)) {
            for (MethodNode m : target.methods)
                if (m.name.equals(creator.name) && m.desc.equals(creator.desc)) patched = m;
            // Falls back to the name alone when it is unique on both sides, so a creator whose
            // descriptor changed is still found.
            if (patched == null && onlyNamed(original, creator.name) == creator)
                patched = onlyNamed(target, creator.name);
            // a creator that makes no lambdas in this game build may leave them
            // to an overload it calls
            if (patched != null && createdLambdas(target, patched).isEmpty()) {
                // Switches to the overload only when that overload does create lambdas; otherwise
                // the empty creator stays and no lambda will align.
                MethodNode overload = OverloadRepairs.calledOverload(patched, target);
                if (overload != null && !createdLambdas(target, overload).isEmpty()) patched = overload;
            }
        } else if (renamed && depth < 3) {
            patched = lambdaPlace(original, target, creator, true, depth + 1);
        }
        if (patched == null) return null;
        List<CreatedLambda> vanillas = createdLambdas(original, creator);
        List<CreatedLambda> games = createdLambdas(target, patched);
        int index = 0;
        while (index < vanillas.size() && vanillas.get(index).body() != lambda) index++;
        // A non-negative entry of places gives the game lambda aligned with a vanilla one; places
        // is null when no alignment is made.
        int[] places = PatchAlignment.places(
                vanillas.stream().map(CreatedLambda::shape).toArray(String[]::new),
                games.stream().map(CreatedLambda::shape).toArray(String[]::new));
        // The lambda may be missing from the creator's list when the handle that names it is owned
        // by another class or the body was filtered out.
        if (index == vanillas.size()) return null;
        if (places != null && places[index] >= 0) return games.get(places[index]).body();
        boolean sameFaces = vanillas.stream().map(CreatedLambda::face).toList()
                .equals(games.stream().map(CreatedLambda::face).toList());
        if (!renamed) {
            // For a selector named as a lambda, the same-index fallback needs matching interface
            // lists and an entry of exactly -1, and it is accepted only with an unchanged name, so
            // it can fix only a descriptor.
            MethodNode same = sameFaces && places != null && places[index] == -1 ? games.get(index).body() : null;
            return same != null && same.name.equals(lambda.name) ? same : null;
        }
        // For a renamed selector with identical interface lists, the lambda at the same index
        // answers it.
        if (sameFaces) return games.get(index).body();
        // the interfaces differ: the one lambda of the vanilla lambda's interface
        // on each side answers the renamed selector
        CreatedLambda only = onlyOfInterface(games, vanillas.get(index).face());
        // Both sides must hold exactly one lambda of that interface; a duplicate on either side
        // gives null.
        return onlyOfInterface(vanillas, vanillas.get(index).face()) != null && only != null ? only.body() : null;
    }

    /**
     * Returns the sole method of that name, or null when there are none or several.
     */
    private static MethodNode onlyNamed(ClassNode owner, String name) {
        MethodNode only = null;
        for (MethodNode m : owner.methods)
            if (m.name.equals(name)) {
                if (only != null) return null;
                only = m;
            }
        return only;
    }

    /**
     * Returns the sole lambda of that interface, or null when there are none or several.
     */
    private static CreatedLambda onlyOfInterface(List<CreatedLambda> lambdas, String face) {
        CreatedLambda only = null;
        for (CreatedLambda lambda : lambdas)
            if (lambda.face().equals(face)) {
                if (only != null) return null;
                only = lambda;
            }
        return only;
    }

    // a method's lambdas in instruction order: the body, the interface method it
    // is instantiated as, and a shape of its code to align by
    private record CreatedLambda(MethodNode body, String face, String shape) {}

    /**
     * Handles in the bootstrap arguments are checked against this class's lambda bodies. The face
     * is an optional "static " plus the interface type, its method name, and bsmArgs[2] (the
     * instantiated method type for LambdaMetafactory) or the body's descriptor when there are
     * fewer arguments. The shape adds the body's code for alignment.
     */
    private static List<CreatedLambda> createdLambdas(ClassNode owner, MethodNode method) {
        List<CreatedLambda> created = new ArrayList<>();
        for (AbstractInsnNode insn : method.instructions) {
            if (!(insn instanceof InvokeDynamicInsnNode indy)) continue;
            for (Object arg : indy.bsmArgs) {
                // Handles owned by another class, such as method references to other types,
                // contribute nothing.
                if (!(arg instanceof Handle h) || !h.getOwner().equals(owner.name)) continue;
                for (MethodNode m : owner.methods)
                    if (m.name.equals(h.getName()) && m.desc.equals(h.getDesc())
                            && isLambdaBody(m))
                        created.add(new CreatedLambda(m,
                                ((m.access & ACC_STATIC) != 0 ? "static " : "") + Type.getReturnType(indy.desc)
                                        + "." + indy.name + (indy.bsmArgs.length > 2 ? indy.bsmArgs[2] : m.desc),
                                indy.name + indy.desc + " " + m.desc + "\n" + PatchAlignment.code(m)));
            }
        }
        return created;
    }

    // a lambda body by its name, or by being synthetic
    private static boolean isLambdaBody(MethodNode method) {
        // Any synthetic method counts, so bodies renamed away from the lambda pattern are still
        // recognised.
        return MixinNames.LAMBDA.matcher(method.name).matches()
                || (method.access & ACC_SYNTHETIC) != 0;
    }

    // whether a method other than a lambda body carries the selector's name
    private static boolean namesOtherThanLambda(ClassNode owner, MemberRef ref) {
        // True when some method of that name (and descriptor, if given) is not a lambda body by
        // name or synthetic flag.
        for (MethodNode m : owner.methods)
            if (m.name.equals(ref.name()) && (ref.desc() == null || m.desc.equals(ref.desc()))
                    && !isLambdaBody(m)) return true;
        return false;
    }

    /**
     * True only when the handler's last argument is a CallbackInfoReturnable; no handler arguments
     * gives false.
     */
    private static boolean returnsValue(MethodNode handler) {
        List<Type> args = PreflightAsm.handlerArgs(handler);
        return args != null && !args.isEmpty()
                && args.get(args.size() - 1).getDescriptor()
                .equals("Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;");
    }

    // the parameters an inlined lambda's body takes: the captured values,
    // i.e. the handler's parameters minus a CallbackInfo suffix
    private static List<Type> lambdaParameters(MethodNode handler, AnnotationNode injector) {
        // Only an @Inject handler qualifies; it needs at least one value besides the trailing
        // CallbackInfo, and the result is a view of the handler's argument list without it.
        List<Type> args = injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                ? PreflightAsm.handlerArgs(handler) : null;
        return args != null && args.size() >= 2
                && PreflightAsm.isCallbackInfo(args.get(args.size() - 1))
                ? args.subList(0, args.size() - 1) : null;
    }

    // a targeted method whose captured values this game build passes in another
    // order or with more of them: a bridge taking the method's parameters passes
    // the handler the ones it takes
    List<String> capturedValueRepairs(ClassNode mixin, MethodNode handler, AnnotationNode injector,
                                      ClassNode target, MixinPreflight.Context ctx,
                                      List<MethodNode> bridges, List<?> declared) {
        // The repair covers @Inject and @ModifyArgs only; a local capture, an interface mixin, a
        // selector count other than one, or any parameter annotation rules it out.
        boolean modifyArgs = injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyArgs;");
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;") && !modifyArgs) return List.of();
        if (Annotations.value(injector, "locals") != null
                || (mixin.access & ACC_INTERFACE) != 0
                || !(Annotations.value(injector, "method") instanceof List<?> selectors)
                || selectors.size() != 1
                || annotatedParameters(handler.visibleParameterAnnotations)
                || annotatedParameters(handler.invisibleParameterAnnotations)) return List.of();
        // An empty selection is retried as a widened match, where this game build's method takes
        // up to two extra parameters.
        List<MethodNode> methods = PreflightAsm.selectedMethods(injector, target, ctx);
        // the selected method may be declared with more parameters in this game build
        if (methods.isEmpty()) methods = widenedMethods(injector, target, ctx);
        // Exactly one selected method is required, and constructors or static initializers are
        // excluded.
        if (methods.size() != 1 || methods.get(0).name.startsWith("<")) return List.of();
        MethodNode lambda = methods.get(0);
        boolean isLambda = MixinNames.LAMBDA.matcher(lambda.name).matches();
        boolean handlerStatic = (handler.access & ACC_STATIC) != 0;
        boolean lambdaStatic = (lambda.access & ACC_STATIC) != 0;
        Type[] own = Type.getArgumentTypes(handler.desc);
        // first and end slice out the handler's values: (Args, int, String) for @ModifyArgs and
        // (int, String, CallbackInfo) for @Inject both give wanted [int, String].
        int first = modifyArgs ? 1 : 0;
        int end = modifyArgs ? own.length : own.length - 1;
        // A @ModifyArgs handler needs Args first and the same static-ness as the method; an
        // @Inject handler needs a CallbackInfo last.
        if (own.length < 2
                || (modifyArgs ? !own[0].getDescriptor().equals("Lorg/spongepowered/asm/mixin/injection/invoke/arg/Args;")
                || handlerStatic != lambdaStatic
                : !PreflightAsm.isCallbackInfo(own[own.length - 1]))) return List.of();
        // a static method has no this to call an instance handler on
        if (!handlerStatic && lambdaStatic) return List.of();
        List<Type> wanted = List.of(own).subList(first, end);
        List<Type> captured = List.of(Type.getArgumentTypes(lambda.desc));
        // Identical lists need no bridge, and more than two extra captured values are not bridged:
        // two wanted with five captured is skipped.
        if (wanted.equals(captured) || captured.size() > wanted.size() + 2) return List.of();
        // The first attempt is the unique in-order pick by exact type; the type and use heuristics
        // apply to lambdas only.
        int[] from = inOrder(wanted, captured, Type::equals);
        if (from == null && isLambda)
            from = byType(handler, first, wanted, captured);
        if (from == null && isLambda)
            from = byUse(vanillaLambdaTaking(target.name, wanted, lambda), lambda, wanted, captured);
        // no clean pick: where vanilla declares the handler's parameters, each
        // value may be a subtype of the parameter it is passed as
        boolean upcast = from == null;
        // The subtype match is tried only when vanilla's declared parameters are exactly the
        // handler's, and then the in-order pick must still be unique.
        if (upcast && wanted.equals(vanillaParameters(declared, target, ctx)))
            from = inOrder(wanted, captured, (type, value) ->
                    type.equals(value) || type.getSort() == Type.OBJECT && value.getSort() == Type.OBJECT
                            && isSubtype(value.getInternalName(), type.getInternalName()));
        if (from == null) return List.of();
        // The bridge takes the method's own values, with Args in front or the callback at the end:
        // captured [String, int] under @Inject gives (String, int, CallbackInfo).
        List<Type> params = new ArrayList<>(captured);
        if (modifyArgs) params.add(0, own[0]);
        else params.add(own[own.length - 1]);
        // The bridge is static exactly when the method is, since it is injected into it.
        MethodNode bridge = HandlerBridges.bridgeMethod(lambdaStatic,
                HandlerBridges.freeName(mixin, bridges, handler.name + "$fabricated"),
                params, Type.getReturnType(handler.desc));
        // stack counts the slots pushed for the call, with long and double counting two, and is
        // handed to callHandler.
        int stack = 0;
        // A static handler with an instance method pushes no this, so the bridge takes this while
        // the handler does not.
        if (!handlerStatic) {
            bridge.instructions.add(new VarInsnNode(ALOAD, 0));
            stack++;
        }
        if (modifyArgs) {
            // the method's Args, passed through first
            bridge.instructions.add(new VarInsnNode(ALOAD, HandlerBridges.slotOf(lambdaStatic, params, 0)));
            stack++;
        }
        for (int index : from) {
            // A captured index maps to bridge parameter index + first, since Args sits before the
            // values for @ModifyArgs; each value loads with the opcode of its type.
            bridge.instructions.add(new VarInsnNode(params.get(index + first).getOpcode(ILOAD),
                    HandlerBridges.slotOf(lambdaStatic, params, index + first)));
            stack += params.get(index + first).getSize();
        }
        // the CallbackInfo last
        if (!modifyArgs) {
            bridge.instructions.add(new VarInsnNode(ALOAD, HandlerBridges.slotOf(lambdaStatic, params,
                    params.size() - 1)));
            stack++;
        }
        HandlerBridges.callHandler(bridge, mixin.name, handler, stack);
        ((List<Object>) selectors).set(0, lambda.name + lambda.desc);
        HandlerBridges.moveInjector(handler, injector, bridge);
        bridges.add(bridge);
        // The subtype note is given only for an upcast match with equal counts, listing each value
        // whose type differs from the handler's parameter.
        if (upcast && wanted.size() == captured.size()) {
            List<String> narrowed = new ArrayList<>();
            for (int i = 0; i < from.length; i++)
                if (!wanted.get(i).equals(captured.get(from[i])))
                    narrowed.add(captured.get(from[i]).getClassName() + " for " + wanted.get(i).getClassName());
            return List.of(lambda.name + lambda.desc
                    + ", which this game build declares taking a subtype of what the handler takes ("
                    + String.join(", ", narrowed) + "); a bridge passes the handler the values it takes");
        }
        return List.of(lambda.name + lambda.desc + (isLambda
                ? ", whose captured values this game build passes in another order or with more"
                : ", which this game build declares with more parameters")
                + (handlerStatic && !lambdaStatic ? ", taking this" : "")
                + "; a bridge passes the handler the ones it takes");
    }

    // a static @Inject handler on instance methods, which this loader's Mixin
    // refuses: the injector moves to a bridge taking this that calls the handler
    List<String> staticHandlerRepairs(ClassNode mixin, MethodNode handler,
                                      AnnotationNode injector, List<ClassNode> targets,
                                      MixinPreflight.Context ctx, List<MethodNode> bridges) {
        // Needs the inherited exactStaticInjects, a static @Inject handler outside an interface
        // mixin, and only string selectors, none naming a method the mixin itself adds.
        if (!exactStaticInjects
                || !injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                || (handler.access & ACC_STATIC) == 0 || (mixin.access & ACC_INTERFACE) != 0
                || !(Annotations.value(injector, "method") instanceof List<?> selectors)) return List.of();
        for (Object selector : selectors)
            if (!(selector instanceof String raw)
                    || PreflightAsm.addsMethod(mixin, MemberRef.parse(ctx.resolve(raw)))) return List.of();
        List<String> methods = new ArrayList<>();
        // A single static selected method rules the repair out, since a bridge taking this cannot
        // be injected there.
        for (ClassNode target : targets)
            for (MethodNode m : PreflightAsm.selectedMethods(injector, target, ctx)) {
                if ((m.access & ACC_STATIC) != 0) return List.of();
                methods.add(m.name + m.desc);
            }
        // Nothing was selected in any target, so there is nothing to bridge.
        if (methods.isEmpty()) return List.of();
        bridges.add(HandlerBridges.instanceBridge(mixin.name, handler, injector,
                HandlerBridges.freeName(mixin, bridges, handler.name + "$fabricated")));
        return List.of(String.join(", ", methods)
                + ", which this game build declares taking this, where " + loader
                + "'s Mixin refuses a static handler; a bridge taking this calls the handler");
    }

    // the parameters of the injector's single declared target, from its
    // descriptor or from vanilla's one method of that name
    private List<Type> vanillaParameters(List<?> declared, ClassNode target,
                                         MixinPreflight.Context ctx) {
        // Only one string selector is read; a descriptor must be a method descriptor, otherwise
        // vanilla's unique method of that name supplies the parameters.
        if (declared.size() != 1 || !(declared.get(0) instanceof String raw)) return null;
        MemberRef ref = MemberRef.parse(ctx.resolve(raw));
        if (ref.fuzzy() || ref.name() == null) return null;
        if (ref.desc() != null) return ref.desc().startsWith("(")
                ? List.of(Type.getArgumentTypes(ref.desc())) : null;
        ClassNode original = vanillaClass(target.name);
        List<MethodNode> named = original == null ? List.of() : original.methods.stream()
                .filter(m -> m.name.equals(ref.name())).toList();
        return named.size() == 1 ? List.of(Type.getArgumentTypes(named.get(0).desc)) : null;
    }

    // vanilla's one lambda body taking the handler's captured values and
    // returning what the lambda returns, whatever it is named
    private MethodNode vanillaLambdaTaking(String owner, List<Type> params, MethodNode lambda) {
        // Builds the descriptor from the wanted values and the lambda's return type: wanted [int,
        // String] with a void lambda gives (ILjava/lang/String;)V, and exactly one vanilla body
        // may have it.
        ClassNode original = vanillaClass(owner);
        if (original == null) return null;
        String desc = Type.getMethodDescriptor(Type.getReturnType(lambda.desc),
                params.toArray(Type[]::new));
        MethodNode only = null;
        for (MethodNode m : original.methods)
            if (m.desc.equals(desc) && isLambdaBody(m)) {
                if (only != null) return null;
                only = m;
            }
        return only;
    }

    // which captured value each handler parameter is matched with, going by what
    // vanilla's body and the lambda do with them: where the types cannot tell
    // them apart, the calls and comparisons they feed can
    private static int[] byUse(MethodNode vanilla, MethodNode lambda,
                               List<Type> wanted, List<Type> captured) {
        // Pairs values one to one, so the counts must match; a null vanilla body means no
        // evidence.
        if (vanilla == null || wanted.size() != captured.size()) return null;
        List<Set<String>> before = parameterUses(vanilla);
        List<Set<String>> after = parameterUses(lambda);
        int[] from = new int[wanted.size()];
        boolean[] taken = new boolean[captured.size()];
        for (int i = 0; i < wanted.size(); i++) {
            Type type = wanted.get(i);
            // a type found once on each side pairs by itself; otherwise the uses
            // must overlap, and with only one candidate
            boolean once = Collections.frequency(wanted, type) == 1
                    && Collections.frequency(captured, type) == 1;
            int found = -1;
            for (int j = 0; j < captured.size(); j++)
                if (captured.get(j).equals(type)
                        && (once || !Collections.disjoint(before.get(i), after.get(j)))) {
                    // Two captured values fit one parameter, which is ambiguous, so no mapping is
                    // returned.
                    if (found >= 0) return null;
                    found = j;
                }
            // taken prevents two handler parameters from both drawing the same captured value.
            if (found < 0 || taken[found]) return null;
            taken[found] = true;
            from[i] = found;
        }
        return from;
    }

    // what a method does with each of its parameters: the calls and conditional
    // jumps each one is loaded directly for
    private static List<Set<String>> parameterUses(MethodNode method) {
        // Maps each local slot to its parameter index: an instance method taking (int, long,
        // String) gives slots 1, 2 and 4 for parameters 0, 1 and 2.
        Type[] args = Type.getArgumentTypes(method.desc);
        Map<Integer, Integer> bySlot = new HashMap<>();
        int slot = (method.access & ACC_STATIC) != 0 ? 0 : 1;
        for (int i = 0; i < args.length; i++) {
            bySlot.put(slot, i);
            slot += args[i].getSize();
        }
        // a parameter slot that is written to no longer holds only the parameter
        for (AbstractInsnNode insn : method.instructions) {
            // ISTORE through ASTORE covers every typed store; a stored slot is dropped before any
            // use is read.
            if (insn instanceof VarInsnNode v && v.getOpcode() >= ISTORE && v.getOpcode() <= ASTORE)
                bySlot.remove(v.var);
            if (insn instanceof IincInsnNode inc) bySlot.remove(inc.var);
        }
        List<Set<String>> uses = new ArrayList<>();
        for (int i = 0; i < args.length; i++) uses.add(new HashSet<>());
        for (AbstractInsnNode insn : method.instructions) {
            String use;
            int operands;
            if (insn instanceof MethodInsnNode call) {
                // A call use names the opcode, owner, name and descriptor, so the same call
                // matches across builds.
                use = call.getOpcode() + " " + call.owner + "." + call.name + call.desc;
                // Operands are the arguments plus the receiver for every call except INVOKESTATIC.
                operands = Type.getArgumentTypes(call.desc).length + (call.getOpcode() == INVOKESTATIC ? 0 : 1);
            } else if (insn instanceof JumpInsnNode jump
                    && jump.getOpcode() >= IFEQ && jump.getOpcode() <= IF_ACMPNE) {
                // The range IFEQ to IF_ACMPNE covers the one-operand IF tests and, from IF_ICMPEQ
                // on, the two-operand comparisons.
                use = Integer.toString(jump.getOpcode());
                operands = jump.getOpcode() >= IF_ICMPEQ ? 2 : 1;
            } else {
                continue;
            }
            // the operands pushed right before the instruction: a local or a
            // constant each
            AbstractInsnNode[] pushed = pushedBefore(insn, operands);
            for (int n = 0; n < operands; n++) {
                AbstractInsnNode node = pushed[n];
                // Entries may be null when the run was shorter; only loads of slots still mapped
                // to a parameter count.
                if (!(node instanceof VarInsnNode load) || load.getOpcode() > ALOAD
                        || !bySlot.containsKey(load.var)) continue;
                // For a two-operand comparison the other side's constant text joins the use, so
                // comparing with 0 and comparing with 1 differ.
                String other = operands == 2 && !(insn instanceof MethodInsnNode)
                        ? " " + constant(pushed[1 - n]) : "";
                // The "#n" suffix keeps the operand position, so the first and second argument of
                // one call differ.
                uses.get(bySlot.get(load.var)).add(use + " #" + n + other);
            }
        }
        return uses;
    }

    private static AbstractInsnNode[] pushedBefore(AbstractInsnNode insn, int operands) {
        // Fills the array from the last operand backwards, skipping labels, frames and line
        // numbers (opcode -1), and stops at the first instruction that is neither a load nor a
        // constant, leaving the earlier entries null.
        AbstractInsnNode[] pushed = new AbstractInsnNode[operands];
        AbstractInsnNode at = insn.getPrevious();
        for (int n = operands - 1; n >= 0; n--) {
            while (at != null && at.getOpcode() < 0) at = at.getPrevious();
            // Opcodes up to ALOAD on a VarInsnNode are the loads; stores and RET lie above it.
            if (at == null || !(at instanceof VarInsnNode v && v.getOpcode() <= ALOAD)
                    && constant(at) == null) break;
            pushed[n] = at;
            at = at.getPrevious();
        }
        return pushed;
    }

    // the constant an instruction pushes, spelled to compare across builds;
    // null for anything else
    private static String constant(AbstractInsnNode insn) {
        // A null node gives null, so a missing operand reads as no constant.
        if (insn == null) return null;
        int op = insn.getOpcode();
        if (op == ACONST_NULL) return "null";
        // ICONST_M1 through ICONST_5 are consecutive, so subtracting ICONST_0 gives -1 through 5.
        if (op >= ICONST_M1 && op <= ICONST_5) return Integer.toString(op - ICONST_0);
        // Long, float and double constants are spelled by opcode only, which is enough to compare
        // them.
        if (op >= LCONST_0 && op <= DCONST_1) return "const" + op;
        if (insn instanceof IntInsnNode push && (op == BIPUSH || op == SIPUSH))
            return Integer.toString(push.operand);
        if (insn instanceof LdcInsnNode ldc) return String.valueOf(ldc.cst);
        return null;
    }

    // the one method of the selector's name and return type taking up to two
    // more parameters than the selector, the selector's own among them in order
    private static List<MethodNode> widenedMethods(AnnotationNode injector,
                                                   ClassNode target, MixinPreflight.Context ctx) {
        // Needs one string selector with a full method descriptor: it starts with "(" and does not
        // end at ")".
        if (!(Annotations.value(injector, "method") instanceof List<?> selectors) || selectors.size() != 1
                || !(selectors.get(0) instanceof String raw)) return List.of();
        MemberRef ref = MemberRef.parse(ctx.resolve(raw));
        if (ref.fuzzy() || ref.name() == null || ref.desc() == null
                || !ref.desc().startsWith("(") || ref.desc().endsWith(")")) return List.of();
        List<Type> named = List.of(Type.getArgumentTypes(ref.desc()));
        Type returned = Type.getReturnType(ref.desc());
        MethodNode found = null;
        for (MethodNode method : target.methods) {
            if (!method.name.equals(ref.name())) continue;
            // The exact descriptor still exists, so no widened method is offered.
            if (method.desc.equals(ref.desc())) return List.of();
            List<Type> params = List.of(Type.getArgumentTypes(method.desc));
            // A method qualifies with the same return type, one or two extra parameters and the
            // selector's own in a unique order: selector (I)V with (IZ)V and
            // (ILjava/lang/String;Z)V present gives two fits and nothing.
            if (Type.getReturnType(method.desc).equals(returned)
                    && params.size() > named.size() && params.size() <= named.size() + 2
                    && inOrder(named, params, Type::equals) != null) {
                if (found != null) return List.of();
                found = method;
            }
        }
        return found == null ? List.of() : List.of(found);
    }

    // the captured index each wanted type takes when exactly one in-order
    // pick fits them all
    private static int[] inOrder(List<Type> wanted, List<Type> captured, BiPredicate<Type, Type> fits) {
        // Picks exist only when the count fits; a list with more wanted than captured gets zero
        // ways and null.
        int n = wanted.size();
        int m = captured.size();
        // ways[i][j]: the in-order picks of wanted from i on within captured from j on, capped at 2
        int[][] ways = new int[n + 1][m + 1];
        // With every wanted value placed there is exactly one way, whatever captured values
        // remain.
        for (int j = 0; j <= m; j++) ways[n][j] = 1;
        for (int i = n - 1; i >= 0; i--)
            for (int j = m - 1; j >= 0; j--)
                ways[i][j] = Math.min(2,
                        ways[i][j + 1] + (fits.test(wanted.get(i), captured.get(j)) ? ways[i + 1][j + 1] : 0));
        // Zero ways or two or more (the cap) both give null, so only a unique pick is returned.
        if (ways[0][0] != 1) return null;
        int[] from = new int[n];
        int i = 0;
        int j = 0;
        while (i < n) {
            // Takes captured j when it fits and the rest still has exactly one way: wanted [I,
            // String] in captured [String, I, String] gives [1, 2].
            if (fits.test(wanted.get(i), captured.get(j)) && ways[i + 1][j + 1] == 1) from[i++] = j;
            j++;
        }
        return from;
    }

    // each wanted type takes the captured value of its type by occurrence; where
    // a type is captured more than once, only when the handler never reads it
    private static int[] byType(MethodNode handler, int first, List<Type> wanted, List<Type> captured) {
        // The k-th occurrence of a type among the wanted values takes the k-th occurrence among
        // the captured ones; slot tracks the handler's local for that value, starting after this
        // and any leading Args.
        int[] from = new int[wanted.size()];
        Map<Type, Integer> seen = new HashMap<>();
        int slot = (handler.access & ACC_STATIC) != 0 ? 0 : 1;
        Type[] own = Type.getArgumentTypes(handler.desc);
        for (int i = 0; i < first; i++) slot += own[i].getSize();
        for (int i = 0; i < wanted.size(); i++) {
            Type type = wanted.get(i);
            // merge counts occurrences so far; subtracting one gives the zero-based occurrence
            // index k.
            int k = seen.merge(type, 1, Integer::sum) - 1;
            List<Integer> at = new ArrayList<>();
            for (int j = 0; j < captured.size(); j++)
                if (captured.get(j).equals(type)) at.add(j);
            // Too few captured values of the type gives null, and so does a duplicated type whose
            // handler slot is read, stored or incremented: wanted [I, I] in captured [I, J, I]
            // gives [0, 2] only if the handler ignores them.
            if (at.size() <= k || at.size() > 1 && usesSlot(handler, slot)) return null;
            from[i] = at.get(k);
            slot += type.getSize();
        }
        return from;
    }

    /**
     * Any load, store or increment of the slot counts as use.
     */
    private static boolean usesSlot(MethodNode method, int slot) {
        for (AbstractInsnNode insn : method.instructions)
            if (insn instanceof VarInsnNode v && v.var == slot
                    || insn instanceof IincInsnNode inc && inc.var == slot) return true;
        return false;
    }

    // injectors placed at a single call, field access or allocation
    private static final Set<String> CALL_SITE_INJECTORS = Set.of(
            "Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;",
            "Lcom/llamalad7/mixinextras/injector/ModifyExpressionValue;",
            "Lorg/spongepowered/asm/mixin/injection/Redirect;", "Lorg/spongepowered/asm/mixin/injection/ModifyArg;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArgs;",
            "Lcom/llamalad7/mixinextras/injector/v2/WrapWithCondition;",
            "Lcom/llamalad7/mixinextras/injector/WrapWithCondition;");
    /**
     * Kept as an internal name for call owners and parameter types; the descriptor form is written
     * out where needed.
     */
    private static final String RETURNABLE = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";

    // a site a selected method no longer has itself but the one lambda it creates
    // has: the lambda is added to the injector's methods
    List<String> lambdaCallRepairs(AnnotationNode injector, MethodNode handler, ClassNode target,
                                   MixinPreflight.Context ctx) {
        // Needs a call-site injector with no slice and a single point of kind INVOKE,
        // INVOKE_ASSIGN, FIELD or NEW that has a target and no ordinal; a parameter annotation
        // other than one @Cancellable stops it.
        List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
        int cancellable = cancellableParameter(handler);
        if (!CALL_SITE_INJECTORS.contains(injector.desc) || Annotations.value(injector, "slice") != null
                || ats.size() != 1 || cancellable == -2
                || !(Annotations.value(injector, "method") instanceof List<?> selectors)) return List.of();
        AnnotationNode at = ats.get(0);
        String point = InjectionPoints.pointOf(at);
        if (!Set.of("INVOKE", "INVOKE_ASSIGN", "FIELD", "NEW").contains(point)
                || Annotations.value(at, "ordinal") != null
                || !(Annotations.value(at, "target") instanceof String raw)) return List.of();
        String resolved = ctx.resolve(raw);
        int opcode = InjectionPoints.opcodeOf(at);
        List<String> added = new ArrayList<>();
        for (MethodNode method : PreflightAsm.selectedMethods(injector, target, ctx)) {
            // A method whose count is not zero still has the site and needs no help.
            if (InjectionPoints.count(point, resolved, -1, opcode, InjectionPoints.Range.ALL, method) != 0) continue;
            MethodNode only = null;
            for (MethodNode lambda : target.methods) {
                // The lambda must carry the method's lambda$ prefix, be created by the method and
                // hold the site; a second such lambda makes the choice ambiguous.
                if (!lambda.name.startsWith("lambda$" + method.name + "$") || !createsLambda(method, lambda)
                        || InjectionPoints.count(point, resolved, -1, opcode, InjectionPoints.Range.ALL, lambda)
                        <= 0) continue;
                if (only != null) {
                    only = null;
                    break;
                }
                only = lambda;
            }
            // An instance handler cannot serve a static lambda, which has no this.
            if (only == null || (only.access & ACC_STATIC) != 0 && (handler.access & ACC_STATIC) == 0) continue;
            // With a @Cancellable callback, the lambda's returns must mirror vanilla's so that
            // cancelling behaves the same.
            if (cancellable >= 0 && !cancelsAsVanilla(handler, cancellable, target, method, only, point,
                    MemberRef.parse(resolved), opcode)) continue;
            ((List<Object>) selectors).add(only.name + only.desc);
            added.add(MemberRef.parse(resolved).name() + " in " + method.name
                    + ", which this game build makes in its lambda " + only.name + (cancellable >= 0
                    ? ", vanilla's code there, whose returns the lambda makes as vanilla's method made them; a cancelled callback returns from the lambda the value it sets, built as vanilla's returns there are built"
                    : "") + "; the lambda is added to its methods");
        }
        return added;
    }

    /**
     * Matches any handle argument by name and descriptor; the owner is not checked here.
     */
    private static boolean createsLambda(MethodNode method, MethodNode lambda) {
        for (AbstractInsnNode insn : method.instructions) {
            if (!(insn instanceof InvokeDynamicInsnNode indy)) continue;
            for (Object arg : indy.bsmArgs)
                if (arg instanceof Handle h && h.getName().equals(lambda.name) && h.getDesc().equals(lambda.desc))
                    return true;
        }
        return false;
    }

    /**
     * Null arrays and null or empty per-parameter lists both count as unannotated.
     */
    private static boolean annotatedParameters(List<AnnotationNode>[] byParameter) {
        if (byParameter == null) return false;
        for (List<AnnotationNode> annotations : byParameter)
            if (annotations != null && !annotations.isEmpty()) return true;
        return false;
    }

    // the index of the handler's one @Cancellable CallbackInfoReturnable, -1 without
    // one, -2 where the parameters carry any other annotation
    private static int cancellableParameter(MethodNode handler) {
        // Any annotation other than the first @Cancellable on a CallbackInfoReturnable, including
        // a second @Cancellable, returns -2.
        Type[] params = Type.getArgumentTypes(handler.desc);
        int found = -1;
        for (int i = 0; i < params.length; i++)
            for (AnnotationNode a : Annotations.ofParameter(handler, i)) {
                if (a.desc.equals("Lcom/llamalad7/mixinextras/sugar/Cancellable;") && found == -1
                        && params[i].getInternalName().equals(RETURNABLE)) {
                    found = i;
                    continue;
                }
                return -2;
            }
        return found;
    }

    // whether the lambda returns as vanilla's method did around the site, so the
    // handler's cancelling, which sets only a value built as vanilla's returns
    // are built, means the same in the lambda
    private boolean cancelsAsVanilla(MethodNode handler, int parameter, ClassNode target, MethodNode method,
                                     MethodNode lambda, String point, MemberRef ref, int opcode) {
        // Needs the same object or array return type on lambda and method, and an INVOKE or
        // INVOKE_ASSIGN site given with an exact descriptor.
        Type value = Type.getReturnType(lambda.desc);
        if (!value.equals(Type.getReturnType(method.desc))
                || value.getSort() != Type.OBJECT && value.getSort() != Type.ARRAY
                || ref.fuzzy() || ref.desc() == null
                || !point.equals("INVOKE") && !point.equals("INVOKE_ASSIGN")) return false;
        // Counts the handles naming the lambda; it must be created exactly once for the alignment
        // to stand.
        int created = 0;
        for (AbstractInsnNode insn : method.instructions) {
            if (!(insn instanceof InvokeDynamicInsnNode indy)) continue;
            for (Object arg : indy.bsmArgs)
                if (arg instanceof Handle h && h.getName().equals(lambda.name) && h.getDesc().equals(lambda.desc))
                    created++;
        }
        ClassNode vanilla = vanillaClass(target.name);
        MethodNode original = vanilla == null ? null : PreflightAsm.declared(vanilla, method.name, method.desc);
        // The alignment relates vanilla's method to the lambda; without exactly one creation or a
        // vanilla method there is none.
        PatchAlignment alignment = created == 1 && original != null ? PatchAlignment.of(original, lambda) : null;
        if (alignment == null) return false;
        List<Integer> before = PreflightAsm.matching(original, point, ref, opcode);
        List<Integer> after = PreflightAsm.matching(lambda, point, ref, opcode);
        if (before.isEmpty() || before.size() != after.size()) return false;
        // Only vanilla's prefix up to the first instruction not placed on both sides is trusted.
        int covered = coveredBy(original, alignment);
        // every vanilla site lies in the aligned stretch and lands on a site of the lambda
        for (int index : before)
            if (index >= covered || !after.contains(alignment.placeOf(index))) return false;
        Set<Integer> vanillasReturns = new HashSet<>();
        Set<String> vanillaBuilds = new HashSet<>();
        for (int i = 0; i < covered; i++) {
            if (original.instructions.get(i).getOpcode() != ARETURN) continue;
            int place = alignment.placeOf(i);
            int builder = builtBy(original, i);
            // A vanilla return whose builder exists but whose return or builder has place -2 rules
            // the repair out.
            if (builder >= 0 && (place == -2 || alignment.placeOf(builder) == -2)) return false;
            // A vanilla return counts when it and its builder both land in the lambda, with the
            // lambda's return built by the aligned call.
            if (place >= 0 && builder >= 0 && alignment.placeOf(builder) >= 0
                    && builtBy(lambda, place) == alignment.placeOf(builder)) {
                vanillasReturns.add(place);
                vanillaBuilds.add(PatchAlignment.token(original.instructions.get(builder)));
            }
        }
        // All of vanilla's counted returns must be built by one and the same call.
        if (vanillaBuilds.size() != 1) return false;
        // the lambda's other returns may not build their value the same way
        for (int i = 0; i < lambda.instructions.size(); i++) {
            // A lambda return not matched to vanilla must be built by a static call other than
            // vanilla's builder.
            if (lambda.instructions.get(i).getOpcode() != ARETURN || vanillasReturns.contains(i)) continue;
            int builder = builtBy(lambda, i);
            if (builder < 0 || vanillaBuilds.contains(PatchAlignment.token(lambda.instructions.get(builder))))
                return false;
        }
        // Computes the callback's local slot: after this and the sizes of the earlier parameters.
        int slot = (handler.access & ACC_STATIC) != 0 ? 0 : 1;
        Type[] params = Type.getArgumentTypes(handler.desc);
        for (int i = 0; i < parameter; i++) slot += params[i].getSize();
        // the handler only loads its callback to set a value built as vanilla's returns are
        int loads = 0;
        int sets = 0;
        for (AbstractInsnNode insn : handler.instructions) {
            // Only ALOADs of the callback are allowed; a store to its slot rules the repair out.
            if (insn instanceof VarInsnNode local && local.var == slot) {
                if (local.getOpcode() != ALOAD) return false;
                loads++;
                continue;
            }
            if (insn instanceof MethodInsnNode call && call.owner.equals(RETURNABLE)
                    && call.name.equals("setReturnValue") && call.desc.equals("(Ljava/lang/Object;)V")) {
                // pushed[0] must be the callback load and pushed[1] a static call whose token is
                // vanilla's builder.
                AbstractInsnNode[] pushed = OverloadRepairs.pushedBy(handler, call);
                if (pushed == null || !(pushed[0] instanceof VarInsnNode load) || load.var != slot
                        || !(pushed[1] instanceof MethodInsnNode made) || made.getOpcode() != INVOKESTATIC
                        || !vanillaBuilds.contains(PatchAlignment.token(made))) return false;
                sets++;
                continue;
            }
            if (insn instanceof IincInsnNode inc && inc.var == slot) return false;
        }
        // Every load must feed a setReturnValue, and at least one set must exist.
        return sets > 0 && loads == sets;
    }

    // the index of vanilla's first instruction the alignment does not place in both
    private static int coveredBy(MethodNode original, PatchAlignment alignment) {
        // Pseudo-instructions are skipped; the first real instruction not placed by both sides
        // ends the covered prefix.
        for (int i = 0; i < original.instructions.size(); i++)
            if (original.instructions.get(i).getOpcode() >= 0 && !alignment.placedByBoth(i)) return i;
        return original.instructions.size();
    }

    // the static call right before a return that builds its value, with no jump
    // landing in between; -1 otherwise
    private static int builtBy(MethodNode method, int index) {
        // Walks back from the return over pseudo-instructions; a label that some jump targets
        // gives -1, since control could arrive without the call.
        AbstractInsnNode ret = method.instructions.get(index);
        Set<LabelNode> entered = PreflightAsm.jumpTargets(method);
        for (AbstractInsnNode insn = ret.getPrevious(); insn != null; insn = insn.getPrevious()) {
            if (insn instanceof LabelNode label && entered.contains(label)) return -1;
            // The first real instruction decides: a static call gives its index, and anything else
            // gives -1.
            if (insn.getOpcode() >= 0)
                return insn instanceof MethodInsnNode call && call.getOpcode() == INVOKESTATIC
                        ? method.instructions.indexOf(insn) : -1;
        }
        return -1;
    }

    // a targeted method this game build declares with one more parameter: the
    // handler is called through a bridge taking it
    static List<String> addedParameterRepairs(ClassNode mixin, MethodNode handler, AnnotationNode injector,
                                              ClassNode target, MixinPreflight.Context ctx,
                                              List<MethodNode> bridges) {
        // Needs a single string selector on an @Inject without local capture outside an interface
        // mixin, and a handler ending in a CallbackInfo.
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                || Annotations.value(injector, "locals") != null || (mixin.access & ACC_INTERFACE) != 0
                || !(Annotations.value(injector, "method") instanceof List<?> selectors) || selectors.size() != 1
                || !(selectors.get(0) instanceof String raw)) return List.of();
        List<Type> args = PreflightAsm.handlerArgs(handler);
        if (args == null || args.size() < 2 || !PreflightAsm.isCallbackInfo(args.get(args.size() - 1)))
            return List.of();
        MemberRef ref = MemberRef.parse(ctx.resolve(raw));
        if (ref.fuzzy() || ref.name() == null) return List.of();
        // The selected method comes first; when none matches, a unique widened method is used
        // instead.
        MethodNode chosen = target.methods.stream()
                .filter(m -> ref.matchesMethod(m.name, m.desc)).findFirst().orElse(null);
        List<MethodNode> widened = chosen == null ? widenedMethods(injector, target, ctx) : List.of();
        if (chosen == null && widened.size() == 1) chosen = widened.get(0);
        if (chosen == null) return List.of();
        List<Type> own = args.subList(0, args.size() - 1);
        // The handler's declared parameters must begin with exactly the arguments read from it.
        if (!List.of(Type.getArgumentTypes(handler.desc)).subList(0, args.size()).equals(args)) return List.of();
        // Rebuilds vanilla's descriptor from the handler's values and the chosen return type, so
        // the inserted argument can be located against it.
        String vanilla = Type.getMethodDescriptor(Type.getReturnType(chosen.desc), own.toArray(Type[]::new));
        // A negative index means the two descriptors do not differ by one inserted parameter.
        int inserted = CallRepairs.insertedArgument(vanilla, chosen.desc);
        // The injection points must be found in the chosen method before a bridge is made.
        if (inserted < 0 || InjectionPoints.pointsIn(Annotations.list(Annotations.value(injector, "at")),
                Annotations.list(Annotations.value(injector, "slice")), chosen, ctx)
                != InjectionPoints.Verdict.FOUND) return List.of();
        bridges.add(HandlerBridges.insertedParameterBridge(mixin.name, handler, injector, 0, own.size(),
                chosen, inserted, HandlerBridges.freeName(mixin, bridges, handler.name + "$fabricated")));
        // The selector is rewritten only for a widened match; a direct match already selects the
        // chosen method.
        if (!widened.isEmpty()) ((List<Object>) selectors).set(0, chosen.name + chosen.desc);
        return List.of(chosen.name + vanilla
                + ", which this game build declares with one more parameter, " + chosen.name
                + chosen.desc + "; the handler is called through a bridge taking it");
    }
}

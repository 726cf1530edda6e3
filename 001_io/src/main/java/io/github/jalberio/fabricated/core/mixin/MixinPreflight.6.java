/*
 * Checks one Mixin injector annotation against the methods of the target class, before Mixin
 * applies it, and reports at most one mismatch through the shared Context. checkInjector first
 * turns the "method" selectors into a list of matched target methods. It then runs a fixed chain
 * of checks: static-ness, handler signatures, captured and modified locals, argument names,
 * constructor points, and finally each @At point with its occurrence counts. Every check that
 * reports returns at once, so a later check runs only when all earlier ones passed. Messages blame
 * this.loader's build of Minecraft when ctx.owner() is null, and ctx.changer otherwise.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * checkInjector reads the instance's loader, constructorInjects, exactStaticInjects, classes and
 * game fields. It writes only to the Context it is given, so separate calls share no state here.
 */
public final class MixinPreflight extends PreflightPart {

    /** Which injection points the running Mixin takes in a constructor. */
    public enum ConstructorInjects {
        /** Any point after the delegating this() or super() call. */
        AFTER_DELEGATE,
        /** Only at a return, or a point marked unsafe. */
        UNSAFE_POINTS,
        /** Only at a return. */
        RETURNS_ONLY
    }

    /** A captured local the target method lacks, and how it lacks it. */
    record MissingLocal(String local, String lack) {
    }

    /** A local type held more than once in the target method, and whether Mixin kept one. */
    private record Ambiguity(String type, boolean kept, boolean modified) {
    }

    /**
     * Judges one injector against the methods it targets in {@code target}, reporting the first
     * mismatch found: static-ness, handler parameters, captured locals and injection points.
     */
    private void checkInjector(ClassNode mixin, MethodNode handler, AnnotationNode ann,
                               ClassNode target, Context ctx) {
        // The selector attribute is read raw. A missing value, a non-list value or an empty list
        // ends the check with no finding.
        Object raw = Annotations.value(ann, "method");
        if (!(raw instanceof List<?> list) || list.isEmpty()) {
            // Nothing to check without a method selector.
            return;
        }
        // require is the count later handed to ctx.injector as its level. The final occurrence
        // check compares the number of injections against it.
        int require = ctx.require(handler, ann);
        // slices may be empty. An empty list lets the scope check further down run, and each @At
        // then looks up its own slice from this list.
        List<AnnotationNode> slices = Annotations.list(Annotations.value(ann, "slice"));
        // injectorName prefixes every message this method builds.
        String injectorName = "@" + PreflightAsm.simpleName(ann.desc);
        // A wildcard selector is judged by its own checks.
        List<MethodNode> scanned = (mixin.access & Opcodes.ACC_INTERFACE) == 0
                ? PreflightAsm.wildcardMethods(ann, handler, target, ctx) : null;
        // wildcardMethods is never consulted for an interface mixin, because scanned stays null
        // there. A non-null result hands all further judging to checkWildcardPoints.
        if (scanned != null) {
            checkWildcardPoints(handler, ann, require, slices, injectorName, scanned, target, ctx);
            return;
        }
        // matched keeps target methods in selector order without duplicates. anyFuzzy marks any
        // selector whose miss proves nothing. named collects plain-name references, used only for
        // the no-target report.
        List<MethodNode> matched = new ArrayList<>();
        boolean anyFuzzy = false;
        List<MemberRef> named = new ArrayList<>();
        for (Object o : list) {
            // Entries that aren't strings are skipped silently.
            if (!(o instanceof String raw2)) {
                continue;
            }
            // Each selector passes through ctx.resolve before it is parsed, so matching uses the
            // resolved name and descriptor.
            MemberRef ref = MemberRef.parse(ctx.resolve(raw2));
            if (ref.fuzzy() || ref.name() == null) {
                // A selector without a plain name makes a missing match inconclusive.
                anyFuzzy = true;
                continue;
            }
            named.add(ref);
            // A method the mixin adds itself can be absent from the target class, so such a
            // selector is treated like a fuzzy one and is not matched.
            if (PreflightAsm.addsMethod(mixin, ref)) {
                anyFuzzy = true;
                continue;
            }
            for (MethodNode m : target.methods) {
                if (!ref.matchesMethod(m.name, m.desc)) {
                    continue;
                }
                // Two selectors may name the same method, for example "tick" and "tick()V". The
                // contains check keeps it once, so later counts don't double it.
                if (!matched.contains(m)) {
                    matched.add(m);
                }
                if (ref.desc() == null) {
                    // Without a descriptor only the first method of that name is taken.
                    break;
                }
            }
        }
        // With no match, a report is made only when every selector was plain and none named a
        // mixin-added method. For example, ["tick"] with no tick in the target is reported.
        // ["tick", "*"] returns silently, because the wildcard set anyFuzzy.
        if (matched.isEmpty()) {
            if (!anyFuzzy && !named.isEmpty()) {
                reportNoTargetMethod(handler, named, require, injectorName, target, ctx);
            }
            return;
        }
        // Mixin refuses some handlers whose static-ness differs from the target's.
        boolean handlerStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
        // When anyFuzzy is set or the mixin is an interface, the loop runs over an empty list, and
        // the static check is skipped entirely.
        for (MethodNode m : !anyFuzzy && (mixin.access & Opcodes.ACC_INTERFACE) == 0
                ? matched : List.<MethodNode>of()) {
            boolean targetStatic = (m.access & Opcodes.ACC_STATIC) != 0;
            boolean refused;
            if (targetStatic) {
                // An instance handler on a static target is refused only for the annotation types
                // listed in MixinNames.STATIC_TARGET_CHECKED.
                refused = !handlerStatic && MixinNames.STATIC_TARGET_CHECKED.contains(ann.desc);
            } else {
                // A static handler on an instance target is refused only for @Inject, and only
                // when exactStaticInjects is set.
                refused = handlerStatic && exactStaticInjects
                        && ann.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;");
            }
            if (!refused) {
                continue;
            }
            // The first refused method produces a class-level finding and ends the check, so the
            // remaining matched methods are not examined.
            ctx.classLevel(injectorName + " handler " + handler.name
                    + (handlerStatic ? " is static" : " isn't static") + " where " + m.name + m.desc
                            + " in " + target.name.replace('/', '.') + (targetStatic ? " is" : " isn't")
                            + ", which Mixin refuses",
                    (ctx.owner() == null
                            ? this.loader + "'s build of Minecraft declares this method otherwise"
                                    + " (often a lambda that takes this where vanilla's doesn't)"
                            : ctx.changer(true) + " declares this method otherwise")
                            + "; the mod needs an update or this mixin must be skipped.");
            return;
        }
        // The signature checks below run in a fixed order: callback parameters, capture without
        // locals, reordered captures, abstract @WrapMethod targets, wrapper parameters,
        // @ModifyArgs, then value modifiers. Each one reports against matched.get(0) only.
        if (ann.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;") && !anyFuzzy
                && !acceptsCallbackSignature(handler, ann, matched)) {
            // The descriptor shown is rebuilt from the handler's return type and
            // PreflightAsm.handlerArgs, so it can differ from handler.desc itself.
            ctx.classLevel(injectorName + " handler " + handler.name
                    + Type.getMethodDescriptor(Type.getReturnType(handler.desc),
                            PreflightAsm.handlerArgs(handler).toArray(Type[]::new))
                    + " does not match the parameters of "
                    + matched.get(0).name + matched.get(0).desc + " in " + target.name.replace('/', '.'),
                    (ctx.owner() == null
                            ? this.loader + "'s build of Minecraft declares this method with different"
                                    + " parameters (often a lambda whose captured values are ordered"
                                    + " differently)"
                            : ctx.changer(true) + " declares this method with different parameters")
                            + "; the mod needs an update or this mixin must be skipped.");
            return;
        }
        if (ann.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;") && !anyFuzzy
                && capturesWithoutLocals(mixin, handler, ann, matched, ctx)) {
            // The level here depends only on ctx.config().required(): 1 when required, 0
            // otherwise. The annotation's require value is ignored.
            ctx.injector(handler, ctx.config().required() ? 1 : 0,
                    injectorName + " handler " + handler.name + " captures local variables of "
                            + matched.get(0).name + matched.get(0).desc + " in "
                            + target.name.replace('/', '.') + ", which has none past its parameters: "
                            + "Mixin rejects its descriptor whatever the capture mode",
                    (ctx.owner() == null ? this.loader + "'s build of Minecraft reduced this method to a call"
                            : ctx.changer(true) + " changed this method")
                            + "; the mod needs an update or this mixin must be skipped.");
            return;
        }
        // SkippedCaptures.skipped runs only for a non-fuzzy @Inject in a non-interface mixin. It
        // receives classes::withFrames to obtain classes with frames, and null means nothing was
        // skipped.
        SkippedCaptures.Skipped skippedCapture = ann.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                && !anyFuzzy && (mixin.access & Opcodes.ACC_INTERFACE) == 0
                ? SkippedCaptures.skipped(mixin, handler, ann, matched, classes::withFrames,
                        target.name, ctx) : null;
        if (skippedCapture != null) {
            ctx.skippedCapture(handler, skippedCapture.describe(injectorName, handler, ctx),
                    ((ctx.owner() == null
                            ? this.loader + "'s build of Minecraft orders this method's locals otherwise"
                            : ctx.changer(true) + " orders this method's locals otherwise"))
                            + "; the mod needs an update for it.");
            return;
        }
        // Unlike the checks around it, this one ignores anyFuzzy. It fires only when every matched
        // method is abstract, and matched is non-empty here because the empty case already
        // returned.
        if (ann.desc.equals("Lcom/llamalad7/mixinextras/injector/wrapmethod/WrapMethod;")
                && matched.stream().allMatch(m -> (m.access & Opcodes.ACC_ABSTRACT) != 0)) {
            ctx.injector(handler, ctx.config().required() ? 1 : 0,
                    injectorName + " targets " + matched.get(0).name + matched.get(0).desc
                            + ", which is abstract in " + target.name.replace('/', '.'),
                    "Mixin picks the first method of that name; the mod needs an update or this"
                            + " mixin must be skipped.");
            return;
        }
        if (ann.desc.equals("Lcom/llamalad7/mixinextras/injector/wrapmethod/WrapMethod;") && !anyFuzzy
                && !acceptsWrapperSignature(handler, matched)) {
            ctx.classLevel(injectorName + " handler " + handler.name
                    + Type.getMethodDescriptor(Type.getReturnType(handler.desc),
                            PreflightAsm.handlerArgs(handler).toArray(Type[]::new))
                    + " does not match the parameters of "
                    + matched.get(0).name + matched.get(0).desc + " in " + target.name.replace('/', '.'),
                    (ctx.owner() == null
                            ? this.loader + "'s build of Minecraft declares this method with different"
                                    + " parameters"
                            : ctx.changer(true) + " declares this method with different parameters")
                            + "; the mod needs an update or this mixin must be skipped.");
            return;
        }
        if (ann.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyArgs;") && !anyFuzzy
                && !acceptsArgsSignature(handler, matched)) {
            ctx.classLevel(injectorName + " handler " + handler.name
                    + Type.getMethodDescriptor(Type.getReturnType(handler.desc),
                            PreflightAsm.handlerArgs(handler).toArray(Type[]::new))
                    + " does not match the parameters of "
                    + matched.get(0).name + matched.get(0).desc + " in " + target.name.replace('/', '.'),
                    (ctx.owner() == null
                            ? this.loader + "'s build of Minecraft declares this method with different"
                                    + " parameters (often a lambda that captures more values)"
                            : ctx.changer(true) + " declares this method with different parameters")
                            + "; the mod needs an update or this mixin must be skipped.");
            return;
        }
        if (MixinNames.VALUE_MODIFIERS.contains(ann.desc) && !anyFuzzy
                && !acceptsModifierSignature(handler, ann, matched)) {
            ctx.classLevel(injectorName + " handler " + handler.name
                    + Type.getMethodDescriptor(Type.getReturnType(handler.desc),
                            PreflightAsm.handlerArgs(handler).toArray(Type[]::new))
                    + " does not match the parameters of "
                    + matched.get(0).name + matched.get(0).desc + " in " + target.name.replace('/', '.'),
                    (ctx.owner() == null
                            ? this.loader + "'s build of Minecraft declares this method with different"
                                    + " parameters"
                            : ctx.changer(true) + " declares this method with different parameters")
                            + "; the mod needs an update or this mixin must be skipped.");
            return;
        }
        // A null result from each of the following helpers means that check passed. Under anyFuzzy
        // they are never called and are treated as passing.
        String refusedConstant = anyFuzzy ? null : refusedClassConstant(handler, ann, matched);
        if (refusedConstant != null) {
            ctx.classLevel(injectorName + " handler " + handler.name + handler.desc + " modifies "
                    + refusedConstant + " in " + target.name.replace('/', '.'),
                    (ctx.owner() == null ? this.loader + "'s build of Minecraft" : ctx.changer(true))
                            + " has another instruction there than the handler takes; the mod needs"
                            + " an update or this mixin must be skipped.");
            return;
        }
        String unmatched = anyFuzzy ? null : unmatchedArgument(handler, ann, matched);
        if (unmatched != null) {
            // Without a non-negative ordinal the injector isn't tied to one occurrence.
            boolean implicit = !(Annotations.value(ann, "ordinal") instanceof Integer o && o >= 0);
            ctx.injector(handler, implicit ? ctx.config().required() ? 1 : 0 : require,
                    injectorName + " " + handler.name + " modifies " + unmatched + " of "
                            + matched.get(0).name + matched.get(0).desc + " in "
                            + target.name.replace('/', '.') + ", which "
                            + (matched.size() == 1 ? "that method doesn't have" : "none of those methods has"),
                    ((ctx.owner() == null
                            ? this.loader + "'s build of Minecraft declares this method with different"
                                    + " parameters"
                            : ctx.changer(true) + " declares this method with different parameters"))
                            + "; the mod needs an update or this mixin must be skipped.");
            return;
        }
        // absentLocalTypeAtPoints runs only when absentLocalType found nothing. The two results
        // are therefore never both non-null, and the at-points report is tested first.
        String absentType = anyFuzzy ? null
                : absentLocalType(handler, ann, matched, target.name);
        String absentAtPoints = !anyFuzzy && absentType == null
                ? absentLocalTypeAtPoints(handler, ann, matched, target.name, ctx) : null;
        if (absentAtPoints != null) {
            // This uses the same rule as above: an implicit ordinal lowers the level to the
            // config-based 0 or 1.
            boolean implicit = !(Annotations.value(ann, "ordinal") instanceof Integer o && o >= 0);
            ctx.injector(handler, implicit ? ctx.config().required() ? 1 : 0 : require,
                    injectorName + " " + handler.name + " modifies a local of type " + absentAtPoints
                            + " in " + matched.get(0).name + matched.get(0).desc + " in "
                            + target.name.replace('/', '.') + ", which "
                            + (matched.size() == 1 ? "that method doesn't have"
                                    : "none of those methods has") + " where its @At points"
                            + (implicit ? "" : " all") + " are (out of scope there)",
                    (ctx.owner() == null ? this.loader + "'s build of Minecraft" : ctx.changer(true))
                            + " changed the method body; the mod needs an update or this mixin must"
                            + " be skipped.");
            return;
        }
        if (absentType != null) {
            // LOAD and STORE are matched case-insensitively here. When either appears, the require
            // level is kept even with an implicit ordinal.
            boolean loadOrStore = Annotations.list(Annotations.value(ann, "at")).stream().anyMatch(at -> {
                Object value = Annotations.value(at, "value");
                return value instanceof String v && (v.equalsIgnoreCase("LOAD") || v.equalsIgnoreCase("STORE"));
            });
            boolean implicit = !(Annotations.value(ann, "ordinal") instanceof Integer o && o >= 0);
            // The nested conditional reads as follows: implicit and not loadOrStore gives the
            // config level, and anything else gives require.
            ctx.injector(handler, implicit && !loadOrStore ? ctx.config().required() ? 1 : 0 : require,
                    injectorName + " " + handler.name + " modifies a local of type " + absentType
                            + " in " + matched.get(0).name + matched.get(0).desc + " in "
                            + target.name.replace('/', '.') + ", which "
                            + (matched.size() == 1 ? "that method doesn't have"
                                    : "none of those methods has"),
                    (ctx.owner() == null ? this.loader + "'s build of Minecraft" : ctx.changer(true))
                            + " changed the method body; the mod needs an update or this mixin must"
                            + " be skipped.");
            return;
        }
        // A result of -1 means no problem. 0 and positive values give the most locals of that type
        // available at the @At points. For example, beyond=2 with ordinal 3 reads "at most 2".
        int beyond = anyFuzzy ? -1 : ordinalBeyondLocals(handler, ann, matched, ctx);
        if (beyond >= 0) {
            ctx.injector(handler, require,
                    injectorName + " " + handler.name + " modifies the local of type "
                            + Type.getReturnType(handler.desc).getClassName() + " with ordinal "
                            + Annotations.value(ann, "ordinal") + " in " + matched.get(0).name
                            + matched.get(0).desc + " in " + target.name.replace('/', '.') + ", which has "
                            + (beyond == 0 ? "none" : "at most " + beyond) + " of that type where its"
                            + " @At points are",
                    (ctx.owner() == null ? this.loader + "'s build of Minecraft" : ctx.changer(true))
                            + " changed the method body; the mod needs an update or this mixin must"
                            + " be skipped.");
            return;
        }
        // A constant the injector expects must occur in at least one matched method.
        if (ann.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyConstant;")) {
            // A constant whose description is null is skipped. Otherwise it is reported only when
            // every matched method gives MISSING, so an UNKNOWN verdict in any method lets it
            // pass.
            for (AnnotationNode constant : Annotations.list(Annotations.value(ann, "constant"))) {
                String expected = InjectionPoints.constantDescription(constant);
                if (expected == null) {
                    continue;
                }
                if (matched.stream().allMatch(m -> InjectionPoints.constantVerdict(constant, m)
                        == InjectionPoints.Verdict.MISSING)) {
                    // This message always blames ctx.changer(true), even when ctx.owner() is null,
                    // unlike the checks above.
                    ctx.injector(handler, require,
                            injectorName + " in " + matched.get(0).name + " expects the constant " + expected
                                    + ", which does not occur in that method",
                            ctx.changer(true) + " changed the method body; the mod needs an update or"
                                    + " this mixin must be skipped.");
                    return;
                }
            }
        }
        // missingLocal receives classes and require. A non-null MissingLocal names the local, and
        // its lack text finishes the sentence.
        MissingLocal missingLocal = missingLocal(handler, ann, matched, target, require, classes, ctx);
        if (missingLocal != null) {
            ctx.injector(handler, require,
                    injectorName + " handler " + handler.name + " captures the local variable "
                            + missingLocal.local() + ", which " + matched.get(0).name + " in "
                            + target.name.replace('/', '.') + " " + missingLocal.lack(),
                    ctx.changer(true) + " changed the method body; the mod needs an update or this"
                            + " mixin must be skipped.");
            return;
        }
        // A non-null result is the type name of a captured local slot that the first matched
        // method never holds with that type.
        String otherSlot = indexedLocalOfOtherType(handler, matched, target.name, game);
        if (otherSlot != null) {
            ctx.injector(handler, require,
                    injectorName + " handler " + handler.name + " captures the local variable of type "
                            + otherSlot + ", which " + matched.get(0).name + " in "
                            + target.name.replace('/', '.') + " never holds there",
                    ctx.changer(true) + " changed the method body; the mod needs an update or this"
                            + " mixin must be skipped.");
            return;
        }
        // Scope is only judged when no slice narrows the injector.
        String outOfScope = slices.isEmpty()
                ? LocalRepairs.namedLocalOutOfScope(handler, ann, matched, ctx) : null;
        if (outOfScope != null) {
            ctx.injector(handler, require,
                    injectorName + " handler " + handler.name + " captures the local variable "
                            + outOfScope + ", which " + matched.get(0).name + " in "
                            + target.name.replace('/', '.') + " doesn't have in scope where the"
                            + " injector applies",
                    ctx.changer(true) + " changed the method body; the mod needs an update or this"
                            + " mixin must be skipped.");
            return;
        }
        // modified decides both the wording, "modifies" against "captures", and the level. A
        // modifying handler drops to the config-based 0 or 1, while a capturing one keeps require.
        Ambiguity ambiguous = ambiguousLocal(mixin, handler, ann, matched, target.name, ctx);
        int ambiguousRequire = ambiguous != null && ambiguous.modified()
                ? (ctx.config().required() ? 1 : 0) : require;
        String takes = ambiguous != null && ambiguous.modified() ? " modifies the local of type "
                : " captures the local variable of type ";
        // When Mixin kept an ambiguous match, the fault lies with this loader's Mixin rather than
        // the target. Otherwise the changer that added a second local of that type is blamed.
        if (ambiguous != null && ambiguous.kept()) {
            ctx.injector(handler, ambiguousRequire,
                    injectorName + " handler " + handler.name + takes + ambiguous.type() + " by its"
                            + " type, of which " + this.loader + "'s Mixin finds more than one in "
                            + matched.get(0).name + " in " + target.name.replace('/', '.') + " there,"
                            + " keeping those whose scope ended before",
                    "The feature this hook serves doesn't work on this " + this.loader + ".");
            return;
        }
        if (ambiguous != null) {
            ctx.injector(handler, ambiguousRequire,
                    injectorName + " handler " + handler.name + takes + ambiguous.type()
                            + " by its type, which " + matched.get(0).name + " in "
                            + target.name.replace('/', '.') + " has more than one of there",
                    ctx.changer(true) + " added a local of that type; the mod needs an update or"
                            + " this mixin must be skipped.");
            return;
        }
        // The three name checks each return a name or null: the annotation's argument names, then
        // the handler's local-capture names, then names inside definitions. Each report ends the
        // check.
        String argument = argumentNameRejected(ann);
        if (argument != null) {
            ctx.injector(handler, require,
                    injectorName + " " + handler.name + " takes the argument " + argument
                            + " of " + matched.get(0).name + " in " + target.name.replace('/', '.')
                            + " by its name, which " + this.loader + "'s Mixin doesn't know"
                            + " (it names arguments arg and their slot; Fabric's Mixin takes their"
                            + " names from 0.17.0)",
                    "The feature this hook serves doesn't work on this " + this.loader + ".");
            return;
        }
        String localArgument = localArgumentNameRejected(handler);
        if (localArgument != null) {
            ctx.injector(handler, require,
                    injectorName + " handler " + handler.name + " captures the argument "
                            + localArgument + " of " + matched.get(0).name + " in "
                            + target.name.replace('/', '.') + " by its name, which " + this.loader
                            + "'s Mixin doesn't know (it names arguments arg and their slot;"
                            + " Fabric's Mixin takes their names from 0.17.0)",
                    "The feature this hook serves doesn't work on this " + this.loader + ".");
            return;
        }
        String definedArgument = definitionArgumentNameRejected(handler);
        if (definedArgument != null) {
            ctx.injector(handler, require,
                    injectorName + " handler " + handler.name + "'s expression takes the argument "
                            + definedArgument + " of " + matched.get(0).name + " in "
                            + target.name.replace('/', '.') + " by its name, which " + this.loader
                            + "'s Mixin doesn't know (it names arguments arg and their slot;"
                            + " Fabric's Mixin takes their names from 0.17.0), so it matches nothing",
                    "The feature this hook serves doesn't work on this " + this.loader + ".");
            return;
        }
        // A rejected constructor point is always reported at level 1. Only the UNSAFE_POINTS mode
        // adds the "marked unsafe" clause to the message.
        String constructorPoint = constructorPointRejected(ann, matched, ctx);
        if (constructorPoint != null) {
            ctx.injector(handler, 1,
                    injectorName + " " + handler.name + " injects into the constructor of "
                            + target.name.replace('/', '.') + " at @At(\"" + constructorPoint
                            + "\"), which " + this.loader + "'s Mixin takes only at a return"
                            + (this.constructorInjects == ConstructorInjects.UNSAFE_POINTS
                                    ? " or a point marked unsafe" : "")
                            + " (Fabric's Mixin takes any point after super())",
                    "The feature this hook serves doesn't work on this " + this.loader + ".");
            return;
        }
        // This check also reports at level 1, when the point falls before the constructor's
        // delegating this() or super() call.
        String beforeDelegate = ConstructorRepairs.beforeDelegateRejected(handler, ann, target, matched, ctx);
        if (beforeDelegate != null) {
            ctx.injector(handler, 1,
                    injectorName + " " + handler.name + " takes a point in the constructor of "
                            + target.name.replace('/', '.') + " at @At(\"" + beforeDelegate + "\") before its"
                            + " this() or super() call, where Mixin takes only a static handler: "
                            + ctx.changer(false) + " moved the point there",
                    "The feature this hook serves doesn't work on this " + this.loader + ".");
            return;
        }
        // Counting stays off (-1) where it can't be decided.
        int injections = require > 1 && !anyFuzzy ? 0 : -1;
        List<String> without = new ArrayList<>();
        // An Integer "allow" is raised to at least max(require, 1). For example, allow=1 with
        // require=3 gives 3. Without it, allow is Integer.MAX_VALUE and the allowed count stays
        // off.
        int allow = Annotations.value(ann, "allow") instanceof Integer a
                ? Math.max(Math.max(require, 1), a) : Integer.MAX_VALUE;
        int allowed = allow < Integer.MAX_VALUE && !anyFuzzy ? 0 : -1;
        // with is a sorted set, so method names in the allow message are unique and ordered.
        // without is sorted only when the message is built.
        Set<String> with = new TreeSet<>();
        for (AnnotationNode at : Annotations.list(Annotations.value(ann, "at"))) {
            // Point names are upper-cased with Locale.ROOT, so "head" and "HEAD" compare equal. A
            // missing value becomes the empty string.
            String point = Annotations.value(at, "value") instanceof String v
                    ? v.toUpperCase(Locale.ROOT) : "";
            String rawTarget = Annotations.value(at, "target") instanceof String t ? t : null;
            // An absent ordinal or opcode is passed on as -1.
            int ordinal = Annotations.value(at, "ordinal") instanceof Integer i ? i : -1;
            int opcode = Annotations.value(at, "opcode") instanceof Integer i ? i : -1;
            // Each @At looks up its own slice. Without one, the whole method is the range.
            AnnotationNode slice = InjectionPoints.sliceFor(at, slices);
            InjectionPoints.Verdict verdict = InjectionPoints.Verdict.UNKNOWN;
            List<MethodNode> foundIn = new ArrayList<>();
            for (MethodNode m : matched) {
                InjectionPoints.Range range = slice == null ? InjectionPoints.Range.ALL
                        : InjectionPoints.sliceRange(slice, m, ctx);
                boolean expression = point.equals("MIXINEXTRAS:EXPRESSION");
                String resolved = rawTarget == null ? null : ctx.resolve(rawTarget);
                // Expression points are judged from the handler alone, CONSTANT points from their
                // args, and every other point by InjectionPoints.evaluate on the resolved target.
                InjectionPoints.Verdict v = expression ? InjectionPoints.evaluateExpression(handler, m, ctx)
                        : point.equals("CONSTANT")
                                ? InjectionPoints.constantPointVerdict(Annotations.value(at, "args"),
                                        ordinal, range, m)
                                : InjectionPoints.evaluate(point, resolved, ordinal, opcode, range, m);
                // A @ModifyVariable at LOAD or STORE also needs an access to the local it modifies.
                if (v != InjectionPoints.Verdict.MISSING
                        && ann.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyVariable;")
                        && (point.equals("LOAD") || point.equals("STORE"))
                        && range != InjectionPoints.Range.UNEVALUATED) {
                    // When modifiedSlot finds a slot, the point must access that slot with the
                    // type of the handler's first argument. Otherwise a non-void return type must
                    // be accessed in some local. An UNEVALUATED range skips this refinement.
                    int slot = modifiedSlot(handler, ann, m);
                    Type variable = Type.getReturnType(handler.desc);
                    if (slot >= 0) {
                        v = InjectionPoints.accessesLocal(point.equals("LOAD"),
                                Type.getArgumentTypes(handler.desc)[0], slot, opcode, ordinal, range, m)
                                ? InjectionPoints.Verdict.FOUND : InjectionPoints.Verdict.MISSING;
                    } else if (variable.getSort() != Type.VOID
                            && !InjectionPoints.accessesAnyLocal(point.equals("LOAD"), variable,
                                    opcode, ordinal, range, m)) {
                        v = InjectionPoints.Verdict.MISSING;
                    }
                }
                // Counts add up across matched methods, and one negative count switches counting
                // off for the rest. For example, counts 2 and 0 give injections=2, and the second
                // method's name goes into without.
                if (injections >= 0) {
                    int n = expression ? -1
                            : InjectionPoints.count(point, resolved, ordinal, opcode, range, m);
                    if (n == 0) {
                        without.add(m.name);
                    }
                    injections = n < 0 ? -1 : injections + n;
                }
                // allowed sums the same per-method counts, and with records each method where the
                // point occurs at least once.
                if (allowed >= 0) {
                    int n = expression ? -1
                            : InjectionPoints.count(point, resolved, ordinal, opcode, range, m);
                    if (n > 0) {
                        with.add(m.name);
                    }
                    allowed = n < 0 ? -1 : allowed + n;
                }
                if (v == InjectionPoints.Verdict.FOUND) {
                    foundIn.add(m);
                }
                // FOUND in any method wins. MISSING replaces only UNKNOWN, so the verdicts UNKNOWN
                // then MISSING end as MISSING, while MISSING then FOUND ends as FOUND.
                if (v == InjectionPoints.Verdict.FOUND) {
                    verdict = InjectionPoints.Verdict.FOUND;
                } else if (v == InjectionPoints.Verdict.MISSING
                        && verdict == InjectionPoints.Verdict.UNKNOWN) {
                    verdict = InjectionPoints.Verdict.MISSING;
                }
            }
            // The first @At missing from every matched method ends the check, so later @At points
            // and the allow and require totals go unreported.
            if (verdict == InjectionPoints.Verdict.MISSING) {
                ctx.injector(handler, require,
                        injectorName + " in " + matched.get(0).name + " expects @At(\"" + point + "\""
                                + (rawTarget != null ? ", target=\"" + ctx.resolve(rawTarget) + "\"" : "")
                                + (point.equals("CONSTANT") && Annotations.value(at, "args") instanceof List<?> args
                                        ? ", args=" + args : "")
                                + (ordinal >= 0 ? ", ordinal=" + ordinal : "") + "), which does not occur in that"
                                + " method",
                        // The first hint that applies explains the miss; otherwise the changer is blamed.
                        replacedHint(target, rawTarget, ctx) != null ? replacedHint(target, rawTarget, ctx)
                                : notPutBackHint(target, matched.get(0), rawTarget, ctx) != null
                                        ? notPutBackHint(target, matched.get(0), rawTarget, ctx)
                                        : vanillaLacksHint(target, matched, point,
                                                rawTarget == null ? null : ctx.resolve(rawTarget),
                                                ordinal, opcode, slice, ctx) != null
                                                ? vanillaLacksHint(target, matched, point,
                                                        ctx.resolve(rawTarget), ordinal, opcode, slice, ctx)
                                            : ctx.changer(true)
                                + " changed the method body; the mod needs an update or this mixin must"
                                + " be skipped.");
                return;
            }
            if (verdict == InjectionPoints.Verdict.FOUND) {
                // A non-null note is added as an INFO finding, and checking carries on with the
                // next @At.
                String neverCalled = neverCalledNote(handler, injectorName, target, foundIn);
                if (neverCalled != null) {
                    ctx.out().add(new PreflightFinding(PreflightFinding.Severity.INFO, ctx.configName(),
                            ctx.mixinDotted(), neverCalled, "", handler.name + handler.desc));
                }
            }
            // The arity check for @WrapOperation needs a FOUND verdict and an explicit target.
            if (verdict == InjectionPoints.Verdict.FOUND
                    && ann.desc.equals("Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;")
                    && rawTarget != null) {
                String mismatch = InjectionPoints.wrappedArityMismatch(
                        handler, point, ctx.resolve(rawTarget), matched);
                if (mismatch != null) {
                    ctx.classLevel(injectorName + " handler " + handler.name + " " + mismatch + " in "
                            + matched.get(0).name,
                            (ctx.owner() == null
                                    ? this.loader + "'s build of Minecraft"
                                    : ctx.changer(true)) + " calls this with different arguments; the"
                                    + " mod needs an update or this handler must be skipped.");
                    return;
                }
            }
        }
        // Exceeding allow is reported at level 1 and is tested before the shortfall against
        // require.
        if (allowed > allow) {
            ctx.injector(handler, 1, injectorName + " " + handler.name + " applies " + allowed
                    + " time(s) where it allows " + allow + ": its point occurs that often in "
                    + String.join(", ", with) + " in " + target.name.replace('/', '.'),
                    ctx.changer(true) + " changed " + (with.size() == 1 ? "that method" : "those methods")
                            + "; the mod needs an update or this mixin must be skipped.");
            return;
        }
        // The shortfall check is the last step, so it needs no return. It never fires while
        // counting is off, because injections is -1 then.
        if (injections >= 0 && injections < require) {
            ctx.injector(handler, require, injectorName + " " + handler.name + " applies " + injections
                    + " time(s) where it requires " + require + ": its point does not occur in "
                    + String.join(", ", new TreeSet<>(without)) + " in " + target.name.replace('/', '.'),
                    ctx.changer(true) + " changed " + (without.size() == 1 ? "that method" : "those methods")
                            + "; the mod needs an update or this mixin must be skipped.");
        }
    }

}

/*
 * Runs pre-flight checks of one mixin class against the ASM tree of its target and adds the
 * results as findings to the context's output list. checkMembers is the entry point. It first has
 * checkMembersOf verify shadows, overwrites, injectors, merged methods, accessors and invokers.
 * Then checkArgumentLocals and checkGroups read the findings added since a recorded list index and
 * derive further findings from them. noteRestoredSeams separately reports hooks aimed at seams
 * that vanilla had in the target and the loader's copy lacks, and seamNote records the hooks on
 * restored seams in seamNotes. Loader name, class indexes and behaviour flags come from
 * PreflightPart.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.bytecode.ClassIndex;
import io.github.jalberio.fabricated.core.bytecode.InstalledClasses;
import io.github.jalberio.fabricated.core.bytecode.SeamConflicts;
import io.github.jalberio.fabricated.core.bytecode.VanillaSeams;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Reads loader, classes, installed, game and the flags overlapsWideArguments, interfaceInjectors
 * and seesMixinFields from PreflightPart, and keeps its own seamNotes list across calls.
 */
public final class MixinPreflight extends PreflightPart {

    /** A hook noted against a restored seam: the mixin, the handler and the target class. */
    private record SeamNote(String mixin, String handler, String target) { }

    /** The notes made by {@link #seamNote}. */
    private final List<SeamNote> seamNotes = new ArrayList<>();

    /**
     * Notes the mixin's hooks on seams vanilla had in the target and the loader's copy no longer
     * has: where the target was kept, the hook finds nothing; otherwise Fabricated puts the seam
     * back and the hook is noted.
     */
    private void noteRestoredSeams(ClassNode mixin, ClassNode target, Context ctx) {
        // Seams already missing from the target come first; only when there are none is the target
        // asked whether it was kept, so kept is non-null only for a target with no restored seams.
        List<VanillaSeams.Restored> seams = VanillaSeams.restoredIn(target);
        SeamConflicts.Conflict kept = seams.isEmpty() ? classes.keptSeams(target) : null;
        // A kept target is described by the seams its rewrite would have restored.
        if (kept != null) {
            seams = VanillaSeams.rewriteOf(target).seams();
        }
        // Neither restored nor kept seams: no annotation can hook one, so the method loops are
        // skipped.
        if (seams.isEmpty()) return;
        // For "a/b/Foo" lastIndexOf gives 3 and the substring is "Foo"; a name without '/' gives
        // -1 and stays whole.
        String simple = target.name.substring(target.name.lastIndexOf('/') + 1);
        // Every annotation of every mixin method is tested against every seam, so one method with
        // two matching annotations gets two findings.
        for (MethodNode method : mixin.methods) {
            for (AnnotationNode ann : Annotations.all(method)) {
                boolean shadow = ann.desc.equals("Lorg/spongepowered/asm/mixin/Shadow;");
                for (VanillaSeams.Restored seam : seams) {
                    // A seam with in() set is a call made inside the method in(); a @Shadow cannot
                    // hook a call, so shadows are skipped here.
                    if (seam.in() != null) {               // a call to the seam inside another method
                        // The selector's owner is compared with the called class seam.owner(), not
                        // with the target, because the hook names the call's owner.
                        if (shadow || !namesSeam(ann, seam, seam.owner(), ctx)) continue;
                        if (!selects(ann, seam.in(), ctx)) continue;  // hooks another method
                        // With owner "a/b/C", name "run" and desc "()V" this gives "C.run()V".
                        String call = seam.owner().substring(seam.owner().lastIndexOf('/') + 1)
                                + "." + seam.name() + seam.desc();
                        // in() must contain '('; for "tick(I)V" this keeps "tick".
                        String in = seam.in().substring(0, seam.in().indexOf('('));
                        // For a kept target the hook only gets an info finding and is not recorded
                        // in seamNotes.
                        if (kept != null) {
                            ctx.info("@" + PreflightAsm.simpleName(ann.desc) + " " + method.name
                                    + " hooks " + call + " in " + in + ", vanilla's call "
                                    + ctx.loader() + "'s " + simple + " makes through "
                                    + seam.through() + " instead, which Fabricated doesn't put"
                                    + " back there, so it finds nothing to hook, as before "
                                    + seam.finding() + ": " + kept.describe(ctx.loader(),
                                    "vanilla's calls") + " (" + seam.finding() + ")");
                            continue;
                        }
                        // Here the seam is restored, so the hook is both reported and recorded.
                        seamNote(ctx, method, target.name, "@" + PreflightAsm.simpleName(ann.desc)
                                + " " + method.name + " hooks " + call + " in " + in
                                + ", vanilla's call " + ctx.loader() + "'s " + simple
                                + " makes through " + seam.through() + " instead; " + seam.note()
                                + " (" + seam.finding() + ")");
                        continue;
                    }
                    // A shadow matches the seam method itself; any other annotation must name it.
                    if (shadow
                            ? !(method.desc.equals(seam.desc())
                            && (method.name.equals(seam.name()) || method.name.equals("shadow$" + seam.name())))
                            : !namesSeam(ann, seam, target.name, ctx)) continue;
                    // Same split as for calls: a kept target gives info only, with the kept
                    // conflict described for the loader.
                    if (kept != null) {
                        ctx.info("@" + PreflightAsm.simpleName(ann.desc) + " " + method.name
                                + " hooks " + seam.name() + seam.desc() + ", vanilla's method "
                                + ctx.loader() + "'s " + simple + " no longer has, which Fabricated"
                                + " doesn't put back there, so it finds nothing to hook, as before"
                                + " SEAM-1: " + kept.describe(ctx.loader()) + " (SEAM-1)");
                        continue;
                    }
                    // The restored method answers seam.answer(), and the hook is reported and
                    // recorded through seamNote.
                    seamNote(ctx, method, target.name, "@" + PreflightAsm.simpleName(ann.desc)
                            + " " + method.name + " hooks " + seam.name() + seam.desc()
                            + ", vanilla's method " + ctx.loader() + "'s " + simple
                            + " no longer has; Fabricated puts it back there, answering "
                            + seam.answer() + " as " + ctx.loader() + "'s code did (SEAM-1)");
                }
            }
        }
    }

    /** Reports the note as an info finding on the handler and records it. */
    private void seamNote(Context ctx, MethodNode member, String target, String message) {
        // INFO severity keeps the note out of checkArgumentLocals, which skips info findings, and
        // out of checkGroups, which counts only warnings.
        ctx.out().add(new PreflightFinding(PreflightFinding.Severity.INFO, ctx.configName(),
                ctx.mixinDotted(), message, "", member.name + member.desc));
        // The handler key is name plus descriptor, the same form the other checks use for
        // handlers.
        seamNotes.add(new SeamNote(ctx.mixinDotted(), member.name + member.desc, target));
    }

    /** Whether one of the injector's non-fuzzy method selectors names the given method. */
    private static boolean selects(AnnotationNode ann, String in, Context ctx) {
        // The method value is either a list of selectors or one string; anything else, null
        // included, leaves the list empty and the result false.
        Object methods = Annotations.value(ann, "method");
        List<?> selectors = methods instanceof List<?> list ? list
                : methods instanceof String one ? List.of(one) : List.of();
        // For "tick(I)V" paren is 4, so the name compared is "tick" and the descriptor is "(I)V".
        int paren = in.indexOf('(');
        for (Object o : selectors) {
            if (o instanceof String selector) {
                // Selectors are resolved through the context before parsing, and fuzzy ones never
                // count as selecting.
                MemberRef ref = MemberRef.parse(ctx.resolve(selector));
                // A selector without a descriptor selects every overload that has the name.
                if (!ref.fuzzy() && in.substring(0, paren).equals(ref.name())
                        && (ref.desc() == null || ref.desc().equals(in.substring(paren)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether an annotation value, or any value nested in it, is a selector naming the seam. */
    private static boolean namesSeam(Object value, VanillaSeams.Restored seam, String owner, Context ctx) {
        // ASM stores annotation values as alternating name and value, so starting at 1 and
        // stepping by 2 visits only the values; for ["method", list, "at", @At] indices 1 and 3
        // are checked, and nested annotations such as @At are searched recursively.
        if (value instanceof AnnotationNode ann) {
            for (int i = 1; ann.values != null && i < ann.values.size(); i += 2) {
                if (namesSeam(ann.values.get(i), seam, owner, ctx)) return true;
            }
            return false;
        }
        if (value instanceof List<?> list) {
            return list.stream().anyMatch(v -> namesSeam(v, seam, owner, ctx));
        }
        // A string matches when the resolved, non-fuzzy selector has the seam's name, and its
        // owner and descriptor are absent or equal to owner and seam.desc().
        if (value instanceof String selector) {
            MemberRef ref = MemberRef.parse(ctx.resolve(selector));
            return !ref.fuzzy() && seam.name().equals(ref.name())
                    && (ref.owner() == null || ref.owner().equals(owner))
                    && (ref.desc() == null || ref.desc().equals(seam.desc()));
        }
        // Class literals, numbers and enum values never name a seam.
        return false;
    }

    /**
     * A mixin whose field initialisers, which Mixin merges into the constructors of its target,
     * branch or load or store array elements, which the loader's Mixin refuses.
     */
    private void checkInitialiser(ClassNode mixin, Context ctx) {
        // A null mixin, or one with no refused instruction, gives no finding.
        AbstractInsnNode refused = mixin == null ? null : Initialisers.refused(mixin);
        if (refused == null) return;
        // The message is picked from the refused instruction: a branch, otherwise an array element
        // load or store.
        ctx.classLevel("Its field initialisers, which Mixin merges into the constructors of its target, "
                + (Initialisers.branches(refused) ? "branch" : "load or store an array element")
                + ", which " + loader + "'s Mixin refuses there (Fabric's Mixin takes it)",
                "The feature this mixin serves doesn't work on this " + loader + ".");
    }

    /**
     * Builds the reason text about enum mixins with the loader's name in it.
     */
    private String noEnumMixins() {
        return "this " + loader + "'s Mixin applies no enum mixins (Mixin's enum extensions came with 0.17.1), "
                + "and an ordinary mixin can't add its constants instead (a constant with a body of its own, "
                + "code that uses the mixin, or the mod's classes reading a constant as a field of the enum)";
    }

    /** The internal names of a mixin's targets, from both its value and its targets. */
    static List<String> targetsOf(ClassNode mixin, Context ctx) {
        // @Mixin is looked for among both invisible and visible annotations.
        AnnotationNode mixinAnn = Annotations.find(mixin.invisibleAnnotations, mixin.visibleAnnotations,
                "Lorg/spongepowered/asm/mixin/Mixin;");
        List<String> targets = new ArrayList<>();
        // Without @Mixin the result is an empty list, never null.
        if (mixinAnn == null) return targets;
        // Class literals in value arrive as ASM Types; string targets are resolved and turned from
        // dotted to internal form, e.g. "a.b.Foo" to "a/b/Foo". Value entries come first and
        // duplicates are kept.
        if (Annotations.value(mixinAnn, "value") instanceof List<?> types) {
            for (Object t : types) if (t instanceof Type type) targets.add(type.getInternalName());
        }
        if (Annotations.value(mixinAnn, "targets") instanceof List<?> names) {
            for (Object n : names) if (n instanceof String s) targets.add(ctx.resolve(s).replace('.', '/'));
        }
        return targets;
    }

    /** Checks the mixin's members against the target, then the overlaps and groups that depend
     *  on the findings those checks made. */
    void checkMembers(ClassNode mixin, ClassNode target, Context ctx) {
        // Later checks use this index so they only see findings from this mixin's member checks,
        // not earlier ones in the shared list.
        int findingsBefore = ctx.out().size();
        checkMembersOf(mixin, target, ctx);
        // The later checks read the findings made since findingsBefore.
        if (overlapsWideArguments) {
            // The @Share overlap check runs only when the flag inherited from PreflightPart is
            // set.
            checkArgumentLocals(mixin, target, ctx, findingsBefore);
        }
        checkGroups(mixin, ctx, findingsBefore);
    }

    /**
     * Handlers whose wrapped value the loader's Mixin would store over a local the mixin shares
     * through {@code @Share}. Handlers that already have a finding are skipped, and a class-level
     * finding above warning level skips the check entirely.
     */
    private void checkArgumentLocals(ClassNode mixin, ClassNode target, Context ctx, int from) {
        // Handlers that already have a non-info finding from this mixin; overlaps on them are not
        // reported again.
        Set<String> failing = new HashSet<>();
        for (PreflightFinding f : ctx.out().subList(from, ctx.out().size())) {
            // Findings for other mixins and info notes don't affect this check.
            if (!ctx.mixinDotted().equals(f.mixin()) || f.severity() == PreflightFinding.Severity.INFO) {
                continue;
            }
            // A class-level finding has no handler: a warning is passed over, but anything more
            // severe ends the check with no overlap findings.
            if (f.handler() == null) {
                if (f.severity() == PreflightFinding.Severity.WARN) continue;
                return;
            }
            failing.add(f.handler());
        }
        // ArgumentLocals gets the failing set so it can leave those handlers out.
        for (ArgumentLocals.Overlap overlap : ArgumentLocals.overlaps(mixin, target, failing, ctx)) {
            ctx.injector(overlap.handler(), 1,
                    "@" + PreflightAsm.simpleName(overlap.injector().desc) + " " + overlap.handler().name
                    + " wraps " + ArgumentLocals.describe(overlap.node()) + " in "
                    + overlap.method().name + overlap.method().desc + " in " + target.name.replace('/', '.')
                    + ", whose " + overlap.value().getClassName() + " " + loader
                    + "'s Mixin would store over the local this mixin shares as " + overlap.share()
                    + " (@Share): it reuses an earlier injector's locals for the values without "
                    + "checking that a long or double's second slot is one of them (Fabric's Mixin "
                    + "checks), so the class would fail verification",
                    "The feature this hook serves doesn't work on this " + loader + ".");
        }
    }

    /**
     * Each {@code @Group} must keep at least its minimum of injectors (at least one) once the
     * handlers with a warning since {@code from} are counted out; otherwise every member of the
     * group gets a finding.
     */
    private static void checkGroups(ClassNode mixin, Context ctx, int from) {
        // Sorted by group name so the findings come in a stable order.
        Map<String, Integer> minimums = new TreeMap<>();
        Map<String, List<MethodNode>> members = new HashMap<>();
        for (MethodNode method : mixin.methods) {
            // Methods outside any @Group are ignored.
            String name = PreflightAsm.group(method);
            if (name == null) continue;
            members.computeIfAbsent(name, k -> new ArrayList<>()).add(method);
            // A group without a declared minimum needs one injector.
            int min = Annotations.value(
                    Annotations.find(method, "Lorg/spongepowered/asm/mixin/injection/Group;"), "min")
                    instanceof Integer declared ? declared : -1;
            // The declared min, or 1 when none is declared (-1 lifted to 1), merged by maximum
            // across members; members declaring 2 and nothing give 2.
            minimums.merge(name, Math.max(min, 1), Math::max);
        }
        // Without groups, no findings are read.
        if (minimums.isEmpty()) return;
        // Handlers with a warning are counted as not applying.
        Set<String> missing = new HashSet<>();
        // Only WARN findings tied to a handler count the handler out; info and class-level
        // findings don't.
        for (PreflightFinding f : ctx.out().subList(from, ctx.out().size())) {
            if (f.severity() == PreflightFinding.Severity.WARN
                    && f.handler() != null) {
                missing.add(f.handler());
            }
        }
        minimums.forEach((name, min) -> {
            List<MethodNode> group = members.get(name);
            // Handlers are matched by name plus descriptor, the key the findings use.
            long applying = group.stream()
                    .filter(m -> !missing.contains(m.name + m.desc))
                    .count();
            // A group of 3 with min 2 and two warned handlers has 1 applying, below 2, so all 3
            // members get a finding saying "only 1 can".
            if (applying >= min) return;
            for (MethodNode m : group) {
                ctx.injector(m, 1,
                        "@Group " + name + " needs " + min + " of its " + group.size()
                        + " injectors to apply, and " + (applying == 0 ? "none" : "only " + applying)
                        + " can",
                        ctx.changer(true) + " changed the code its injectors hook; the mod needs "
                        + "an update or this mixin must be skipped.");
            }
        });
    }

    private void checkMembersOf(ClassNode mixin, ClassNode target, Context ctx) {
        // Messages name the target in dotted form, e.g. "a.b.Foo".
        String targetDotted = target.name.replace('/', '.');
        // @Shadow fields must exist in the target with the same descriptor.
        for (FieldNode field : mixin.fields) {
            AnnotationNode shadow = Annotations.find(field, "Lorg/spongepowered/asm/mixin/Shadow;");
            if (shadow == null) continue;
            // The field name is resolved before parsing; nameOr and fieldDescOr fall back to the
            // declared name and descriptor when the reference leaves them out.
            String name = ctx.resolve(field.name);
            MemberRef ref = MemberRef.parse(name);
            String fieldName = ref.nameOr(field.name);
            String desc = ref.fieldDescOr(field.desc);
            // Both name and descriptor must match a target field exactly, unless an alias in the
            // @Shadow names one.
            if (target.fields.stream().noneMatch(f -> f.name.equals(fieldName) && f.desc.equals(desc))
                    && !aliasExists(shadow, target, desc, true)) {
                InstalledClasses.AddedMember added =
                        addedByInstalledMixin(target.name, fieldName, desc, true);
                // The loader's Mixin does not look among fields other mixins add, so an installed
                // mixin's field still fails here unless seesMixinFields is set.
                if (added != null && !seesMixinFields) {
                    ctx.classLevel("@Shadow field " + fieldName + " is not in " + targetDotted
                            + "; " + addedBy(added) + " adds it, and " + loader + "'s Mixin finds a @Shadow"
                            + " field only among the target's own (Fabric's also among those other mixins add)",
                            "Ask the mod author to declare the field as " + added.owner()
                            + "'s mixin does, as " + loader + "'s Mixin then merges the two into one field.");
                } else if (added != null) {
                    // With the flag set, a field from an installed mixin is only noted as
                    // unverified.
                    ctx.info("@Shadow field " + fieldName + " is not in " + targetDotted + "; "
                            + addedBy(added) + " adds it, so it was not verified");
                } else if (addedByAMixin(fieldName)) {
                    // A '$' inside the name suggests a mixin-added member, so this is only an info
                    // finding.
                    ctx.info("@Shadow field " + fieldName + " is not in " + targetDotted
                            + "; another mod's mixin may add it, so it was not verified");
                } else {
                    // Nothing explains the absence: a class-level finding, with a hint about a
                    // retyped field.
                    ctx.classLevel("@Shadow field " + fieldName + " (" + desc + ") does not exist in " + targetDotted,
                            retypedFieldHint(target, fieldName, desc,
                                    ctx));
                }
            }
        }
        // platformFieldReplaced returns the replaced field's name, or null when the static
        // initializer replaces none.
        String replaced = platformFieldReplaced(mixin, target, ctx);
        if (replaced != null) {
            ctx.classLevel("Its static initializer replaces " + targetDotted + "." + replaced + ": "
                    + loader + " goes on keeping its own object, so the game, reading the mixin's, "
                    + "would miss what " + loader + " adds to it later",
                    "The feature this mixin serves doesn't work on this " + loader + ".");
        }
        // @Shadow methods and @Overwrite targets must exist; other methods are checked as
        // injectors, merged methods, accessors or invokers.
        for (MethodNode method : mixin.methods) {
            AnnotationNode shadow = Annotations.find(method, "Lorg/spongepowered/asm/mixin/Shadow;");
            if (shadow != null) {
                // The prefix defaults to "shadow$"; "shadow$getX" becomes "getX", and a name
                // without the prefix is kept.
                String prefix = Annotations.value(shadow, "prefix") instanceof String p ? p : "shadow$";
                String name = method.name.startsWith(prefix) ? method.name.substring(prefix.length()) : method.name;
                MemberRef ref = MemberRef.parse(ctx.resolve(name));
                String methodName = ref.nameOr(name);
                String desc = ref.methodDescOr(method.desc);
                // Only methods the target itself declares, or one named by an alias, satisfy a
                // @Shadow.
                if (!PreflightAsm.declares(target, methodName, desc)
                        && !aliasDeclared(shadow, target, desc)) {
                    InstalledClasses.AddedMember added =
                            addedByInstalledMixin(target.name, methodName, desc, false);
                    // Whether a supertype declares the method, for the messages below.
                    ClassIndex.Resolution inherited = game.resolveMethod(target.name, methodName + desc);
                    // Causes are tried in order: an installed mixin's method, a '$'-style mixin
                    // name, absent from the whole hierarchy, and last declared only by a supertype
                    // or not resolvable.
                    if (added != null) {
                        ctx.info("@Shadow method " + methodName + " is not in " + targetDotted + "; "
                                + addedBy(added) + " adds it, so it was not verified");
                    } else if (addedByAMixin(methodName)) {
                        ctx.info("@Shadow method " + methodName + " is not in " + targetDotted
                                + "; another mod's mixin may add it, so it was not verified");
                    } else if (inherited == ClassIndex.Resolution.MISSING) {
                        // A retyped-method hint, when one is found, replaces the generic "needs an
                        // update" hint.
                        String retyped = retypedMethodHint(target, methodName, desc, ctx);
                        ctx.classLevel("@Shadow method " + methodName + desc + " does not exist in " + targetDotted,
                                retyped != null ? retyped
                                : ctx.changer(true) + " changed " + targetDotted + "; the mod needs an update.");
                    } else {
                        // FOUND: a supertype declares it; otherwise an unreadable supertype may.
                        ctx.classLevel("@Shadow method " + methodName + desc + " is not declared in " + targetDotted
                                        + (inherited == ClassIndex.Resolution.FOUND ? ", which inherits it," : " (a supertype pre-flight can't read may have it),") + " and Mixin finds a @Shadow method only among the"
                                        + " target's own methods",
                                ctx.changer(true) + " moved it out of " + targetDotted + "; the mod needs an update.");
                    }
                }
            } else if (Annotations.find(method, "Lorg/spongepowered/asm/mixin/Overwrite;") != null) {
                // The name is resolved and parsed as for shadows, falling back to the declared
                // name and descriptor.
                MemberRef ref = MemberRef.parse(ctx.resolve(method.name));
                String name = ref.nameOr(method.name);
                String desc = ref.methodDescOr(method.desc);
                // The overwritten method must be declared by the target itself.
                if (!PreflightAsm.declares(target, name, desc)) {
                    ctx.classLevel("@Overwrite target " + name + desc + " does not exist in " + targetDotted,
                            "The overwritten method was changed by " + ctx.changer(false) + ".");
                }
            } else {
                AnnotationNode accessor = Annotations.find(method, "Lorg/spongepowered/asm/mixin/gen/Accessor;");
                // An @Invoker is looked for only when there is no @Accessor.
                AnnotationNode invoker = accessor == null ? Annotations.find(method, "Lorg/spongepowered/asm/mixin/gen/Invoker;") : null;
                if (accessor == null && invoker == null) {
                    // Whether the mixin itself is an interface; injectors and non-public methods
                    // there get extra checks.
                    boolean itf = (mixin.access & Opcodes.ACC_INTERFACE) != 0;
                    boolean injector = false;
                    for (AnnotationNode ann : Annotations.all(method)) {
                        // Each injector annotation is checked in turn; other annotations are
                        // skipped.
                        if (!PreflightAsm.isInjector(ann.desc)) continue;
                        injector = true;
                        // The loader's Mixin doesn't apply injectors in interface mixins; unless
                        // Fabricated applies this one itself, the whole mixin is dropped.
                        if (itf && !interfaceInjectors && !InterfaceInjects.marked(method)) {
                            // refusal gives a reason text, or null, in which case the message
                            // carries no extra clause.
                            String refused = InterfaceInjects.refusal(mixin, method, ann,
                                    java.util.List.of(target), ctx::resolve,
                                    ctx.config().defaultRequire());
                            // The hint depends on the reason: one starting "it finds no " blames a
                            // changed method body, any other says the hooked feature doesn't work.
                            ctx.injector(method, 1,
                                    "@" + PreflightAsm.simpleName(ann.desc) + " handler " + method.name
                                    + " is an injector in an interface mixin, which " + loader
                                    + "'s Mixin doesn't apply (Mixin does from 0.8.6)"
                                    + (refused == null ? ""
                                    : ", and Fabricated, which applies @Inject, @Redirect, @ModifyConstant and "
                                    + "@WrapOperation injectors there itself, doesn't apply this one: " + refused)
                                    + ", so it would drop the whole mixin",
                                    refused != null && refused.startsWith("it finds no ")
                                    ? ctx.changer(true)
                                    + " changed the method body; the mod needs an update or this mixin must be skipped."
                                    : "The feature this hook serves doesn't work on this " + loader + ".");
                            // After this finding the method's remaining annotations are not
                            // checked, and checkInjector does not run for it.
                            break;
                        }
                        // Otherwise the injector is checked against the target as usual.
                        checkInjector(mixin, method, ann, target, ctx);
                    }
                    // Neither public nor synthetic.
                    if (!injector && itf && !interfaceInjectors
                            && (method.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC)) == 0) {
                        // Only for an interface mixin without injectors in this method: a method
                        // that is neither public nor synthetic makes the loader's Mixin drop the
                        // whole mixin.
                        ctx.classLevel("Method " + method.name + method.desc + " of an interface mixin is not public, "
                                + "which " + loader + "'s Mixin doesn't take (Mixin does from 0.8.6), so it drops the whole mixin",
                                "The mod needs a build for this " + loader + ".");
                    } else if (!injector) {
                        // Plain methods in class mixins, and in interface mixins that pass the
                        // check above, go through the merge check.
                        checkMerged(method, target, ctx);
                    }
                } else {
                    // Only a non-static method with the same name and descriptor in the target
                    // counts as existing; static accessors and invokers always go on to their own
                    // checks.
                    boolean exists = (method.access & Opcodes.ACC_STATIC) == 0
                            && PreflightAsm.declares(target, method.name, method.desc);
                    // Where replacesAsOnFabric allows it, an existing method is replaced by the
                    // accessor: noted as info, and the accessor is still checked.
                    if (exists && accessor != null && replacesAsOnFabric(target, ctx)) {
                        ctx.info("@Accessor " + method.name + method.desc + " replaces " + ctx.owner()
                                + "'s own method of that name in " + targetDotted + ", as Mixin does on Fabric Loader");
                        checkAccessor(method, accessor, target, ctx);
                    } else if (exists) {
                        // Otherwise a method that already exists blocks generation and is
                        // class-level.
                        ctx.classLevel((accessor != null ? "@Accessor " : "@Invoker ") + method.name + method.desc
                                + " already exists in " + targetDotted + " (added by " + ctx.changer(false)
                                + "), so Mixin cannot generate it", "The mod needs an update; until then it cannot load.");
                    } else if (accessor != null) {
                        checkAccessor(method, accessor, target, ctx);
                    } else {
                        checkInvoker(method, invoker, target, ctx);
                    }
                }
            }
        }
    }

    /**
     * A non-abstract, non-synthetic mixin method that is not a constructor or initialiser and
     * not {@code @Unique}, whose name and descriptor the target already declares: rejected under
     * {@code @Intrinsic} or when the config requires {@code @Overwrite}, else a warning that
     * the mixin replaces it.
     */
    private static void checkMerged(MethodNode method, ClassNode target, Context ctx) {
        // Abstract, synthetic, constructor and static-initialiser methods are never merge
        // candidates.
        if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNTHETIC)) != 0
                || method.name.startsWith("<")) return;
        // @Unique methods are renamed or kept apart rather than merged, so they are skipped.
        if (Annotations.find(method, "Lorg/spongepowered/asm/mixin/Unique;") != null) return;
        if (!PreflightAsm.declares(target, method.name, method.desc)) return;
        String where = method.name + method.desc + " already exists in " + target.name.replace('/', '.');
        // @Intrinsic is tested first, then the config's @Overwrite requirement; only when both are
        // absent does the clash become a warning.
        if (Annotations.find(method, "Lorg/spongepowered/asm/mixin/Intrinsic;") != null) {
            ctx.classLevel("@Intrinsic " + where + ", which Mixin rejects for a method that isn't a "
                    + "renamed interface method, so it rejects this mixin",
                    ctx.changer(true) + " added this method; the mod needs an update.");
        } else if (ctx.config().overwritesRequireAnnotations()) {
            ctx.classLevel(where + " and the config requires @Overwrite to replace it, so Mixin rejects this mixin",
                    ctx.changer(true) + " added this method; the mod needs an update.");
        } else {
            // This warning is built without a handler argument, unlike the injector findings.
            ctx.out().add(new PreflightFinding(PreflightFinding.Severity.WARN, ctx.configName(),
                    ctx.mixinDotted(), where + "; the mixin silently replaces it, which may change "
                    + ctx.platform() + "'s behaviour", ""));
        }
    }

    /**
     * Name prefixes javac gives to lambdas, accessors and captured fields, all containing '$'.
     */
    private static final List<String> JAVAC_PREFIXES = List.of("lambda$", "access$", "this$", "val$");
    static final String UNTOLD = "?";

    /** Whether a member's name has a '$' past its start that javac didn't put there, as names a
     *  mixin adds do. */
    static boolean addedByAMixin(String member) {
        // "lambda$tick$0" starts with a javac prefix, so false; "mod$extra" has '$' at 3, so true;
        // "$x" has '$' at 0 and a name without '$' gives -1, both false.
        return member.indexOf('$') > 0 && JAVAC_PREFIXES.stream().noneMatch(member::startsWith);
    }

    InstalledClasses.AddedMember addedByInstalledMixin(String target, String name, String desc, boolean field) {
        // The lookup is passed through recorded, as in fieldAddedByAnotherMixin.
        return recorded(installed.addedMember(target, name, desc, field));
    }

    /** The first installed mixin other than the given one that adds the field, or null. */
    InstalledClasses.AddedMember fieldAddedByAnotherMixin(String target, String name, String desc, String mixin) {
        // Adders are taken in the order fieldAdders gives, and the given mixin itself is skipped.
        for (InstalledClasses.AddedMember added : installed.fieldAdders(target, name, desc)) {
            if (!added.mixin().equals(mixin)) {
                return recorded(added);
            }
        }
        // Null when no other installed mixin adds the field.
        return null;
    }
}

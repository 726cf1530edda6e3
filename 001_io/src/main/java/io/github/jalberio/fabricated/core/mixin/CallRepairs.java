/*
 * Rewrites Mixin injector annotations in place so their injection points match what this game
 * build's patched bytecode actually contains. Each repair method takes one injector and its target
 * class and checks a narrow set of conditions against the selected target methods, often comparing
 * them with vanilla's copy of the same method. Only when exactly one reading fits does it edit the
 * `at` annotation's target, ordinal or the injector's index, and it returns one readable sentence
 * per change. Any slice, unsupported injector kind or ambiguous evidence yields an empty result
 * and leaves the annotation untouched, so callers can run every repair in turn. Repairs for
 * injectors that receive the call's arguments may move the injector onto a generated bridge
 * handler, which is appended to the caller's `bridges` list.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.bytecode.VanillaSeams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Repairs of injection points at calls, field accesses and constructions that this game build makes differently from
 * vanilla: through a subtype, an overload, a loader hook, a patch's replacement or at another ordinal.
 */
final class CallRepairs extends PreflightPart {

    /**
     * Descriptor of the `ModifyArg` annotation, the only injector kind `hookArgumentRepairs`
     * accepts.
     */
    private static final String MODIFY_ARG = "Lorg/spongepowered/asm/mixin/injection/ModifyArg;";

    /**
     * The shared class lookups are handed to the superclass; the instance repairs below reach
     * vanilla and game classes through them.
     */
    CallRepairs(PreflightClasses classes) { super(classes); }

    /**
     * `Inject` points at a hook Fabric Loader adds where it runs mods' entrypoints, pointed at the one call where they
     * run in this build when the hook itself is never called.
     */
    static List<String> loaderHookRepairs(AnnotationNode injector, ClassNode target, MixinPreflight.Context ctx) {
        // Only unsliced `Inject` annotations qualify; every other injector gets an empty list, so
        // the repair is a no-op for them.
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                || Annotations.value(injector, "slice") != null) return List.of();
        // The target methods this injector selects; all counts below are totals across these
        // methods, not per method.
        List<MethodNode> methods = PreflightAsm.selectedMethods(injector, target, ctx);
        List<String> moved = new ArrayList<>();
        for (AnnotationNode at : Annotations.list(Annotations.value(injector, "at"))) {
            String point = InjectionPoints.pointOf(at);
            // Points other than INVOKE, points without a string target and points with an ordinal
            // above 0 are skipped; an ordinal of 0 or none is kept, because the replacement step
            // must occur exactly once anyway.
            if (!point.equals("INVOKE") || !(Annotations.value(at, "target") instanceof String raw)
                    || Annotations.value(at, "ordinal") instanceof Integer ordinal && ordinal > 0) continue;
            // The target is resolved through the context first, so both the lookup in LOADER_HOOKS
            // and the zero-call test use the resolved form.
            String resolved = ctx.resolve(raw);
            MemberRef hook = MemberRef.parse(resolved);
            String step = null;
            // Of the candidates listed for this hook, the last one called exactly once across the
            // methods wins. For example, if two candidates are both called once, the later one in
            // the list is chosen.
            for (String candidate : MixinNames.LOADER_HOOKS.getOrDefault(resolved, List.of()))
                if (calls(methods, MemberRef.parse(candidate)) == 1) step = candidate;
            // The retarget happens only when the hook itself is never called; if it appears even
            // once, the original point can still match and is left alone.
            if (step != null && calls(methods, hook) == 0) {
                MemberRef call = MemberRef.parse(step);
                // The candidate is written exactly as it appears in the list, replacing the
                // annotation's raw target.
                Annotations.put(at, "target", step);
                moved.add(hook.owner().replace('/', '.') + "." + hook.name() + ", which Fabric Loader adds where it runs "
                        + "mods' entrypoints; the injection point is pointed at " + call.owner().replace('/', '.') + "."
                        + call.name() + ", where they run here");
            }
        }
        // Empty when no point was moved; each entry describes one retargeted point.
        return moved;
    }

    /**
     * Counts exact owner, name and descriptor matches over all given methods. A result of 1 means
     * one call in total, even when there are several methods.
     */
    private static int calls(List<MethodNode> methods, MemberRef ref) {
        int n = 0;
        for (MethodNode method : methods)
            for (AbstractInsnNode insn : method.instructions)
                if (insn instanceof MethodInsnNode call && call.owner.equals(ref.owner()) && call.name.equals(ref.name())
                        && call.desc.equals(ref.desc())) n++;
        return n;
    }

    /**
     * A call pointed at through an owner the selected methods never call it through, while they call the same method
     * through exactly one subtype of that owner: the injection point is pointed at the subtype's call.
     */
    List<String> subtypeCallRepairs(AnnotationNode injector, ClassNode target, MixinPreflight.Context ctx) {
        // Accepts `Inject` or `ModifyExpressionValue` without a slice. Because `&&` binds tighter
        // than `||`, a slice rejects even the accepted kinds.
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                && !injector.desc.equals("Lcom/llamalad7/mixinextras/injector/ModifyExpressionValue;")
                || Annotations.value(injector, "slice") != null) return List.of();
        List<MethodNode> methods = PreflightAsm.selectedMethods(injector, target, ctx);
        List<String> moved = new ArrayList<>();
        for (AnnotationNode at : Annotations.list(Annotations.value(injector, "at"))) {
            String point = InjectionPoints.pointOf(at);
            if ((!point.equals("INVOKE") && !point.equals("INVOKE_ASSIGN"))
                    || !(Annotations.value(at, "target") instanceof String raw)) continue;
            // The resolved target must name owner, name and descriptor exactly; fuzzy or partial
            // references are skipped, because the retargeted string is rebuilt from all three
            // parts.
            MemberRef ref = MemberRef.parse(ctx.resolve(raw));
            if (ref.fuzzy() || ref.owner() == null || ref.name() == null || ref.desc() == null) continue;
            String subtype = null;
            int calls = 0;
            boolean named = false, ambiguous = false;
            // Every call matching the method's name and descriptor is sorted into one of two
            // groups: calls through the named owner, and calls through some subtype of it.
            for (MethodNode method : methods) for (AbstractInsnNode insn : method.instructions) {
                if (!(insn instanceof MethodInsnNode call) || !ref.matchesMethod(call.name, call.desc)) continue;
                // A single call through the named owner means the point still matches, so the
                // repair is abandoned for it.
                if (call.owner.equals(ref.owner())) named = true;
                else if (isSubtype(call.owner, ref.owner())) {
                    // Calls through two different subtypes make the choice ambiguous; the last
                    // subtype seen is kept only for the message.
                    ambiguous |= subtype != null && !subtype.equals(call.owner);
                    subtype = call.owner;
                    // Counts the subtype calls, so the point's ordinal can be checked against
                    // them.
                    calls++;
                }
            }
            int ordinal = InjectionPoints.ordinalOf(at);
            // The ordinal must fall among the subtype calls: with 2 such calls, ordinals 0 and 1
            // pass and 2 is skipped, while a negative ordinal always passes.
            if (named || subtype == null || ambiguous || ordinal >= calls) continue;
            // Rebuilds the target in the `Lowner;name(desc)` form with the subtype as owner; the
            // ordinal stays as it was.
            String retargeted = "L" + subtype + ";" + ref.name() + ref.desc();
            Annotations.put(at, "target", retargeted);
            moved.add(ref.owner().replace('/', '.') + "." + ref.name() + ", which this game build calls through "
                    + subtype.replace('/', '.') + " (the same method); the injection point is pointed there");
        }
        return moved;
    }

    /**
     * An `ordinal = 0` at a call that a class with put-back calls makes at several places standing for one call in
     * vanilla: the ordinal is dropped so the injection reaches every place, when `allow` does not forbid it.
     */
    List<String> putBackOrdinalRepairs(AnnotationNode injector, ClassNode target, MixinPreflight.Context ctx) {
        // Runs only for classes VanillaSeams reports as putting calls back, and never for sliced
        // injectors.
        if (!VanillaSeams.putsBackCalls(target.name) || Annotations.value(injector, "slice") != null) return List.of();
        List<MethodNode> methods = PreflightAsm.selectedMethods(injector, target, ctx);
        // Exactly one selected method is needed, so the place counts below all refer to one body.
        if (methods.size() != 1) return List.of();
        MethodNode method = methods.get(0);
        // Vanilla's class and method may be missing; `before` then stays null and the one-call
        // check against vanilla is skipped.
        ClassNode original = vanillaClass(target.name);
        MethodNode before = original == null ? null : PreflightAsm.declared(original, method.name, method.desc);
        // Only the restored entries recorded for this method, matched on name plus descriptor.
        List<VanillaSeams.Restored> putBack = VanillaSeams.restoredIn(target).stream()
                .filter(r -> (method.name + method.desc).equals(r.in())).toList();
        List<String> dropped = new ArrayList<>();
        for (AnnotationNode at : Annotations.list(Annotations.value(injector, "at"))) {
            String point = InjectionPoints.pointOf(at);
            // Only an explicit `ordinal = 0` on INVOKE or INVOKE_ASSIGN qualifies;
            // `Integer.valueOf(0).equals` is false when the ordinal is absent.
            if ((!point.equals("INVOKE") && !point.equals("INVOKE_ASSIGN"))
                    || !Integer.valueOf(0).equals(Annotations.value(at, "ordinal"))
                    || !(Annotations.value(at, "target") instanceof String raw)) continue;
            MemberRef ref = MemberRef.parse(ctx.resolve(raw));
            // The places VanillaSeams counts for this exact call; an incomplete or fuzzy reference
            // counts as 0.
            int places = !ref.fuzzy() && ref.owner() != null && ref.name() != null && ref.desc() != null
                    ? VanillaSeams.putBackPlaces(method, ref.owner(), ref.name(), ref.desc()) : 0;
            // With fewer than two places the ordinal already picks the only one.
            if (places < 2) continue;
            // A non-negative `allow` below the place count would be exceeded once every place
            // matched, so the ordinal is kept. For example, `allow = 1` with 3 places is skipped,
            // while `allow = 3` passes.
            if (Annotations.value(injector, "allow") instanceof Integer allow && allow >= 0 && allow < places) continue;
            // The call must be one of those recorded as put back in this method.
            if (putBack.stream().noneMatch(r -> r.owner().equals(ref.owner()) && r.name().equals(ref.name())
                    && r.desc().equals(ref.desc()))) continue;
            // Cross-check: matching instructions of any opcode (-1) must number exactly the
            // counted places, and vanilla, when known, must make the call exactly once.
            if (PreflightAsm.matching(method, point, ref, -1).size() != places
                    || before != null && PreflightAsm.matching(before, point, ref, -1).size() != 1) continue;
            // Without an ordinal the point matches every place; the raw target is reported as it
            // was written.
            Annotations.remove(at, "ordinal");
            dropped.add(raw);
        }
        return dropped;
    }

    /**
     * Injection points at a return, call, field access or construction picked by ordinal in vanilla's code, moved to
     * the ordinal the same place has in this build, as aligned between vanilla's method and the patched one; a call a
     * patch replaced with an overload taking one more argument is pointed at that overload.
     */
    List<String> vanillaPointRepairs(ClassNode mixin, MethodNode handler, AnnotationNode injector, ClassNode target,
                                     MixinPreflight.Context ctx, List<MethodNode> bridges) {
        // Sliced injectors and interface mixins are not handled.
        if (Annotations.value(injector, "slice") != null || (mixin.access & Opcodes.ACC_INTERFACE) != 0) return List.of();
        ClassNode original = vanillaClass(target.name);
        // Without vanilla's class no methods are taken, so the size check below returns early.
        List<MethodNode> methods = original == null ? List.of() : PreflightAsm.selectedMethods(injector, target, ctx);
        if (methods.size() != 1) return List.of();
        MethodNode patched = methods.get(0);
        // Vanilla's method with the same name and descriptor; the alignment compares it with the
        // patched one.
        MethodNode before = PreflightAsm.declared(original, patched.name, patched.desc);
        if (before == null) return List.of();
        List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
        // The alignment is built once, only when first needed, and shared by all points; if it
        // cannot be built, the moves made so far are returned.
        PatchAlignment alignment = null;
        List<String> moved = new ArrayList<>();
        for (AnnotationNode at : ats) {
            String point = InjectionPoints.pointOf(at);
            // A RETURN point with an explicit ordinal is remapped by the position of vanilla's
            // return in the patched body.
            if (point.equals("RETURN") && Annotations.value(at, "ordinal") instanceof Integer ordinal) {
                // Both lists hold the instruction indexes of return instructions, in order.
                List<Integer> inVanilla = PreflightAsm.returns(before), here = PreflightAsm.returns(patched);
                // The ordinal must be valid in vanilla, and the patched method must have more
                // returns than vanilla, otherwise nothing shifted.
                if (ordinal < 0 || ordinal >= inVanilla.size() || here.size() <= inVanilla.size()) continue;
                if (alignment == null) alignment = PatchAlignment.of(before, patched);
                if (alignment == null) return moved;
                int picked = inVanilla.get(ordinal);
                // The vanilla index is mapped to a patched index, and its place among the patched
                // returns gives the new ordinal. For example, vanilla returns at [10, 40] with
                // ordinal 1 pick 40; if 40 maps to 55 and the patched returns are [12, 30, 55],
                // the new ordinal is 2.
                int place = alignment.placeOf(picked), now = here.indexOf(place);
                if (now < 0 || now == ordinal) continue;
                boolean merged = false; // another of vanilla's returns may have been merged into the same place
                // The move is refused if any other vanilla return is unaligned (-1) or might map
                // to the same place.
                for (int other : inVanilla) if (other != picked) merged |= alignment.placeOf(other) == -1 || alignment.mayPlace(other, place);
                if (merged) continue;
                // The ordinal is overwritten in place; the target is untouched.
                Annotations.put(at, "ordinal", now);
                moved.add("the return with ordinal " + ordinal + " in vanilla's code, which has ordinal " + now + " in this game build, as " + loader
                        + "'s patches add returns before it; the injection point is pointed there");
            } else if (List.of("INVOKE", "FIELD", "NEW").contains(point) && Annotations.value(at, "target") instanceof String raw) {
                // From here, INVOKE, FIELD and NEW points with a string target are handled.
                int pointOrdinal = InjectionPoints.ordinalOf(at);
                MemberRef ref = MemberRef.parse(ctx.resolve(raw));
                // Fuzzy targets cannot be matched one for one, so they are skipped.
                if (ref.fuzzy()) continue;
                // The point's opcode filter is passed to matching, so, for example, a FIELD point
                // on PUTFIELD only counts writes.
                int opcode = InjectionPoints.opcodeOf(at);
                List<Integer> inVanilla = PreflightAsm.matching(before, point, ref, opcode);
                List<Integer> here = PreflightAsm.matching(patched, point, ref, opcode);
                // A negative ordinal means the point matches every occurrence.
                boolean every = pointOrdinal < 0;
                // For every-occurrence points, only `Inject` with one call in vanilla and two or
                // more here qualifies; otherwise the ordinal must exist among vanilla's matches.
                if (every ? !injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;") || inVanilla.size() != 1 || here.size() < 2
                        : pointOrdinal >= inVanilla.size()) continue;
                if (alignment == null) alignment = PatchAlignment.of(before, patched);
                if (alignment == null) return moved;
                String what = (point.equals("INVOKE") ? "the call " : point.equals("FIELD") ? "the access " : "the construction ") + raw;
                // Pinning happens only if the extra copies could not be told apart by a branch, so
                // the hook would have run once per path before.
                if (every) { // pinned to vanilla's one place when the patch's copies all lie on one straight path with it
                    int place = alignment.placeOf(inVanilla.get(0)), now = here.indexOf(place);
                    // Each copy must lie on a straight path with vanilla's mapped place; the place
                    // itself passes, since an empty range holds nothing.
                    if (now < 0 || !here.stream().allMatch(i -> onOnePath(patched, Math.min(i, place), Math.max(i, place)))) continue;
                    // Setting the ordinal makes the injection run only at vanilla's copy.
                    Annotations.put(at, "ordinal", now);
                    moved.add(what + ", which vanilla's code makes once and this game build " + here.size() + " times on one path, as " + loader
                            + "'s patch adds the others: the hook would run at each; the injection point is pinned to vanilla's (ordinal " + now + " here)");
                    continue;
                }
                what += " with ordinal " + pointOrdinal + " in vanilla's code, which ";
                // The alignment's answer decides the case: -2 leaves the point alone, a place of 0
                // or more is a direct move, and -1 leads to the replacement search.
                int place = alignment.placeOf(inVanilla.get(pointOrdinal));
                if (place == -2) continue;
                if (place >= 0) {
                    // The new ordinal is the mapped index's position among this build's matches;
                    // an unchanged or missing position needs no edit.
                    int now = here.indexOf(place);
                    if (now < 0 || now == pointOrdinal) continue;
                    Annotations.put(at, "ordinal", now);
                    moved.add(what + "has ordinal " + now + " in this game build, as " + loader + "'s patches add or replace others; the injection point is pointed there");
                } else {
                    // `Inject` and `ModifyExpressionValue` only need their point moved; the other
                    // kinds receive the call's arguments, so they need a bridge.
                    boolean pointOnly = injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                            || injector.desc.equals("Lcom/llamalad7/mixinextras/injector/ModifyExpressionValue;");
                    // Replacement handling covers INVOKE with a complete reference only; non-point
                    // injectors must have a single `at` and be a wrap-with-condition, `Redirect`
                    // or `WrapOperation`.
                    if (!point.equals("INVOKE") || ref.owner() == null || ref.name() == null || ref.desc() == null
                            || !pointOnly && ats.size() != 1
                            || !pointOnly && !MixinNames.WRAP_WITH_CONDITION.contains(injector.desc)
                                    && !injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Redirect;")
                                    && !injector.desc.equals("Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;")) continue;
                    // The game's class for the owner lets `insertedArgument` read the old method's
                    // body when the types alone do not tell.
                    ClassNode owner = gameTarget(ref.owner());
                    // the call the patch put in place of vanilla's: in the aligned replacement, else in the uncertain region
                    int vanillaCall = inVanilla.get(pointOrdinal);
                    // The overload is searched first in the range the alignment gives as replacing
                    // this call, then in the uncertain region around it.
                    MethodInsnNode replacement = replacingOverload(patched, alignment.replacementOf(vanillaCall), ref, owner);
                    if (replacement == null) replacement = uncertainReplacement(patched, alignment.uncertainRegion(vanillaCall), inVanilla, ref, owner);
                    if (replacement == null) continue;
                    // The position of the added argument, which the bridge needs to drop or supply
                    // it.
                    int inserted = insertedArgument(owner, ref.name(), ref.desc(), replacement.desc);
                    // The bridge is built before the point is rewritten; if it fails, the
                    // annotation stays as it was.
                    if (!pointOnly && !bridgeTo(mixin, handler, injector, ref.owner(), ref.desc(), replacement.desc, inserted,
                            replacement.getOpcode() == Opcodes.INVOKESTATIC, List.of(patched), bridges)) continue;
                    // the replacement's ordinal among the same calls before it
                    int now = 0;
                    // The new ordinal counts identical calls before the replacement. For example,
                    // if two calls of the same overload precede it, the ordinal becomes 2.
                    for (AbstractInsnNode insn = patched.instructions.getFirst(); insn != replacement; insn = insn.getNext())
                        if (insn instanceof MethodInsnNode call && call.owner.equals(replacement.owner)
                                && call.name.equals(replacement.name) && call.desc.equals(replacement.desc)) now++;
                    // Both target and ordinal are rewritten, since the overload has a different
                    // descriptor from the original target.
                    Annotations.put(at, "target", "L" + replacement.owner + ";" + replacement.name + replacement.desc);
                    Annotations.put(at, "ordinal", now);
                    moved.add(what + loader + "'s patch replaced with a call of " + replacement.name + replacement.desc
                            + ", taking one more argument (ordinal " + now + " here); the injection point is pointed there"
                            + (pointOnly ? "" : ", through a bridge handler"));
                }
            }
        }
        return moved;
    }

    /**
     * The overload in the patched part of an uncertain region, when the region's vanilla part holds only this one of
     * vanilla's calls and its patched part no longer makes the original call; otherwise `null`.
     */
    private static MethodInsnNode uncertainReplacement(MethodNode patched, int[] region, List<Integer> inVanilla,
                                                       MemberRef ref, ClassNode owner) {
        // The region holds vanilla's range in its first two entries and the patched range in the
        // last two, each half-open; exactly one of vanilla's matching calls must lie in the
        // vanilla range.
        if (region == null || inVanilla.stream().filter(index -> index >= region[0] && index < region[1])
                .count() != 1) return null;
        // If the patched range still makes the original call, it was not replaced, so there is no
        // overload to take.
        for (int i = region[2]; i < region[3]; i++) if (patched.instructions.get(i) instanceof MethodInsnNode call
                && call.owner.equals(ref.owner()) && call.name.equals(ref.name()) && call.desc.equals(ref.desc())) return null;
        // Only the patched range is searched for the one overload.
        return replacingOverload(patched, new int[]{region[2], region[3]}, ref, owner);
    }

    /** Whether nothing branches, returns, throws or is jumped to between `from` and `to`. */
    private static boolean onOnePath(MethodNode method, int from, int to) {
        // All labels some instruction jumps to, so a merge point between the two positions also
        // breaks the path.
        Set<LabelNode> entered = PreflightAsm.jumpTargets(method);
        // Bounds are exclusive, so equal or adjacent positions always give true.
        for (int i = from + 1; i < to; i++) {
            AbstractInsnNode insn = method.instructions.get(i);
            int op = insn.getOpcode();
            // Any branch, return, throw or jump target in between means the two positions may run
            // on different paths.
            if (Initialisers.branches(insn) || PreflightAsm.isReturn(op) || op == Opcodes.ATHROW
                    || entered.contains(insn)) return false;
        }
        return true;
    }

    /**
     * The one call in `range` of the same owner and name as `ref` whose descriptor inserts one argument into `ref`'s;
     * `null` when there is none or more than one.
     */
    private static MethodInsnNode replacingOverload(MethodNode patched, int[] range, MemberRef ref, ClassNode owner) {
        // A missing range, such as no aligned replacement, gives null.
        if (range == null) return null;
        MethodInsnNode found = null;
        for (int i = range[0]; i < range[1]; i++) {
            if (!(patched.instructions.get(i) instanceof MethodInsnNode call)) continue;
            // Owner and name must match exactly; the descriptor must add one argument, judged by
            // types or else by the old method's body.
            if (!call.owner.equals(ref.owner()) || !call.name.equals(ref.name())
                    || insertedArgument(owner, ref.name(), ref.desc(), call.desc) < 0) continue;
            // A second candidate makes the choice ambiguous, so nothing is returned.
            if (found != null) return null;
            found = call;
        }
        return found;
    }

    /**
     * `Inject` points at a call a patch moved out of the method into patch code it calls instead, pointed at the call
     * that follows vanilla's place for it.
     */
    List<String> movedCallRepairs(ClassNode mixin, MethodNode handler, AnnotationNode injector, ClassNode target,
                                  MixinPreflight.Context ctx) {
        // `Inject` only, without slice or captured locals, in a non-interface mixin whose handler
        // ends with its callback parameter.
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;") || Annotations.value(injector, "slice") != null
                || Annotations.value(injector, "locals") != null || (mixin.access & Opcodes.ACC_INTERFACE) != 0
                || !takesOnlyItsCallback(handler)) return List.of();
        ClassNode original = vanillaClass(target.name);
        List<MethodNode> methods = original == null ? List.of() : PreflightAsm.selectedMethods(injector, target, ctx);
        if (methods.size() != 1) return List.of();
        MethodNode patched = methods.get(0);
        MethodNode before = PreflightAsm.declared(original, patched.name, patched.desc);
        // Both methods must have instruction lists for the comparison.
        if (before == null || before.instructions == null || patched.instructions == null) return List.of();
        List<String> moved = new ArrayList<>();
        for (AnnotationNode at : Annotations.list(Annotations.value(injector, "at"))) {
            if (!InjectionPoints.pointOf(at).equals("INVOKE") || !(Annotations.value(at, "target") instanceof String raw)
                    || (Annotations.value(at, "shift") != null || Annotations.value(at, "by") != null)) continue;
            MemberRef ref = MemberRef.parse(ctx.resolve(raw));
            // A complete reference is required; if the patched method still makes the call,
            // nothing was moved.
            if (ref.fuzzy() || ref.owner() == null || ref.name() == null || ref.desc() == null
                    || !PreflightAsm.matching(patched, "INVOKE", ref, -1).isEmpty()) continue; // still called here: nothing was moved
            List<Integer> inVanilla = PreflightAsm.matching(before, "INVOKE", ref, -1);
            int ordinal = InjectionPoints.ordinalOf(at);
            // Without an ordinal vanilla must make the call exactly once; with one, the ordinal
            // must be in range.
            if (ordinal < 0 ? inVanilla.size() != 1 : ordinal >= inVanilla.size()) continue;
            // `Math.max` turns a negative ordinal into vanilla's only call.
            MethodInsnNode next = vanillasPlace(before, patched, inVanilla.get(Math.max(ordinal, 0)));
            // Searches called patch code up to 3 levels deep for the moved call, but only once a
            // following anchor call was found.
            PreflightClasses.Code into = next == null ? null : movedInto(patched, ref, 3);
            // The handler must also appear in the set `independentOf` gives for this mixin.
            if (into == null || !independentOf(mixin).contains(handler.name + handler.desc)) continue;
            // The anchor call occurs once in the patched method, so ordinal 0 picks it; a point
            // without an ordinal is left without one.
            Annotations.put(at, "target", "L" + next.owner + ";" + next.name + next.desc);
            if (ordinal >= 0) Annotations.put(at, "ordinal", 0);
            moved.add("the call " + raw + " in vanilla's code, which " + loader + "'s patch moved out of this method into "
                    + into.owner().replace('/', '.') + "." + into.method().name + into.method().desc + ", which it calls instead; the injection point is pointed at the place vanilla made it, before the call of "
                    + next.owner.replace('/', '.') + "." + next.name + next.desc + " after it");
        }
        return moved;
    }

    /**
     * A `ModifyArg` at a call a patch moved inside a static platform hook called in its place, when the hook passes
     * one of its parameters on unchanged as the modified argument: pointed at the hook's call, at that parameter.
     */
    List<String> hookArgumentRepairs(ClassNode mixin, MethodNode handler, AnnotationNode injector, ClassNode target,
                                     MixinPreflight.Context ctx) {
        if (!injector.desc.equals(MODIFY_ARG) || Annotations.value(injector, "slice") != null
                || (mixin.access & Opcodes.ACC_INTERFACE) != 0) return List.of();
        // The handler's return type is the argument value it produces.
        Type value = Type.getReturnType(handler.desc);
        Type[] params = Type.getArgumentTypes(handler.desc);
        List<Type> args = new ArrayList<>();
        for (int i = 0; i < params.length; i++) {
            boolean sugar = false;
            // `Share` and `Cancellable` parameters are ignored as sugar; any other parameter
            // annotation stops the repair.
            for (AnnotationNode annotation : Annotations.ofParameter(handler, i)) {
                if (!annotation.desc.equals("Lcom/llamalad7/mixinextras/sugar/Share;")
                        && !annotation.desc.equals("Lcom/llamalad7/mixinextras/sugar/Cancellable;")) return List.of();
                sugar = true;
            }
            if (!sugar) args.add(params[i]);
        }
        // Apart from sugar, the handler must take exactly one parameter, of the same non-void type
        // it returns.
        if (value.getSort() == Type.VOID || !args.equals(List.of(value))) return List.of();
        List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
        if (ats.size() != 1) return List.of();
        AnnotationNode at = ats.get(0);
        String point = InjectionPoints.pointOf(at);
        // Only a bare INVOKE point, with no shift, opcode or slice, can be remapped onto the
        // hook's argument.
        if (!point.equals("INVOKE") || !(Annotations.value(at, "target") instanceof String raw)
                || Annotations.value(at, "shift") != null || Annotations.value(at, "by") != null
                || Annotations.value(at, "opcode") != null || Annotations.value(at, "slice") != null) return List.of();
        MemberRef ref = MemberRef.parse(ctx.resolve(raw));
        // Constructors and initialisers, whose names start with `<`, are not handled.
        if (ref.fuzzy() || ref.owner() == null || ref.name() == null || ref.desc() == null
                || ref.name().startsWith("<")) return List.of();
        ClassNode original = vanillaClass(target.name);
        List<MethodNode> methods = original == null ? List.of() : PreflightAsm.selectedMethods(injector, target, ctx);
        if (methods.size() != 1) return List.of();
        MethodNode patched = methods.get(0), before = PreflightAsm.declared(original, patched.name, patched.desc);
        // Both methods must be equally static, and the patched method must no longer make the call
        // itself.
        if (before == null || (before.access & Opcodes.ACC_STATIC) != (patched.access & Opcodes.ACC_STATIC)
                || !PreflightAsm.matching(patched, point, ref, -1).isEmpty()) return List.of();
        Type[] callArgs = Type.getArgumentTypes(ref.desc());
        // An explicit `index` is used as given; otherwise the argument is the only one whose type
        // equals the handler's value.
        int argument = Annotations.value(injector, "index") instanceof Integer index ? index : -1;
        if (argument < 0) {
            // A second argument of that type makes the implicit choice ambiguous. For example,
            // `(IFI)V` with an int handler returns empty.
            for (int i = 0; i < callArgs.length; i++) if (callArgs[i].equals(value)) {
                if (argument >= 0) return List.of();
                argument = i;
            }
        }
        // The chosen argument must exist and have the handler's type.
        if (argument < 0 || argument >= callArgs.length || !callArgs[argument].equals(value)) return List.of();
        List<Integer> inVanilla = PreflightAsm.matching(before, point, ref, -1);
        int ordinal = InjectionPoints.ordinalOf(at);
        if (inVanilla.isEmpty() || ordinal >= inVanilla.size()) return List.of();
        PatchAlignment alignment = PatchAlignment.of(before, patched);
        if (alignment == null) return List.of();
        // The kind of call, static or instance, is taken from the chosen vanilla call, or from the
        // first one when there is no ordinal.
        boolean staticCall = before.instructions.get(inVanilla.get(Math.max(ordinal, 0))).getOpcode() == Opcodes.INVOKESTATIC;
        MethodInsnNode hook = null;
        int[] passed = null;
        List<MethodInsnNode> placed = new ArrayList<>();
        // Without an ordinal every vanilla call must have been replaced by the same hook; with
        // one, only that call is checked.
        for (int k = 0; k < inVanilla.size(); k++) {
            if (ordinal >= 0 && k != ordinal) continue;
            int vanillaCall = inVanilla.get(k);
            int made = before.instructions.get(vanillaCall).getOpcode();
            // Every call considered must be of the same kind as the first, with virtual and
            // interface calls counting as instance calls.
            if (staticCall ? made != Opcodes.INVOKESTATIC : made != Opcodes.INVOKEVIRTUAL && made != Opcodes.INVOKEINTERFACE)
                return List.of();
            int[] range = alignment.replacementOf(vanillaCall);
            // The call must be unaligned and have a replacement range in the patched method.
            if (alignment.placeOf(vanillaCall) != -1 || range == null) return List.of();
            MethodInsnNode found = null;
            // Exactly one static call into platform code may sit in the replacement range.
            for (int i = range[0]; i < range[1]; i++) if (patched.instructions.get(i) instanceof MethodInsnNode call
                    && call.getOpcode() == Opcodes.INVOKESTATIC && MixinNames.isPlatformCode(call.owner)) {
                if (found != null) return List.of();
                found = call;
            }
            // Every replaced call must go to the same hook method.
            if (found == null || hook != null && (!hook.owner.equals(found.owner) || !hook.name.equals(found.name)
                    || !hook.desc.equals(found.desc))) return List.of();
            // The parameter mapping is computed once, from the first hook found, and reused for
            // the rest.
            if (hook == null && (passed = passedThrough(found, ref, argument, staticCall)) == null) return List.of();
            // For instance calls, vanilla's receiver and the hook's receiver parameter must both
            // be `this` loaded from slot 0.
            if (!staticCall && (!receivedAsThis(before, vanillaCall, 0)
                    || !receivedAsThis(patched, patched.instructions.indexOf(found), passed[1]))) return List.of();
            hook = found;
            placed.add(found);
        }
        // All calls of the hook in the patched method, including ones that did not replace a
        // vanilla call.
        List<MethodInsnNode> hookCalls = new ArrayList<>();
        for (AbstractInsnNode insn : patched.instructions) if (insn instanceof MethodInsnNode call
                && call.owner.equals(hook.owner) && call.name.equals(hook.name) && call.desc.equals(hook.desc))
            hookCalls.add(call);
        // Without an ordinal, the hook calls must be exactly the replacing ones, in order; with
        // one, the replacing call must be among them.
        if (ordinal < 0 ? !hookCalls.equals(placed) : !hookCalls.contains(placed.get(0))) return List.of();
        Annotations.put(at, "target", "L" + hook.owner + ";" + hook.name + hook.desc);
        // The ordinal becomes the replacing call's position among all hook calls.
        if (ordinal >= 0) Annotations.put(at, "ordinal", hookCalls.indexOf(placed.get(0)));
        int parameter = passed[0];
        Type[] hookArgs = Type.getArgumentTypes(hook.desc);
        // The hook's parameters that share the handler's value type.
        long ofType = Arrays.stream(hookArgs).filter(value::equals).count();
        // `index` is written when the handler gave one or when several hook parameters share the
        // type; a single match is found by type alone.
        if (Annotations.value(injector, "index") != null || ofType != 1) Annotations.put(injector, "index", parameter);
        return List.of("the call " + ctx.resolve(raw) + " in vanilla's code, which " + loader
                + "'s patch makes inside its hook " + hook.owner.replace('/', '.') + "." + hook.name + hook.desc
                + ", called in its place, which passes its parameter " + parameter + " on to it unchanged as that argument; the injection point is pointed at the hook's call, at that parameter");
    }

    /**
     * The parameter of the static hook `hookCall` calls that it passes unchanged as argument `argument` of its one call
     * of `ref`, and the parameter it passes as that call's receiver (-1 for a static call); `null` when not certain.
     */
    private int[] passedThrough(MethodInsnNode hookCall, MemberRef ref, int argument, boolean staticCall) {
        // The hook must be declared on the owner it is called through, and be static.
        PreflightClasses.Code code = declaration(hookCall.owner, hookCall.name, hookCall.desc);
        if (code == null || !code.owner().equals(hookCall.owner) || (code.method().access & Opcodes.ACC_STATIC) == 0) return null;
        MethodNode hook = code.method();
        MethodInsnNode made = null;
        // Looks for the hook's one call of the target; for an instance call, the call's owner may
        // be the target's owner or a supertype of it.
        for (AbstractInsnNode insn : hook.instructions) if (insn instanceof MethodInsnNode call && call.name.equals(ref.name())
                && call.desc.equals(ref.desc()) && (staticCall ? call.getOpcode() == Opcodes.INVOKESTATIC
                && call.owner.equals(ref.owner())
                : (call.getOpcode() == Opcodes.INVOKEVIRTUAL || call.getOpcode() == Opcodes.INVOKEINTERFACE)
                && (call.owner.equals(ref.owner()) || isSubtype(ref.owner(), call.owner)))) {
            // A second such call inside the hook makes the mapping uncertain.
            if (made != null) return null;
            made = call;
        }
        // The call must run whenever the hook runs.
        if (made == null || !reachedOnEveryWay(hook, made)) return null;
        // The instructions that push each of the call's operands, receiver first for instance
        // calls.
        AbstractInsnNode[] pushed = OverloadRepairs.pushedBy(hook, made);
        if (pushed == null) return null;
        // Skips the receiver slot, so argument 0 of an instance call is operand 1.
        int offset = staticCall ? 0 : 1;
        int parameter = parameterLoaded(hook, pushed[offset + argument], Type.getArgumentTypes(ref.desc())[argument]);
        int receiver = staticCall ? -1 : parameterLoaded(hook, pushed[0], null);
        if (parameter < 0 || !staticCall && receiver < 0) return null;
        // The chosen parameter's slot must be loaded only once in the whole hook. For example, a
        // static `(IF)V` hook with parameter 1 uses slot 1, and any second load of slot 1 makes
        // the result null.
        int slot = HandlerBridges.slotOf(hook, List.of(Type.getArgumentTypes(hook.desc)), parameter), loads = 0;
        for (AbstractInsnNode insn : hook.instructions)
            if (insn instanceof VarInsnNode var && var.var == slot && var.getOpcode() >= Opcodes.ILOAD
                    && var.getOpcode() <= Opcodes.ALOAD) loads++;
        return loads == 1 ? new int[]{parameter, receiver} : null;
    }

    /**
     * Maps a load instruction to the parameter it reads, or -1 when it is no load of a parameter.
     */
    private static int parameterLoaded(MethodNode method, AbstractInsnNode insn, Type type) {
        if (!(insn instanceof VarInsnNode load) || load.getOpcode() < Opcodes.ILOAD || load.getOpcode() > Opcodes.ALOAD)
            return -1;
        Type[] params = Type.getArgumentTypes(method.desc);
        // Parameters start at slot 1 in an instance method, since slot 0 holds `this`.
        int slot = (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        for (int i = 0; i < params.length; i++) {
            // The parameter's type must match, or for a receiver (`type` null) be any object or
            // array; the load opcode must fit the type, and the slot must never be written.
            if (slot == load.var)
                return (type == null ? params[i].getSort() == Type.OBJECT || params[i].getSort() == Type.ARRAY
                        : params[i].equals(type))
                        && load.getOpcode() == params[i].getOpcode(Opcodes.ILOAD) && !storesInto(method, slot) ? i : -1;
            // Long and double parameters take two slots. For example, a static `(JI)V` method
            // keeps its int in slot 2.
            slot += params[i].getSize();
        }
        return -1;
    }

    /**
     * True for any store or increment of the slot anywhere in the method.
     */
    private static boolean storesInto(MethodNode method, int slot) {
        for (AbstractInsnNode insn : method.instructions)
            if (insn instanceof VarInsnNode var && var.getOpcode() >= Opcodes.ISTORE && var.getOpcode() <= Opcodes.ASTORE
                    && var.var == slot || insn instanceof IincInsnNode inc && inc.var == slot) return true;
        return false;
    }

    /** Whether `call` lies on every way through `method`, unconditional and reached from its start. */
    private static boolean reachedOnEveryWay(MethodNode method, MethodInsnNode call) {
        // Labels that are jump targets, or that open a try block, end the straight-line prefix.
        Set<LabelNode> entered = PreflightAsm.jumpTargets(method), tried = new HashSet<>();
        for (TryCatchBlockNode block : method.tryCatchBlocks) tried.add(block.start);
        // Walks from the first instruction; the call must be reached before any merge point,
        // branch, switch, return or throw.
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof LabelNode label && (entered.contains(label) || tried.contains(label))) return false;
            if (insn == call) return true;
            int op = insn.getOpcode();
            if (insn instanceof JumpInsnNode || insn instanceof TableSwitchInsnNode || insn instanceof LookupSwitchInsnNode
                    || PreflightAsm.isReturn(op) || op == Opcodes.ATHROW) return false;
        }
        return false;
    }

    /**
     * Whether operand `value` of the call at `index` is `this`, loaded by ALOAD from slot 0 in an
     * instance method that never overwrites slot 0.
     */
    private static boolean receivedAsThis(MethodNode method, int index, int value) {
        if ((method.access & Opcodes.ACC_STATIC) == 0 && method.instructions.get(index) instanceof MethodInsnNode call
                && !storesInto(method, 0)) {
            AbstractInsnNode[] pushed = OverloadRepairs.pushedBy(method, call);
            return pushed != null && value < pushed.length && pushed[value] instanceof VarInsnNode load
                    && load.getOpcode() == Opcodes.ALOAD && load.var == 0;
        }
        return false;
    }

    /**
     * Holds when the handler's last parameter is a callback-info type; an empty parameter list
     * gives false.
     */
    private static boolean takesOnlyItsCallback(MethodNode handler) {
        Type[] params = Type.getArgumentTypes(handler.desc);
        return params.length > 0 && PreflightAsm.isCallbackInfo(params[params.length - 1]);
    }

    /**
     * The call in `patched` that follows vanilla's `vanillaCall`: the next call made once in both methods, when the
     * steps from the anchor before the call up to it match in both; `null` otherwise.
     */
    private static MethodInsnNode vanillasPlace(MethodNode vanilla, MethodNode patched, int vanillaCall) {
        // Anchors are calls made exactly once in vanilla. Each anchor is mapped to its index in
        // the patched method, when the patched method also makes it once.
        Map<String, Integer> inVanilla = madeOnce(vanilla), inPatched = madeOnce(patched);
        // Without an anchor before the call, both comparisons start at instruction 0.
        int vanillaFrom = 0, patchedFrom = 0; // start of the compared steps, just after the nearest anchor before the call
        // Searches backwards for the nearest anchor before vanilla's call, and remembers where the
        // steps after it begin in each method.
        for (int i = vanillaCall - 1; i >= 0; i--) {
            Integer there = anchor(vanilla.instructions.get(i), i, inVanilla, inPatched);
            if (there != null) { vanillaFrom = i + 1; patchedFrom = there + 1; break; }
        }
        // The first anchor after the call is the one taken as the call's follower.
        for (int i = vanillaCall + 1; i < vanilla.instructions.size(); i++) {
            Integer there = anchor(vanilla.instructions.get(i), i, inVanilla, inPatched);
            if (there == null) continue;
            // An anchor that the patched method makes before the earlier anchor means the two
            // bodies do not line up.
            if (there < patchedFrom) return null; // anchors out of order
            List<String> was = steps(vanilla, vanillaFrom, vanillaCall);
            // Compares vanilla's steps from the earlier anchor up to the call with the patched
            // steps from the same anchor up to the follower. When they match, the moved call sat
            // just before the follower.
            return was != null && was.equals(steps(patched, patchedFrom, there))
                    ? (MethodInsnNode) patched.instructions.get(there) : null;
        }
        return null;
    }

    /** Where the patched method makes a call vanilla makes once, at `index`; `null` when it is no such call. */
    private static Integer anchor(AbstractInsnNode insn, int index, Map<String, Integer> inVanilla, Map<String, Integer> inPatched) {
        // Only a call instruction that is the sole vanilla occurrence of its key, at exactly this
        // index, counts as an anchor.
        if (!(insn instanceof MethodInsnNode call)) return null;
        String key = call.owner + "." + call.name + call.desc;
        Integer own = inVanilla.get(key);
        // Null when the call is not unique in the patched method.
        return own == null || own != index ? null : inPatched.get(key);
    }

    private static Map<String, Integer> madeOnce(MethodNode method) {
        Map<String, Integer> once = new HashMap<>();
        Set<String> more = new HashSet<>();
        for (int i = 0; i < method.instructions.size(); i++)
            if (method.instructions.get(i) instanceof MethodInsnNode call) {
                String key = call.owner + "." + call.name + call.desc;
                // A second occurrence removes the key, and `more` keeps a third from re-adding it.
                // For example, calls of A at 3 and 9 leave no entry for A.
                if (more.contains(key) || once.put(key, i) != null) { once.remove(key); more.add(key); }
            }
        return once;
    }

    /**
     * The instructions from `from` to `to` as comparable tokens, leaving out those that only load a value; `null` when
     * the range holds a switch, touches a try block, or is jumped into or out of. Jump targets become their position in
     * the range.
     */
    private static List<String> steps(MethodNode method, int from, int to) {
        // Each label records how many kept steps precede it, so jump targets compare as positions
        // rather than label objects.
        Map<LabelNode, Integer> labels = new HashMap<>();
        List<AbstractInsnNode> steps = new ArrayList<>();
        for (int i = from; i < to; i++) {
            AbstractInsnNode insn = method.instructions.get(i);
            // Switches inside the range give null; pseudo-instructions with a negative opcode and
            // value-only pushes are dropped.
            if (insn instanceof LabelNode label) labels.put(label, steps.size());
            else if (insn instanceof TableSwitchInsnNode || insn instanceof LookupSwitchInsnNode) return null;
            else if (insn.getOpcode() >= 0 && !loadsValue(insn)) steps.add(insn);
        }
        // A try block that starts, ends or handles inside the range gives null.
        if (method.tryCatchBlocks != null) for (TryCatchBlockNode block : method.tryCatchBlocks)
            if (labels.containsKey(block.start) || labels.containsKey(block.end) || labels.containsKey(block.handler))
                return null;
        // Over the whole method: a jump from outside into the range, or from inside out of it,
        // gives null, as does a switch targeting a label in the range.
        for (int i = 0; i < method.instructions.size(); i++) {
            AbstractInsnNode insn = method.instructions.get(i);
            boolean inside = i >= from && i < to;
            if (insn instanceof JumpInsnNode jump && labels.containsKey(jump.label) != inside) return null;
            if (insn instanceof TableSwitchInsnNode table
                    && (labels.containsKey(table.dflt) || table.labels.stream().anyMatch(labels::containsKey))) return null;
            if (insn instanceof LookupSwitchInsnNode lookup
                    && (labels.containsKey(lookup.dflt) || lookup.labels.stream().anyMatch(labels::containsKey))) return null;
        }
        List<String> tokens = new ArrayList<>();
        for (AbstractInsnNode step : steps)
            tokens.add(PatchAlignment.token(step) + (step instanceof JumpInsnNode jump ? " to " + labels.get(jump.label) : ""));
        return tokens;
    }

    /** Constants, local loads and field reads: instructions that only push a value. */
    private static boolean loadsValue(AbstractInsnNode insn) {
        int op = insn.getOpcode();
        // ACONST_NULL through ALOAD covers constants, BIPUSH, SIPUSH, LDC and local loads; field
        // reads are added.
        return (op >= Opcodes.ACONST_NULL && op <= Opcodes.ALOAD) || op == Opcodes.GETFIELD || op == Opcodes.GETSTATIC;
    }

    /**
     * The patch code called from `method` that makes the call of `ref`, itself or through patch code it calls, up to
     * `depth` levels deep.
     */
    private PreflightClasses.Code movedInto(MethodNode method, MemberRef ref, int depth) {
        // Tries each call in the method in order and returns the first patch code that reaches the
        // target within the given depth.
        for (AbstractInsnNode insn : method.instructions)
            if (insn instanceof MethodInsnNode call) {
                PreflightClasses.Code code = declaration(call.owner, call.name, call.desc);
                if (code == null || !isPatchCode(code)) continue;
                // Each top-level call gets a fresh visited set, so a method rejected under one
                // call can still be explored under another.
                if (reaches(code, ref, depth - 1, new HashSet<>())) return code;
            }
        return null;
    }

    private boolean reaches(PreflightClasses.Code code, MemberRef ref, int depth, Set<String> seen) {
        // The visited set stops cycles between patch methods.
        if (!seen.add(code.owner() + "." + code.method().name + code.method().desc)) return false;
        for (AbstractInsnNode insn : code.method().instructions) if (insn instanceof MethodInsnNode call) {
            // A direct call of the target counts at any depth; deeper calls are followed only
            // while depth remains.
            if (call.owner.equals(ref.owner()) && call.name.equals(ref.name()) && call.desc.equals(ref.desc())) return true;
            if (depth <= 0) continue;
            PreflightClasses.Code next = declaration(call.owner, call.name, call.desc);
            if (next != null && isPatchCode(next) && reaches(next, ref, depth - 1, seen)) return true;
        }
        return false;
    }

    /** Code the patch owns: a platform class, or a method it added to one of the game's classes. */
    private boolean isPatchCode(PreflightClasses.Code code) {
        // Platform classes count as patch code, and so do methods missing from vanilla's copy of a
        // game class.
        if (MixinNames.isPlatformCode(code.owner())) return true;
        ClassNode original = vanillaClass(code.owner());
        return original != null && PreflightAsm.declared(original, code.method().name, code.method().desc) == null;
    }

    // Moves the injector onto a bridge handler that takes the overload's arguments and calls the handler as it stands.
    private static boolean bridgeTo(ClassNode mixin, MethodNode handler, AnnotationNode injector, String owner, String desc, String overload, int inserted, boolean staticCall, List<MethodNode> methods, List<MethodNode> bridges) {
        // The bridge is given the parameters all target methods share, so that it can take them in
        // order to pass on sugar.
        Type ownerType = Type.getObjectType(owner);
        List<Type> method = sharedParameters(methods);
        // `WrapOperation` gets a wrapper bridge; the others get a call bridge that returns boolean
        // for wrap-with-condition and the call's own return type otherwise.
        MethodNode bridge = injector.desc.equals("Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;")
                ? HandlerBridges.wrapperBridge(mixin, handler, ownerType, desc, overload, inserted, staticCall, method, bridges)
                : HandlerBridges.callBridge(mixin, handler, ownerType, desc, overload, inserted, staticCall,
                        MixinNames.WRAP_WITH_CONDITION.contains(injector.desc) ? Type.BOOLEAN_TYPE
                                : Type.getReturnType(desc), method, bridges);
        // When no bridge can be built, nothing is moved and the caller leaves the point unchanged.
        if (bridge == null) return false;
        // The injector moves to the bridge, which is also recorded in the caller's list.
        HandlerBridges.moveInjector(handler, injector, bridge);
        bridges.add(bridge);
        return true;
    }

    /** The longest prefix of parameter types the methods all declare. */
    static List<Type> sharedParameters(List<MethodNode> methods) {
        // For example, `(ILa;F)V` and `(ILa;J)V` share `[I, La;]`; an empty method list gives an
        // empty list.
        List<Type> shared = null;
        for (MethodNode method : methods) {
            List<Type> params = List.of(Type.getArgumentTypes(method.desc));
            if (shared == null) { shared = params; continue; }
            int same = 0;
            while (same < shared.size() && same < params.size() && shared.get(same).equals(params.get(same))) same++;
            shared = shared.subList(0, same);
        }
        return shared == null ? List.of() : shared;
    }

    /**
     * Calls and constructions this build makes through an overload taking more arguments, inside a platform hook, through
     * a replacement of a deprecated method or through a call leading to it: the injection point is pointed there, with a
     * bridge handler where the handler has to take the overload's arguments.
     */
    List<String> insertedArgumentRepairs(ClassNode mixin, MethodNode handler, AnnotationNode injector, ClassNode target,
                                         MixinPreflight.Context ctx, List<MethodNode> bridges) {
        // Point-only injectors just get a new target; the others receive the call's arguments and
        // may need a bridge.
        boolean pointOnly = injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                || injector.desc.equals("Lcom/llamalad7/mixinextras/injector/ModifyExpressionValue;");
        boolean condition = MixinNames.WRAP_WITH_CONDITION.contains(injector.desc);
        // Supported kinds without slice in a non-interface mixin; the same `&&` and `||` grouping
        // as above applies.
        if (!pointOnly && !condition && !injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Redirect;")
                && !injector.desc.equals("Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;")
                || Annotations.value(injector, "slice") != null || (mixin.access & Opcodes.ACC_INTERFACE) != 0) return List.of();
        // Point-only injectors may select methods by wildcard; a null result falls back to the
        // ordinary selection.
        List<MethodNode> wildcard = pointOnly ? PreflightAsm.wildcardMethods(injector, handler, target, ctx) : null;
        List<MethodNode> methods = wildcard != null ? wildcard : PreflightAsm.selectedMethods(injector, target, ctx);
        List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
        // Injectors that need a bridge must have exactly one `at`.
        if (methods.isEmpty() || !pointOnly && ats.size() != 1) return List.of();
        List<String> moved = new ArrayList<>();
        for (AnnotationNode at : ats) {
            String point = InjectionPoints.pointOf(at);
            boolean constructor = point.equals("NEW");
            if (!point.equals("INVOKE") && !constructor || !(Annotations.value(at, "target") instanceof String raw)) continue;
            MemberRef ref = MemberRef.parse(ctx.resolve(raw));
            String desc, owner, name;
            // A NEW target is read as a method descriptor `(args)Lowner;`; its return type names
            // the class being built, and wrap-with-condition is not applied to constructions.
            if (constructor) {
                desc = ref.methodDescOr(null);
                if (desc == null || Type.getReturnType(desc).getSort() != Type.OBJECT || condition) continue;
                owner = Type.getReturnType(desc).getInternalName();
                name = "<init>";
            } else {
                if (ref.fuzzy() || ref.owner() == null || ref.name() == null || ref.desc() == null) continue;
                owner = ref.owner();
                name = ref.name();
                desc = ref.desc();
            }
            // Scans for calls of the same owner and name through an overload that inserts an
            // argument, and notes whether the exact descriptor is called.
            Overloads found = overloadsCalled(methods, owner, name, desc, constructor, pointOnly);
            String overload = found.overload();
            boolean named = found.named(), ambiguous = found.ambiguous(), staticCall = found.staticCall();
            int calls = found.calls();
            // A platform hook is looked for only when no direct or overloaded call was found and
            // the point is not a construction.
            MethodInsnNode hook = !named && overload == null && !constructor
                    ? hookCall(methods, owner, name, desc, pointOnly) : null;
            // A deprecation replacement is tried only when neither a direct call nor a hook was
            // found.
            MethodInsnNode replacement = !named && overload == null && !constructor && hook == null
                    ? replacementCall(methods, owner, name, desc) : null;
            // Last resort, for `Inject` only: a call that leads to the target.
            MethodInsnNode leading = hook == null && replacement == null && !named && overload == null && !constructor
                    && injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                    ? callLeadingTo(methods, owner, name, desc) : null;
            // Hook and leading-call moves also need the handler to appear in the set
            // `independentOf` gives for this mixin.
            if ((hook != null || leading != null) && !independentOf(mixin).contains(handler.name + handler.desc)) continue;
            if (leading != null) {
                // The point's ordinal must exist among the leading call's occurrences.
                if (InjectionPoints.ordinalOf(at) >= countCalls(methods, leading)) continue;
                Annotations.put(at, "target", "L" + leading.owner + ";" + leading.name + leading.desc);
                moved.add(owner.replace('/', '.') + "." + name + desc + ", which this game build makes through "
                        + loader + "'s " + leading.owner.replace('/', '.') + "." + leading.name + leading.desc
                        + "; the injection point is pointed at that call");
                continue;
            }
            // `original` keeps the target's descriptor, because `desc` is rewritten to its
            // receiver-first form for hooks.
            String callOwner = owner, callName = name, original = desc;
            if (hook != null) {
                callOwner = hook.owner;
                callName = hook.name;
                // The hook's descriptor is compared with the call written as a static method
                // taking the receiver first.
                desc = staticForm(owner, desc, isStaticCall(owner, name, desc));
                overload = hook.desc;
                staticCall = true;
                // The ordinal is checked against the occurrences of the new call, not the old one.
                calls = countCalls(methods, hook);
            } else if (replacement != null) {
                callOwner = replacement.owner;
                callName = replacement.name;
                overload = replacement.desc;
                staticCall = replacement.getOpcode() == Opcodes.INVOKESTATIC;
                calls = countCalls(methods, replacement);
            }
            int ordinal = InjectionPoints.ordinalOf(at);
            // Nothing moves if the exact call is still made, no overload was found, the choice is
            // ambiguous or the ordinal is out of range.
            if (named || overload == null || ambiguous || ordinal >= calls) continue;
            // Direct overloads may use the old method's body to find the added argument; hooks,
            // replacements and constructors use types only.
            int inserted = hook == null && replacement == null && !constructor
                    ? insertedArgumentOf(owner, name, desc, overload) : insertedArgument(desc, overload);
            // A bridge is needed only for injectors that take arguments, and only when the
            // descriptor actually changes.
            if (!pointOnly && !overload.equals(desc) && !bridgeTo(mixin, handler, injector, owner, desc, overload,
                    inserted, staticCall, methods, bridges)) continue;
            // A construction's target keeps the `(args)Lowner;` form; calls are rewritten as
            // `Lowner;name(desc)`.
            Annotations.put(at, "target", constructor ? overload : "L" + callOwner + ";" + callName + overload);
            String via = !pointOnly && !overload.equals(desc) ? ", through a bridge handler" : "";
            if (hook != null) {
                // For `Redirect` with an unchanged descriptor, the handler's own calls of the
                // target are also routed through the hook.
                boolean routed = injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Redirect;")
                        && overload.equals(desc) && routeThroughHook(handler, owner, name, original, hook) > 0;
                moved.add(owner.replace('/', '.') + "." + name + original + ", which this game build makes inside "
                        + loader + "'s hook " + callOwner.replace('/', '.') + "." + callName + overload
                        + "; the injection point is pointed at the hook's call" + via + (routed
                        ? ", and the handler's own call of it goes through the hook, so " + loader
                        + "'s events around it still fire" : ""));
                continue;
            }
            if (replacement != null) {
                moved.add(owner.replace('/', '.') + "." + name + desc + ", which " + loader
                        + " deprecated: this game build calls its replacement " + callOwner.replace('/', '.') + "."
                        + callName + overload + " instead; the injection point is pointed there" + via);
                continue;
            }
            // How many arguments the overload adds, counted for the message.
            int extra = Type.getArgumentTypes(overload).length - Type.getArgumentTypes(desc).length;
            String more = extra == 1 ? "one more argument" : extra + " more arguments";
            moved.add(constructor
                    ? "new " + owner.replace('/', '.') + desc.substring(0, desc.indexOf(')') + 1)
                    + ", which this game build makes with a constructor taking " + more + ", " + overload
                    + "; the injection point is pointed there" + via
                    : owner.replace('/', '.') + "." + name + desc + ", which this game build makes through an overload with "
                    + more + ", " + name + overload + "; the injection point is pointed there" + via);
        }
        return moved;
    }

    /** The overload of `owner.name` the methods call in place of `desc`, and whether they call `desc` itself. */
    private Overloads overloadsCalled(List<MethodNode> methods, String owner, String name, String desc,
                                      boolean constructor, boolean pointOnly) {
        // Constructions start out counted as static, since their calls need no separate receiver
        // argument.
        String overload = null;
        boolean named = false, ambiguous = false, staticCall = constructor;
        int calls = 0;
        for (MethodNode method : methods) for (AbstractInsnNode insn : method.instructions) {
            if (!(insn instanceof MethodInsnNode call) || !call.owner.equals(owner) || !call.name.equals(name)) continue;
            // a constructor is compared in the form `(args)Lowner;` the point's target takes
            String callDesc = constructor
                    ? call.desc.substring(0, call.desc.indexOf(')') + 1) + "L" + owner + ";" : call.desc;
            // An exact match means the point still works here.
            if (callDesc.equals(desc)) { named = true; continue; }
            // An overload counts if it inserts exactly one argument, or, for point-only calls, if
            // it only appends arguments.
            if ((constructor ? insertedArgument(desc, callDesc) : insertedArgumentOf(owner, name, desc, callDesc)) < 0
                    && (!pointOnly || constructor || !appendsArguments(desc, callDesc))) continue;
            // Two different accepted overloads make the result ambiguous; the last one seen is
            // kept.
            ambiguous |= overload != null && !overload.equals(callDesc);
            overload = callDesc;
            staticCall |= call.getOpcode() == Opcodes.INVOKESTATIC;
            calls++;
        }
        return new Overloads(named, overload, ambiguous, staticCall, calls);
    }

    /**
     * What `overloadsCalled` found: whether the exact call is made, the overload taken, ambiguity,
     * whether any call was static, and how many overload calls there are.
     */
    private record Overloads(boolean named, String overload, boolean ambiguous, boolean staticCall, int calls) {}

    /**
     * Falls back to reading the old method's body only when the overload has exactly one more
     * argument and the same return type.
     */
    private int insertedArgumentOf(String owner, String name, String desc, String overload) {
        int byTypes = insertedArgument(desc, overload);
        if (byTypes < 0 && Type.getArgumentTypes(overload).length == Type.getArgumentTypes(desc).length + 1
                && Type.getReturnType(desc).equals(Type.getReturnType(overload)))
            return insertedArgument(gameTarget(owner), name, desc, overload);
        return byTypes;
    }

    /**
     * Copies of the injector's points with calls the method makes only through an overload pointed at that overload;
     * `null` when none is or one cannot be.
     */
    List<AnnotationNode> pointsThroughOverloads(ClassNode mixin, MethodNode handler, AnnotationNode injector,
                                                MethodNode method, MixinPreflight.Context ctx) {
        // Works on copies of the points, so the injector's own annotations are never changed here.
        boolean pointOnly = injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                || injector.desc.equals("Lcom/llamalad7/mixinextras/injector/ModifyExpressionValue;");
        boolean condition = MixinNames.WRAP_WITH_CONDITION.contains(injector.desc);
        if (!pointOnly && !condition && !injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Redirect;")
                && !injector.desc.equals("Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;")
                || Annotations.value(injector, "slice") != null || (mixin.access & Opcodes.ACC_INTERFACE) != 0) return null;
        List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
        // An injector without points, or a non-point injector with several, gives null.
        if (ats.isEmpty() || !pointOnly && ats.size() != 1) return null;
        List<AnnotationNode> copies = new ArrayList<>();
        boolean pointed = false;
        for (AnnotationNode at : ats) {
            AnnotationNode copy = new AnnotationNode(at.desc);
            // `accept` copies every value of the point into the fresh annotation node.
            at.accept(copy);
            copies.add(copy);
            if (!InjectionPoints.pointOf(at).equals("INVOKE") || !(Annotations.value(at, "target") instanceof String raw)) continue;
            MemberRef ref = MemberRef.parse(ctx.resolve(raw));
            // Points with incomplete references stay as plain copies.
            if (ref.fuzzy() || ref.owner() == null || ref.name() == null || ref.desc() == null) continue;
            Overloads found = overloadsCalled(List.of(method), ref.owner(), ref.name(), ref.desc(), false, pointOnly);
            if (found.named() || found.overload() == null) continue;
            int ordinal = InjectionPoints.ordinalOf(at);
            // Any point that would need an ambiguous, out-of-range or unbridgeable overload makes
            // the whole result null.
            if (found.ambiguous() || ordinal >= found.calls() || !pointOnly && !bridgeable(handler, injector, ref.owner(),
                    ref.desc(), insertedArgumentOf(ref.owner(), ref.name(), ref.desc(), found.overload()),
                    found.staticCall(), List.of(Type.getArgumentTypes(method.desc)))) return null;
            // Only the copy is retargeted; the ordinal carries over unchanged.
            Annotations.put(copy, "target", "L" + ref.owner() + ";" + ref.name() + found.overload());
            pointed = true;
        }
        // Null when no point needed an overload.
        return pointed ? copies : null;
    }

    private static boolean bridgeable(MethodNode handler, AnnotationNode injector, String owner, String desc,
                                      int inserted, boolean staticCall, List<Type> method) {
        // Without a known inserted argument no bridge can be built.
        if (inserted < 0) return false;
        List<Type> call = HandlerBridges.callParameters(Type.getObjectType(owner), desc, staticCall);
        // A `WrapOperation` handler also receives an Operation after the call's parameters, and
        // its sugar must follow them.
        if (injector.desc.equals("Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;")) {
            call.add(Type.getType("Lcom/llamalad7/mixinextras/injector/wrapoperation/Operation;"));
            return HandlerBridges.sugarAfter(handler, call, method) != null;
        }
        // Other handlers must also return what the bridge will return: boolean for
        // wrap-with-condition, else the call's type.
        Type result = MixinNames.WRAP_WITH_CONDITION.contains(injector.desc) ? Type.BOOLEAN_TYPE : Type.getReturnType(desc);
        return HandlerBridges.sugarAfter(handler, call, method) != null && Type.getReturnType(handler.desc).equals(result);
    }

    /** The first call the methods make of the replacement a deprecated `owner.name desc` names. */
    private MethodInsnNode replacementCall(List<MethodNode> methods, String owner, String name, String desc) {
        PreflightClasses.Code named = declaration(owner, name, desc);
        // Looks up the declared method and asks OverloadRepairs for the replacement it names.
        MethodNode replacement = named == null ? null : OverloadRepairs.replacementOf(named.method(), codeOf(named.owner()));
        if (replacement == null) return null;
        // A call through the target's owner or through the declaring owner counts; the first one
        // found is returned.
        for (MethodNode method : methods) for (AbstractInsnNode insn : method.instructions)
            if (insn instanceof MethodInsnNode call && (call.owner.equals(owner) || call.owner.equals(named.owner()))
                    && call.name.equals(replacement.name) && call.desc.equals(replacement.desc)) return call;
        return null;
    }

    /** The one static platform hook the methods call that makes the call of `owner.name desc`; `null` otherwise. */
    private MethodInsnNode hookCall(List<MethodNode> methods, String owner, String name, String desc, boolean anyReceiver) {
        // The hook is matched against the call written as a static method with the receiver first.
        boolean isStatic = isStaticCall(owner, name, desc);
        String form = staticForm(owner, desc, isStatic);
        MethodInsnNode found = null;
        for (MethodNode method : methods) for (AbstractInsnNode insn : method.instructions) {
            if (!(insn instanceof MethodInsnNode call) || call.getOpcode() != Opcodes.INVOKESTATIC
                    || !MixinNames.isPlatformCode(call.owner)) continue;
            String receiver = owner;
            // A hook must take that form exactly or with one argument inserted; point-only
            // instance calls may instead take a supertype as their receiver.
            if (!call.desc.equals(form) && insertedArgument(form, call.desc) < 0) {
                receiver = anyReceiver && !isStatic ? supertypeReceiver(call.desc, owner, desc) : null;
                if (receiver == null) continue;
            }
            // Repeat calls of the hook already found are skipped, and the hook must make the
            // target call within 2 levels.
            if (found != null && found.owner.equals(call.owner) && found.name.equals(call.name) && found.desc.equals(call.desc)
                    || !makesCall(call.owner, call.name, call.desc, receiver, name, desc, 2)) continue;
            // Two distinct hooks make the choice ambiguous.
            if (found != null) return null;
            found = call;
        }
        return found;
    }

    /** The supertype of `owner` a hook takes as its first parameter in place of `owner`, or `null`. */
    private String supertypeReceiver(String hookDesc, String owner, String desc) {
        // The hook's first parameter must be an object type to stand for the receiver.
        Type[] args = Type.getArgumentTypes(hookDesc);
        if (args.length == 0 || args[0].getSort() != Type.OBJECT) return null;
        String receiver = args[0].getInternalName();
        // The hook must take exactly the receiver-first form with that supertype, and the owner
        // must be a subtype of it.
        return !receiver.equals(owner) && hookDesc.equals(staticForm(receiver, desc, false)) && isSubtype(owner, receiver)
                ? receiver : null;
    }

    /** Replaces the handler's own instance calls of `owner.name desc` with calls of the hook; returns how many. */
    private static int routeThroughHook(MethodNode handler, String owner, String name, String desc, MethodInsnNode hook) {
        // A handler without instructions has nothing to reroute.
        if (handler.instructions == null) return 0;
        int routed = 0;
        for (AbstractInsnNode insn = handler.instructions.getFirst(); insn != null; insn = insn.getNext())
            if (insn instanceof MethodInsnNode call && (call.getOpcode() == Opcodes.INVOKEVIRTUAL
                    || call.getOpcode() == Opcodes.INVOKEINTERFACE) && call.owner.equals(owner)
                    && call.name.equals(name) && call.desc.equals(desc)) {
                MethodInsnNode through = new MethodInsnNode(Opcodes.INVOKESTATIC, hook.owner, hook.name, hook.desc, false);
                // In ASM, `set` unlinks the old node, so the loop continues from the new node.
                handler.instructions.set(call, through);
                insn = through;
                routed++;
            }
        return routed;
    }

    /** The descriptor of a call as a static method taking the receiver first. */
    private static String staticForm(String owner, String desc, boolean isStatic) {
        // For example, owner `a/B` with `(I)V` becomes `(La/B;I)V`; static calls keep their
        // descriptor.
        return isStatic ? desc : "(L" + owner + ";" + desc.substring(1);
    }

    /**
     * Counts calls with the same owner, name and descriptor as `target` across all methods.
     */
    private static int countCalls(List<MethodNode> methods, MethodInsnNode target) {
        int calls = 0;
        for (MethodNode method : methods) for (AbstractInsnNode insn : method.instructions)
            if (insn instanceof MethodInsnNode call && call.owner.equals(target.owner) && call.name.equals(target.name)
                    && call.desc.equals(target.desc)) calls++;
        return calls;
    }

    /**
     * The index of the argument `overload` adds to `desc`, by types, or else read from the old method's body when it
     * only forwards its parameters to the overload with one constant added; -1 when not known.
     */
    static int insertedArgument(ClassNode owner, String name, String desc, String overload) {
        // The type-based answer is used when it is found, when no owner class is known, or when
        // the argument counts do not differ by exactly one.
        int byTypes = insertedArgument(desc, overload);
        if (byTypes >= 0 || owner == null
                || Type.getArgumentTypes(overload).length != Type.getArgumentTypes(desc).length + 1) return byTypes;
        MethodNode old = PreflightAsm.declared(owner, name, desc);
        if (old == null || old.instructions == null) return -1;
        boolean isStatic = (old.access & Opcodes.ACC_STATIC) != 0;
        Map<Integer, Integer> parameterAt = new HashMap<>();
        // Maps each parameter's first slot to its index, starting after `this` for instance
        // methods.
        int slot = isStatic ? 0 : 1;
        Type[] params = Type.getArgumentTypes(desc);
        for (int i = 0; i < params.length; i++) {
            parameterAt.put(slot, i);
            slot += params[i].getSize();
        }
        // what each pushed value is: a parameter's index, MIN_VALUE for `this`, -1 for a constant, -2 for another local
        List<Integer> pushed = new ArrayList<>();
        // Replays the body as a sequence of pushes, until its first real call.
        for (AbstractInsnNode insn : old.instructions) {
            if (insn.getOpcode() < 0) continue;
            if (insn instanceof MethodInsnNode call) {
                // The first call must be the overload on the same owner; anything else means the
                // body does more than forward.
                if (!call.owner.equals(owner.name) || !call.name.equals(name) || !call.desc.equals(overload)) return -1;
                // An instance method must push `this` first, and it is then dropped from the list.
                if (!isStatic && (pushed.isEmpty() || pushed.remove(0) != Integer.MIN_VALUE)) return -1;
                // The remaining pushes must be the old parameters plus one.
                if (pushed.size() != params.length + 1) return -1;
                int inserted = -1, own = 0;
                // The old parameters must appear in order, and the single other push must be a
                // constant. For example, `(IF)V` pushing `[0, -1, 1]` gives 1.
                for (int k = 0; k < pushed.size(); k++) {
                    if (pushed.get(k) == own) own++;
                    else {
                        if (inserted >= 0 || pushed.get(k) != -1) return -1;
                        inserted = k;
                    }
                }
                return inserted;
            }
            // A load of `this` is marked MIN_VALUE, a parameter load gives its index, and any
            // other local gives -2.
            if (insn instanceof VarInsnNode load && insn.getOpcode() >= Opcodes.ILOAD && insn.getOpcode() <= Opcodes.ALOAD) {
                pushed.add(!isStatic && load.var == 0 && insn.getOpcode() == Opcodes.ALOAD ? Integer.MIN_VALUE
                        : parameterAt.getOrDefault(load.var, -2));
                continue;
            }
            // Only instructions from ACONST_NULL to LDC, or an invokedynamic taking no arguments,
            // count as constants; anything else gives -1.
            if ((insn.getOpcode() < Opcodes.ACONST_NULL || insn.getOpcode() > Opcodes.LDC)
                    && (!(insn instanceof InvokeDynamicInsnNode made) || Type.getArgumentTypes(made.desc).length != 0))
                return -1;
            pushed.add(-1);
        }
        // A body that never reaches a call gives -1.
        return -1;
    }

    /** The index of the one argument `overload` adds to `desc` with the same return type; -1 when not exactly one. */
    static int insertedArgument(String desc, String overload) {
        Type[] own = Type.getArgumentTypes(desc);
        Type[] all = Type.getArgumentTypes(overload);
        // The overload must have exactly one more argument and the same return type.
        if (all.length != own.length + 1 || !Type.getReturnType(desc).equals(Type.getReturnType(overload))) return -1;
        int found = -1;
        // Tries each position as the added one and checks that the rest line up in order. For
        // example, `(I)V` against `(ZI)V` fits only at 0.
        for (int added = 0; added < all.length; added++) {
            boolean fits = true;
            int j = 0;
            for (int i = 0; i < all.length && fits; i++) if (i != added) fits = all[i].equals(own[j++]);
            if (fits) {
                // A second fitting position, as with `(I)V` against `(II)V`, makes the index
                // unknown.
                if (found >= 0) return -1;
                found = added;
            }
        }
        return found;
    }

    /** Whether `overload` takes `desc`'s arguments followed by more, with the same return type. */
    static boolean appendsArguments(String desc, String overload) {
        Type[] own = Type.getArgumentTypes(desc);
        Type[] all = Type.getArgumentTypes(overload);
        // The overload needs at least one more argument and the same return type; the leading
        // arguments must equal `desc`'s in order.
        if (all.length <= own.length || !Type.getReturnType(desc).equals(Type.getReturnType(overload))) return false;
        for (int i = 0; i < own.length; i++) if (!all[i].equals(own[i])) return false;
        return true;
    }
}

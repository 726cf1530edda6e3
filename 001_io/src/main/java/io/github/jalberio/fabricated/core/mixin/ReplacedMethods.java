/*
 * Finds private methods of the vanilla class that the target class no longer declares because
 * their only caller now calls another private method of the target in their place. It then moves
 * mixin `@Inject` handlers that aimed at the old method so they aim at the new one. `replaced`
 * memoizes `find`, which accepts a candidate only when the two callers align structurally, each
 * vanilla call maps to exactly one new call, and the replacement is called exactly as the vanilla
 * method was. `callRepairs` and `methodRepairs` rewrite injection points or selectors in place.
 * Both first ask `moving`, which computes the set of handlers allowed to move once per mixin and
 * target and keeps it in the `decided*` fields. When a handler takes the vanilla parameters,
 * `methodRepairs` also adds a bridge that rebuilds those parameters from the replacement's, using
 * argument trees that `arguments` and `parse` read backwards from each call.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** A private vanilla method the platform's class replaced with another private method of the same
 *  class (findings STRUCT-1, STRUCT-2). {@link #replaced} finds such replacements, {@link #moving}
 *  decides which handlers of a mixin may follow them, and {@link #callRepairs} /
 *  {@link #methodRepairs} re-point either an injection point at the call of the replacement or an
 *  injector at the replacement itself, bridging the handler when it takes vanilla's parameters.
 *
 *  <p>Every match is verified structurally, so a class that does not have this shape is never
 *  touched.</p> */
final class ReplacedMethods extends PreflightPart {

    /** A private vanilla method replaced with another private method of the same class.
     *  {@code vanilla} is the replaced method, {@code vanillaCaller} its only caller and
     *  {@code vanillaCalls} its calls there; {@code caller} is that caller in the target and
     *  {@code calls} its calls of the replacement {@code method}, one for each vanilla call;
     *  {@code alignment} pairs the instructions of the two callers. */
    record Replaced(MethodNode vanilla, MethodNode vanillaCaller, List<MethodInsnNode> vanillaCalls,
            MethodNode caller, List<MethodInsnNode> calls, MethodNode method, PatchAlignment alignment) {
        /** the name/descriptor the method was replaced with */
        String named() {
            // Gives a selector with no owner, the name followed directly by the descriptor, e.g.
            // `update(IZ)V`; callers use it both as an `@Inject` method selector and, prefixed
            // with `L<owner>;`, as an `INVOKE` target.
            return method.name + method.desc;
        }

        /** whether the caller calls the replacement once */
        boolean oneCall() {
            // One call makes this the STRUCT-1 case; several calls, one per vanilla call in the
            // same caller, make it STRUCT-2.
            return calls.size() == 1;
        }

        /** where the replacement is called, for report text */
        String where() {
            // With a caller `tick` and three calls this reads "which tick calls in its place at
            // each of its 3 calls"; with one call the count is omitted.
            return "which " + caller.name + " calls in its place"
                    + (oneCall() ? "" : " at each of its " + calls.size() + " calls");
        }

        /** the finding, for report text */
        String finding() {
            return oneCall() ? "STRUCT-1" : "STRUCT-2";
        }
    }

    /**
     * Keyed by `owner.name+desc`. Each result is wrapped in an Optional so that a negative answer
     * is also stored, since `computeIfAbsent` records no mapping for a null result.
     */
    private final Map<String, Optional<Replaced>> replacedCache = new HashMap<>();
    /**
     * One-entry cache for `moving`: the mixin is compared by identity, the target by internal
     * name, and `decided` holds the set computed for that pair.
     */
    private ClassNode decidedMixin;
    private String decidedTarget;
    private Set<String> decided;

    ReplacedMethods(PreflightClasses classes) {
        super(classes);
    }

    /** the method that replaced the vanilla {@code name}{@code desc} of {@code target}, or `null`
     *  — a `null` {@code desc} stands for the only vanilla method of that name; memoized */
    Replaced replaced(ClassNode target, String name, String desc) {
        // A null descriptor is resolved only when vanilla has exactly one method of that name;
        // with zero or several overloads no guess is made and the answer is null.
        if (desc == null) {
            ClassNode vanilla = vanillaClass(target.name);
            List<MethodNode> named = vanilla == null ? List.of() : vanilla.methods.stream()
                    .filter(m -> m.name.equals(name)).toList();
            if (named.size() != 1) {
                return null;
            }
            desc = named.get(0).desc;
        }
        // `desc` may have been reassigned above, so the lambda needs this effectively final copy.
        String described = desc;
        return replacedCache.computeIfAbsent(target.name + "." + name + desc,
                k -> Optional.<Replaced>ofNullable(find(target, name, described))).orElse(null);
    }

    /** the method that replaced {@code name}{@code desc} of {@code target}, verified structurally */
    private Replaced find(ClassNode target, String name, String desc) {
        ClassNode vanilla = vanillaClass(target.name);
        // Constructors and static initializers (names starting with `<`) never qualify. A method
        // the target still declares was not replaced.
        if (vanilla == null || name.startsWith("<") || PreflightAsm.declared(target, name, desc) != null) {
            return null;
        }
        MethodNode before = PreflightAsm.declared(vanilla, name, desc);
        // Only a private vanilla method qualifies; a non-private or absent one ends the search.
        if (before == null || (before.access & Opcodes.ACC_PRIVATE) == 0) {
            return null;
        }
        // The vanilla call map must name exactly one calling method, and the next check requires
        // that method to belong to the vanilla class itself.
        Map<String, List<Integer>> made = OverloadRepairs.callsByMethod(vanilla, before, before, this::vanillaClass);
        if (made == null || made.size() != 1) {
            return null;
        }
        String key = made.keySet().iterator().next();
        if (!key.startsWith(vanilla.name + ".")) {
            return null;
        }
        // Finds the vanilla caller whose qualified key matches, then the method of the same name
        // and descriptor in the target. An absent caller or one without instructions ends the
        // search.
        MethodNode vanillaCaller = null;
        for (MethodNode m : vanilla.methods) {
            if ((vanilla.name + "." + m.name + m.desc).equals(key)) {
                vanillaCaller = m;
            }
        }
        MethodNode caller = vanillaCaller == null ? null : PreflightAsm.declared(target, vanillaCaller.name, vanillaCaller.desc);
        if (caller == null || caller.instructions == null) {
            return null;
        }
        // Collects the caller's calls of the replaced method in instruction order, so position k
        // here pairs with position k in `calls` below.
        List<MethodInsnNode> vanillaCalls = new ArrayList<>();
        for (AbstractInsnNode insn : vanillaCaller.instructions) {
            if (insn instanceof MethodInsnNode c && c.owner.equals(vanilla.name)
                    && c.name.equals(name) && c.desc.equals(desc)) {
                vanillaCalls.add(c);
            }
        }
        // The collected calls must agree in number with the call map before the two callers are
        // aligned; a failed alignment yields null and rejects the candidate.
        PatchAlignment alignment = vanillaCalls.size() == made.get(key).size()
                ? PatchAlignment.of(vanillaCaller, caller) : null;
        if (alignment == null) {
            return null;
        }
        List<MethodInsnNode> calls = new ArrayList<>();
        MethodNode method = null;
        // Each vanilla call must map to a single new call. Every mapped call must reach the same
        // target method and sit strictly after the previous one. For example, vanilla calls at 10
        // and 40 mapping to 12 and 45 are kept, while 45 then 12 is rejected, so pairs stay in
        // order.
        for (MethodInsnNode vanillaCall : vanillaCalls) {
            MethodInsnNode call = callInPlace(vanillaCaller.instructions.indexOf(vanillaCall),
                    alignment, vanilla, target, caller);
            MethodNode m = call == null ? null : PreflightAsm.declared(target, call.name, call.desc);
            if (m == null || (method != null && m != method)
                    || (!calls.isEmpty()
                    && caller.instructions.indexOf(call) <= caller.instructions.indexOf(calls.get(calls.size() - 1)))) {
                return null;
            }
            calls.add(call);
            method = m;
        }
        // A replacement reached through several calls must have a different name from the vanilla
        // method; only a single-call replacement may keep the name.
        if (method == null || calls.size() > 1 && method.name.equals(name)) {
            return null;
        }
        // The replacement must be private, match the vanilla method in being static or not, and
        // return the same type. Only its parameters may differ.
        if ((method.access & Opcodes.ACC_PRIVATE) == 0
                || (method.access & Opcodes.ACC_STATIC) != (before.access & Opcodes.ACC_STATIC)
                || !Type.getReturnType(method.desc).equals(Type.getReturnType(before.desc))) {
            return null;
        }
        // the replacement must be called from the same methods, as often, as the vanilla one was
        Map<String, List<Integer>> onPlatform = OverloadRepairs.callsByMethod(
                target, method, method, this::gameTarget);
        // Map equality compares both the set of calling methods and each one's list, so one extra
        // or missing call anywhere rejects the candidate.
        if (!made.equals(onPlatform)) {
            return null;
        }
        // The call lists are copied into immutable lists before they go into the cached record.
        return new Replaced(before, vanillaCaller, List.copyOf(vanillaCalls),
                caller, List.copyOf(calls), method, alignment);
    }

    /** the only call, within the part of {@code caller} that replaced (or may have replaced) the
     *  vanilla call at {@code at}, of a method the target declares and vanilla does not */
    private static MethodInsnNode callInPlace(int at, PatchAlignment alignment,
            ClassNode vanilla, ClassNode target, MethodNode caller) {
        // `replacementOf` gives a half-open `[start, end)` index range in the target caller. When
        // it gives none, elements 2 and 3 of the uncertain region serve as the range; with
        // neither, no call can be found.
        int[] range = alignment.replacementOf(at);
        int[] region = range == null ? alignment.uncertainRegion(at) : null;
        if (region != null) {
            range = new int[] { region[2], region[3] };
        }
        if (range == null) {
            return null;
        }
        MethodInsnNode call = null;
        for (int i = range[0]; i < range[1]; i++) {
            // A candidate is a call on the target class to a method that the target declares and
            // vanilla lacks. A second candidate in the range makes the match ambiguous, so null is
            // returned.
            if (caller.instructions.get(i) instanceof MethodInsnNode c && c.owner.equals(target.name)
                    && PreflightAsm.declared(vanilla, c.name, c.desc) == null
                    && PreflightAsm.declared(target, c.name, c.desc) != null) {
                if (call != null) {
                    return null;
                }
                call = c;
            }
        }
        return call;
    }

    /** STRUCT-1: the `INVOKE` points of a plain `@Inject` that name a replaced private method are
     *  re-pointed at the call of its replacement, when the handler is decided to move
     *  ({@link #moving}) */
    List<String> callRepairs(ClassNode mixin, MethodNode handler, AnnotationNode injector,
            ClassNode target, MixinPreflight.Context ctx) {
        // The movable points are found first, because `moving` is computed for the whole mixin and
        // is needed only when there is something to move.
        List<String> moved = new ArrayList<>();
        List<AnnotationNode> calls = movableCalls(mixin, handler, injector, target, ctx);
        if (!calls.isEmpty() && moving(mixin, target, ctx).contains(handler.name + handler.desc)) {
            for (AnnotationNode at : calls) {
                // Not null here: `movableCalls` kept only points for which the same `calledAt`
                // query, answered from the same cache, was non-null. The target string is then
                // rewritten in place to `L<target>;name+desc`.
                Replaced replaced = calledAt(at, target, ctx);
                String raw = (String) Annotations.value(at, "target");
                Annotations.put(at, "target", "L" + target.name + ";" + replaced.named());
                moved.add("the call " + raw + ", which " + loader + "'s "
                        + target.name.replace('/', '.') + " makes no more: it replaced that"
                        + " private method with " + replaced.named() + ", which it"
                        + " calls in its place; the injection point is pointed there (STRUCT-1)");
            }
        }
        return moved;
    }

    /** a plain `@Inject` whose one selector names a replaced private method is re-pointed at the
     *  replacement, when the handler is decided to move ({@link #moving}); a handler taking
     *  vanilla's parameters gets a bridge that derives them from the replacement's */
    List<String> methodRepairs(ClassNode mixin, MethodNode handler, AnnotationNode injector,
            ClassNode target, MixinPreflight.Context ctx, List<MethodNode> bridges) {
        // `replacedTarget` checks the selector and points, and `bridged` checks the handler's
        // parameters. A null `derived` means the handler cannot be bridged and nothing changes.
        Replaced replaced = replacedTarget(mixin, handler, injector, target, ctx);
        List<Derived> derived = replaced == null ? null : bridged(handler, replaced);
        if (derived != null && moving(mixin, target, ctx).contains(handler.name + handler.desc)) {
            // An empty list means the handler takes only its CallbackInfo and shares, so it can go
            // directly onto the replacement without a bridge.
            if (!derived.isEmpty()) {
                // The bridge name is derived from `<handler>$fabricated` and made free against the
                // mixin and the bridges already added, so several bridged handlers do not collide.
                bridges.add(bridge(mixin.name, handler, injector, replaced.method,
                        derived, trailingShares(handler), HandlerBridges.freeName(mixin,
                                bridges, handler.name + "$fabricated")));
            }
            // `replacedTarget` has already ensured that `method` holds exactly one String
            // selector, so overwriting element 0 re-points the injector in place.
            List<Object> selectors = (List<Object>) Annotations.value(injector, "method");
            selectors.set(0, replaced.named());
            return List.of(replaced.vanilla.name + replaced.vanilla.desc + ", a private method " + loader
                    + " replaced with " + replaced.named() + ", " + replaced.where()
                    + "; the injector is pointed there"
                    + (derived.isEmpty() ? ""
                            : ", its handler taking vanilla's parameters as that method's give them")
                    + " (" + replaced.finding() + ")");
        }
        return List.of();
    }

    /** whether {@code injector} is a plain `@Inject` of a class mixin, without slice or locals,
     *  whose handler ends with its CallbackInfo */
    private static boolean movable(ClassNode mixin, MethodNode handler, AnnotationNode injector) {
        // Only a plain `@Inject` on a class mixin qualifies; an interface mixin or any `slice` or
        // `locals` attribute rules it out.
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                || (mixin.access & Opcodes.ACC_INTERFACE) != 0
                || Annotations.value(injector, "slice") != null
                || Annotations.value(injector, "locals") != null) {
            return false;
        }
        Type[] args = Type.getArgumentTypes(handler.desc);
        // Unlike `replacedTarget`, no trailing shares are allowed here: the last parameter itself
        // must be the CallbackInfo.
        return args.length > 0 && PreflightAsm.isCallbackInfo(args[args.length - 1]);
    }

    /** the `INVOKE` points of a {@link #movable} {@code injector} selecting one method that name a
     *  replaced method called once, from that very method */
    private List<AnnotationNode> movableCalls(ClassNode mixin, MethodNode handler,
            AnnotationNode injector, ClassNode target, MixinPreflight.Context ctx) {
        if (!movable(mixin, handler, injector)) {
            return List.of();
        }
        // The injector must select exactly one method. A point is kept only when the caller of its
        // replaced method is that selected method, so the re-pointed call lies where the injector
        // already looks.
        List<MethodNode> methods = PreflightAsm.selectedMethods(injector, target, ctx);
        if (methods.size() != 1) {
            return List.of();
        }
        List<AnnotationNode> movable = new ArrayList<>();
        for (AnnotationNode at : Annotations.list(Annotations.value(injector, "at"))) {
            Replaced replaced = calledAt(at, target, ctx);
            MethodNode method = methods.get(0);
            if (replaced != null && replaced.caller.name.equals(method.name)
                    && replaced.caller.desc.equals(method.desc)) {
                movable.add(at);
            }
        }
        return movable;
    }

    /** the replaced method a plain `INVOKE` point (no `by`, ordinal 0 or none) names exactly, when
     *  its replacement is called once */
    private Replaced calledAt(AnnotationNode at, ClassNode target, MixinPreflight.Context ctx) {
        // Only a string-targeted `INVOKE` with no `by` and an ordinal that is absent or 0
        // qualifies; e.g. `ordinal = 1` returns null.
        if (!InjectionPoints.pointOf(at).equals("INVOKE")
                || !(Annotations.value(at, "target") instanceof String raw)
                || Annotations.value(at, "by") != null
                || (Annotations.value(at, "ordinal") instanceof Integer ordinal && ordinal != 0)) {
            return null;
        }
        MemberRef ref = MemberRef.parse(ctx.resolve(raw));
        // A fuzzy reference, an owner other than the target, or a reference without both a name
        // and a descriptor cannot name one method exactly.
        if (ref.fuzzy() || !target.name.equals(ref.owner()) || ref.name() == null || ref.desc() == null) {
            return null;
        }
        Replaced replaced = replaced(target, ref.name(), ref.desc());
        // A replacement reached through several calls is left to `methodRepairs`, because this
        // point can be re-pointed at a single call only.
        return replaced == null || !replaced.oneCall() ? null : replaced;
    }

    /** the replaced method the one selector of a plain `@Inject` names, or `null` — every point
     *  must hold in the replacement as in the vanilla method ({@link #inPlace}), and the handler
     *  must take either none of the vanilla method's parameters or all of them, before its
     *  CallbackInfo and trailing shares */
    private Replaced replacedTarget(ClassNode mixin, MethodNode handler, AnnotationNode injector,
            ClassNode target, MixinPreflight.Context ctx) {
        int shares = trailingShares(handler);
        // A negative share count means the handler's parameter annotations are not in the accepted
        // shape.
        if (shares < 0 || !injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                || (mixin.access & Opcodes.ACC_INTERFACE) != 0
                || Annotations.value(injector, "slice") != null
                || Annotations.value(injector, "locals") != null
                || !(Annotations.value(injector, "method") instanceof List<?> selectors)
                || selectors.size() != 1 || !(selectors.get(0) instanceof String raw)) {
            return null;
        }
        List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
        MemberRef ref = MemberRef.parse(ctx.resolve(raw));
        // At least one point is needed. The selector's descriptor may be null, and `replaced` then
        // resolves it from the unique vanilla method of that name.
        if (ats.isEmpty() || ref.fuzzy() || ref.name() == null) {
            return null;
        }
        Replaced replaced = replaced(target, ref.name(), ref.desc());
        if (replaced == null) {
            return null;
        }
        // Every point must select in the replacement what it selected in the vanilla method, or
        // the injector would land elsewhere after moving.
        for (AnnotationNode at : ats) {
            if (!inPlace(at, replaced, ctx)) {
                return null;
            }
        }
        // the handler's own parameters: none, or exactly the vanilla method's
        int own = Type.getArgumentTypes(handler.desc).length - 1 - shares;
        Type[] params = Type.getArgumentTypes(replaced.vanilla.desc);
        if (own == 0) {
            return replaced;
        }
        if (own != params.length) {
            return null;
        }
        for (int i = 0; i < own; i++) {
            // Compared by position and exact type; a subtype does not match here.
            if (!Type.getArgumentTypes(handler.desc)[i].equals(params[i])) {
                return null;
            }
        }
        return replaced;
    }

    /** whether {@code at} selects in the replacement what it selected in the replaced method:
     *  `HEAD`/`TAIL`/`RETURN` (no ordinal or shift, returns {@link #returnsAlike} for the latter
     *  two), or a plain `INVOKE`/`FIELD` whose matches sit at aligned places
     *  ({@code PatchAlignment}) */
    private static boolean inPlace(AnnotationNode at, Replaced replaced, MixinPreflight.Context ctx) {
        String point = InjectionPoints.pointOf(at);
        Object shift = Annotations.value(at, "shift");
        if (point.equals("HEAD") || point.equals("RETURN") || point.equals("TAIL")) {
            // `HEAD` needs only the absence of an ordinal and a shift. `RETURN` and `TAIL` also
            // need the replacement to return at the aligned places.
            return Annotations.value(at, "ordinal") == null && shift == null
                    && (point.equals("HEAD") || returnsAlike(replaced.vanilla, replaced.method));
        }
        // ASM stores an enum annotation value as a two-element string array of descriptor and
        // constant, so only an absent shift or `BEFORE`/`AFTER` is accepted.
        if ((point.equals("INVOKE") || point.equals("FIELD"))
                && Annotations.value(at, "target") instanceof String raw
                && Annotations.value(at, "by") == null && Annotations.value(at, "args") == null
                && Annotations.value(at, "slice") == null
                && (shift == null || (shift instanceof String[] s && s.length == 2
                        && (s[1].equals("BEFORE") || s[1].equals("AFTER"))))) {
            String resolved = ctx.resolve(raw);
            int ordinal = InjectionPoints.ordinalOf(at);
            int opcode = InjectionPoints.opcodeOf(at);
            // The matches are gathered over the whole vanilla method and the whole replacement,
            // with the same ordinal and opcode. Both lists must be non-empty and equal in length
            // before the two bodies are aligned.
            List<Integer> was = InjectionPoints.indexes(point, resolved, ordinal, opcode,
                    InjectionPoints.Range.ALL, replaced.vanilla);
            List<Integer> now = InjectionPoints.indexes(point, resolved, ordinal, opcode,
                    InjectionPoints.Range.ALL, replaced.method);
            PatchAlignment alignment = was == null || now == null || was.isEmpty()
                    || was.size() != now.size() ? null
                    : PatchAlignment.of(replaced.vanilla, replaced.method);
            if (alignment == null) {
                return false;
            }
            // For example, `was = [5, 9]` and `now = [7, 11]` hold only if `placeOf(5) == 7` and
            // `placeOf(9) == 11`.
            for (int k = 0; k < was.size(); k++) {
                if (alignment.placeOf(was.get(k)) != now.get(k)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /** whether some point of {@code injector} lies inside the method rather than at its head or
     *  returns */
    private static boolean inside(AnnotationNode injector) {
        // Any point other than `HEAD`, `RETURN` or `TAIL`, including an unknown one, counts as
        // inside.
        return Annotations.list(Annotations.value(injector, "at")).stream().anyMatch(at -> {
            String point = InjectionPoints.pointOf(at);
            return !List.of("HEAD", "RETURN", "TAIL").contains(point);
        });
    }

    /** the count of trailing {@code @Share} parameters without a namespace that follow
     *  {@code handler}'s CallbackInfo, or -1 — unless these carry exactly one annotation each and
     *  the parameters up to the CallbackInfo none */
    private static int trailingShares(MethodNode handler) {
        // Counts backwards from the last parameter while each carries a namespace-less `@Share`.
        // For `(int, CallbackInfo, @Share a, @Share b)` that gives shares = 2 and the CallbackInfo
        // at index 1.
        Type[] args = Type.getArgumentTypes(handler.desc);
        int shares = 0;
        while (shares < args.length && Annotations.ofParameter(handler, args.length - 1 - shares)
                .stream().anyMatch(a -> a.desc.equals("Lcom/llamalad7/mixinextras/sugar/Share;")
                        && Annotations.value(a, "namespace") == null)) {
            shares++;
        }
        int info = args.length - 1 - shares;
        if (info < 0 || !PreflightAsm.isCallbackInfo(args[info])) {
            return -1;
        }
        // Parameters up to and including the CallbackInfo must carry no annotation, and each
        // trailing one exactly one, its `@Share`. Anything else gives -1.
        for (int i = 0; i < args.length; i++) {
            if (Annotations.ofParameter(handler, i).size() != (i > info ? 1 : 0)) {
                return -1;
            }
        }
        return shares;
    }

    /** whether the replacement returns at the places its vanilla method returns, under their
     *  structural alignment ({@code PatchAlignment}), as often */
    private static boolean returnsAlike(MethodNode vanilla, MethodNode platform) {
        // Return counts must agree before aligning. Then the k-th vanilla return must map onto the
        // k-th replacement return.
        List<Integer> was = PreflightAsm.returns(vanilla);
        List<Integer> now = PreflightAsm.returns(platform);
        PatchAlignment alignment = was.size() == now.size() ? PatchAlignment.of(vanilla, platform) : null;
        if (alignment == null) {
            return false;
        }
        for (int k = 0; k < was.size(); k++) {
            if (alignment.placeOf(was.get(k)) != now.get(k)) {
                return false;
            }
        }
        return true;
    }

    /** what the handler's bridge derives from the replacement's parameters, or `null` when it
     *  cannot be bridged — see {@link #derive}. An empty list means no bridge is needed */
    private List<Derived> bridged(MethodNode handler, Replaced replaced) {
        int shares = trailingShares(handler);
        // When the handler has only its CallbackInfo besides the shares, no vanilla parameter
        // needs deriving, so the list is empty; otherwise the parameters come from `derive`.
        return shares < 0 ? null
                : Type.getArgumentTypes(handler.desc).length - shares == 1 ? List.of() : derive(replaced);
    }

    // -- which handlers move ---------------------------------------------------------------------

    /** a handler of the mixin with its injector, {@code into} the replaced method it would be
     *  re-pointed at, if any */
    private record Hook(MethodNode handler, AnnotationNode injector, Replaced into) {
        /**
         * Name plus descriptor identifies a handler within its mixin and is the form stored in the
         * `moving` set.
         */
        String key() {
            return handler.name + handler.desc;
        }
    }

    /** the handlers of {@code mixin} re-pointed at {@code target}'s replacements — the candidates
     *  without alternatives, less those that must stay: one that is not independent stays when
     *  another handler (of its state group, if it has one) stays and does not apply where it is,
     *  and one whose move joins others in the replacement stays when another handler that does not
     *  move with it may inject into the vanilla method. Cached for the last mixin and target */
    private Set<String> moving(ClassNode mixin, ClassNode target, MixinPreflight.Context ctx) {
        // Answers from the one-entry cache when both the mixin instance and the target name match
        // the last call.
        if (decidedMixin == mixin && target.name.equals(decidedTarget)) {
            return decided;
        }
        List<Hook> hooks = new ArrayList<>();
        Set<String> moving = new HashSet<>();
        for (MethodNode handler : mixin.methods) {
            // Only the first injector annotation of each handler is considered. Methods without
            // one are neither candidates nor counted as other handlers below.
            AnnotationNode injector = Annotations.all(handler).stream()
                    .filter(a -> PreflightAsm.isInjector(a.desc)).findFirst().orElse(null);
            if (injector == null) {
                continue;
            }
            Replaced into = replacedTarget(mixin, handler, injector, target, ctx);
            // A handler that could be re-pointed but not bridged loses its `into`, so it can still
            // move only through its call points.
            if (into != null && bridged(handler, into) == null) {
                into = null;
            }
            Hook hook = new Hook(handler, injector, into);
            hooks.add(hook);
            // The initial candidates are handlers without alternatives that either have a
            // re-pointable selector or have movable `INVOKE` points.
            if (!PreflightAsm.hasAlternatives(mixin, handler)
                    && (into != null || !movableCalls(mixin, handler, injector, target, ctx).isEmpty())) {
                moving.add(hook.key());
            }
        }
        Set<String> independent = independentOf(mixin);
        Map<String, MixinPreflight.StateGroup> groups = stateGroupsOf(mixin);
        // Repeats until a full pass removes nothing, because one handler staying can force others
        // to stay. The set only shrinks, so the loop ends.
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Hook hook : hooks) {
                if (!moving.contains(hook.key())) {
                    continue;
                }
                boolean stays = false;
                MixinPreflight.StateGroup group = groups.get(hook.key());
                // `together` marks a handler going into a replacement whose placement there
                // depends on other code, through a point inside the method or shared values.
                boolean together = hook.into() != null
                        && (inside(hook.injector()) || trailingShares(hook.handler()) > 0);
                for (Hook other : hooks) {
                    if (other == hook) {
                        continue;
                    }
                    boolean moves = moving.contains(other.key());
                    // A handler not listed as independent stays when some other handler stays and
                    // does not apply at its current place. When the handler has a state group,
                    // that other handler must belong to the group.
                    stays |= !independent.contains(hook.key())
                            && (group == null || group.handlers().contains(other.key())) && !moves
                            && !appliesWhereItIs(other.injector(), target, ctx);
                    // A `together` handler stays when another handler that does not move, or moves
                    // into a different replacement, may inject into its vanilla method. `into` is
                    // compared by reference, which works because the cache hands out one
                    // `Replaced` per method.
                    stays |= together && (!moves || other.into() != hook.into())
                            && mayBeInto(other.injector(), hook.into().vanilla(), ctx);
                }
                if (stays) {
                    moving.remove(hook.key());
                    changed = true;
                }
            }
        }
        // The set itself is cached and returned, so callers share one instance until the mixin or
        // target changes.
        decidedMixin = mixin;
        decidedTarget = target.name;
        decided = moving;
        return moving;
    }

    /** whether {@code injector} may select {@code vanilla} — unless it selects by method strings
     *  that all exactly name other methods */
    private static boolean mayBeInto(AnnotationNode injector, MethodNode vanilla, MixinPreflight.Context ctx) {
        // An injector with a `target` attribute or without a `method` list may select anything. So
        // may any selector that is not a string, is fuzzy, has no name, or matches the vanilla
        // method.
        if (Annotations.value(injector, "target") != null
                || !(Annotations.value(injector, "method") instanceof List<?> selectors)) {
            return true;
        }
        for (Object selector : selectors) {
            MemberRef ref = selector instanceof String raw ? MemberRef.parse(ctx.resolve(raw)) : null;
            if (ref == null || ref.fuzzy() || ref.name() == null || ref.matchesMethod(vanilla.name, vanilla.desc)) {
                return true;
            }
        }
        return false;
    }

    /** whether {@code injector} applies against {@code target} as it is — every method it selects
     *  has its points `FOUND` ({@link InjectionPoints#pointsIn}) */
    private static boolean appliesWhereItIs(AnnotationNode injector, ClassNode target, MixinPreflight.Context ctx) {
        // Selecting no method counts as not applying. Every selected method's points, under the
        // injector's slices, must be `FOUND`.
        List<MethodNode> methods = PreflightAsm.selectedMethods(injector, target, ctx);
        List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
        List<AnnotationNode> slices = Annotations.list(Annotations.value(injector, "slice"));
        return !methods.isEmpty() && methods.stream().allMatch(
                m -> InjectionPoints.pointsIn(ats, slices, m, ctx) == InjectionPoints.Verdict.FOUND);
    }

    // -- STRUCT-2: the bridge ------------------------------------------------------------------

    /** a vanilla parameter as the replacement gives it — {@code parameter} indexes the
     *  replacement's own parameters, {@code getters} the field-getter calls that turn that
     *  parameter into the value, outermost last (empty when it is the parameter as it is) */
    private record Derived(int parameter, List<MethodInsnNode> getters) {
        /** whether both take the same parameter through getter calls of the same opcode, owner,
         *  name and descriptor */
        boolean alike(Derived other) {
            // Compares call shapes rather than instruction identities, since the two `Derived`
            // come from different call sites.
            if (parameter != other.parameter || getters.size() != other.getters.size()) {
                return false;
            }
            for (int k = 0; k < getters.size(); k++) {
                MethodInsnNode a = getters.get(k), b = other.getters.get(k);
                if (a.getOpcode() != b.getOpcode() || !a.owner.equals(b.owner)
                        || !a.name.equals(b.name) || !a.desc.equals(b.desc)) {
                    return false;
                }
            }
            return true;
        }
    }

    /** how each vanilla parameter is derived from the replacement's parameters, the same at every
     *  call of the replacement, or `null` */
    private List<Derived> derive(Replaced replaced) {
        // Each call pair yields its own derivation, and all must agree parameter by parameter. The
        // first pair only seeds the comparison, and a single call yields its own derivation.
        List<Derived> derived = null;
        for (int k = 0; k < replaced.calls.size(); k++) {
            List<Derived> at = derive(replaced, replaced.vanillaCalls.get(k), replaced.calls.get(k));
            if (at == null) {
                return null;
            }
            if (derived != null) {
                for (int p = 0; p < at.size(); p++) {
                    if (!at.get(p).alike(derived.get(p))) {
                        return null;
                    }
                }
            }
            derived = at;
        }
        return derived;
    }

    /** how each argument of one vanilla call is derived from the arguments of the paired call of
     *  the replacement — both on `this` for an instance method — each of the vanilla parameter's
     *  type or a subtype of it, or `null` */
    private List<Derived> derive(Replaced replaced, MethodInsnNode vanillaCall, MethodInsnNode call) {
        // For an instance method both calls must be on `this`, i.e. their receivers parse to slot
        // 0.
        List<Value> wanted = arguments(replaced.vanillaCaller, vanillaCall);
        List<Value> given = arguments(replaced.caller, call);
        boolean instance = (replaced.vanilla.access & Opcodes.ACC_STATIC) == 0;
        if (wanted == null || given == null
                || (instance && (wanted.get(0).slot() != 0 || given.get(0).slot() != 0))) {
            return null;
        }
        int skip = instance ? 1 : 0;
        Type[] own = Type.getArgumentTypes(replaced.vanilla.desc);
        Type[] params = Type.getArgumentTypes(replaced.method.desc);
        List<Derived> derived = new ArrayList<>();
        for (int k = 0; k < own.length; k++) {
            // The receiver is skipped on both sides, so `Derived.parameter` indexes the
            // replacement's declared parameters, as in `params` below.
            Derived d = derived(wanted.get(k + skip), given.subList(skip, given.size()), replaced.alignment);
            if (d == null) {
                return null;
            }
            // The value's type is that of the parameter, or the return type of the outermost
            // getter. It must equal the vanilla parameter type or be an object subtype of it; e.g.
            // a getter returning `B` passes for a parameter of type `A` when `B` extends `A`.
            Type type = d.getters().isEmpty() ? params[d.parameter()]
                    : Type.getReturnType(d.getters().get(d.getters().size() - 1).desc);
            if (!(type.equals(own[k]) || type.getSort() == Type.OBJECT && own[k].getSort() == Type.OBJECT
                    && isSubtype(type.getInternalName(), own[k].getInternalName()))) {
                return null;
            }
            derived.add(d);
        }
        return derived;
    }

    /** the given argument a vanilla call's {@link Value value} is — directly, or through
     *  field-getter calls over one — under the callers' {@link PatchAlignment alignment} */
    private Derived derived(Value value, List<Value> given, PatchAlignment alignment) {
        // A direct match with one of the given arguments wins first. Otherwise a value that is a
        // field getter call is traced through its receiver. For example, vanilla passing
        // `p.getLevel()`, where `p` matches replacement parameter 0, yields `Derived(0,
        // [getLevel])`.
        for (int j = 0; j < given.size(); j++) {
            if (same(value, given.get(j), alignment)) {
                return new Derived(j, List.of());
            }
        }
        Derived of = value.getter() != null && fieldGetter(value.getter())
                ? derived(value.of(), given, alignment) : null;
        if (of == null) {
            return null;
        }
        // The recursion returns the inner getters first, and this getter is appended, keeping the
        // outermost last as `bridge` replays them.
        List<MethodInsnNode> getters = new ArrayList<>(of.getters());
        getters.add(value.getter());
        return new Derived(of.parameter(), getters);
    }

    /** whether the call resolves to a public instance method whose body is exactly
     *  `ALOAD 0; GETFIELD; xRETURN` */
    private boolean fieldGetter(MethodInsnNode call) {
        PreflightClasses.Code code = declaration(call.owner, call.name, call.desc);
        // The resolved declaration must be public and not static; a missing declaration is not a
        // getter.
        if (code == null || (code.method().access & (Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC)) != Opcodes.ACC_PUBLIC) {
            return false;
        }
        List<AbstractInsnNode> real = new ArrayList<>();
        for (AbstractInsnNode insn : code.method().instructions) {
            // Labels, line numbers and frames have negative opcodes and are dropped before the
            // body's shape is checked.
            if (insn.getOpcode() >= 0) {
                real.add(insn);
            }
        }
        // The return opcode must fit the call's return type, e.g. `IRETURN` for `I` and `ARETURN`
        // for an object.
        return real.size() == 3 && real.get(0) instanceof VarInsnNode self && self.getOpcode() == Opcodes.ALOAD
                && self.var == 0 && real.get(1) instanceof FieldInsnNode field
                && field.getOpcode() == Opcodes.GETFIELD
                && real.get(2).getOpcode() == Type.getReturnType(call.desc).getOpcode(Opcodes.IRETURN);
    }

    /** a symbolic value flowing into a call: a parameter slot that is never stored to, a no-argument
     *  getter call over another value, or the instruction that pushed it with its operands */
    private record Value(int slot, MethodInsnNode getter, Value of, int insn, List<Value> operands) {
        /**
         * With slot and insn both -1, `same` never matches `UNKNOWN` against anything, itself
         * included.
         */
        static final Value UNKNOWN = new Value(-1, null, null, -1, List.of());

        /** a value with no operands */
        Value(int slot, MethodInsnNode getter, Value of, int insn) {
            this(slot, getter, of, insn, List.of());
        }
    }

    /** the arguments of {@code call} — receiver first for an instance call — as {@link Value}
     *  trees, parsed backwards from the call, the last argument first; `null` when the start of
     *  an argument other than the first cannot be found */
    private static List<Value> arguments(MethodNode method, MethodInsnNode call) {
        // The receiver counts as an argument for every call except `INVOKESTATIC`.
        int count = Type.getArgumentTypes(call.desc).length + (call.getOpcode() == Opcodes.INVOKESTATIC ? 0 : 1);
        Value[] values = new Value[count];
        int end = method.instructions.indexOf(call) - 1;
        for (int k = count - 1; k >= 0; k--) {
            Parsed parsed = parse(method, end, 0);
            // Only the first argument may have an unknown start, because no earlier argument has
            // to be found before it.
            if (parsed == null || parsed.start() < 0 && k > 0) {
                return null;
            }
            values[k] = parsed.value();
            end = parsed.start() - 1;
        }
        return List.of(values);
    }

    /** a parsed value and the index its instructions start at, -1 when that is unknown */
    private record Parsed(Value value, int start) {
    }

    /** the value pushed by the instructions ending at {@code end}: a binary operation reads two
     *  operands, a load of a parameter slot is a leaf, a load of a local stored once is what was
     *  stored, a no-argument getter call reads one value, a constant or static field read is a
     *  leaf, anything else is opaque with an unknown start; {@code null} past the start of the
     *  method or beyond four levels deep */
    private static Parsed parse(MethodNode method, int end, int depth) {
        // Pseudo-instructions with negative opcodes are stepped over so that `end` lands on a real
        // instruction.
        while (end >= 0 && method.instructions.get(end).getOpcode() < 0) {
            end--;
        }
        if (end < 0 || depth > 4) {
            return null;
        }
        AbstractInsnNode insn = method.instructions.get(end);
        int op = insn.getOpcode();
        if (op >= Opcodes.IADD && op <= Opcodes.LXOR && (op < Opcodes.INEG || op > Opcodes.DNEG)) {
            // the negations among them take one operand, the rest two
            Parsed right = parse(method, end - 1, depth + 1);
            Parsed left = right == null || right.start() < 0 ? null : parse(method, right.start() - 1, depth + 1);
            if (left == null || left.start() < 0) {
                // operands not found: the operation is opaque
                return new Parsed(new Value(-1, null, null, end, List.of()), -1);
            }
            return new Parsed(new Value(-1, null, null, end, List.of(left.value(), right.value())), left.start());
        }
        if (insn instanceof VarInsnNode load && op >= Opcodes.ILOAD && op <= Opcodes.ALOAD) {
            List<Integer> stores = storesTo(method, load.var);
            // A parameter slot is a leaf only when the method never writes it; once written, its
            // value at this load is unknown.
            if (load.var < OverloadRepairs.firstLocalSlot(method)) {
                return new Parsed(stores.isEmpty() ? new Value(load.var, null, null, -1)
                        : Value.UNKNOWN, end);
            }
            // A local written exactly once is replaced by the value parsed before that store. The
            // load itself is one instruction, so its start is `end` either way.
            Parsed stored = stores.size() == 1 ? parse(method, stores.get(0) - 1, depth + 1) : null;
            return new Parsed(stored == null ? Value.UNKNOWN : stored.value(), end);
        }
        if (insn instanceof MethodInsnNode call && op != Opcodes.INVOKESTATIC && op != Opcodes.INVOKESPECIAL
                && call.desc.startsWith("()") && Type.getReturnType(call.desc) != Type.VOID_TYPE) {
            // The receiver is parsed at the same depth, so a chain of getters does not use up the
            // depth limit.
            Parsed of = parse(method, end - 1, depth);
            return of == null || of.start() < 0 ? new Parsed(new Value(-1, null, null, end, List.of()), -1)
                    : new Parsed(new Value(-1, call, of.value(), -1, List.of()), of.start());
        }
        // Constants from `ACONST_NULL` through `LDC`, and static field reads, are one-instruction
        // leaves with a known start. Anything else is opaque and its start unknown.
        boolean constant = op >= Opcodes.ACONST_NULL && op <= Opcodes.LDC || op == Opcodes.GETSTATIC;
        return new Parsed(new Value(-1, null, null, end, List.of()), constant ? end : -1);
    }

    /** the instruction indexes that write {@code slot} */
    private static List<Integer> storesTo(MethodNode method, int slot) {
        List<Integer> stores = new ArrayList<>();
        for (int i = 0; i < method.instructions.size(); i++) {
            AbstractInsnNode insn = method.instructions.get(i);
            // Both `xSTORE` instructions and `IINC` count as writes to the slot.
            if (insn instanceof VarInsnNode store && store.getOpcode() >= Opcodes.ISTORE
                    && store.getOpcode() <= Opcodes.ASTORE && store.var == slot
                    || insn instanceof IincInsnNode inc && inc.var == slot) {
                stores.add(i);
            }
        }
        return stores;
    }

    /** whether two argument trees of paired calls are the same value — the same slot, the same
     *  getter over the same value, or instructions at {@link PatchAlignment#placeOf aligned places}
     *  whose operands are the same */
    private static boolean same(Value vanilla, Value platform, PatchAlignment alignment) {
        if (vanilla.getter() == null && platform.getter() == null) {
            // When either side is a slot, both must be the same slot; a slot never equals an
            // instruction value.
            if (vanilla.slot() >= 0 || platform.slot() >= 0) {
                return vanilla.slot() == platform.slot();
            }
            // Instruction values match only at aligned places with pairwise-same operands; the
            // constants themselves are not compared, only their positions.
            if (vanilla.insn() < 0 || platform.insn() < 0
                    || alignment.placeOf(vanilla.insn()) != platform.insn()
                    || vanilla.operands().size() != platform.operands().size()) {
                return false;
            }
            for (int k = 0; k < vanilla.operands().size(); k++) {
                if (!same(vanilla.operands().get(k), platform.operands().get(k), alignment)) {
                    return false;
                }
            }
            return true;
        }
        // A getter matches only another getter with the same owner, name and descriptor over a
        // value that is the same in turn.
        return vanilla.getter() != null && platform.getter() != null
                && vanilla.getter().owner.equals(platform.getter().owner)
                && vanilla.getter().name.equals(platform.getter().name)
                && vanilla.getter().desc.equals(platform.getter().desc)
                && same(vanilla.of(), platform.of(), alignment);
    }

    /** the bridge {@code handler} gets: it takes the replacement's parameters, then the handler's
     *  CallbackInfo and trailing shares, derives the vanilla parameters from them, passes those
     *  with the CallbackInfo and shares on to the handler, and carries the handler's sugar and
     *  injector */
    private static MethodNode bridge(String mixin, MethodNode handler, AnnotationNode injector,
            MethodNode method, List<Derived> derived, int shares, String name) {
        Type[] own = Type.getArgumentTypes(handler.desc);
        List<Type> params = new ArrayList<>(List.of(Type.getArgumentTypes(method.desc)));
        // The bridge's parameters are the replacement's, followed by the handler's CallbackInfo
        // and trailing shares.
        params.addAll(List.of(own).subList(own.length - 1 - shares, own.length));
        MethodNode bridge = HandlerBridges.bridgeMethod(handler, name, params, Type.VOID_TYPE);
        int stack = 0, peak = 0;
        // An instance handler is called on `this`, so that receiver is pushed first and counts
        // toward the stack.
        if ((handler.access & Opcodes.ACC_STATIC) == 0) {
            bridge.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            stack++;
        }
        for (int k = 0; k < derived.size(); k++) {
            Derived d = derived.get(k);
            Type from = params.get(d.parameter());
            // Each vanilla parameter is loaded from its replacement slot and then passed through
            // its getters. `peak` tracks the transient height; e.g. a `long` loaded over `this`
            // reaches 3.
            bridge.instructions.add(new VarInsnNode(from.getOpcode(Opcodes.ILOAD),
                    HandlerBridges.slotOf(handler, params, d.parameter())));
            peak = Math.max(peak, stack + from.getSize());
            for (MethodInsnNode getter : d.getters()) {
                bridge.instructions.add(new MethodInsnNode(getter.getOpcode(), getter.owner,
                        getter.name, getter.desc, getter.itf));
                peak = Math.max(peak, stack + Type.getReturnType(getter.desc).getSize());
            }
            // The derived value ends up with the vanilla parameter's type or a subtype of it, so
            // the handler argument's size is what stays on the stack.
            stack += own[k].getSize();
        }
        // `first` is the CallbackInfo's index in `params`. It and the shares after it are all
        // references, hence `ALOAD`.
        int first = params.size() - 1 - shares;
        for (int k = first; k < params.size(); k++) {
            bridge.instructions.add(new VarInsnNode(Opcodes.ALOAD, HandlerBridges.slotOf(handler, params, k)));
        }
        // Parameter annotations move from the handler's trailing parameters to the bridge's, which
        // sit at a different index.
        HandlerBridges.moveSugar(handler, own.length - shares, bridge, params.size() - shares, shares);
        // The maximum stack is the larger of the transient peak and the final height, where +1 is
        // the CallbackInfo and then one slot per share.
        HandlerBridges.callHandler(bridge, mixin, handler, Math.max(stack + 1 + shares, peak));
        HandlerBridges.moveInjector(handler, injector, bridge);
        return bridge;
    }
}

/*
 * Judges statically, from a target method's ASM instruction list, whether mixin injection points
 * can match there, returning FOUND, MISSING or UNKNOWN, where UNKNOWN makes no claim. pointsIn
 * drives it: for each @At it picks the named @Slice, turns that slice into an inclusive index
 * Range through sliceRange and slicePoint, then hands CONSTANT points to constantPointVerdict and
 * every other point to evaluate, which reads the signed result of count. All member matching goes
 * through MemberRef parsing plus hasOpcode and matchesInsn, so changing matching there moves every
 * verdict, slice bound and index list together. Separate entry points judge @Constant handlers,
 * Operation-wrapping handler arity and MixinExtras @Definition imports. No state is shared beyond
 * static constants, and Range.UNEVALUATED is recognised by identity.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Per-point instruction scanner for mixin injection points. */
final class InjectionPoints {
    static final String DEFINITION = "Lcom/llamalad7/mixinextras/expression/Definition;";
    static final String DEFINITIONS = "Lcom/llamalad7/mixinextras/expression/Definitions;";

    /**
     * Sentinel slicePoint returns when a slice bound can't be resolved; being Integer.MIN_VALUE it
     * can never collide with a real instruction index, which is never negative.
     */
    private static final int UNEVALUATED_INDEX = Integer.MIN_VALUE;
    /**
     * Only these four opcodes narrow a FIELD point in hasOpcode; any other opcode value, including
     * the unset -1, leaves every field instruction eligible.
     */
    private static final Set<Integer> FIELD_OPCODES = Set.of(
            Opcodes.GETSTATIC, Opcodes.PUTSTATIC, Opcodes.GETFIELD, Opcodes.PUTFIELD);
    /**
     * Order matters: constantDescription reports the first key in this order that has a value,
     * while constantInsns keeps overwriting and ends with the last one.
     */
    private static final List<String> CONSTANT_VALUES =
            List.of("intValue", "floatValue", "longValue", "doubleValue", "stringValue", "classValue");
    /**
     * Accepts an optional sign, digits with an optional fraction or a leading-dot fraction, an
     * optional exponent and an optional f/F/d/D suffix, so "1.5e3f" or "-.5" pass while "NaN",
     * "Infinity" and hexadecimal floats, which Float.valueOf would also take, are refused.
     */
    private static final Pattern PLAIN_DECIMAL = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?[fFdD]?");
    /** {@link #count} result: matches exist, but how many fall in the slice can't be judged. */
    static final int PRESENT = -2;

    private InjectionPoints() {}

    /**
     * The point name upper-cased with Locale.ROOT so comparison doesn't depend on the default
     * locale's case rules; a missing or non-String value gives the empty string, which matches no
     * point and falls to count's no-claim default.
     */
    static String pointOf(final AnnotationNode at) {
        return Annotations.value(at, "value") instanceof final String v ? v.toUpperCase(Locale.ROOT) : "";
    }

    /** The static {@code ordinal} of an {@code @At}, or {@code -1} when unset. */
    static int ordinalOf(final AnnotationNode at) {
        return Annotations.value(at, "ordinal") instanceof final Integer n ? n : -1;
    }

    /** The {@code opcode} of an {@code @At}, or {@code -1} when unset. */
    static int opcodeOf(final AnnotationNode at) {
        return Annotations.value(at, "opcode") instanceof final Integer n ? n : -1;
    }

    /** The first value a {@code @Constant} condition set names, short-printed; null when none is named
     *  or {@code expandZeroConditions} is set. */
    static String constantDescription(final AnnotationNode constant) {
        // The mere presence of expandZeroConditions, whatever its value, suppresses the
        // description.
        if (Annotations.value(constant, "expandZeroConditions") != null) {
            return null;
        }
        // Type values print as the Java class name plus ".class" (String becomes
        // "java.lang.String.class"), strings are quoted, and numbers use their toString.
        for (final String key : CONSTANT_VALUES) {
            final Object value = Annotations.value(constant, key);
            if (value instanceof final Type type) return type.getClassName() + ".class";
            if (value instanceof final String string) return "\"" + string + "\"";
            if (value != null) return value.toString();
        }
        // Only checked when no typed value is set, so nullValue never overrides a typed constant
        // here.
        return Boolean.TRUE.equals(Annotations.value(constant, "nullValue")) ? "null" : null;
    }

    /** Verdict for a `@Constant`: MISSING when the value never occurs or `ordinal` is past the total,
     *  UNKNOWN when a `slice` is set, else FOUND. */
    static Verdict constantVerdict(final AnnotationNode constant, final MethodNode method) {
        // Counts matches over the whole method; ordinal -1 can never reach the count, so an unset
        // ordinal with at least one match is FOUND.
        final int count = constantInsns(constant, method).size();
        final int ordinal = ordinalOf(constant);
        if (count == 0) return Verdict.MISSING;
        // The slice is not evaluated here, so any slice makes a present constant UNKNOWN even when
        // the ordinal would be within the total.
        if (Annotations.value(constant, "slice") != null) return Verdict.UNKNOWN;
        return ordinal >= count ? Verdict.MISSING : Verdict.FOUND;
    }

    /**
     * Collects every instruction in the method that loads the wanted constant, in instruction
     * order, using the same values constantOf derives.
     */
    static List<AbstractInsnNode> constantInsns(final AnnotationNode constant, final MethodNode method) {
        Object wanted = null;
        // No early exit: if several typed keys are set, the later one in CONSTANT_VALUES order is
        // the one compared.
        for (final String key : CONSTANT_VALUES) {
            final Object value = Annotations.value(constant, key);
            if (value != null) wanted = value;
        }
        final boolean nullValue = Boolean.TRUE.equals(Annotations.value(constant, "nullValue"));
        final List<AbstractInsnNode> found = new ArrayList<>();
        for (final AbstractInsnNode insn : method.instructions) {
            final Object value = constantOf(insn);
            // With nullValue set only ACONST_NULL matches and typed values are ignored; otherwise
            // equality is boxed equals, so Integer 5 never matches Long 5L or Float 5.0f.
            if (nullValue ? insn.getOpcode() == Opcodes.ACONST_NULL : value != null && value.equals(wanted)) {
                found.add(insn);
            }
        }
        return found;
    }

    /** Verdict for a literal-`args` `@At("CONSTANT")` (nullValue | int | long | float | double | String |
     *  Class, plus the ignored `log`). Any arg that can't be decoded, or no decoded value at all, is UNKNOWN;
     *  otherwise the static `ordinal` indexes the matches, and an UNEVALUATED slice makes a within-total
     *  ordinal UNKNOWN. */
    static Verdict constantPointVerdict(final Object args, final int ordinal, final Range range,
                                        final MethodNode method) {
        // Anything but a list of args, or a method without code, gives no claim.
        if (!(args instanceof final List<?> list) || method.instructions == null) return Verdict.UNKNOWN;
        Object wanted = null;
        boolean nullValue = false;
        for (final Object entry : list) {
            if (!(entry instanceof final String arg)) return Verdict.UNKNOWN;
        // Each arg is "key=value"; without '=' the whole arg is the key and the value is empty, so
        // "nullValue" alone parses as false.
        int eq = arg.indexOf('=');
            final String key = eq < 0 ? arg : arg.substring(0, eq);
            final String value = eq < 0 ? "" : arg.substring(eq + 1);
            // A value with surrounding whitespace or none at all is not parsed as a number,
            // turning the key's wanted value null and the verdict UNKNOWN just below.
            final boolean numeric = !value.isEmpty() && value.equals(value.strip());
            try {
                switch (key) {
                    case "nullValue" -> nullValue = Boolean.parseBoolean(value);
                    // Integer.valueOf accepts only decimal text, so "0x10" throws
                    // NumberFormatException and ends in UNKNOWN via the catch.
                    case "intValue" -> wanted = numeric ? Integer.valueOf(value) : null;
                    case "longValue" -> wanted = numeric ? Long.valueOf(value) : null;
                    // Example: "floatValue=2" passes the decimal pattern and gives Float 2.0,
                    // which equals what constantOf returns for FCONST_2.
                    case "floatValue" -> wanted = numeric && plainDecimal(value) ? Float.valueOf(value) : null;
                    case "doubleValue" -> wanted = numeric && plainDecimal(value) ? Double.valueOf(value) : null;
                    case "stringValue" -> wanted = value;
                    // Dotted or slashed class names both become an internal-name object Type,
                    // comparable to LDC class constants and to the CHECKCAST/INSTANCEOF types
                    // constantOf yields.
                    case "classValue" -> wanted = value.isEmpty() ? null
                            : Type.getObjectType(value.replace('.', '/'));
                    // Accepted but ignored; it sets neither wanted nor nullValue.
                    case "log" -> { }
                    default -> { return Verdict.UNKNOWN; }
                }
            } catch (final NumberFormatException e) {
                return Verdict.UNKNOWN;
            }
            // A value that couldn't be decoded leaves nothing to compare against.
            if (wanted == null && !nullValue && !key.equals("log")) return Verdict.UNKNOWN;
        }
        if (wanted == null && !nullValue) return Verdict.UNKNOWN; // nothing positive decoded
        // Matches are counted over the whole method and within the slice range.
        int countInMethod = 0;
        int countInRange = 0;
        // Indexes line up with Range bounds because both come from the same instructions list,
        // labels and frames included.
        for (int i = 0; i < method.instructions.size(); i++) {
            final AbstractInsnNode insn = method.instructions.get(i);
            final Object value = constantOf(insn);
            final boolean match = nullValue ? insn.getOpcode() == Opcodes.ACONST_NULL
                    : value != null && value.equals(wanted);
            if (match) {
                countInMethod++;
                if (i >= range.start() && i <= range.end()) countInRange++;
            }
        }
        // The static ordinal is checked against the whole method first; ordinal -1 never triggers
        // this. Example: matches at 3 and 10 with ordinal 1 pass here, but a range of 5..20 holds
        // one match, so the last line gives MISSING.
        if (countInMethod == 0 || ordinal >= countInMethod) return Verdict.MISSING;
        // Compared by identity with the shared constant that sliceRange returns.
        if (range == Range.UNEVALUATED) return Verdict.UNKNOWN;
        return countInRange == 0 || ordinal >= countInRange ? Verdict.MISSING : Verdict.FOUND;
    }

    /**
     * Gate for floatValue and doubleValue text, so only ordinary decimal notation is decoded and
     * anything else yields UNKNOWN.
     */
    private static boolean plainDecimal(final String value) {
        return PLAIN_DECIMAL.matcher(value).matches();
    }

    /** The constant a pushing instruction loads (or the class a CHECKCAST/INSTANCEOF names), or null. */
    static Object constantOf(final AbstractInsnNode insn) {
        final int op = insn.getOpcode();
        // Class constants cover type checks as well as LDC, so classValue matches CHECKCAST and
        // INSTANCEOF operands.
        if (insn instanceof TypeInsnNode type && (op == Opcodes.CHECKCAST || op == Opcodes.INSTANCEOF)) {
            return Type.getObjectType(type.desc);
        }
        // ICONST_M1 sits one below ICONST_0, so subtracting ICONST_0 gives -1 through 5 as boxed
        // Integers; the other groups box to Long, Float and Double the same way.
        if (op >= Opcodes.ICONST_M1 && op <= Opcodes.ICONST_5) return op - Opcodes.ICONST_0;
        if (op == Opcodes.LCONST_0 || op == Opcodes.LCONST_1) return (long) (op - Opcodes.LCONST_0);
        if (op >= Opcodes.FCONST_0 && op <= Opcodes.FCONST_2) return (float) (op - Opcodes.FCONST_0);
        if (op == Opcodes.DCONST_0 || op == Opcodes.DCONST_1) return (double) (op - Opcodes.DCONST_0);
        // BIPUSH and SIPUSH operands come back as Integer, so a pushed 100 equals intValue 100
        // just like an LDC int would.
        if (insn instanceof final IntInsnNode push && (op == Opcodes.BIPUSH || op == Opcodes.SIPUSH)) return push.operand;
        // Whatever LDC holds is returned as is: Integer, Float, Long, Double, String or Type.
        if (insn instanceof final LdcInsnNode ldc) return ldc.cst;
        return null;
    }

    /** Aggregate verdict for a handler's `@At` list: MISSING if any is missing, else UNKNOWN if any is unknown. */
    static Verdict pointsIn(final List<AnnotationNode> ats, final List<AnnotationNode> slices,
                            final MethodNode method, final MixinPreflight.Context ctx) {
        // Starts at FOUND, so an empty @At list is FOUND.
        Verdict result = Verdict.FOUND;
        for (final AnnotationNode at : ats) {
            final String point = pointOf(at);
            // Returns at once, so later @At entries in the list are never examined and earlier
            // FOUND results are overridden.
            if (point.equals("MIXINEXTRAS:EXPRESSION")) {
                return Verdict.UNKNOWN; // the expression walks the instruction stream, not the fields — no claim
            }
            // A missing or non-String target stays null and is never resolved, which count turns
            // into no claim for member-based points.
            final String rawTarget = Annotations.value(at, "target") instanceof final String t ? t : null;
            final int ordinal = ordinalOf(at);
            final int opcode = opcodeOf(at);
            final AnnotationNode slice = sliceFor(at, slices);
            // No matching slice means the whole method; otherwise the slice may come back as
            // Range.UNEVALUATED, which each verdict treats as unjudged.
            final Range range = slice == null ? Range.ALL : sliceRange(slice, method, ctx);
            final Verdict v = point.equals("CONSTANT")
                    ? constantPointVerdict(Annotations.value(at, "args"), ordinal, range, method)
                    : evaluate(point, rawTarget == null ? null : ctx.resolve(rawTarget), ordinal, opcode, range, method);
            // The first MISSING ends the scan; UNKNOWN is only remembered so a later MISSING can
            // still win.
            if (v == Verdict.MISSING) return Verdict.MISSING;
            if (v == Verdict.UNKNOWN) result = Verdict.UNKNOWN;
        }
        return result;
    }

    /**
     * UNKNOWN is the no-claim answer; only MISSING is a definite negative.
     */
    enum Verdict { FOUND, MISSING, UNKNOWN }

    /** An inclusive instruction-index window. {@link #UNEVALUATED} is an `@At` whose stream can't be judged statically. */
    record Range(int start, int end) {
        /**
         * Spans every possible index, so range checks never exclude anything when no slice
         * applies.
         */
        static final Range ALL = new Range(0, Integer.MAX_VALUE);
        /**
         * Checked with == throughout, so only this shared instance counts as unevaluated; its -1
         * bounds also make the clamped scans in evaluate, accessesLocal and accessesAnyLocal visit
         * no instructions.
         */
        static final Range UNEVALUATED = new Range(-1, -1);
    }

    /** Which `@Slice` the `@At` names — an unset slice id is the empty id. */
    static AnnotationNode sliceFor(final AnnotationNode at, final List<AnnotationNode> slices) {
        // Without declared slices the @At's slice id is irrelevant and the caller uses Range.ALL.
        if (slices.isEmpty()) return null;
        // An @At with no slice value looks for the @Slice whose id is also unset, both reading as
        // the empty string.
        final String id = Annotations.value(at, "slice") instanceof final String wanted ? wanted : "";
        // With duplicate ids the first slice in list order wins; no match gives null and so the
        // whole method.
        return slices.stream()
                .filter(s -> (Annotations.value(s, "id") instanceof final String sliceId ? sliceId : "")
                        .equals(id))
                .findFirst().orElse(null);
    }

    /** Resolves slice `from`/`to` to instruction indices: unset `from` is the method start, unset `to`
     *  the method end, anything else the match of its point + target at its ordinal. When that can't be
     *  resolved, the `@At` is UNEVALUATED. */
    static Range sliceRange(final AnnotationNode slice, final MethodNode method,
                            final MixinPreflight.Context ctx) {
        // Last valid index; -1 for an empty instruction list, which makes an unset to bound
        // smaller than the start and the range UNEVALUATED.
        final int max = method.instructions.size() - 1;
        // An unset from, or one whose point finds no match, both resolve to index 0.
        final int start = slicePoint(annotationOrNull(Annotations.value(slice, "from")), method, ctx, 0, 0);
        if (start == UNEVALUATED_INDEX) return Range.UNEVALUATED;
        // An unset to falls back to the last index, but one that finds no match collapses onto
        // start, giving a single-instruction window.
        final int end = slicePoint(annotationOrNull(Annotations.value(slice, "to")), method, ctx, max, start);
        // A to resolved before the from cannot form a window, so the slice is treated as
        // unjudgeable rather than empty.
        if (end == UNEVALUATED_INDEX || start > end) return Range.UNEVALUATED;
        return new Range(start, end);
    }

    /** The `@At` an {@code @Slice from/to} names; null leaves the supplied default. */
    static AnnotationNode annotationOrNull(final Object value) {
        return value instanceof final AnnotationNode annotation ? annotation : null;
    }

    /**
     * Resolves one slice bound to an instruction index, returning defaultValue when the bound is
     * unset, failValue when a supported point finds no match, and UNEVALUATED_INDEX for anything
     * it cannot judge.
     */
    static int slicePoint(final AnnotationNode at, final MethodNode method,
                          final MixinPreflight.Context ctx, final int defaultValue, final int failValue) {
        if (at == null) return defaultValue;
        final String point = pointOf(at);
        // HEAD is always the first instruction, whatever target or ordinal it carries.
        if (point.equals("HEAD")) return 0;
        // Only member-targeted points are resolved; any other point, such as TAIL or RETURN, makes
        // the whole slice unjudgeable.
        if (!(point.equals("INVOKE") || point.equals("INVOKE_ASSIGN") || point.equals("FIELD")
                || point.equals("NEW"))) return UNEVALUATED_INDEX;
        final String rawTarget = Annotations.value(at, "target") instanceof final String t ? t : null;
        // Targets carrying these selector suffixes, and missing targets, are not resolved here;
        // the returned Integer.MIN_VALUE equals UNEVALUATED_INDEX.
        if (rawTarget == null || rawTarget.contains(":LAST") || rawTarget.contains(":ONE")
                || rawTarget.contains(":FIRST")) return Integer.MIN_VALUE;
        final MemberRef ref = MemberRef.parse(ctx.resolve(rawTarget));
        if (ref.fuzzy()) return Integer.MIN_VALUE;
        final int ordinal = ordinalOf(at);
        final int opcode = opcodeOf(at);
        int seen = 0;
        for (int i = 0; i < method.instructions.size(); i++) {
            final AbstractInsnNode insn = method.instructions.get(i);
            // Same opcode filter and member matching as count and indexes, so bounds agree with
            // how points are counted.
            if (hasOpcode(point, opcode, insn) && matchesInsn(point, ref, insn)) {
                if (ordinal < 0 || seen == ordinal) {
                    // With no ordinal the first match wins; with one, the match at that zero-based
                    // position.
                    if (!point.equals("INVOKE_ASSIGN")) return i;
                    final int node = afterInvoke(method, i, method.instructions.size() - 1);
                    if (node >= 0) return node;
                    // An INVOKE_ASSIGN match with no returned value fails outright when pinned by
                    // ordinal; with no ordinal the scan moves on to a later match.
                    if (ordinal >= 0) return failValue;
                }
                seen++;
            }
        }
        // Also reached for an ordinal beyond the number of matches.
        return failValue;
    }

    /** The instruction after a value-returning invoke, stepping past a store that follows it;
     *  -1 when the instruction is no such invoke. */
    static int afterInvoke(final MethodNode method, final int call, final int last) {
        if (!(method.instructions.get(call) instanceof final MethodInsnNode invoke)
                || Type.getReturnType(invoke.desc).getSort() == Type.VOID) return -1;
        // The next index, clamped so a call in last position points at itself.
        final int node = call < last ? call + 1 : call;
        // Store opcodes are numbered above the loads, so an ISTORE..ASTORE right after the call is
        // skipped. Example: call at 7, ISTORE at 8 gives 9.
        if (method.instructions.get(node) instanceof final VarInsnNode var
                && var.getOpcode() >= Opcodes.ISTORE) return node < last ? node + 1 : node;
        return node;
    }

    /** Verdict for a non-CONSTANT point. LOAD and STORE are MISSING only when the range holds no
     *  access of that kind at all, else UNKNOWN. */
    static Verdict evaluate(final String point, final String target, final int ordinal, final int opcode,
                            final Range range, final MethodNode method) {
        // Member-based and head/return points go through count; only LOAD and STORE are judged by
        // the scan below.
        if (!point.equals("LOAD") && !point.equals("STORE")) {
            final int n = count(point, target, ordinal, opcode, range, method);
            if (n == 0) return Verdict.MISSING;
            // Zero is a definite miss; -1 means no claim and gives UNKNOWN; any positive count or
            // PRESENT (-2) gives FOUND.
            return n <= 0 && n != PRESENT ? Verdict.UNKNOWN : Verdict.FOUND;
        }
        // Local access can't be checked in an unjudged window or a method without code.
        if (range == Range.UNEVALUATED || method.instructions == null) return Verdict.UNKNOWN;
        final boolean load = point.equals("LOAD");
        // Range bounds are clamped to real indexes, so Range.ALL stops at the last instruction.
        final int last = Math.min(range.end(), method.instructions.size() - 1);
        for (int i = Math.max(range.start(), 0); i <= last; i++) {
            final int op = method.instructions.get(i).getOpcode();
            // Any load or store of any local and type counts, so this only proves absence; a found
            // access says nothing about slot, type or ordinal and stays UNKNOWN.
            if (load ? op >= Opcodes.ILOAD && op <= Opcodes.ALOAD : op >= Opcodes.ISTORE && op <= Opcodes.ASTORE) {
                return Verdict.UNKNOWN;
            }
        }
        return Verdict.MISSING;
    }

    /** Whether the range loads (or stores) the given slot with the type's opcode, or the explicit one,
     *  at the given ordinal among such accesses (any when negative). */
    static boolean accessesLocal(final boolean load, final Type type, final int slot, final int opcode,
                                 final int ordinal, final Range range, final MethodNode method) {
        // An explicit positive opcode wins; otherwise Type.getOpcode adapts the base opcode to the
        // type, so a long type with load gives LLOAD and an object type gives ALOAD.
        final int wanted = opcode > 0 ? opcode : type.getOpcode(load ? Opcodes.ILOAD : Opcodes.ISTORE);
        int seen = 0;
        final int last = Math.min(range.end(), method.instructions.size() - 1);
        for (int i = Math.max(range.start(), 0); i <= last; i++) {
            final AbstractInsnNode insn = method.instructions.get(i);
            final boolean match = insn instanceof final VarInsnNode var
                    && var.getOpcode() == wanted && var.var == slot;
            // Post-increment compares the count before this match, so ordinal 0 selects the first
            // matching access; with a negative ordinal any match returns true.
            if (match && (ordinal < 0 || seen++ == ordinal)) return true;
        }
        return false;
    }

    /** Whether the range holds more accesses with the wanted opcode, on any slot, than the ordinal needs. */
    static boolean accessesAnyLocal(final boolean load, final Type type, final int opcode, final int ordinal,
                                    final Range range, final MethodNode method) {
        // Same opcode choice as accessesLocal, but the slot is ignored.
        final int wanted = opcode > 0 ? opcode : type.getOpcode(load ? Opcodes.ILOAD : Opcodes.ISTORE);
        int seen = 0;
        final int last = Math.min(range.end(), method.instructions.size() - 1);
        for (int i = Math.max(range.start(), 0); i <= last; i++) {
            if (method.instructions.get(i) instanceof final VarInsnNode var && var.getOpcode() == wanted) seen++;
        }
        // Needs at least ordinal + 1 accesses; an unset ordinal needs one. Example: ordinal 2 with
        // three ALOADs in range is true, with two false.
        return seen > Math.max(ordinal, 0);
    }

    /** Counts a point's matches: 0 is a definite miss, -1 no claim (unmatchable point, missing or fuzzy
     *  target), and {@link #PRESENT} a match whose slice window can't be judged. A within-total ordinal
     *  is judged against the @Slice range. */
    static int count(final String point, final String target, final int ordinal, final int opcode,
                     final Range range, final MethodNode method) {
        switch (point) {
            case "HEAD":
            case "TAIL":
                // HEAD and TAIL exist in any method with code, so the count is simply one.
                return method.instructions == null || method.instructions.size() == 0 ? 0 : 1;
            case "RETURN":
                if (method.instructions == null || method.instructions.size() == 0) return 0;
                int countInMethod = 0;
                int countInRange = 0;
                for (int i = 0; i < method.instructions.size(); i++) {
                    if (PreflightAsm.isReturn(method.instructions.get(i).getOpcode())) {
                        countInMethod++;
                        if (i >= range.start() && i <= range.end()) countInRange++;
                    }
                }
                if (ordinal < 0) {
                    // Without an ordinal, every return in range counts; no return at all, or none
                    // in a judged range, is a miss, while an unjudged range claims presence alone.
                    return countInMethod == 0 ? 0 : range == Range.UNEVALUATED ? -2 : countInRange;
                }
                // An ordinal past every return in the method is a miss whatever the slice.
                if (countInMethod <= ordinal) return 0;
                if (range == Range.UNEVALUATED) return -2;
                // The ordinal is counted within the slice window. Example: returns at 4, 12, 30
                // with range 10..40 and ordinal 1: two in range, so 1; with ordinal 2 it is 0.
                return countInRange <= ordinal ? 0 : 1;
            case "INVOKE":
            case "INVOKE_ASSIGN":
            case "INVOKE_STRING":
            case "FIELD":
            case "NEW":
                if (target == null) return -1;
                final MemberRef ref = MemberRef.parse(target);
                if (ref.fuzzy()) return -1; // cannot pin a member, no claim
                // These locals are declared under RETURN and share the switch block's scope, so
                // they must be reset here before counting.
                countInMethod = 0;
                countInRange = 0;
                for (int i = 0; i < method.instructions.size(); i++) {
                    final AbstractInsnNode insn = method.instructions.get(i);
                    if (hasOpcode(point, opcode, insn) && matchesInsn(point, ref, insn)) {
                        countInMethod++;
                        if (i >= range.start() && i <= range.end()) countInRange++;
                    }
                }
                if (countInMethod == 0) return 0;
                if (range == Range.UNEVALUATED) return -2; // present, but the slice window can't be judged
                if (countInRange == 0) return 0;
                // A pinned ordinal yields 1 or 0 instead of the count, since only one match is
                // selected.
                if (ordinal >= 0)
                    return countInRange <= ordinal ? 0 : 1; // ordinal counts within a slice window
                // With no ordinal every in-range match is selected, so the positive count is
                // returned.
                return countInRange;
            default:
                return -1; // any other point — no claim
        }
    }

    /** Indices within the range of the matches an `@At` selects: the one at the static ordinal, else
     *  all. Null = no claim (no target, unjudged slice, fuzzy target, point not target-matchable). */
    static List<Integer> indexes(final String point, final String target, final int ordinal, final int opcode,
                                 final Range range, final MethodNode method) {
        // Null rather than an empty list, so callers can tell "no claim" apart from "nothing
        // selected".
        if (target == null || range == Range.UNEVALUATED || method.instructions == null) return null;
        if (!(point.equals("INVOKE") || point.equals("INVOKE_ASSIGN") || point.equals("INVOKE_STRING")
                || point.equals("FIELD") || point.equals("NEW"))) return null;
        final MemberRef ref = MemberRef.parse(target);
        if (ref.fuzzy()) return null;
        final List<Integer> picked = new ArrayList<>();
        int seen = 0;
        // Scans only the clamped window, so the ordinal is counted from the slice start rather
        // than the method start. Example: matches at 4, 9, 15, range 5..20, ordinal 1 picks [15].
        for (int i = Math.max(range.start(), 0); i <= Math.min(range.end(), method.instructions.size() - 1); i++) {
            final AbstractInsnNode insn = method.instructions.get(i);
            if (hasOpcode(point, opcode, insn) && matchesInsn(point, ref, insn)) {
                // With a negative ordinal every in-range match is collected; a too-large ordinal
                // gives an empty list.
                if (ordinal < 0 || seen == ordinal) picked.add(i);
                seen++;
            }
        }
        return picked;
    }

    /** INVOKE/NEW point judged by an Operation-wrapping handler: it receives the wrapped call's own
     *  arguments, so the call site must pass exactly that many values before the Operation. Returns the
     *  mismatch, or null when satisfied, no call sites match, or the point isn't relevant. */
    static String wrappedArityMismatch(final MethodNode handler, final String point, final String target,
                                       final List<MethodNode> methods) {
        // The index of the first Operation parameter is the number of values the handler takes
        // before it; without one the method returns null.
        final Type[] args = Type.getArgumentTypes(handler.desc);
        int taken = -1;
        for (int i = 0; i < args.length; i++) {
            if (args[i].getDescriptor().equals("Lcom/llamalad7/mixinextras/injector/wrapoperation/Operation;")) {
                taken = i;
                break;
            }
        }
        final MemberRef ref = MemberRef.parse(target);
        if (taken < 0 || ref.fuzzy()) return null;
        final Set<Integer> passed = new TreeSet<>();
        for (final MethodNode method : methods) {
            for (final AbstractInsnNode insn : method.instructions) {
                if (!(insn instanceof final MethodInsnNode call)) continue;
                switch (point) {
                    case "INVOKE", "INVOKE_ASSIGN" -> {
                        if (matchesInsn(point, ref, insn)) {
                            // A non-static call also passes its receiver. Example: handler (Foo,
                            // int, Operation) takes 2, and a virtual Foo.bar(I)V passes 1 + 1 = 2,
                            // so it is satisfied.
                            passed.add(Type.getArgumentTypes(call.desc).length
                                    + (call.getOpcode() == Opcodes.INVOKESTATIC ? 0 : 1));
                        }
                    }
                    case "NEW" -> {
                        final String cls = newTarget(ref);
                        if (call.getOpcode() == Opcodes.INVOKESPECIAL && call.name.equals("<init>")
                                && cls != null && cls.equals(call.owner)
                                && (ref.methodDescOr(null) == null || matchesInsn(point, ref, insn))) {
                            // A constructor call's receiver is the new object, so only the
                            // declared arguments count; without a constructor descriptor in the
                            // target every <init> of that class is accepted.
                            passed.add(Type.getArgumentTypes(call.desc).length);
                        }
                    }
                    // Any other point returns null at the first method call seen, so it is never
                    // judged.
                    default -> { return null; }
                }
            }
        }
        // A TreeSet keeps each distinct arity once, sorted, so the message lists e.g. [1, 3]; one
        // matching arity anywhere satisfies the handler.
        if (passed.isEmpty() || passed.contains(taken)) return null;
        return "takes " + taken + " value(s) before its Operation, but the wrapped "
                + (point.equals("NEW") ? "constructor" : "call") + " passes " + passed;
    }

    /** A @Definition-importing handler judged by its imports: FOUND when every import occurs in this
     *  method, MISSING when one demonstrably doesn't, UNKNOWN when there are no imports or no code. */
    static Verdict evaluateExpression(final MethodNode handler, final MethodNode method,
                                      final MixinPreflight.Context ctx) {
        final List<AnnotationNode> definitions = definitions(handler);
        // Without imports or code nothing can be judged; otherwise each import must occur, and the
        // first that doesn't makes the whole expression MISSING.
        if (definitions.isEmpty() || method.instructions == null) return Verdict.UNKNOWN;
        for (final AnnotationNode definition : definitions) {
            if (!definitionOccurs(definition, method, ctx)) return Verdict.MISSING;
        }
        return Verdict.FOUND;
    }

    /** A handler's @Definition imports, flattened to annotation nodes. */
    static List<AnnotationNode> definitions(final MethodNode handler) {
        final List<AnnotationNode> definitions = new ArrayList<>();
        // Direct @Definition annotations are taken as is, and the repeatable container's value
        // list is flattened into the same list.
        for (final AnnotationNode ann : Annotations.all(handler)) {
            if (ann.desc.equals(DEFINITION)) definitions.add(ann);
            else if (ann.desc.equals(DEFINITIONS)) {
                // Annotations.list reads the container's value as a list of @Definition nodes.
                definitions.addAll(Annotations.list(Annotations.value(ann, "value")));
            }
        }
        return definitions;
    }

    /** Every {@code local} import across a handler's @Definition annotations. */
    static List<AnnotationNode> definitionLocals(final MethodNode handler) {
        final List<AnnotationNode> locals = new ArrayList<>();
        for (final AnnotationNode definition : definitions(handler)) {
            locals.addAll(Annotations.list(Annotations.value(definition, "local")));
        }
        return locals;
    }

    /** Whether one @Definition import matches inside the method — OR across its rules. */
    static boolean definitionOccurs(final AnnotationNode definition,
                                    final MethodNode method, final MixinPreflight.Context ctx) {
        // Snapshot of the instructions so the rule checks below can stream over them repeatedly.
        final List<AbstractInsnNode> insns = List.of(method.instructions.toArray());
        boolean judged = false;
        for (final AnnotationNode local : Annotations.list(Annotations.value(definition, "local"))) {
            // Any local that can't be judged makes the whole definition count as present, since an
            // unjudged rule must not produce MISSING.
            final Boolean declared = namedLocalDeclared(local, method);
            if (declared == null) return true; // not judged
            judged = true;
            if (declared) return true;
        }
        // Each type rule succeeds if any instruction references the type; primitive or non-Type
        // entries can't be judged and count as present.
        if (Annotations.value(definition, "type") instanceof final List<?> types) for (final Object o : types) {
            if (!(o instanceof final Type type) || type.getSort() != Type.OBJECT
                    && type.getSort() != Type.ARRAY) return true;
            judged = true;
            if (insns.stream().anyMatch(insn -> references(insn, type))) return true;
        }
        for (final String kind : List.of("method", "field")) {
            if (Annotations.value(definition, kind) instanceof final List<?> refs) for (final Object o : refs) {
                // Non-String entries are skipped without marking the definition judged.
                if (!(o instanceof final String raw)) continue;
                final MemberRef ref = MemberRef.parse(ctx.resolve(raw));
                // Fuzzy or nameless references can't pin a member, so the definition is taken as
                // present.
                if (ref.fuzzy() || ref.name() == null) return true;
                judged = true;
                final String point = kind.equals("method") ? "INVOKE" : "FIELD";
                // Method imports also match when an invokedynamic carries a handle to the method,
                // as method references and lambdas do.
                if (insns.stream().anyMatch(insn -> matchesInsn(point, ref, insn)
                        || point.equals("INVOKE") && referencesHandle(insn, ref))) return true;
            }
        }
        // True when no rule could be judged at all; false only when judged rules exist and none of
        // them matched.
        return !judged;
    }

    /** Whether a name+type @Local names a variable in the method's LocalVariableTable;
     *  null = not judged (argsOnly, index, ordinal, no type or names, or no table). */
    static Boolean namedLocalDeclared(final AnnotationNode local, final MethodNode method) {
        // Only a plain name+type @Local is judged; argsOnly, index, ordinal, a missing type or an
        // empty name list leave it unjudged.
        if (Boolean.TRUE.equals(Annotations.value(local, "argsOnly"))
                || Annotations.value(local, "index") != null
                || Annotations.value(local, "ordinal") != null
                || !(Annotations.value(local, "type") instanceof final Type type)
                || !(Annotations.value(local, "name") instanceof final List<?> names) || names.isEmpty()) return null;
        // The LocalVariableTable exists only when the class was compiled with debug information,
        // so its absence says nothing about the variable.
        if (method.localVariables == null || method.localVariables.isEmpty()) return null;
        // Needs one table entry whose name is among the listed names and whose descriptor equals
        // the type's exactly, so an int local needs descriptor "I".
        return method.localVariables.stream().anyMatch(lv ->
                names.contains(lv.name) && lv.desc.equals(type.getDescriptor()));
    }

    /** An invokedynamic whose bootstrap arguments carry a handle to the referenced method. */
    static boolean referencesHandle(final AbstractInsnNode insn, final MemberRef ref) {
        if (!(insn instanceof final InvokeDynamicInsnNode indy)) return false;
        // Only the handle's name and descriptor go to matchesMethod; its owner is not compared.
        for (final Object arg : indy.bsmArgs) {
            if (arg instanceof final Handle h && ref.matchesMethod(h.getName(), h.getDesc())) return true;
        }
        return false;
    }

    /**
     * Whether an instruction mentions a type: by internal name for type instructions, or by its
     * descriptor appearing anywhere in a member descriptor.
     */
    static boolean references(final AbstractInsnNode insn, final Type type) {
        final String internal = type.getInternalName();
        final String desc = type.getDescriptor();
        // Covers NEW, ANEWARRAY, CHECKCAST and INSTANCEOF; for array types the internal name is
        // the array descriptor itself.
        if (insn instanceof final TypeInsnNode t) return t.desc.equals(internal);
        // Descriptor containment is a substring test, so "Lfoo/Bar;" is also found inside
        // "[Lfoo/Bar;" and inside any argument or return position.
        if (insn instanceof final MethodInsnNode m) return m.owner.equals(internal) || m.desc.contains(desc);
        if (insn instanceof final FieldInsnNode f) return f.owner.equals(internal) || f.desc.contains(desc);
        if (insn instanceof final InvokeDynamicInsnNode d) return d.desc.contains(desc);
        // Matches an LDC class literal of the type.
        if (insn instanceof final LdcInsnNode l) return type.equals(l.cst);
        return false;
    }

    /**
     * Only a FIELD point with one of the four field opcodes narrows matches, e.g. GETFIELD then
     * matches only GETFIELD; every other point, or an unset opcode, accepts any instruction.
     */
    static boolean hasOpcode(final String point, final int opcode, final AbstractInsnNode insn) {
        return !point.equals("FIELD") || !FIELD_OPCODES.contains(opcode) || insn.getOpcode() == opcode;
    }

    static boolean matchesInsn(final String point, final MemberRef ref, final AbstractInsnNode insn) {
        switch (point) {
            case "INVOKE", "INVOKE_ASSIGN", "INVOKE_STRING" -> {
                if (!(insn instanceof final MethodInsnNode m)) return false;
                // A reference without an owner matches calls on any owner; name and descriptor
                // checks are delegated to MemberRef.matchesMethod.
                return (ref.owner() == null || ref.owner().equals(m.owner))
                        && ref.matchesMethod(m.name, m.desc);
            }
            case "FIELD" -> {
                if (!(insn instanceof final FieldInsnNode f)) return false;
                // A field needs a name; owner and descriptor narrow the match only when given.
                return (ref.owner() == null || ref.owner().equals(f.owner))
                        && ref.name() != null && ref.name().equals(f.name)
                        && (ref.desc() == null || ref.desc().equals(f.desc));
            }
            case "NEW" -> {
                final String cls = newTarget(ref);
                final String ctorDesc = ref.methodDescOr(null);
                if (ctorDesc != null) {
                    // A constructor target's descriptor returns the created type, while <init>
                    // returns void, so "(I)Lfoo/Bar;" becomes "(I)V" for comparison; with a
                    // descriptor the match is the <init> call, not the NEW instruction.
                    final String initDesc = ctorDesc.substring(0, ctorDesc.indexOf(')') + 1) + "V";
                    return insn instanceof final MethodInsnNode m && m.getOpcode() == Opcodes.INVOKESPECIAL
                            && m.name.equals("<init>") && m.desc.equals(initDesc)
                            && (cls == null || cls.equals(m.owner));
                }
                // Without a constructor descriptor the NEW instruction itself matches, on any
                // class when none is named.
                if (insn instanceof final TypeInsnNode t && t.getOpcode() == Opcodes.NEW) {
                    return cls == null || cls.equals(t.desc);
                }
                return false;
            }
            default -> { return false; }
        }
    }

    /** The class a NEW-point target names: a bare class target when unmemberred, else the constructor's return. */
    static String newTarget(final MemberRef ref) {
        // An owner with no member name is a bare class target.
        if (ref.owner() != null && ref.name() == null) return ref.owner();
        final String ctorDesc = ref.methodDescOr(null);
        if (ctorDesc != null) {
            // Example: "(I)Lfoo/Bar;" gives "foo/Bar"; a non-object return such as an array gives
            // null, which matchesInsn treats as any class.
            final Type ret = Type.getReturnType(ctorDesc);
            return ret.getSort() == Type.OBJECT ? ret.getInternalName() : null;
        }
        // A name without an owner is read as the class itself.
        if (ref.name() != null && ref.owner() == null) return ref.name(); // bare class name
        return ref.owner();
    }
}

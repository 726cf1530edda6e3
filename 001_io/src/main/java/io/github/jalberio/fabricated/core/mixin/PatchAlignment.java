/*
 * Maps each instruction of a vanilla method to its counterpart in a patched copy.
 * Pseudo-instructions with opcode -1 are dropped, the rest are turned into tokens, and match runs
 * once forward and once over the reversed tokens. An instruction counts as placed only when both
 * passes give the same patched index. The `of` method translates token positions back to indexes
 * in the full instruction lists, and the query methods answer in those indexes. placeOf,
 * replacementOf and uncertainRegion let a caller find where an unmatched instruction's replacement
 * lies between its nearest agreed neighbours.
 */
package io.github.jalberio.fabricated.core.mixin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.Handle;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * An alignment of a vanilla method's instructions with a patched version of
 * it.
 *
 * <p>The instructions are tokenized and matched by a longest common
 * subsequence, once from the front and once from the back; an instruction is
 * placed only where both matches agree. Pairs whose differing middle is too
 * large to solve are not aligned at all.
 */
final class PatchAlignment {
    /** Place of an instruction the front and back matches disagree on. */
    static final int UNCERTAIN = -2;

    /** Table cells above which the pair is refused rather than solved. */
    private static final long MAX_CELLS = 4_000_000;

    /**
     * Indexed by full vanilla instruction index, pseudo-instructions included; holds the patched
     * index from the forward pass, or -1.
     */
    private final int[] fromFront;
    /**
     * Same as fromFront, but from the pass over reversed tokens.
     */
    private final int[] fromBack;
    /**
     * Count of all patched instructions, pseudo ones included; it is the exclusive upper bound of
     * regions that run to the method's end.
     */
    private final int patchedSize;

    private PatchAlignment(int[] fromFront, int[] fromBack, int patchedSize) {
        this.fromFront = fromFront;
        this.fromBack = fromBack;
        this.patchedSize = patchedSize;
    }

    /** The two-sided alignment of one method, or null when it is too large to solve. */
    static PatchAlignment of(MethodNode vanilla, MethodNode patched) {
        // Maps each token position to its index in the full instruction list.
        int[] vanillaReal = realInstructions(vanilla);
        int[] patchedReal = realInstructions(patched);
        String[] a = tokens(vanilla, vanillaReal);
        String[] b = tokens(patched, patchedReal);
        int[] front = match(a, b);
        int[] back = match(reversed(a), reversed(b));
        // If either pass is too large, the whole method is refused rather than aligned
        // one-sidedly.
        if (front == null || back == null) {
            return null;
        }
        // Pseudo-instructions are never tokens, so they keep -1 in both arrays.
        int[] fromFront = new int[vanilla.instructions.size()];
        int[] fromBack = new int[vanilla.instructions.size()];
        Arrays.fill(fromFront, -1);
        Arrays.fill(fromBack, -1);
        for (int k = 0; k < a.length; k++) {
            if (front[k] >= 0) {
                fromFront[vanillaReal[k]] = patchedReal[front[k]];
            }
            // The backward pass indexed a reversed array: token k sits at a.length-1-k there, and
            // its match r maps back to b.length-1-r. For example, with 5 vanilla and 4 patched
            // tokens, k = 1 reads back[3], and r = 0 gives patched token 3.
            int r = back[a.length - 1 - k];
            if (r >= 0) {
                fromBack[vanillaReal[k]] = patchedReal[b.length - 1 - r];
            }
        }
        return new PatchAlignment(fromFront, fromBack, patched.instructions.size());
    }

    /**
     * The two-sided alignment of two instruction token sequences: for each
     * token of {@code a} its index in {@code b}, -1 or {@link #UNCERTAIN};
     * null only past {@link #MAX_CELLS}.
     */
    static int[] places(String[] a, String[] b) {
        int[] front = match(a, b);
        int[] back = match(reversed(a), reversed(b));
        if (front == null || back == null) {
            return null;
        }
        int[] places = new int[a.length];
        for (int k = 0; k < a.length; k++) {
            int r = back[a.length - 1 - k];
            // Unlike `of`, this result stays in token positions rather than full instruction
            // indexes.
            int fromBack = r >= 0 ? b.length - 1 - r : -1;
            // Both passes giving -1 leaves -1, because the values are equal; a one-sided or
            // differing match, such as 3 forward and -1 backward, becomes UNCERTAIN.
            places[k] = front[k] == fromBack ? front[k] : UNCERTAIN;
        }
        return places;
    }

    /** A method's tokenized code, one instruction per line - what {@link #places} aligns on. */
    static String code(MethodNode method) {
        StringBuilder code = new StringBuilder();
        for (AbstractInsnNode insn : method.instructions) {
            // Uses the same opcode filter as realInstructions, so line k of the result is token k.
            if (insn.getOpcode() >= 0) {
                code.append(token(insn)).append('\n');
            }
        }
        return code.toString();
    }

    /**
     * The patched index both matches give a vanilla instruction, -1 when
     * neither places it, or {@link #UNCERTAIN} when they disagree.
     */
    int placeOf(int vanillaIndex) {
        // Both passes giving -1 yields -1; pseudo-instructions always get -1.
        return fromFront[vanillaIndex] == fromBack[vanillaIndex] ? fromFront[vanillaIndex] : UNCERTAIN;
    }

    /** Whether both matches place this vanilla instruction somewhere in the patched method. */
    boolean placedByBoth(int vanillaIndex) {
        // Unlike placeOf, this is true even when the two passes give different indexes.
        return fromFront[vanillaIndex] >= 0 && fromBack[vanillaIndex] >= 0;
    }

    /** The patched indexes some vanilla instruction is placed at by both matches. */
    Set<Integer> vanillaPlaces() {
        Set<Integer> places = new HashSet<>();
        for (int i = 0; i < fromFront.length; i++) {
            if (placeOf(i) >= 0) {
                places.add(placeOf(i));
            }
        }
        return places;
    }

    /** Whether either match places a vanilla instruction at the given patched index. */
    boolean mayPlace(int vanillaIndex, int patchedIndex) {
        return fromFront[vanillaIndex] == patchedIndex || fromBack[vanillaIndex] == patchedIndex;
    }

    /**
     * The patched range an unplaced vanilla instruction was replaced by, as
     * both matches bound it, or null when the instruction is placed or the
     * bounds do not overlap.
     */
    int[] replacementOf(int vanillaIndex) {
        // An UNCERTAIN instruction also returns null; only one that neither pass placed has a
        // replacement.
        if (placeOf(vanillaIndex) != -1) {
            return null;
        }
        // Each pass bounds the gap separately, and the result is the overlap. For example, bounds
        // [4,7) and [5,9) give [5,7). The range is half-open, so from == to means the instruction
        // was removed with nothing in its place.
        int[] front = between(fromFront, vanillaIndex);
        int[] back = between(fromBack, vanillaIndex);
        if (front == null || back == null) {
            return null;
        }
        int from = Math.max(front[0], back[0]);
        int to = Math.min(front[1], back[1]);
        return from <= to ? new int[] {from, to} : null;
    }

    /**
     * The region an unplaced vanilla instruction sits in, bounded by the
     * nearest instructions both matches place on either side.
     *
     * @return {@code {vanillaFrom, vanillaTo, patchedFrom, patchedTo}}, or null
     *         when the instruction is placed or the patched bounds cross
     */
    int[] uncertainRegion(int vanillaIndex) {
        if (placeOf(vanillaIndex) != -1) {
            return null;
        }
        // With no agreed neighbour before the instruction, the region starts at the beginning of
        // both methods.
        int vanillaFrom = 0, patchedFrom = 0;
        for (int i = vanillaIndex - 1; i >= 0; i--) {
            // Only placements both passes agree on bound the region, so uncertain neighbours are
            // absorbed into it.
            if (placeOf(i) >= 0) { vanillaFrom = i + 1; patchedFrom = placeOf(i) + 1; break; }
        }
        // With no agreed neighbour after, the region runs to the end of both methods; the bounds
        // are exclusive.
        int vanillaTo = fromFront.length, patchedTo = patchedSize;
        for (int i = vanillaIndex + 1; i < fromFront.length; i++) {
            if (placeOf(i) >= 0) { vanillaTo = i; patchedTo = placeOf(i); break; }
        }
        return patchedFrom <= patchedTo
                ? new int[] {vanillaFrom, vanillaTo, patchedFrom, patchedTo} : null;
    }

    /** The patched range between the matches nearest a vanilla index on either side, or null when the bounds cross. */
    private int[] between(int[] places, int vanillaIndex) {
        // Like uncertainRegion, but trusting a single pass, so neighbours the other pass disagrees
        // on still bound the range.
        int from = 0;
        for (int i = vanillaIndex - 1; i >= 0; i--) {
            if (places[i] >= 0) { from = places[i] + 1; break; }
        }
        int to = patchedSize;
        for (int i = vanillaIndex + 1; i < places.length; i++) {
            if (places[i] >= 0) { to = places[i]; break; }
        }
        return from <= to ? new int[] {from, to} : null;
    }

    /**
     * For each index of {@code a}, the index in {@code b} a longest common
     * subsequence matches it to, or -1; null when the differing middle
     * exceeds {@link #MAX_CELLS}.
     */
    private static int[] match(String[] a, String[] b) {
        int[] match = new int[a.length];
        Arrays.fill(match, -1);
        int start = 0;
        // The common prefix is matched directly, index for index.
        while (start < a.length && start < b.length && a[start].equals(b[start])) {
            match[start] = start;
            start++;
        }
        int endA = a.length, endB = b.length;
        // The common suffix is trimmed from the back, so only the differing middle goes into the
        // table.
        while (endA > start && endB > start && a[endA - 1].equals(b[endB - 1])) {
            endA--;
            endB--;
            match[endA] = endB;
        }
        int n = endA - start;
        int m = endB - start;
        // The long product avoids int overflow. For example, if 900 leading and 80 trailing tokens
        // match, 1000 against 1010 tokens leaves a 20 × 30 = 600-cell table.
        if ((long) n * m > MAX_CELLS) {
            return null;
        }
        if (n == 0 || m == 0) {
            return match;
        }
        int[][] lcs = new int[n + 1][m + 1];
        // lcs[i][j] is the length of the longest common subsequence of the remaining middles from
        // i and j; row n and column m stay 0.
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                lcs[i][j] = a[start + i].equals(b[start + j])
                        ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        int i = 0;
        int j = 0;
        while (i < n && j < m) {
            // A pair is taken only when it lies on an optimal path, not merely because the tokens
            // are equal.
            if (a[start + i].equals(b[start + j]) && lcs[i][j] == lcs[i + 1][j + 1] + 1) {
                match[start + i] = start + j;
                i++;
                j++;
            } else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
                i++;
            } else {
                j++;
            }
        }
        return match;
    }

    private static String[] reversed(String[] tokens) {
        String[] reversed = new String[tokens.length];
        for (int k = 0; k < tokens.length; k++) {
            reversed[k] = tokens[tokens.length - 1 - k];
        }
        return reversed;
    }

    private static int[] realInstructions(MethodNode method) {
        // Labels, line numbers and frames have opcode -1 and are left out.
        int[] real = new int[method.instructions.size()];
        int count = 0;
        for (int i = 0; i < method.instructions.size(); i++) {
            if (method.instructions.get(i).getOpcode() >= 0) {
                real[count++] = i;
            }
        }
        return Arrays.copyOf(real, count);
    }

    private static String[] tokens(MethodNode method, int[] real) {
        String[] tokens = new String[real.length];
        for (int k = 0; k < real.length; k++) {
            tokens[k] = token(method.instructions.get(real[k]));
        }
        return tokens;
    }

    /** An instruction's identity for alignment: operation plus the operand that distinguishes one line from another. */
    static String token(AbstractInsnNode insn) {
        // Operands not handled below, such as local slots, jump targets and iinc amounts, are
        // ignored; for example, loads from different slots give the same token.
        String op = Integer.toString(insn.getOpcode());
        if (insn instanceof MethodInsnNode m) {
            return op + " " + m.owner + "." + m.name + m.desc;
        }
        if (insn instanceof FieldInsnNode f) {
            return op + " " + f.owner + "." + f.name + ":" + f.desc;
        }
        if (insn instanceof TypeInsnNode t) {
            return op + " " + t.desc;
        }
        if (insn instanceof LdcInsnNode l) {
            // The constant's class name keeps equal-looking values of different types apart, such
            // as an int 1 and a long 1.
            return op + " " + l.cst.getClass().getSimpleName() + ":" + l.cst;
        }
        if (insn instanceof IntInsnNode i) {
            return op + " " + i.operand;
        }
        if (insn instanceof InvokeDynamicInsnNode d) {
            // Bootstrap arguments are not part of the token, only the name, descriptor and
            // bootstrap method.
            return op + " " + d.name + d.desc + " " + handle(d.bsm);
        }
        if (insn instanceof MultiANewArrayInsnNode a) {
            return op + " " + a.desc + " " + a.dims;
        }
        if (insn instanceof TableSwitchInsnNode s) {
            // Switch tokens ignore their target labels.
            return op + " " + s.min + ".." + s.max;
        }
        if (insn instanceof LookupSwitchInsnNode lookup) {
            return op + " " + lookup.keys;
        }
        return op;
    }

    /**
     * Owner, name and descriptor only; the handle's kind is left out.
     */
    private static String handle(Handle h) {
        return h.getOwner() + "." + h.getName() + h.getDesc();
    }

}

/*
 * Answers, per instruction index, whether one local slot holds exactly a given type, by running a
 * forward worklist analysis over the method's control-flow graph. flow builds successor and
 * exception-handler index lists once per method. held pushes a value category for the slot through
 * them, treating stores to the slot and to its wide neighbours as changes. entries then walks the
 * instructions in list order and turns those categories into IS, NOT or MAYBE bytes. typeAt caches
 * each slot-and-type result, and answers MAYBE whenever verifier types are unavailable or the
 * method uses JSR or RET.
 */
package io.github.jalberio.fabricated.core.mixin;

import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.ASTORE;
import static org.objectweb.asm.Opcodes.ATHROW;
import static org.objectweb.asm.Opcodes.DSTORE;
import static org.objectweb.asm.Opcodes.FSTORE;
import static org.objectweb.asm.Opcodes.GOTO;
import static org.objectweb.asm.Opcodes.IRETURN;
import static org.objectweb.asm.Opcodes.ISTORE;
import static org.objectweb.asm.Opcodes.JSR;
import static org.objectweb.asm.Opcodes.LSTORE;
import static org.objectweb.asm.Opcodes.RET;
import static org.objectweb.asm.Opcodes.RETURN;

import io.github.jalberio.fabricated.core.bytecode.ClassIndex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Per-slot data flow over a method's instructions that tells, at each instruction, whether
 * a local variable slot holds exactly a given type, something else, or possibly either.
 */
final class GeneratedLocals {
    /**
     * Answers returned by typeAt; MAYBE is the fallback whenever the analysis cannot decide.
     */
    static final byte NOT = 0, IS = 1, MAYBE = 2;
    /** Categories of values seen in a method slot. */
    private static final int UNREACHED = 0, UNSET = 1, EXACT = 2, UNSURE = 3, OTHER = 4,
                             NULL = 5, INT = 6, FLOAT = 7, LONG = 8, DOUBLE = 9, VAGUE = 10;
    final MethodNode method;
    final String owner;
    /**
     * Looks up class info by internal name; it is handed on to MixinPreflight for the verifier and
     * subtype checks.
     */
    final Function<String, ClassIndex.ClassInfo> hierarchy;
    /**
     * When false, typeAt answers MAYBE for every query without analysing anything.
     */
    final boolean typed;
    /**
     * Cache of answers keyed by slot number followed by type descriptor, e.g.
     * "3Ljava/lang/String;", holding one byte per instruction index.
     */
    private final Map<String, byte[]> entries = new HashMap<>();
    /**
     * Per instruction index, the indices control can pass to next and the handler indices whose
     * try range covers it; built lazily by flow and left null if flow gives up.
     */
    private List<List<Integer>> successors, handlers;
    /**
     * Cleared by flow on JSR or RET, so the graph is never rebuilt and every later answer becomes
     * MAYBE.
     */
    private boolean followed = true;
    GeneratedLocals(ClassNode owner, MethodNode method,
                    Function<String, ClassIndex.ClassInfo> hierarchy) {
        this.method = method;
        this.owner = owner.name;
        this.hierarchy = hierarchy;
        this.typed = MixinPreflight.verifierTypes(owner, method, hierarchy);
    }
    /**
     * Whether the given slot holds exactly the given type at the instruction with the given
     * index: IS, NOT or MAYBE when it cannot be told.
     */
    byte typeAt(Type type, int slot, int index) {
        if (!typed) return MAYBE;
        // computeIfAbsent stores nothing for a null result (no graph or no instructions), so those
        // keys are recomputed on each call.
        byte[] types = entries.computeIfAbsent(slot + type.getDescriptor(),
                ignored -> entries(type, slot));
        return types == null ? MAYBE : types[index];
    }
    /**
     * Walks instruction indices in list order, not along the flow graph; entry is the answer
     * carried forward and lastKnown the last answer from a category other than UNSET, which UNSET
     * and VAGUE fall back on.
     */
    private byte[] entries(Type type, int slot) {
        int[] held = held(type, slot);
        if (held == null) return null;
        InsnList insns = method.instructions;
        byte[] types = new byte[held.length];
        byte entry = MAYBE;
        byte lastKnown = NOT;
        int before = -1;
        for (int i = 0; i < held.length; i++) {
            int now = held[i];
            // Unreached instructions, such as dead code, repeat the carried answer.
            if (now == UNREACHED) {
                types[i] = entry;
                continue;
            }
            byte kind = switch (now) {
                case EXACT -> IS;
                case UNSET -> lastKnown;
                case UNSURE -> MAYBE;
                case OTHER, INT, FLOAT, LONG, DOUBLE -> NOT;
                case VAGUE -> lastKnown == NOT ? NOT : MAYBE;
                default -> NOT;
            };
            if (now != UNSET) lastKnown = kind;
            // A repeated category normally keeps the carried answer; for UNSURE, OTHER and VAGUE
            // the answer drops to MAYBE if the new kind disagrees with it.
            boolean same = before == now && now != UNSURE && now != OTHER && now != VAGUE;
            if (same) types[i] = entry;
            else if (before == now) {
                entry = entry == kind ? entry : MAYBE;
                types[i] = entry;
            } else {
                // On a change of category a label shows the new answer at once, while any other
                // instruction still reports the old one. Example: EXACT, EXACT, OTHER at three
                // non-label instructions gives MAYBE, IS, IS, with NOT carried onward.
                types[i] = insns.get(i) instanceof LabelNode ? kind : entry;
                entry = kind;
            }
            before = now;
        }
        return types;
    }
    /**
     * Category of the slot on entry to each instruction, iterated to a fixed point with a worklist
     * from index 0; null when flow gave up or the method has no instructions.
     */
    private int[] held(Type type, int slot) {
        InsnList insns = method.instructions;
        int size = insns.size();
        // The graph is built once and shared by every slot and type queried.
        if (successors == null && followed) flow();
        if (!followed || size == 0) return null;
        boolean isStatic = (method.access & ACC_STATIC) != 0;
        // The receiver takes slot 0 of instance methods and arguments follow, long and double
        // taking two slots. Example: for an instance method (JI)V, slot 1 starts LONG, slot 3
        // starts INT and slot 2 stays UNSET.
        int argSlots = isStatic ? 0 : 1, initial = !isStatic && slot == 0
                ? of(Type.getObjectType(owner), type) : UNSET;
        for (Type arg : Type.getArgumentTypes(method.desc)) {
            if (argSlots == slot) initial = of(arg, type);
            argSlots += arg.getSize();
        }
        Map<AbstractInsnNode, String> caught = MixinPreflight.catchTypes(method);
        int[] held = new int[size];
        held[0] = initial;
        ArrayDeque<Integer> queue = new ArrayDeque<>(List.of(0));
        while (!queue.isEmpty()) {
            int i = queue.poll(), in = held[i], out = in;
            // The state before the instruction flows to every covering handler, since an exception
            // can arise before the instruction's own store takes effect.
            for (int handler : handlers.get(i)) merge(held, handler, in, queue);
            // ISTORE through ASTORE are the five store opcodes; IINC needs no case because it
            // leaves an int slot an int.
            if (insns.get(i) instanceof VarInsnNode var && var.getOpcode() >= ISTORE
                    && var.getOpcode() <= ASTORE) {
                boolean wide = var.getOpcode() == LSTORE || var.getOpcode() == DSTORE;
                if (var.var == slot) {
                    out = switch (var.getOpcode()) {
                        case ISTORE -> INT;
                        case LSTORE -> LONG;
                        case FSTORE -> FLOAT;
                        case DSTORE -> DOUBLE;
                        default -> {
                            // For ASTORE the reference type comes from flowType: an unknown type
                            // gives UNSURE and a VOID sort is recorded as NULL.
                            Type stored = MixinPreflight.flowType(method, i, owner, isStatic,
                                    argSlots, caught);
                            yield stored == null ? UNSURE : stored.getSort() == Type.VOID
                                    ? NULL : of(stored, type);
                        }
                    };
                } else if (var.var == slot - 1 && wide || var.var == slot + 1
                        && (in == LONG || in == DOUBLE)) {
                    out = UNSET;
                }
            }
            for (int next : successors.get(i)) merge(held, next, out, queue);
        }
        return held;
    }
    /**
     * Primitives map by kind; references are EXACT when equal to the queried type, UNSURE when
     * MixinPreflight.mayBeTyped allows it, and OTHER otherwise.
     */
    private int of(Type value, Type type) {
        return switch (value.getSort()) {
            case Type.INT -> INT;
            case Type.FLOAT -> FLOAT;
            case Type.LONG -> LONG;
            case Type.DOUBLE -> DOUBLE;
            case Type.ARRAY, Type.OBJECT ->
                value.equals(type) ? EXACT : MixinPreflight.mayBeTyped(value, type, hierarchy)
                    ? UNSURE : OTHER;
            default -> INT; // boolean, byte, char and short are all int-width.
        };
    }
    /**
     * Joins a category into index at and re-queues it only on change. UNREACHED yields to
     * anything, then UNSET absorbs everything, then VAGUE. Two reference categories keep the
     * non-NULL one or become UNSURE (EXACT with OTHER gives UNSURE). A primitive meeting a
     * different category gives UNSET, or VAGUE when NULL is involved (NULL with INT).
     */
    private static void merge(int[] held, int at, int value, ArrayDeque<Integer> queue) {
        int before = held[at], merged;
        if (before == UNREACHED || before == value) merged = value;
        else if (before == UNSET || value == UNSET) merged = UNSET;
        else if (before == VAGUE || value == VAGUE) merged = VAGUE;
        else if (before < INT && value < INT) merged = before == NULL ? value : value == NULL
                ? before : UNSURE;
        else merged = before != NULL && value != NULL ? UNSET : VAGUE;
        if (merged != before) {
            held[at] = merged;
            queue.add(at);
        }
    }
    /**
     * Pseudo-instructions such as labels and frames fall through to the next index like ordinary
     * ones.
     */
    private void flow() {
        InsnList insns = method.instructions;
        int size = insns.size();
        List<List<Integer>> successorLists = new ArrayList<>(size);
        List<List<Integer>> handlerLists = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            AbstractInsnNode insn = insns.get(i);
            List<Integer> to = new ArrayList<>(2);
            int op = insn.getOpcode();
            // Subroutines are not modelled, so the whole method is given up on.
            if (op == JSR || op == RET) {
                followed = false;
                return;
            }
            if (insn instanceof JumpInsnNode jump) {
                to.add(insns.indexOf(jump.label));
                // Conditional jumps also fall through; GOTO does not.
                if (op != GOTO && i + 1 < size) to.add(i + 1);
            } else if (insn instanceof TableSwitchInsnNode table) {
                to.add(insns.indexOf(table.dflt));
                for (LabelNode label : table.labels) to.add(insns.indexOf(label));
            } else if (insn instanceof LookupSwitchInsnNode lookup) {
                to.add(insns.indexOf(lookup.dflt));
                for (LabelNode label : lookup.labels) to.add(insns.indexOf(label));
            } else if ((op < IRETURN || op > RETURN) && op != ATHROW && i + 1 < size) {
                to.add(i + 1);
            }
            successorLists.add(to);
            handlerLists.add(new ArrayList<>(0));
        }
        // Every index from a block's start label up to, but not including, its end label gets the
        // handler; overlapping blocks give several handlers.
        for (TryCatchBlockNode block : method.tryCatchBlocks) {
            int handler = insns.indexOf(block.handler);
            for (int i = insns.indexOf(block.start); i < insns.indexOf(block.end); i++)
                handlerLists.get(i).add(handler);
        }
        successors = successorLists;
        handlers = handlerLists;
    }
}

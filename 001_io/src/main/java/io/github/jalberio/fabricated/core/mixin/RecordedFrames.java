/*
 * Works on ASM method trees whose FrameNodes hold compressed stack-map frames. counted walks a
 * method's frames in instruction order, pairs the i-th frame with the i-th recorded (type, size)
 * entry, and carries a running count of live local slots that never drops below the receiver and
 * argument slots. withExpandedFrames replays the compressed frames from the locals implied at
 * method entry and builds full F_NEW frames. It puts them in a copy where every other instruction
 * becomes a NOP, so positions match the original one for one. Both entry points are static and
 * hold no state.
 */
package io.github.jalberio.fabricated.core.mixin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The stack-map frames a method records, each counted to the absolute number of local variable slots it leaves live, and the
 * expansion of a method's frames to the {@code F_NEW} form.
 */
public final class RecordedFrames {
    private RecordedFrames() {
    }

    /**
     * A frame's type and the size it records.
     *
     * @param type the type of the frame - one of {@code F_NEW}, {@code F_FULL}, {@code F_APPEND}, {@code F_CHOP},..
     * @param size the recorded size
     */
    public record Frame(int type, int size) {
    }

    /**
     * Counts the local variable slots every frame leaves live in the method, carrying each count forward from the previous
     * frame. A frame with no recorded entry uses its own type and the size of its locals.
     *
     * @param method   the method
     * @param recorded the frames the class records, in the order the method writes them
     * @return the slot count of each frame
     */
    public static int[] counted(MethodNode method, List<Frame> recorded) {
        // The floor for every count is the first slot after the receiver and arguments. For
        // example, an instance method with descriptor (JD)V gives 1 + 2 + 2 = 5.
        int locals = firstNonArgumentSlot(method);
        List<FrameNode> frames = frames(method);
        int[] frameLocals = new int[frames.size()];
        int carried = locals;
        for (int i = 0; i < frames.size(); i++) {
            FrameNode frame = frames.get(i);
            // F_SAME and F_SAME1 frames keep the previous locals, so they take the carried count
            // unchanged.
            if (frame.type != Opcodes.F_SAME && frame.type != Opcodes.F_SAME1) {
                int counted = frameSize(frame, locals);
                // Recorded entries are matched by position over all frames, SAME ones included.
                // When the list runs short, the frame's own type and its own slots, without the
                // floor, stand in for the entry.
                Frame compression = i < recorded.size() ? recorded.get(i) : new Frame(frame.type, frameSize(frame, 0));
                carried = switch (compression.type()) {
                    // Worked example with a floor of 1. F_FULL counted 5 with recorded 3 gives 3.
                    // F_APPEND of 2 on a carried 3 gives 5. F_CHOP of 2 on a carried 5 gives 3,
                    // and never less than 1.
                    case Opcodes.F_NEW -> Math.max(locals, compression.size());
                    case Opcodes.F_FULL -> Math.max(locals, Math.min(counted, compression.size()));
                    case Opcodes.F_APPEND -> carried + compression.size();
                    case Opcodes.F_CHOP -> Math.max(locals, carried - compression.size());
                    // A recorded type outside these four leaves the running count as it was.
                    default -> carried;
                };
            }

            // Every frame gets a count, so the result has one entry per FrameNode, in instruction
            // order.
            frameLocals[i] = carried;
        }

        return frameLocals;
    }

    /**
     * A copy of the method holding only its frames, each expanded to the {@code F_NEW} form; every other instruction becomes a
     * {@code NOP}.
     *
     * @param declaredClass the internal name of the class declaring the method
     * @param method        the method, its frames recorded in the compressed form
     * @return a copy of the method whose frames are all {@code F_NEW}
     */
    public static MethodNode withExpandedFrames(String declaredClass, MethodNode method) {
        // The copy has no signature, exceptions, try-catch blocks or maxs. It keeps only the
        // frames and instruction positions.
        MethodNode target = new MethodNode(method.access, method.name, method.desc, null, null);
        // Before the first frame, the locals are the ones the JVM implies on entry: the receiver
        // and then the arguments.
        List<Object> locals = implicitLocals(declaredClass, method);
        Iterator<AbstractInsnNode> next = method.instructions.iterator();
        while (next.hasNext()) {
            AbstractInsnNode insn = next.next();
            if (insn instanceof FrameNode frame) {
                // Every kind except F_NEW, F_FULL and F_SAME1 means an empty operand stack, so
                // empty is the default.
                List<Object> stack = List.of();
                switch (frame.type) {
                    case Opcodes.F_NEW, Opcodes.F_FULL -> {
                        locals = entries(frame.local);
                        stack = entries(frame.stack);
                    }
                    case Opcodes.F_SAME -> {}

                    case Opcodes.F_SAME1 -> stack = entries(frame.stack);
                    // Appending in place is possible because locals is always a fresh ArrayList.
                    // The toArray snapshot below keeps earlier frames from changing.
                    case Opcodes.F_APPEND -> locals.addAll(entries(frame.local));
                    // In ASM's F_CHOP form, the length of the local list is the number of entries
                    // dropped, floored at zero. The copy is needed because subList is only a view.
                    case Opcodes.F_CHOP -> locals = new ArrayList<>(
                            locals.subList(0, Math.max(0, locals.size() - entries(frame.local).size())));
                    default -> {}
                }

                // Counts are of frame entries, not slots: a Long or Double is one entry here.
                target.instructions.add(new FrameNode(Opcodes.F_NEW, locals.size(), locals.toArray(),
                        stack.size(), stack.toArray()));
            } else {
                // The NOP keeps one instruction per original instruction, so the expanded frames
                // sit at the same indices as the originals.
                target.instructions.add(new InsnNode(Opcodes.NOP));
            }
        }

        return target;
    }

    /**
     * Builds the verification types present on entry: UNINITIALIZED_THIS in a constructor, or the
     * declaring class otherwise. Then one entry per argument, using the frame conventions:
     * primitives up to int become INTEGER, arrays use their descriptor and objects use their
     * internal name.
     */
    private static List<Object> implicitLocals(String declaredClass, MethodNode method) {
        List<Object> locals = new ArrayList<>();
        if ((method.access & Opcodes.ACC_STATIC) == 0) {
            locals.add("<init>".equals(method.name) ? Opcodes.UNINITIALIZED_THIS : declaredClass);
        }

        for (Type argument : Type.getArgumentTypes(method.desc)) {
            locals.add(switch (argument.getSort()) {
                case Type.BOOLEAN, Type.BYTE, Type.CHAR, Type.SHORT, Type.INT -> Opcodes.INTEGER;
                case Type.FLOAT -> Opcodes.FLOAT;
                case Type.LONG -> Opcodes.LONG;
                case Type.DOUBLE -> Opcodes.DOUBLE;
                case Type.ARRAY -> argument.getDescriptor();
                default -> argument.getInternalName();
            });
        }

        return locals;
    }

    private static List<Object> entries(List<Object> entries) {
        return entries == null ? new ArrayList<>() : new ArrayList<>(entries);
    }

    private static List<FrameNode> frames(MethodNode method) {
        List<FrameNode> frames = new ArrayList<>();
        Iterator<AbstractInsnNode> next = method.instructions.iterator();
        while (next.hasNext()) {
            AbstractInsnNode insn = next.next();
            if (insn instanceof FrameNode frame) {
                frames.add(frame);
            }
        }

        return frames;
    }

    private static int frameSize(FrameNode frame, int atLeast) {
        // A frame without a local list counts as the given minimum
        if (frame.local == null) {
            return atLeast;
        }

        // A location counts one slot, or two when it is a Long or Double
        int size = 0;
        for (Object local : frame.local) {
            size += local == Opcodes.LONG || local == Opcodes.DOUBLE ? 2 : 1;
        }

        // The floor applies even when the list is shorter. For example, [I, J] with a minimum of 1
        // gives 3.
        return Math.max(atLeast, size);
    }

    /**
     * Counts slots, so long and double arguments take two. For example, static (IJ)V gives 0 + 1 +
     * 2 = 3.
     */
    private static int firstNonArgumentSlot(MethodNode method) {
        int locals = (method.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0;
        for (Type argument : Type.getArgumentTypes(method.desc)) {
            locals += argument.getSize();
        }

        return locals;
    }
}

/*
 * Locates field-initialiser code inside a mixin constructor and, where that code branches or
 * touches arrays, moves each such value expression into a private @Unique method that returns it.
 * of separates initialiser instructions from the constructor body by comparing line numbers, and
 * refused scans them for a branch or array access. outline works on an expanded copy: it uses
 * ASM's AnalyzerAdapter to measure operand stack depth, pairs each this-load with its field store,
 * and asks valueMethod to lift the instructions between them. The mixin itself changes only at the
 * end, once every value has moved and the copy has no refused instruction left.
 */
package io.github.jalberio.fabricated.core.mixin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AnalyzerAdapter;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Finds the field initialiser instructions in a mixin's constructor and moves initial values
 * that branch or access arrays into private {@code @Unique} methods.
 */
final class Initialisers {
    private Initialisers() {}
    /**
     * Instructions of this mixin's {@code <init>} body that belong to the field
     * initialisers, isolated by line numbers around the delegating {@code <init>} call.
     */
    static List<AbstractInsnNode> of(ClassNode mixin) {
        // Takes the first <init> that carries line numbers, since the ranges below depend on them.
        MethodNode ctor = constructorOf(mixin, null);
        if (ctor == null) return List.of();
        InsnList insns = ctor.instructions;
        // lineValid tells whether a line number was seen since the last PUTFIELD, i.e. whether a
        // following return has a line of its own.
        boolean lineValid = false;
        int line = 0;
        // Line range of the constructor body itself, from the delegating call to the return.
        int start = 0, end = 0;
        int delegate = -1;
        AbstractInsnNode endReturn = null;
        for (int i = 0; i < insns.size(); i++) {
            AbstractInsnNode insn = insns.get(i);
            if (insn instanceof LineNumberNode number) {
                line = number.line;
                lineValid = true;
            } else if (insn instanceof MethodInsnNode call) {
                // Only the first INVOKESPECIAL <init> counts as the delegating call; its line
                // opens the body's range.
                if (call.getOpcode() == Opcodes.INVOKESPECIAL && call.name.equals("<init>")
                        && delegate == -1) {
                    delegate = i;
                    start = line;
                }
            } else if (insn.getOpcode() == Opcodes.PUTFIELD) {
                lineValid = false;
            } else if (insn.getOpcode() == Opcodes.RETURN) {
                // The last RETURN decides end. Without a fresh line it would inherit the line of
                // the last field store, so the range collapses onto the delegating call's line and
                // that RETURN is remembered to stop gathering later.
                if (lineValid) end = line;
                else {
                    end = start;
                    endReturn = insn;
                }
            }
        }
        // A zero line means no delegating call or return with a usable line was found.
        if (start == 0 || end == 0 || end < start) return List.of();
        List<AbstractInsnNode> initialiser = new ArrayList<>();
        boolean gather = false;
        int trim = -1;
        for (int i = delegate; i < insns.size(); i++) {
            AbstractInsnNode insn = insns.get(i);
            // Reaching the remembered return stops gathering even if the current line lies outside
            // the range.
            if (insn == endReturn) { gather = false; trim = -1; }
            if (insn instanceof LineNumberNode number) {
                line = number.line;
                AbstractInsnNode next = i + 1 < insns.size() ? insns.get(i + 1) : null;
                // Code on the end line is gathered as well, minus its first RETURN, unless the
                // line starts directly with a return.
                if (line == end && (next == null || next == endReturn
                        || next.getOpcode() != Opcodes.RETURN)) {
                    gather = true;
                    trim = Opcodes.RETURN;
                } else {
                    gather = line < start || line > end;
                    trim = -1;
                }
            } else if (gather && !(insn instanceof LabelNode)) {
                // trim drops exactly one RETURN; later ones on that line are gathered.
                if (insn.getOpcode() == trim) trim = -1;
                else initialiser.add(insn);
            }
        }
        return initialiser;
    }
    /** First branch or array access among the field initialiser instructions, or null. */
    static AbstractInsnNode refused(ClassNode mixin) {
        for (AbstractInsnNode insn : of(mixin)) {
            if (branches(insn) || refusedOpcode(insn.getOpcode())) return insn;
        }
        return null;
    }
    /**
     * Moves each refused initial value of the expanded copy's constructor into its own
     * method. The mixin is changed only when every blocker has disappeared; returns the
     * names of the fields whose values were moved.
     */
    static List<String> outline(ClassNode mixin, Supplier<ClassNode> expanded) {
        // Nothing to do when the mixin's own initialisers neither branch nor access arrays.
        if (refused(mixin) == null) return List.of();
        ClassNode copy = expanded.get();
        List<AbstractInsnNode> initialiser = copy == null ? List.of() : of(copy);
        if (initialiser.isEmpty()) return List.of();
        // The copy's constructor is the one holding the gathered instructions, which need not be
        // its first <init>.
        MethodNode ctor = constructorOf(copy, initialiser.get(0));
        Map<AbstractInsnNode, Integer> before = new IdentityHashMap<>();
        Map<AbstractInsnNode, Integer> after = new IdentityHashMap<>();
        // The depth is -1 where the analyser's stack is null, such as after an unconditional jump;
        // code it cannot follow throws, and then nothing is outlined.
        AnalyzerAdapter stack = new AnalyzerAdapter(copy.name, ctor.access, ctor.name,
                ctor.desc, null);
        try {
            for (AbstractInsnNode insn : ctor.instructions) {
                before.put(insn, stack.stack == null ? -1 : stack.stack.size());
                insn.accept(stack);
                after.put(insn, stack.stack == null ? -1 : stack.stack.size());
            }
        } catch (RuntimeException ignored) {
            return List.of();
        }
        Set<AbstractInsnNode> merged = Collections.newSetFromMap(new IdentityHashMap<>());
        merged.addAll(initialiser);
        List<MethodNode> methods = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        // A receiver is an ALOAD 0 met on an empty stack; its store is the first real instruction
        // after it that leaves the stack empty again, skipping labels, frames and line numbers
        // (negative opcodes).
        for (AbstractInsnNode receiver : initialiser) {
            if (!(receiver instanceof VarInsnNode load) || load.getOpcode() != Opcodes.ALOAD
                    || load.var != 0 || before.get(receiver) != 0) continue;
            AbstractInsnNode store = receiver.getNext();
            while (store != null && (store.getOpcode() < 0 || after.get(store) != 0)) {
                store = store.getNext();
            }
            // Only stores to the mixin's own fields that are themselves initialiser instructions
            // count.
            if (!(store instanceof FieldInsnNode field) || field.getOpcode() != Opcodes.PUTFIELD
                    || !field.owner.equals(copy.name) || !merged.contains(store)) continue;
            // Everything between the receiver load and the field store computes the value.
            List<AbstractInsnNode> value = new ArrayList<>();
            for (AbstractInsnNode insn = receiver.getNext(); insn != store; insn = insn.getNext()) {
                value.add(insn);
            }
            // Values with no branch or array access stay inline.
            if (value.stream().noneMatch(node -> branches(node)
                    || refusedOpcode(node.getOpcode()))) continue;
            MethodNode method = valueMethod(copy, ctor, field, value, merged);
            // One value that cannot be lifted cancels the whole outlining and leaves the mixin
            // untouched.
            if (method == null) return List.of();
            // insert places each node right after receiver, so the later insert lands first: the
            // original this-load stays as the PUTFIELD receiver, followed by ALOAD 0 and the call
            // that now yields the value.
            ctor.instructions.insert(receiver, new MethodInsnNode(Opcodes.INVOKESPECIAL, copy.name,
                    method.name, method.desc, false));
            ctor.instructions.insert(receiver, new VarInsnNode(Opcodes.ALOAD, 0));
            methods.add(method);
            fields.add(field.name);
        }
        // Rechecking the copy also catches initialisers that had no receiver-and-store pair and so
        // were never moved.
        if (methods.isEmpty() || refused(copy) != null) return List.of();
        // The mixin's line-numbered constructor is replaced by the rewritten constructor of the
        // copy.
        mixin.methods.set(mixin.methods.indexOf(constructorOf(mixin, null)), ctor);
        mixin.methods.addAll(methods);
        return fields;
    }
    /**
     * Checks that the value's instructions can stand alone, then moves them out of ctor into a new
     * method; null means they cannot.
     */
    private static MethodNode valueMethod(ClassNode mixin, MethodNode ctor, FieldInsnNode field,
                                          List<AbstractInsnNode> value,
                                          Set<AbstractInsnNode> merged) {
        Set<LabelNode> own = Collections.newSetFromMap(new IdentityHashMap<>());
        // Every real instruction must be a gathered initialiser instruction; labels inside the
        // value are counted as its own.
        for (AbstractInsnNode insn : value) {
            if (insn instanceof LabelNode label) {
                own.add(label);
                continue;
            }
            if (insn.getOpcode() >= 0 && !merged.contains(insn)) return null;
        }
        for (AbstractInsnNode insn : value) {
            int opcode = insn.getOpcode();
            // The new method has only this as a local, so any other local load or store, IINC,
            // field or static store, return, or line number whose label lies outside the value is
            // refused.
            if (insn instanceof VarInsnNode load && (opcode != Opcodes.ALOAD || load.var != 0)
                    || opcode == Opcodes.IINC || opcode == Opcodes.PUTFIELD
                    || opcode == Opcodes.PUTSTATIC || PreflightAsm.isReturn(opcode)
                    || insn instanceof LineNumberNode line && !own.contains(line.start)) return null;
        }
        Set<AbstractInsnNode> within = Collections.newSetFromMap(new IdentityHashMap<>());
        within.addAll(value);
        // No jump or switch may cross the value's boundary either way: inside branches must target
        // own labels and outside branches must not.
        for (AbstractInsnNode insn : ctor.instructions) {
            boolean inside = within.contains(insn);
            for (LabelNode label : targets(insn)) if (inside != own.contains(label)) return null;
        }
        // Try blocks and local variable ranges touching the value's labels would span two methods,
        // so they are refused.
        for (TryCatchBlockNode block : ctor.tryCatchBlocks) {
            if (own.contains(block.start) || own.contains(block.end)
                    || own.contains(block.handler)) return null;
        }
        if (ctor.localVariables != null) {
            for (LocalVariableNode local : ctor.localVariables) {
                if (own.contains(local.start) || own.contains(local.end)) return null;
            }
        }
        // Example: an int field named count gets fabricated$init$count with descriptor ()I.
        MethodNode method = new MethodNode(Opcodes.ACC_PRIVATE, "fabricated$init$" + field.name,
                "()" + field.desc, null, null);
        method.visibleAnnotations = new ArrayList<>(List.of(new AnnotationNode(
                "Lorg/spongepowered/asm/mixin/Unique;")));
        // Instructions leave ctor as they are added, so a null from here on leaves the copy's
        // constructor partly emptied, which outline then discards.
        for (AbstractInsnNode insn : value) {
            ctor.instructions.remove(insn);
            // In the constructor the receiver sat beneath the value, so each frame's stack must
            // start with the mixin type and loses that entry.
            if (insn instanceof FrameNode frame) {
                if (frame.stack == null || frame.stack.isEmpty()
                        || !mixin.name.equals(frame.stack.get(0))) return null;
                frame.stack = new ArrayList<>(frame.stack.subList(1, frame.stack.size()));
                // The new method's only local is this, so each frame lists just the mixin type.
                frame.local = new ArrayList<>(List.of(mixin.name));
            }
            method.instructions.add(insn);
        }
        AnalyzerAdapter stack = new AnalyzerAdapter(mixin.name, method.access, method.name,
                method.desc, null);
        try {
            method.instructions.accept(stack);
        } catch (RuntimeException ignored) {
            return null;
        }
        // AnalyzerAdapter counts long and double as two entries, so the value must leave exactly
        // the field type's size, 1 or 2.
        if (stack.stack == null || stack.stack.size() != Type.getType(field.desc).getSize()) return null;
        // getOpcode picks the typed return, e.g. LRETURN for J or ARETURN for a reference.
        method.instructions.add(new InsnNode(Type.getType(field.desc).getOpcode(Opcodes.IRETURN)));
        // The constructor's maximum suffices because the value ran there with the receiver beneath
        // it; the single local is this.
        method.maxStack = ctor.maxStack;
        method.maxLocals = 1;
        return method;
    }
    /**
     * Branch targets of a jump or switch; empty for any other instruction.
     */
    private static List<LabelNode> targets(AbstractInsnNode insn) {
        if (insn instanceof JumpInsnNode jump) return List.of(jump.label);
        List<LabelNode> labels = new ArrayList<>();
        if (insn instanceof TableSwitchInsnNode table) {
            labels.add(table.dflt);
            labels.addAll(table.labels);
        } else if (insn instanceof LookupSwitchInsnNode lookup) {
            labels.add(lookup.dflt);
            labels.addAll(lookup.labels);
        }
        return labels;
    }
    /**
     * With insn null, the first <init> having line numbers; otherwise the <init> whose list
     * contains insn.
     */
    private static MethodNode constructorOf(ClassNode mixin, AbstractInsnNode insn) {
        for (MethodNode method : mixin.methods) {
            if (method.name.equals("<init>") && method.instructions != null
                    && (insn == null ? hasLineNumbers(method) : method.instructions.contains(insn))) {
                return method;
            }
        }
        return null;
    }
    /** Array loads and stores. */
    private static boolean refusedOpcode(int opcode) {
        // IALOAD to SALOAD and IASTORE to SASTORE are the eight array load and eight array store
        // opcodes.
        return opcode >= Opcodes.IALOAD && opcode <= Opcodes.SALOAD
                || opcode >= Opcodes.IASTORE && opcode <= Opcodes.SASTORE;
    }
    /** Jumps and switches. */
    static boolean branches(AbstractInsnNode insn) {
        // Covers every JumpInsnNode, GOTO included, so any conditional or loop in an initialiser
        // counts.
        return insn instanceof JumpInsnNode || insn instanceof TableSwitchInsnNode
                || insn instanceof LookupSwitchInsnNode;
    }
    private static boolean hasLineNumbers(MethodNode method) {
        for (AbstractInsnNode insn : method.instructions) {
            if (insn instanceof LineNumberNode) return true;
        }
        return false;
    }
}

/*
 * Decides, for a method's bytecode, which local slots can or cannot hold a given type at a given
 * instruction index. It works from the slot layout (receiver first, then arguments), the local
 * variable table, loads and stores, and the stack map frames. Instruction positions are always
 * indices into the method's InsnList, and a table entry covers its slot from start inclusive to
 * end exclusive. absentAt is the central test: localsOfTypeAt pairs it with heldAt for generated
 * code, while slotNeverHolds, indexedLocalOfOtherType and indexOnly judge index-only @Local
 * parameters against every target. verifierTypes and mayBeTyped rely on a hierarchy lookup that
 * returns null for an unknown class.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.bytecode.ClassIndex;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntPredicate;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * The methods here keep no state between calls; each works only from its arguments.
 */
public final class MixinPreflight extends PreflightPart {

    /** Counts the slots within reach at {@code index} that an argument or a local
     *  variable entry types as {@code type}. */
    static int narrowLocalsAtMost(final Type type, final MethodNode method,
                                  final int index) {
        final boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        // entry ends as the first slot past the receiver and arguments, because a long or double
        // argument takes two slots.
        int entry = isStatic ? 0 : 1;
        // Maps the first slot of each argument to its type, so the second half of a two-slot
        // argument has no entry.
        final Map<Integer, Type> parameterTypes = new HashMap<>();
        for (final Type argument : Type.getArgumentTypes(method.desc)) {
            parameterTypes.put(entry, argument);
            entry += argument.getSize();
        }
        // Both widths start at the argument width, so slots below it always count as within reach.
        int maxLocals = entry;
        int frameWidth = entry;
        for (int i = 0; i <= index && i < method.instructions.size(); i++) {
            final AbstractInsnNode instruction = method.instructions.get(i);
            if (instruction instanceof VarInsnNode var) {
                final boolean loading = var.getOpcode() >= Opcodes.ILOAD
                                        && var.getOpcode() <= Opcodes.ALOAD;
                // Long and double accesses reach one slot further. For example, an LSTORE to slot
                // 4 before the point raises maxLocals to at least 6.
                final int argumentSize = var.getOpcode() == Opcodes.LLOAD
                                         || var.getOpcode() == Opcodes.DLOAD
                                         || var.getOpcode() == Opcodes.LSTORE
                                         || var.getOpcode() == Opcodes.DSTORE ? 2 : 1;
                // A load at the point counts because it reads the slot there. A store at the point
                // has not run yet, so only stores before the point count.
                if (loading || i < index) maxLocals = Math.max(maxLocals, var.var + argumentSize);
            } else if (instruction instanceof FrameNode frame) {
                // These frames restate no locals, so the width carries over unchanged.
                if (frame.type == Opcodes.F_SAME || frame.type == Opcodes.F_SAME1) continue;
                int slots = 0;
                for (final Object local : frame.local == null ? List.of() : frame.local) {
                    // A frame lists a long or double as one entry, so it is counted here as two
                    // slots.
                    slots += local == Opcodes.LONG || local == Opcodes.DOUBLE ? 2 : 1;
                }
                // A full or new frame restates the whole width, an append frame adds to the
                // previous width, and a chop frame leaves it alone. maxLocals itself only ever
                // grows.
                frameWidth = switch (frame.type) {
                    case Opcodes.F_FULL, Opcodes.F_NEW -> Math.max(entry, slots);
                    case Opcodes.F_APPEND -> frameWidth + Math.max(entry, slots);
                    default -> frameWidth;
                };
                maxLocals = Math.max(maxLocals, frameWidth);
            }
        }
        int count = 0;
        // A slot counts when its argument type equals type, or when any table entry at that index
        // has the descriptor, whatever that entry's range. Example: a static (IJ) method, with an
        // entry typing slot 3 as J and maxLocals 4, gives 2 for J.
        for (int slot = isStatic ? 0 : 1; slot < maxLocals; slot++) {
            final int position = slot;
            if (type.equals(parameterTypes.get(slot))
                || method.localVariables.stream().anyMatch(
                       local -> local.index == position
                                && local.desc.equals(type.getDescriptor()))) {
                count++;
            }
        }
        return count;
    }

    /**
     * The descriptor each local slot is known to hold at instruction {@code index}:
     * {@code "?"} for an unknown slot and {@code null} for the second half of a
     * long or double. Known types come from the receiver, the arguments and the
     * local variable table at each load and store; a frame forgets them again.
     */
    static String[] keptLocalTypes(final MethodNode method, final String owner,
                                   final int index) {
        // Slots past the arguments stay null until a load, a store or a frame writes them.
        final String[] keptTypes = new String[method.maxLocals];
        // Holds the widths of the locals, one per local, starting from the receiver and arguments
        // or from the latest full frame; an append frame places its locals at their sum.
        final List<Integer> frameWidths = new ArrayList<>();
        int entry = 0;
        if ((method.access & Opcodes.ACC_STATIC) == 0) {
            keptTypes[entry++] = Type.getObjectType(owner).getDescriptor();
            frameWidths.add(1);
        }
        for (final Type argument : Type.getArgumentTypes(method.desc)) {
            // An argument past maxLocals is not written, but it still adds its width.
            if (entry < keptTypes.length) keptTypes[entry] = argument.getDescriptor();
            entry += argument.getSize();
            frameWidths.add(argument.getSize());
        }
        // Turns false when an append frame cannot be placed, and stays false until the next full
        // or new frame.
        boolean tracked = true;
        // A store's type is read from the local variable table at the instruction
        // after it, where the stored local's range has begun.
        VarInsnNode pendingStore = null;
        // Remembers a store resolved just before, so that a frame following it with only labels or
        // line numbers in between can keep the stored type instead of forgetting it.
        int frameStoredSlot = -1;
        String frameStoredType = null;
        for (int i = 0; i <= index && i < method.instructions.size(); i++) {
            final AbstractInsnNode instruction = method.instructions.get(i);
            if (pendingStore != null) {
                final String stored = coveringType(method, i, pendingStore.var);
                keptTypes[pendingStore.var] = stored;
                // A two-slot type marks the next slot null as its second half, and an unknown
                // store marks the next slot unknown as well.
                if (pendingStore.var + 1 < keptTypes.length && (stored.equals("?") || Type.getType(stored).getSize() == 2)) {
                    keptTypes[pendingStore.var + 1] = stored.equals("?") ? "?" : null;
                }
                frameStoredSlot = stored.equals("?") ? -1 : pendingStore.var;
                frameStoredType = stored;
                pendingStore = null;
            }
            // Labels, line numbers and frames have opcode -1, so only real instructions reset the
            // pair.
            if (instruction.getOpcode() >= 0) frameStoredSlot = -1; // intervening code breaks the pair
            if (instruction instanceof FrameNode frame) {
                // These frames restate no locals, so every known type survives them.
                if (frame.type == Opcodes.F_SAME || frame.type == Opcodes.F_SAME1) continue;
                // A frame is a join point: every known type is forgotten.
                Arrays.fill(keptTypes, "?");
                final int previousFrameSlot = frameStoredSlot;
                frameStoredSlot = -1;
                final List<Object> pinnedLocals = frame.local == null ? List.of() : frame.local;
                int pinnedEntry;
                // A full or new frame lays out every local again from slot 0.
                if (frame.type == Opcodes.F_NEW || frame.type == Opcodes.F_FULL) {
                    frameWidths.clear();
                    tracked = true;
                    pinnedEntry = 0;
                } else if (frame.type == Opcodes.F_APPEND && tracked) {
                    // A tracked append places its locals right after the widths already known.
                    pinnedEntry = frameWidths.stream().mapToInt(Integer::intValue).sum();
                } else {
                    // A chop drops one width per chopped local. Both a chop and an untracked
                    // append leave every slot unknown.
                    if (frame.type == Opcodes.F_CHOP) {
                        for (int chopped = 0; chopped < pinnedLocals.size() && !frameWidths.isEmpty(); chopped++) {
                            frameWidths.remove(frameWidths.size() - 1);
                        }
                    }
                    // An append whose start is unknown leaves the widths untracked.
                    if (frame.type == Opcodes.F_APPEND) tracked = false;
                    continue;
                }
                int frameEntry = pinnedEntry;
                for (final Object localType : pinnedLocals) {
                    final int size = localType == Opcodes.LONG || localType == Opcodes.DOUBLE ? 2 : 1;
                    frameWidths.add(size);
                    final boolean specific = localType instanceof String || localType == Opcodes.INTEGER
                        || localType == Opcodes.FLOAT || localType == Opcodes.LONG || localType == Opcodes.DOUBLE;
                    // The slot a store wrote just before this frame keeps its type only if the
                    // frame gives it a specific type (a class name or a primitive tag, not top,
                    // null or uninitialized) and the table still gives the same type there.
                    // Example: an ASTORE to slot 2, typed as a String by an entry starting at the
                    // next label, followed by a full frame with a String at slot 2, leaves slot 2
                    // as that descriptor.
                    if (frameEntry == previousFrameSlot && specific
                        && frameStoredType.equals(coveringType(method, i, frameEntry))) {
                        keptTypes[frameEntry] = frameStoredType;
                        if (size == 2 && frameEntry + 1 < keptTypes.length) keptTypes[frameEntry + 1] = null;
                    }
                    frameEntry += size;
                }
            } else if (instruction instanceof VarInsnNode var) {
                if (var.getOpcode() >= Opcodes.ILOAD && var.getOpcode() <= Opcodes.ALOAD) {
                    // A load takes the type the local variable table gives the slot.
                    keptTypes[var.var] = coveringType(method, i, var.var);
                } else {
                    pendingStore = var;
                }
            }
        }
        return keptTypes;
    }

    /**
     * Returns the descriptor of the table entry whose range holds index for the slot, or "?" when
     * none does; if several do, the last one in table order wins.
     */
    private static String coveringType(final MethodNode method, final int index, final int slot) {
        String type = "?";
        for (final LocalVariableNode local : method.localVariables) {
            if (local.index == slot && method.instructions.indexOf(local.start) <= index
                && index < method.instructions.indexOf(local.end)) {
                type = local.desc;
            }
        }
        return type;
    }

    /** Whether no receiver, argument or local can hold {@code type} at instruction {@code index}. */
    static boolean absentAt(final Type type, final MethodNode handler,
                            final int index, final String targetOwner) {
        // Excludes no slot and passes no generated code, so stores are typed by storedType alone.
        return absentAt(type, handler, index, targetOwner, slot -> false, null);
    }

    /**
     * Whether no slot outside {@code but} can hold {@code type} at instruction
     * {@code index}. With {@code generated}, reference stores are typed by flow
     * analysis over its hierarchy instead of by their stored value alone.
     */
    static boolean absentAt(final Type type, final MethodNode handler, final int index,
                            final String targetOwner, final IntPredicate but,
                            final GeneratedLocals generated) {
        final Function<String, ClassIndex.ClassInfo> hierarchy = generated == null ? null : generated.hierarchy;
        final InsnList instructions = handler.instructions;
        final boolean isStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
        // The receiver counts only when type is exactly targetOwner, not a supertype of it.
        if (!isStatic && Type.getObjectType(targetOwner).equals(type) && !but.test(0)) return false;
        int parameter = isStatic ? 0 : 1;
        for (final Type argument : Type.getArgumentTypes(handler.desc)) {
            // Arguments also count only by exact type equality here.
            if (argument.equals(type) && !but.test(parameter)) return false;
            parameter += argument.getSize();
        }
        final String descriptor = type.getDescriptor();
        // With a hierarchy, any reference may be held as Object, so Object is never absent.
        if (hierarchy != null && descriptor.equals("Ljava/lang/Object;")) return false;
        // For each slot with a local of this type, the latest end before the point.
        final Map<Integer, Integer> lastEnd = new HashMap<>();
        for (final LocalVariableNode local : handler.localVariables) {
            // Excluded slots and entries with other descriptors play no part.
            if (local.desc.equals(descriptor) && !but.test(local.index)) {
                final int start = instructions.indexOf(local.start);
                final int end = instructions.indexOf(local.end);
                if (start <= index && end > index) return false;
                // An entry that ended at or before the point records its end, and one that starts
                // after the point records 0; the largest value per slot is kept. Example: entries
                // ending at 12 and 20 with the point at 30 leave 20.
                lastEnd.merge(local.index, end <= index ? end : 0, Math::max);
            }
        }
        for (final Map.Entry<Integer, Integer> slot : lastEnd.entrySet()) {
            // A value left from such an entry still counts unless a later store, covered by the
            // table up to the point, replaced it, or the generated facts clear the slot.
            if (!overwritten(handler, slot.getKey(), slot.getValue(), index)
                && !cleared(type, slot.getKey(), index, generated)) {
                return false;
            }
        }
        final Map<AbstractInsnNode, String> catchTypes = catchTypes(handler);
        int entry = isStatic ? 0 : 1;
        final Map<Integer, Set<Type>> slotTypes = new HashMap<>();
        // After this loop entry is the first slot past the arguments, which later tells argument
        // slots apart from locals.
        for (final Type argument : Type.getArgumentTypes(handler.desc)) {
            // Seeding with the argument type means that a store of another type into an argument
            // slot gives that slot a second type.
            if (hierarchy != null) slotTypes.put(entry, new HashSet<>(Set.of(argument)));
            entry += argument.getSize();
        }
        // Slots a reference store may leave holding the type.
        final Set<Integer> suspect = new HashSet<>();
        for (int i = 0; i < instructions.size(); i++) {
            final AbstractInsnNode instruction = instructions.get(i);
            if (instruction.getOpcode() == Opcodes.ASTORE) {
                final int slot = ((VarInsnNode) instruction).var;
                // Slots that have a table entry of the type were judged above.
                if (!but.test(slot) && !lastEnd.containsKey(slot)) {
                    final Type stored = hierarchy == null
                        ? storedType(handler, i, targetOwner, isStatic, entry, catchTypes)
                        : flowType(handler, i, targetOwner, isStatic, entry, catchTypes);
                    // An unknown (null) or equal stored type makes the slot suspect; a void result
                    // adds no type.
                    if (stored != null && !stored.equals(type)) {
                        if (stored.getSort() != Type.VOID) {
                            slotTypes.computeIfAbsent(slot, k -> new HashSet<>()).add(stored);
                        }
                    } else {
                        suspect.add(slot);
                    }
                }
            }
        }
        // A slot given several types may be merged into one that is the type.
        slotTypes.forEach((slot, types) -> {
            // Without a hierarchy, any slot given two or more types is suspect. With a hierarchy,
            // it is suspect only when one of its types may be an instance of type.
            if (types.size() > 1
                && (hierarchy == null || types.stream().anyMatch(stored -> mayBeTyped(stored, type, hierarchy)))) {
                suspect.add(slot);
            }
        });
        for (final int slot : suspect) {
            // A suspect slot stays a possible holder unless it is excluded, is judged by the
            // table, or has a covered store found scanning back to instruction 0. It is also
            // cleared if, in generated code past the arguments, nothing touches it before the
            // point, or if the facts clear it.
            if (!but.test(slot) && !lastEnd.containsKey(slot) && !overwritten(handler, slot, 0, index)
                && (generated == null || slot < entry || !untouched(handler, slot, index))
                && !cleared(type, slot, index, generated)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether, in typed generated code, {@code slot} cannot hold {@code type} at
     * {@code index}: from its last store before the point (or from the start, for a
     * slot past the arguments) nothing types the slot as {@code type}.
     */
    private static boolean cleared(final Type type, final int slot, final int index,
                                   final GeneratedLocals generated) {
        // Only typed generated facts can clear a slot.
        if (generated == null || !generated.typed) return false;
        final MethodNode generatedCode = generated.method;
        // Scans back from just before the point, clamped to the code's length, for the latest
        // store to the slot, including the upper half of a long or double store.
        int adoption = Math.min(index, generatedCode.instructions.size()) - 1;
        while (adoption >= 0 && !storesTo(generatedCode.instructions.get(adoption), slot)) adoption--;
        // With no store, a receiver or argument slot keeps its entry value.
        if (adoption < 0 && slot < OverloadRepairs.firstLocalSlot(generatedCode)) return false;
        // From just after that store through the point, the clearing fails at any instruction
        // where the table or the facts may type the slot as type; any nonzero answer from typeAt
        // counts as may.
        for (int i = adoption + 1; i <= index; i++) {
            // The local variable table decides where it covers the slot; elsewhere the facts do.
            final String declared = coveringType(generatedCode, i, slot);
            if (declared.equals("?")
                    ? generated.typeAt(type, slot, i) != 0
                    : declared.equals(type.getDescriptor())) {
                return false;
            }
        }
        return true;
    }

    /** Whether no frame and no access to {@code slot} comes up to {@code index}. */
    private static boolean untouched(final MethodNode method, final int slot, final int index) {
        // Every frame touches all slots; IINC does not count as a touch.
        for (int i = 0; i <= index && i < method.instructions.size(); i++) {
            final AbstractInsnNode instruction = method.instructions.get(i);
            final boolean touches = instruction instanceof FrameNode
                || (instruction instanceof VarInsnNode var && var.var == slot);
            if (touches) return false;
        }
        return true;
    }

    /**
     * Whether the nearest access to {@code slot} at or above {@code index}, with no
     * frame or store in between, is a reference load outside the local variable
     * table that the facts type as {@code type}.
     */
    static boolean heldAt(final Type type, final int slot, final int index,
                          final GeneratedLocals generated) {
        final InsnList instructions = generated.method.instructions;
        for (int i = Math.min(index, instructions.size() - 1); i >= 0; i--) {
            final AbstractInsnNode instruction = instructions.get(i);
            // The search stops at a frame or a store first, so a value counts only when a load
            // reads it with nothing in between that could retype the slot.
            if (instruction instanceof FrameNode || storesTo(instruction, slot)) return false;
            if (instruction instanceof VarInsnNode var && var.var == slot) {
                // Only an ALOAD counts, only where no table entry covers the slot, and only when
                // typeAt answers exactly 1, which is stricter than the nonzero test in cleared.
                return var.getOpcode() == Opcodes.ALOAD
                       && !covered(generated.method, slot, i)
                       && generated.typeAt(type, slot, i) == 1;
            }
        }
        return false;
    }

    private static boolean storesTo(final AbstractInsnNode instruction, final int slot) {
        // ISTORE through ASTORE are consecutive opcodes, so this range holds exactly the five
        // store instructions.
        if (!(instruction instanceof VarInsnNode var) || var.getOpcode() < Opcodes.ISTORE
            || var.getOpcode() > Opcodes.ASTORE) {
            return false;
        }
        // A long or double store also takes the slot after it.
        return var.var == slot || (var.var == slot - 1
            && (var.getOpcode() == Opcodes.LSTORE || var.getOpcode() == Opcodes.DSTORE));
    }

    /**
     * How many slots hold {@code type} at {@code index}: 0, 1, or 2 for two or
     * more; -1 when some other slot may hold it as well.
     */
    static int localsOfTypeAt(final Type type, final int index, final GeneratedLocals generated) {
        final MethodNode handler = generated.method;
        int slot = -1;
        for (int s = (handler.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
             s < handler.maxLocals; s++) {
            if (heldAt(type, s, index, generated)) {
                // A second holder returns 2 at once, without consulting absentAt.
                if (slot >= 0) return 2;
                slot = s;
            }
        }
        final int held = slot;
        // Every other slot must then be ruled out, so absentAt runs with the held slot excluded;
        // when no slot was held, the predicate excludes nothing. Example: one held slot and no
        // other candidate gives 1, while one held slot plus an argument of the type gives -1.
        if (!absentAt(type, handler, index, generated.owner, s -> s == held, generated)) return -1;
        return slot < 0 ? 0 : 1;
    }

    /** Whether every class the target class and the method name is known to the
     *  hierarchy. Interface owners are never accepted. */
    static boolean verifierTypes(final ClassNode targetClass, final MethodNode handler,
                                 final Function<String, ClassIndex.ClassInfo> hierarchy) {
        // Interface owners are rejected before any lookup.
        if ((targetClass.access & Opcodes.ACC_INTERFACE) != 0) return false;
        final Set<String> names = new HashSet<>();
        // The target class itself and its direct superclass and interfaces must be known too.
        names.add(targetClass.name);
        if (targetClass.superName != null) names.add(targetClass.superName);
        if (targetClass.interfaces != null) names.addAll(targetClass.interfaces);
        addNamed(names, Type.getMethodType(handler.desc));
        for (final TryCatchBlockNode tryCatch : handler.tryCatchBlocks) {
            // A null type marks a catch-all block and names no class.
            if (tryCatch.type != null) names.add(tryCatch.type);
        }
        // Reads owners, descriptors, type operands, multi-array types, invokedynamic descriptors,
        // and ldc class or method-type constants; bootstrap arguments and handles are not read.
        for (final AbstractInsnNode instruction : handler.instructions) {
            if (instruction instanceof MethodInsnNode call) {
                addNamed(names, Type.getObjectType(call.owner));
                addNamed(names, Type.getMethodType(call.desc));
            } else if (instruction instanceof FieldInsnNode field) {
                addNamed(names, Type.getObjectType(field.owner));
                addNamed(names, Type.getType(field.desc));
            } else if (instruction instanceof TypeInsnNode type) {
                addNamed(names, Type.getObjectType(type.desc));
            } else if (instruction instanceof MultiANewArrayInsnNode array) {
                addNamed(names, Type.getType(array.desc));
            } else if (instruction instanceof InvokeDynamicInsnNode dynamic) {
                addNamed(names, Type.getMethodType(dynamic.desc));
            } else if (instruction instanceof LdcInsnNode constant && constant.cst instanceof Type cstType) {
                addNamed(names, cstType);
            }
        }
        for (final String name : names) {
            // A single name the hierarchy returns null for fails the whole check.
            if (hierarchy.apply(name) == null) return false;
        }
        return true;
    }

    private static void addNamed(final Set<String> names, final Type type) {
        // Arrays reduce to their element type, primitives and void add nothing, and a method type
        // adds each argument type and its return type.
        switch (type.getSort()) {
            case Type.ARRAY -> addNamed(names, type.getElementType());
            case Type.OBJECT -> names.add(type.getInternalName());
            case Type.METHOD -> { for (final Type t : type.getArgumentTypes()) addNamed(names, t);
                                  addNamed(names, type.getReturnType()); }
            default -> {}
        }
    }

    /** The type thrown into a handler, for each handler there is.
     *  {@code null} when two different types enter the same handler, so nothing
     *  about the contents can be said from it. */
    static Map<AbstractInsnNode, String> catchTypes(final MethodNode handler) {
        final Map<AbstractInsnNode, String> handlers = new HashMap<>();
        for (final TryCatchBlockNode block : handler.tryCatchBlocks) {
            // A block with no type catches anything, so it is recorded as Throwable.
            final String caught = block.type == null ? "java/lang/Throwable" : block.type;
            final String seen = handlers.putIfAbsent(block.handler, caught);
            // A second block sharing the handler with a different type maps the handler to null,
            // while repeats of the same type leave it as it is. Example: one handler reached from
            // blocks catching java/io/IOException and java/lang/RuntimeException maps to null.
            if (seen != null && !seen.equals(caught)) handlers.put(block.handler, null);
        }
        return handlers;
    }

    /**
     * Whether {@code slot} of the method can never hold a {@code type} value, judged
     * from its arguments, its local variable table and its stores. A store whose
     * type is unknown counts as one that may hold it.
     */
    static boolean slotNeverHolds(final Type type, final MethodNode handler,
                                  final int slot, final String targetOwner,
                                  final ClassIndex hierarchy) {
        // Returns false, giving no answer, for void or method types, for Object (which any
        // reference may be), and for a method with no code or no table, since the judgement rests
        // on both.
        if (type.getSort() == Type.VOID || type.getSort() == Type.METHOD
            || type.getDescriptor().equals("Ljava/lang/Object;")
            || handler.instructions == null || handler.instructions.size() == 0
            || handler.localVariables == null || handler.localVariables.isEmpty()) {
            return false;
        }
        final boolean isStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
        int entry = isStatic ? 0 : 1;
        for (final Type argument : Type.getArgumentTypes(handler.desc)) entry += argument.getSize();
        // An argument slot always holds its entry value, so it is never claimed.
        if (slot < entry) return false;
        for (final LocalVariableNode local : handler.localVariables) {
            // Any table entry at the slot with the descriptor rules the claim out, whatever its
            // range.
            if (local.index == slot && local.desc.equals(type.getDescriptor())) return false;
        }
        if (type.getSort() != Type.OBJECT && type.getSort() != Type.ARRAY) {
            // getOpcode picks the store for the type's kind: ISTORE serves int, short, byte, char
            // and boolean alike, so for these any int store or IINC to the slot counts.
            final int store = type.getOpcode(Opcodes.ISTORE);
            for (int i = 0; i < handler.instructions.size(); i++) {
                final AbstractInsnNode instruction = handler.instructions.get(i);
                if ((instruction instanceof VarInsnNode var && var.var == slot && var.getOpcode() == store)
                    || (instruction instanceof IincInsnNode inc && inc.var == slot && store == Opcodes.ISTORE)) {
                    return false;
                }
            }
            return true;
        }
        final Map<AbstractInsnNode, String> catchTypes = catchTypes(handler);
        for (int i = 0; i < handler.instructions.size(); i++) {
            if (handler.instructions.get(i) instanceof VarInsnNode var
                && var.var == slot && var.getOpcode() == Opcodes.ASTORE) {
                final Type stored = storedType(handler, i, targetOwner, isStatic, entry, catchTypes);
                // An unknown stored type may hold anything; a void result is skipped; other types
                // are tested through the ClassIndex lookup.
                if (stored == null || (stored.getSort() != Type.VOID && mayBeTyped(stored, type, hierarchy::get))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether an instance of {@code stored} might be an instance of {@code type}
     *  as far as the class hierarchy in hand can tell. */
    static boolean mayBeTyped(final Type stored, final Type type,
                              final Function<String, ClassIndex.ClassInfo> hierarchy) {
        // An exact match always counts. An array type matches any other array whatever its
        // elements, and never a non-array.
        if (stored.equals(type)) return true;
        if (stored.getSort() == Type.ARRAY || type.getSort() == Type.ARRAY) {
            return stored.getSort() == Type.ARRAY && type.getSort() == Type.ARRAY;
        }
        // A primitive stored type never matches a reference type.
        if (stored.getSort() != Type.OBJECT) return false;
        final String wanted = type.getInternalName();
        String current = stored.getInternalName();
        // Walks only the superclass chain of stored, up to Object. Example: with Integer known to
        // extend Number, and Number to extend Object, an Integer may be a Number but not a String.
        while (!current.equals("java/lang/Object")) {
            if (current.equals(wanted)) return true;
            final ClassIndex.ClassInfo info = hierarchy.apply(current);
            // An unknown class or superclass may extend anything.
            if (info == null || info.superName() == null) return true;
            current = info.superName();
        }
        return false;
    }

    /**
     * Describes the first {@code @Local} parameter of the handler that selects by
     * index alone while that slot never holds its type in any target, or
     * {@code null} when there is none.
     */
    static String indexedLocalOfOtherType(final MethodNode role, final List<MethodNode> all,
                                          final String targetOwner, final ClassIndex hierarchy) {
        // An empty list returns null first, because allMatch over no targets would otherwise
        // report every index-only local.
        if (all.isEmpty()) return null;
        final Type[] parameters = Type.getArgumentTypes(role.desc);
        for (int i = 0; i < parameters.length; i++) {
            for (final AnnotationNode a : Annotations.ofParameter(role, i)) {
                final Integer only = indexOnly(a);
                // A null type from heldType skips this parameter.
                final Type type = LocalRepairs.heldType(parameters[i]);
                // A parameter is reported only when every target agrees that the slot never holds
                // the type.
                if (only != null && type != null
                    && all.stream().allMatch(m -> slotNeverHolds(type, m, only, targetOwner, hierarchy))) {
                    // getClassName gives a dotted name, for example "java.lang.String at slot 4".
                    return type.getClassName() + " at slot " + only;
                }
            }
        }
        return null;
    }

    /** The index of an {@code @Local} that selects by a non-negative index alone,
     *  with no ordinal, name or argsOnly; otherwise {@code null}. */
    static Integer indexOnly(final AnnotationNode local) {
        // Any other annotation gives null.
        if (!local.desc.equals("Lcom/llamalad7/mixinextras/sugar/Local;")) return null;
        // A missing or negative index gives null, as do a non-negative ordinal, a non-empty name
        // list, or argsOnly set to true; a negative ordinal counts as unset.
        if (!(Annotations.value(local, "index") instanceof Integer index) || index < 0
            || (Annotations.value(local, "ordinal") instanceof Integer ordinal && ordinal >= 0)
            || (Annotations.value(local, "name") instanceof List<?> names && !names.isEmpty())
            || Boolean.TRUE.equals(Annotations.value(local, "argsOnly"))) return null;
        return index;
    }

    /** Whether the latest store to {@code slot} from {@code liveAfter - 1} up to
     *  {@code index} is followed by local variable entries covering the slot up to
     *  the point. */
    private static boolean overwritten(final MethodNode handler, final int slot,
                                       final int liveAfter, final int index) {
        final InsnList instructions = handler.instructions;
        // Scans back from just before the point to one before liveAfter, and the nearest store to
        // the slot decides. Example: with liveAfter 20 and index 30, a store to the slot at 25
        // gives true only if the table covers the slot at every index from 26 through 30.
        for (int i = index - 1; i >= Math.max(liveAfter - 1, 0); i--) {
            if (instructions.get(i) instanceof VarInsnNode var && var.var == slot
                && var.getOpcode() >= Opcodes.ISTORE && var.getOpcode() <= Opcodes.ASTORE) {
                for (int at = i + 1; at <= index; at++) {
                    if (!covered(handler, slot, at)) return false;
                }
                return true;
            }
        }
        // With no store in range, the slot is not overwritten.
        return false;
    }

    /**
     * True when any table entry for the slot has start at or before index and end after it.
     */
    private static boolean covered(final MethodNode handler, final int slot, final int index) {
        for (final LocalVariableNode local : handler.localVariables) {
            if (local.index == slot && handler.instructions.indexOf(local.start) <= index
                    && handler.instructions.indexOf(local.end) > index) return true;
        }
        return false;
    }
}

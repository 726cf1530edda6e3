/*
 * Rewrites calls that reach a loader interface method through a static accessor into direct static
 * interface calls. apply() searches the raw bytes for a loader package name, parses the whole
 * class into a tree and hands each non-interface INVOKESTATIC to callStatic. callStatic checks the
 * platform's version of the accessor's owner, which is read without code and cached per name. The
 * instruction lists are edited in place, and the class is written out only if at least one call
 * changed.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.bytecode.ClassFiles;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Replaces a static accessor call on a loader interface followed by an
 * instance call on its result with a direct static interface call, where
 * the platform declares that method as a static member of the interface.
 * The accessor call is removed, so its result is never pushed.
 */
final class PlatformStatics {
    private static final List<String> LOADER_PACKAGES =
            List.of("net/minecraftforge/fml/", "net/neoforged/fml/");

    private final ClassBytesSource platform;
    /**
     * Platform classes by internal name. A missing class is stored as an empty Optional, because
     * ConcurrentHashMap holds no null values, so it is not looked up again.
     */
    private final Map<String, Optional<ClassNode>> read = new ConcurrentHashMap<>();

    PlatformStatics(ClassBytesSource platform) {
        this.platform = platform;
    }

    byte[] apply(byte[] classFile) {
        if (LOADER_PACKAGES.stream().noneMatch(name -> ClassFiles.contains(classFile, name))) {
            return null;
        }
        ClassNode node = new ClassNode();
        new ClassReader(classFile).accept(node, 0);
        boolean changed = false;
        for (MethodNode method : node.methods) {
            // toArray takes a snapshot, so removing and replacing nodes inside callStatic does not
            // disturb the loop.
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn instanceof MethodInsnNode accessor
                        && accessor.getOpcode() == Opcodes.INVOKESTATIC && !accessor.itf) {
                    changed |= callStatic(method, accessor);
                }
            }
        }
        if (!changed) {
            return null;
        }
        // No recomputation is needed. Dropping the accessor only lowers stack use, and because the
        // virtual call consumed its receiver, the stack after the call is the same either way.
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }

    private boolean callStatic(MethodNode method, MethodInsnNode accessor) {
        // The accessor must take no arguments and return its own owner type, e.g.
        // ()Lnet/neoforged/fml/X; on owner net/neoforged/fml/X.
        if (LOADER_PACKAGES.stream().noneMatch(accessor.owner::startsWith)
                || !accessor.desc.equals("()L" + accessor.owner + ";")) {
            return false;
        }
        ClassNode owner = platformClass(accessor.owner);
        // The rewrite applies only when the platform has made that owner an interface whose
        // accessor of that name is private and static, so the mod's call to it could no longer be
        // made from outside.
        if (owner == null
                || (owner.access & Opcodes.ACC_INTERFACE) == 0
                || !declaresAccessor(owner, accessor.name)) {
            return false;
        }
        // Between the accessor and the call only simple pushes may appear,
        // and together they must fill exactly the call's argument slots.
        int pushed = 0;
        for (AbstractInsnNode insn = accessor.getNext(); insn != null; insn = insn.getNext()) {
            if (insn instanceof FrameNode) {
                return false; // a branch target lies in between
            }
            if (insn.getOpcode() < 0) {
                continue; // labels and line numbers
            }
            if (insn instanceof MethodInsnNode call) {
                // getArgumentsAndReturnSizes packs the argument size, counting the receiver, above
                // two low bits. For (JLjava/lang/String;)V it is 4 after the shift, so 3 slots
                // must have been pushed, e.g. an LLOAD and an ALOAD.
                if (!call.owner.equals(accessor.owner)
                        || (call.getOpcode() != Opcodes.INVOKEVIRTUAL
                                && call.getOpcode() != Opcodes.INVOKEINTERFACE)
                        || pushed != ((Type.getArgumentsAndReturnSizes(call.desc)) >> 2) - 1
                        || !declaresStatic(owner, call.name, call.desc)) {
                    return false;
                }
                method.instructions.remove(accessor); // the receiver is no longer pushed...
                method.instructions.set(call, new MethodInsnNode( // ...and the call goes direct, static
                        Opcodes.INVOKESTATIC, call.owner, call.name, call.desc, true));
                return true;
            }
            int size = pushes(insn);
            // Any other instruction could consume or reorder stack values, so the slot count would
            // no longer show what the call receives.
            if (size == 0) {
                return false;
            }
            pushed += size;
        }
        // The end of the method was reached without a call following the accessor.
        return false;
    }

    /** Stack slots a simple push instruction adds, or 0 for anything else. */
    private static int pushes(AbstractInsnNode insn) {
        int op = insn.getOpcode();
        // These are checked before the wider ranges below, which also contain these two-slot
        // opcodes.
        if (op == Opcodes.LLOAD || op == Opcodes.DLOAD
                || op == Opcodes.LCONST_0 || op == Opcodes.LCONST_1
                || op == Opcodes.DCONST_0 || op == Opcodes.DCONST_1) {
            return 2;
        }
        if ((op >= Opcodes.ILOAD && op <= Opcodes.ALOAD)
                || (op >= Opcodes.ACONST_NULL && op <= Opcodes.FCONST_2)
                || op == Opcodes.BIPUSH || op == Opcodes.SIPUSH) {
            return 1;
        }
        if (insn instanceof LdcInsnNode ldc) {
            return ldc.cst instanceof Long || ldc.cst instanceof Double ? 2 : 1;
        }
        if (op == Opcodes.GETSTATIC) {
            return Type.getType(((FieldInsnNode) insn).desc).getSize();
        }
        return 0;
    }

    private static boolean declaresStatic(ClassNode owner, String name, String desc) {
        for (MethodNode m : owner.methods) {
            if (m.name.equals(name) && m.desc.equals(desc)
                    && (m.access & Opcodes.ACC_STATIC) != 0) {
                // The first declaration matching name and descriptor decides. A private static
                // method could not be called from the mod's class.
                return (m.access & Opcodes.ACC_PRIVATE) == 0;
            }
        }
        return false;
    }

    private static boolean declaresAccessor(ClassNode owner, String name) {
        int access = Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE;
        for (MethodNode m : owner.methods) {
            if (m.name.equals(name) && m.desc.startsWith("()L")
                    && (m.access & access) == access) {
                return true;
            }
        }
        return false;
    }

    private ClassNode platformClass(String name) {
        return read.computeIfAbsent(name, n -> Optional.ofNullable(
                platform.readNode(n, ClassReader.SKIP_CODE))).orElse(null);
    }
}

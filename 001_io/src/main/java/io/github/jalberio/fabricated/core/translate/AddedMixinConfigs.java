/*
 * Reads and rewrites the bytecode that registers Mixin configurations. added scans every method
 * for static calls to Mixins methods whose names start with addConfiguration, and recovers each
 * config name from the instruction that pushed it; when it can't, it marks the class as computed.
 * withEnvironment streams the class through a visitor that turns each one-argument registration
 * into the two-argument form with a null source. Both methods first run the ClassFiles.contains
 * check on the raw bytes and return null when it fails.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.bytecode.ClassFiles;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Finds and rewrites the calls to {@code Mixins.addConfiguration} in a class.
 */
final class AddedMixinConfigs {

    private static final String MIXINS = "org/spongepowered/asm/mixin/Mixins";
    private static final String ADD = "addConfiguration";
    /** What the compiler emits for {@code Mixins.addConfiguration(String)}. */
    private static final String BY_NAME = "(Ljava/lang/String;)V";
    private static final String SOURCE = "org/spongepowered/asm/mixin/extensibility/IMixinConfigSource";
    /** The form that also takes a config source. */
    private static final String BY_NAME_AND_SOURCE = "(Ljava/lang/String;" + "L" + SOURCE + ";)V";

    private AddedMixinConfigs() {}

    /**
     * The configurations a class adds.
     *
     * @param names the config names passed as literals
     * @param computed whether a call passed a name that is not a literal
     */
    record Added(List<String> names, boolean computed) {}

    /** What this class adds to Mixin, or {@code null} when it adds nothing. */
    static Added added(byte[] classFile) {
        // Classes that fail the byte check are never parsed into a tree.
        if (!callsAdd(classFile)) {
            return null;
        }
        ClassNode node = new ClassNode();
        // Frames and debug information are not needed to find the calls, so they are skipped.
        new ClassReader(classFile).accept(node, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
        // The TreeSet sorts and removes duplicates, so names come out in alphabetical order
        // whatever the order of the calls.
        Set<String> names = new TreeSet<>();
        boolean computed = false;
        for (MethodNode method : node.methods) {
            for (var iterator = method.instructions.iterator(); iterator.hasNext(); ) {
                AbstractInsnNode insn = iterator.next();
                // The prefix test also matches other Mixins methods, such as addConfigurations;
                // their descriptor fits neither form below, so they count as computed.
                if (!(insn instanceof MethodInsnNode call) || call.getOpcode() != Opcodes.INVOKESTATIC
                        || !call.owner.equals(MIXINS) || !call.name.startsWith(ADD)) {
                    continue;
                }
                // The name comes from the instruction just before a one-argument call, or from two
                // instructions back when the source was pushed by a null, a local load or a static
                // read. Example: LDC "a.mixins.json", ACONST_NULL, then the two-argument call
                // records "a.mixins.json". Anything else leaves name null.
                AbstractInsnNode name = call.desc.equals(BY_NAME)
                        ? call.getPrevious()
                        : call.desc.equals(BY_NAME_AND_SOURCE) && pushesSource(call.getPrevious())
                                ? call.getPrevious().getPrevious() : null;
                if (name instanceof LdcInsnNode ldc && ldc.cst instanceof String literal) {
                    names.add(literal);
                } else {
                    // A name that is not a string constant marks the class as computed; the
                    // literal names found so far are still kept.
                    computed = true;
                }
            }
        }
        // Null only when no name was recovered and none was computed.
        return names.isEmpty() && !computed ? null : new Added(List.copyOf(names), computed);
    }

    /**
     * Whether {@code insn} pushes the config source argument: {@code null}, a local or a static
     * field.
     */
    private static boolean pushesSource(AbstractInsnNode insn) {
        // Only these one-instruction pushes put the name exactly two instructions before the call.
        return insn != null && (insn.getOpcode() == Opcodes.ACONST_NULL
                || insn.getOpcode() == Opcodes.ALOAD || insn.getOpcode() == Opcodes.GETSTATIC);
    }

    private static boolean callsAdd(byte[] classFile) {
        return ClassFiles.contains(classFile, MIXINS) && ClassFiles.contains(classFile, "addConfiguration");
    }

    /**
     * The class with each call of {@code Mixins.addConfiguration(String)} rewritten as
     * {@code Mixins.addConfiguration(String, null)}, or {@code null} where there is no such call.
     */
    static byte[] withEnvironment(byte[] classFile) {
        if (!callsAdd(classFile)) {
            return null;
        }
        // The one-element array lets the anonymous visitors record a change from inside.
        boolean[] changed = {false};
        ClassReader reader = new ClassReader(classFile);
        // Flags of 0 mean maximum stack sizes are not recomputed, so the overridden visitMaxs has
        // to account for the extra slot.
        ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(
                    int access, String name, String descriptor, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9,
                        super.visitMethod(access, name, descriptor, signature, exceptions)) {
                    private boolean pushedSource;

                    @Override
                    public void visitMethodInsn(
                            int opcode, String owner, String method, String call, boolean itf) {
                        // Only the exact one-argument descriptor is rewritten; calls that already
                        // take a source pass through unchanged.
                        if (opcode == Opcodes.INVOKESTATIC && owner.equals(MIXINS)
                                && method.equals(ADD) && call.equals(BY_NAME)) {
                            // Push null as the source and call the two-argument form.
                            super.visitInsn(Opcodes.ACONST_NULL);
                            super.visitMethodInsn(opcode, owner, method, BY_NAME_AND_SOURCE, itf);
                            // Set once per method, it raises that method's max stack by one
                            // however many calls were rewritten, because each null is consumed by
                            // its own call.
                            pushedSource = true;
                            changed[0] = true;
                            return;
                        }
                        super.visitMethodInsn(opcode, owner, method, call, itf);
                    }

                    // Without the extra slot, a null pushed at the deepest stack point could
                    // exceed the recorded maximum.
                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        // One more stack slot for the pushed null.
                        super.visitMaxs(pushedSource ? maxStack + 1 : maxStack, maxLocals);
                    }
                };
            }
        }, 0);
        // Null tells the caller that nothing was rewritten even though the byte check matched, so
        // the original bytes can be used.
        return changed[0] ? writer.toByteArray() : null;
    }
}

/*
 * Prepares Mixin config plugins and mixin classes for loading. observe renames a plugin's concrete
 * shouldApplyMixin and adds a public wrapper that routes each answer through
 * PluginAnswers.answered, together with a newline-joined list of names embedded as one string
 * constant. observable and canName are the checks to make first, since observe throws when either
 * would fail. Because the renamed method acts as a marker, a plugin already rewritten is reported
 * as not observable, so it is never wrapped twice. inert builds a bodiless interface that keeps
 * only a mixin's name, source file and @Mixin annotation, plus @Pseudo.
 */
package io.github.jalberio.fabricated.core.translate;

import static org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static org.objectweb.asm.Opcodes.ACC_INTERFACE;
import static org.objectweb.asm.Opcodes.ACC_NATIVE;
import static org.objectweb.asm.Opcodes.ACC_PRIVATE;
import static org.objectweb.asm.Opcodes.ACC_PROTECTED;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.IRETURN;

import io.github.jalberio.fabricated.core.bytecode.Annotations;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Rewrites a Mixin config plugin so that its {@code shouldApplyMixin} answers pass through
 * {@code PluginAnswers}, and builds inert stand-ins for mixin classes.
 */
final class ObservedPlugins {

    /** Internal name of the class whose {@code answered} method receives the plugin's answers. */
    static final String ANSWERS = "io/github/jalberio/fabricated/loader/PluginAnswers";

    private static final String PSEUDO = "Lorg/spongepowered/asm/mixin/Pseudo;";
    private static final String NAME = "shouldApplyMixin";
    private static final String DESC = "(Ljava/lang/String;Ljava/lang/String;)Z";
    /**
     * Also serves as the marker method() looks for to spot a plugin that has already been
     * rewritten.
     */
    private static final String RENAMED = "fabricated$shouldApplyMixin";
    /** Kept below the 65535-byte limit of one constant pool string. */
    private static final int MAX_NAMES = 60_000;

    private ObservedPlugins() {}

    /** Whether {@link #observe} can rewrite this plugin. */
    static boolean observable(byte[] bytes) {
        // Parses the whole class, code included, only to run the same lookup observe uses.
        return method(read(bytes)) != null;
    }

    /** Whether the names, joined by newlines, fit in the string constant {@link #observe} writes. */
    static boolean canName(Collection<String> inert) {
        return String.join("\n", inert).getBytes(StandardCharsets.UTF_8).length <= MAX_NAMES;
    }

    /** Renames the plugin's {@code shouldApplyMixin} and makes it private, then adds a public
     *  {@code shouldApplyMixin} that calls it and returns what {@code PluginAnswers.answered} makes of
     *  its answer, the mixin class name and the joined names. */
    static byte[] observe(byte[] bytes, Collection<String> inert) {
        ClassNode plugin = read(bytes);
        MethodNode existing = method(plugin);
        // Checks the same two conditions as observable and canName, so a caller that checked first
        // never sees this exception.
        if (existing == null || !canName(inert)) {
            throw new IllegalArgumentException("the plugin " + plugin.name + " can't be observed");
        }
        String declined = String.join("\n", inert);

        // Making the method private frees the public name for the wrapper and lets INVOKESPECIAL
        // call it directly, without virtual dispatch.
        existing.name = RENAMED;
        existing.access = (existing.access & ~(ACC_PUBLIC | ACC_PROTECTED)) | ACC_PRIVATE;

        MethodNode wrapper = new MethodNode(ACC_PUBLIC, NAME, DESC, null, null);
        // Locals 0 to 2 are this and the two String arguments, passed on unchanged to the renamed
        // original.
        wrapper.instructions.add(new VarInsnNode(ALOAD, 0));
        wrapper.instructions.add(new VarInsnNode(ALOAD, 1));
        wrapper.instructions.add(new VarInsnNode(ALOAD, 2));
        wrapper.instructions.add(new MethodInsnNode(INVOKESPECIAL, plugin.name, RENAMED, DESC, false));
        // The boolean result stays on the stack; the second argument and the joined names are
        // pushed after it to match answered's (boolean, String, String) descriptor.
        wrapper.instructions.add(new VarInsnNode(ALOAD, 2));
        wrapper.instructions.add(new LdcInsnNode(declined));
        wrapper.instructions.add(new MethodInsnNode(
                INVOKESTATIC, ANSWERS, "answered", "(ZLjava/lang/String;Ljava/lang/String;)Z", false));
        wrapper.instructions.add(new InsnNode(IRETURN));
        // The stack peaks at three slots, both for the call to the original and for the call to
        // answered; the locals are this plus the two parameters.
        wrapper.maxStack = 3;
        wrapper.maxLocals = 3;
        plugin.methods.add(wrapper);

        // Flag 0 means ASM computes neither frames nor maxima, which is why both are set by hand
        // above. The wrapper has no branches, so it needs no stack map frames, and the original
        // method keeps the frames it was read with.
        ClassWriter out = new ClassWriter(0);
        plugin.accept(out);
        return out.toByteArray();
    }

    /** An empty interface with the mixin's name, source file and {@code @Mixin} annotation, marked
     *  {@code @Pseudo}. */
    static byte[] inert(byte[] subject) {
        ClassNode parsed = new ClassNode();
        // Only the header and annotations are needed, so method bodies are skipped.
        new ClassReader(subject).accept(parsed, ClassReader.SKIP_CODE);
        AnnotationNode mixin =
                Annotations.find(parsed.invisibleAnnotations, parsed.visibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");

        ClassWriter out = new ClassWriter(0);
        // An abstract interface extending Object, with no interfaces, fields or methods; only the
        // name and class file version carry over.
        out.visit(parsed.version, ACC_PUBLIC | ACC_INTERFACE | ACC_ABSTRACT, parsed.name, null, "java/lang/Object", null);
        if (parsed.sourceFile != null) {
            out.visitSource(parsed.sourceFile, null);
        }
        // class-retained, like the original annotation
        mixin.accept(out.visitAnnotation(mixin.desc, false));
        // Added as class-retained, like the copied @Mixin annotation.
        out.visitAnnotation(PSEUDO, false).visitEnd();
        out.visitEnd();
        return out.toByteArray();
    }

    private static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        // Flag 0 keeps code and frames, which observe writes back unchanged apart from the rename.
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    /** The plugin's concrete instance {@code shouldApplyMixin}, or null when the class is an interface or
     *  abstract, was already rewritten, or has no such method. */
    private static MethodNode method(ClassNode node) {
        // Checked first, so an abstract class or interface is rejected even when it declares a
        // matching method.
        if ((node.access & (ACC_INTERFACE | ACC_ABSTRACT)) != 0) {
            return null;
        }
        MethodNode found = null;
        for (MethodNode m : node.methods) {
            // A previous rewrite makes the whole class unobservable, even though it now has a
            // public shouldApplyMixin again.
            if (m.name.equals(RENAMED)) {
                return null;
            }
            // The exact descriptor excludes overloads; static, abstract and native variants are
            // skipped because the wrapper calls the method on an instance with a body.
            if (m.name.equals(NAME) && m.desc.equals(DESC) && (m.access & (ACC_ABSTRACT | ACC_NATIVE | ACC_STATIC)) == 0) {
                found = m;
            }
        }
        return found;
    }
}

/*
 * Rewrites a class's calls to Class.getResource and getResourceAsStream, and to some
 * ResourceBundle.getBundle overloads, into static calls on the ClassResources and ResourceBundles
 * helpers. Cheap substring checks on the raw bytes decide whether the class is parsed at all. Each
 * method is wrapped in a visitor that swaps matching call instructions and, when it pushed an
 * extra argument, raises the method's max stack by one; a shared flag records whether anything
 * changed, and null is returned when nothing did.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.bytecode.ClassFiles;

import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

final class ResourceLookups {
    static final String CLASS_RESOURCES = "io/github/jalberio/fabricated/loader/ClassResources";
    static final String RESOURCE_BUNDLES = "io/github/jalberio/fabricated/loader/ResourceBundles";

    /**
     * Descriptors are matched exactly, so other overloads are never redirected.
     */
    private static final String STREAM = "(Ljava/lang/String;)Ljava/io/InputStream;";
    private static final String URL = "(Ljava/lang/String;)Ljava/net/URL;";
    private static final String BUNDLE = "Ljava/util/ResourceBundle;";
    private static final String CONTROL = "Ljava/util/ResourceBundle$Control;";
    /**
     * Overloads taking a Control but no ClassLoader; these get the calling class appended as an
     * extra last argument.
     */
    private static final Set<String> CALLER_BUNDLES = Set.of(
            "(Ljava/lang/String;" + CONTROL + ")" + BUNDLE,
            "(Ljava/lang/String;Ljava/util/Locale;" + CONTROL + ")" + BUNDLE);
    /**
     * The overload with an explicit ClassLoader keeps its arguments and only changes owner.
     */
    private static final String LOADER_BUNDLE =
            "(Ljava/lang/String;Ljava/util/Locale;Ljava/lang/ClassLoader;" + CONTROL + ")" + BUNDLE;

    private ResourceLookups() {
    }

    /**
     * Redirect {@code Class.getResource*} and {@code ResourceBundle.getBundle} calls to the
     * {@code ClassResources} and {@code ResourceBundles} helpers. Returns {@code null} when
     * nothing was changed.
     */
    static byte[] apply(byte[] classFile) {
        // Both strings must appear in the bytes; a false match only costs a parse that ends up
        // returning null.
        var resources = ClassFiles.contains(classFile, "getResource")
                && ClassFiles.contains(classFile, "java/lang/Class");
        var bundles = ClassFiles.contains(classFile, "getBundle")
                && ClassFiles.contains(classFile, "ResourceBundle$Control");
        if (!resources && !bundles) {
            return null;
        }
        var changed = new boolean[] {false};
        var reader = new ClassReader(classFile);
        // Passing the reader lets the writer reuse the constant pool; flag 0 computes no max
        // stack, hence the manual bump in visitMaxs.
        var writer = new ClassWriter(reader, 0);
        var className = reader.getClassName();
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(
                    int access, String name, String descriptor, String signature, String[] exceptions) {
                return new MethodVisitor(
                        Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                    // Set per method once an extra caller argument has been pushed anywhere in it.
                    private boolean pushedCaller;

                    @Override
                    public void visitMethodInsn(
                            int opcode, String owner, String method, String desc, boolean itf) {
                        if (opcode == Opcodes.INVOKEVIRTUAL
                                && owner.equals("java/lang/Class")
                                && ((method.equals("getResourceAsStream") && desc.equals(STREAM))
                                        || (method.equals("getResource") && desc.equals(URL)))) {
                            // The Class receiver stays on the stack as the helper's first
                            // argument: "(Ljava/lang/String;)Ljava/net/URL;" becomes
                            // "(Ljava/lang/Class;Ljava/lang/String;)Ljava/net/URL;".
                            super.visitMethodInsn(
                                    Opcodes.INVOKESTATIC,
                                    CLASS_RESOURCES,
                                    method,
                                    "(Ljava/lang/Class;" + desc.substring(1),
                                    false);
                            changed[0] = true;
                            return;
                        }
                        if (opcode == Opcodes.INVOKESTATIC
                                && owner.equals("java/util/ResourceBundle")
                                && method.equals("getBundle")) {
                            if (CALLER_BUNDLES.contains(desc)) {
                                // Pushes the class being rewritten as a constant; since a
                                // descriptor has one ")",
                                // "(Ljava/lang/String;Ljava/util/ResourceBundle$Control;)Ljava/util/ResourceBundle;"
                                // gains "Ljava/lang/Class;" before it.
                                super.visitLdcInsn(Type.getObjectType(className));
                                super.visitMethodInsn(
                                        Opcodes.INVOKESTATIC,
                                        RESOURCE_BUNDLES,
                                        method,
                                        desc.replace(")", "Ljava/lang/Class;)"),
                                        false);
                                pushedCaller = true;
                                changed[0] = true;
                                return;
                            }
                            if (desc.equals(LOADER_BUNDLE)) {
                                super.visitMethodInsn(
                                        Opcodes.INVOKESTATIC, RESOURCE_BUNDLES, method, desc, false);
                                changed[0] = true;
                                return;
                            }
                        }
                        // Every other call, including unmatched getBundle overloads, is emitted
                        // unchanged.
                        super.visitMethodInsn(opcode, owner, method, desc, itf);
                    }

                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        // The pushed constant sits on top of the arguments already counted in the
                        // original maximum and is consumed at once, so one extra slot is enough.
                        super.visitMaxs(pushedCaller ? maxStack + 1 : maxStack, maxLocals);
                    }
                };
            }
        }, 0);
        // Null tells the caller to keep the original bytes.
        return changed[0] ? writer.toByteArray() : null;
    }
}

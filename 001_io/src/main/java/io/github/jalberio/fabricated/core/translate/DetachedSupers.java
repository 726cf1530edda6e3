/*
 * Two separate bytecode rewrites for mixins. alignedSuperclass decides from tree nodes whether a
 * mixin's superclass should become the one all its targets share. rewrite then performs that swap
 * on raw bytes, using withSuperclass for the generic signature and a method visitor that retargets
 * only each constructor's own super(...) call. callsArrayMethods detects invokevirtual on array
 * types, and objectOwnedArrayCalls gives those calls java/lang/Object as owner. Both byte rewrites
 * use ClassWriter(0), so stack map frames and max values are copied from the input, not
 * recomputed.
 */
package io.github.jalberio.fabricated.core.translate;

import java.util.Collection;
import java.util.function.Function;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;
import org.objectweb.asm.signature.SignatureWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;

/**
 * Rewrites that move a mixin onto its targets' common superclass, and that move calls on
 * array types onto Object.
 */
final class DetachedSupers {

    private DetachedSupers() {

    }

    /**
     * The targets' shared superclass to give the mixin instead of its own: only when every
     * target is a class extending the same superclass, the mixin extends another one, never
     * super-calls its own superclass, and makes at least one interface super-call.
     * Otherwise null.
     */
    static String alignedSuperclass(ClassNode mixin, Collection<String> targets,
                             Function<String, ClassNode> classes) {
        // Interfaces, a mixin with no superName and an empty target list never get a new
        // superclass.
        if ((mixin.access & Opcodes.ACC_INTERFACE) != 0 || mixin.superName == null
                || targets.isEmpty()) {
            return null;
        }
        // Every target must be a known non-interface class with the same superName: targets A and
        // B both extending X give X, but if B extends Y, or any target is unknown, the result is
        // null.
        String targetSuper = null;
        for (var target : targets) {
            var node = classes.apply(target);
            if (node == null || (node.access & Opcodes.ACC_INTERFACE) != 0 || node.superName == null) {
                return null;
            }
            if (targetSuper == null) {
                targetSuper = node.superName;
            } else if (!targetSuper.equals(node.superName)) {
                return null;
            }
        }
        // When the mixin already extends the shared superclass there is nothing to change.
        if (targetSuper.equals(mixin.superName)) {
            return null;
        }
        var interfaceSuperCall = false;
        for (var method : mixin.methods) {
            if (method.instructions == null) {
                continue;
            }
            for (var insn : method.instructions) {
                // Constructor calls are left out, since they are not super-calls of ordinary
                // methods.
                if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESPECIAL
                        && !call.name.equals("<init>")) {
                    // a super-call on the mixin's own superclass cannot survive the swap
                    if (call.owner.equals(mixin.superName)) {
                        return null;
                    }
                    // An interface invokespecial naming anything but the mixin itself is an
                    // Iface.super.m() style call, the case this swap is for.
                    if (call.itf && !call.owner.equals(mixin.name)) {
                        interfaceSuperCall = true;
                    }
                }
            }
        }
        // Without such a call the result is null, even when the superclasses differ.
        return interfaceSuperCall ? targetSuper : null;
    }

    /**
     * The class with its superclass replaced, in the extends clause, the signature and
     * each constructor's super-constructor call.
     */
    static byte[] rewrite(byte[] data, String objectName) {
        var reader = new ClassReader(data);
        var writer = new ClassWriter(0);
        // The old superclass is read from the input itself, so callers only supply the new name.
        var oldSuper = reader.getSuperName();
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature, String superClass, String[] interfaces) {
                // The incoming superclass is ignored and objectName always becomes the superclass;
                // the signature is swapped or dropped to null as withSuperclass decides.
                super.visit(version,access,name, withSuperclass(signature, oldSuper, objectName), objectName, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                var mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                // Only constructors contain a super(...) call; every other method passes through
                // untouched.
                if (!name.equals("<init>")) {
                    return mv;
                }
                // only the first old-superclass constructor call not paired with a NEW
                // is this constructor's super(...) call
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    // news counts NEW instructions whose constructor call has not yet been seen;
                    // found limits each constructor to one rewrite.
                    private int news;
                    private boolean found;

                    @Override
                    public void visitTypeInsn(int opcode, String type) {
                        if (opcode == Opcodes.NEW) {
                            news++;
                        }
                        super.visitTypeInsn(opcode, type);
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String method,
                                                String desc, boolean itf) {
                        // In super(new Foo()), the NEW raises news to 1, Foo.<init> brings it back
                        // to 0, and only then does the old-superclass <init> count as the super
                        // call and get objectName as owner. A this(...) call names the class
                        // itself, so it is never rewritten.
                        if (opcode == Opcodes.INVOKESPECIAL && method.equals("<init>")) {
                            // a constructor call while a NEW is pending initializes that
                            // new object, not this one
                            if (news > 0) {
                                news--;
                            } else if (!found && owner.equals(oldSuper)) {
                                found = true;
                                owner = objectName;
                            }
                        }
                        super.visitMethodInsn(opcode, owner, method, desc, itf);
                    }
                };
            }
        }, 0);
        // The input array is not modified; a new class file is returned.
        return writer.toByteArray();
    }

    /** Any invokevirtual on an array type (such as clone) in the class. */
    static boolean callsArrayMethods(ClassNode mixin) {
        for (var method : mixin.methods) {
            if (method.instructions == null) {
                continue;
            }
            for (var insn : method.instructions) {
                // Array owners are descriptors starting with "[", such as "[I" for int[]; the
                // first hit ends the scan.
                if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKEVIRTUAL
                        && call.owner.startsWith("[")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The class with invokevirtual calls on array types moved onto Object, which array
     * types inherit these methods from.
     */
    static byte[] objectOwnedArrayCalls(byte[] data) {
        var writer = new ClassWriter(0);
        new ClassReader(data).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                             String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
                        // Only the owner changes; name, descriptor and interface flag stay. An
                        // invokevirtual of [Ljava/lang/String;.clone() becomes
                        // java/lang/Object.clone().
                        super.visitMethodInsn(opcode, opcode == Opcodes.INVOKEVIRTUAL && owner.startsWith("[")
                                ? "java/lang/Object" : owner, name, desc, itf);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }

    /**
     * The signature with its superclass part replaced, or null when there is no signature
     * or it gives the old superclass type arguments.
     */
    static String withSuperclass(String signature, String oldSuper, String newSuper) {
        // The type-argument check looks anywhere in the signature, not just in the superclass
        // part. Either case returns null, which makes rewrite drop the class signature: with
        // oldSuper "a/B", any "La/B<" gives null.
        if (signature == null || signature.contains("L" + oldSuper + "<")) {
            return null;
        }
        var writer = new SignatureWriter() {
            // Set by visitSuperclass and cleared after the next class type, so only the
            // superclass's own name is swapped; interface types that name oldSuper keep it.
            private boolean superclass;

            @Override
            public SignatureVisitor visitSuperclass() {
                superclass = true;
                return super.visitSuperclass();
            }

            @Override
            public void visitClassType(String name) {
                super.visitClassType(superclass && name.equals(oldSuper) ? newSuper : name);
                superclass = false;
            }
        };
        new SignatureReader(signature).accept(writer);
        return writer.toString();
    }
}

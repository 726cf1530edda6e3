/*
 * Rewrites a mixin class node in place so that every descriptor and constant naming the mixin's
 * own internal name names the target class instead. retarget walks field descriptors, method
 * descriptors and local variable descriptors, and then every instruction. It hands each one to a
 * single Retyper, which holds the two names and a running change count. Generic signatures that
 * still name the mixin are dropped rather than rewritten. The owners of field and method
 * instructions are left as they are; only descriptors and constants change.
 */
package io.github.jalberio.fabricated.core.mixin;

import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Rewrites a mixin's references to its own type so that they name the class it is applied to instead,
 * in field, method and local descriptors and in the instructions of its methods. Interface and enum
 * mixins are left as they are.
 */
final class SelfTypeRepairs {

    private SelfTypeRepairs() {}

    /** Aims the mixin's references to itself at {@code target}; returns how many descriptors and constants changed. */
    static int retarget(ClassNode mixin, String target) {
        // Interfaces and enums come back untouched with a count of zero. So does a mixin already
        // named after its target, where every rewrite would change nothing.
        if ((mixin.access & (Opcodes.ACC_INTERFACE | Opcodes.ACC_ENUM)) != 0 || target.equals(mixin.name)) {
            return 0;
        }
        Retyper retyper = new Retyper(mixin.name, target);
        for (FieldNode field : mixin.fields) {
            // single returns an equal string when the field's type never names the mixin, so only
            // changed fields, and those whose generic signature names it, are written back and counted.
            String fixed = retyper.single(field.desc);
            boolean named = field.signature != null && retyper.mentions(field.signature);
            if (!fixed.equals(field.desc) || named) {
                field.desc = fixed;
                if (named) {
                    field.signature = null; // A generic signature names the original, and would disagree.
                }
                retyper.count++;
            }
        }
        for (MethodNode method : mixin.methods) {
            String fixed = retyper.method(method.desc);
            boolean named = method.signature != null && retyper.mentions(method.signature);
            if (!fixed.equals(method.desc) || named) {
                method.desc = fixed;
                if (named) {
                    method.signature = null;
                }
                retyper.count++;
            }
            if (method.localVariables != null) {
                for (LocalVariableNode local : method.localVariables) {
                    String fixedLocal = retyper.single(local.desc);
                    if (!fixedLocal.equals(local.desc)) {
                        local.desc = fixedLocal;
                        // A local's signature is dropped whenever its descriptor changes, without
                        // the mentions check used for fields and methods above.
                        local.signature = null;
                    }
                }
            }
            // Instruction rewrites add to retyper.count themselves, so the returned count covers
            // members and instructions together.
            for (AbstractInsnNode in : method.instructions) {
                retyper.instruction(in);
            }
        }
        return retyper.count;
    }

    // --- Retyping ---------------------------------------------------------------------------------

    /** Aims every reference to the class being retargeted at its goal instead; nothing else changes. */
    private static final class Retyper {
        /**
         * self is the mixin's internal name to look for, and real is the target's internal name
         * put in its place. count is the number of changes so far, shared with retarget.
         */
        private final String self, real;
        int count;

        Retyper(String self, String real) {
            this.self = self;
            this.real = real;
        }

        /** Whether a generic signature names the class itself ({@code Foo} or {@code Foo<}), which would
         * disagree with whatever it was retargeted to. */
        boolean mentions(String signature) {
            // For self a/Foo this matches La/Foo; and La/Foo< but not La/FooBar;, since the name
            // must be followed by a terminator or by type arguments.
            return signature.contains("L" + self + ";") || signature.contains("L" + self + "<");
        }

        /** A single descriptor, for fields, locals and array creation. */
        String single(String desc) {
            // Null passes through as null.
            if (desc == null) {
                return null;
            }
            Type type = Type.getType(desc);
            return retype(type).getDescriptor();
        }

        /**
         * Rewrites each argument type and the return type. retype returns the very same Type
         * object when nothing changes, so identity comparison detects a change. When none is found
         * the original string is returned, so callers can compare with equals. With self a/Foo and
         * real a/Bar, (La/Foo;I)[La/Foo; becomes (La/Bar;I)[La/Bar;.
         */
        String method(String desc) {
            Type method = Type.getMethodType(desc);
            Type[] args = method.getArgumentTypes();
            boolean changed = false;
            for (int i = 0; i < args.length; i++) {
                Type fixed = retype(args[i]);
                changed |= fixed != args[i];
                args[i] = fixed;
            }
            Type returned = retype(method.getReturnType());
            changed |= returned != method.getReturnType();
            return changed ? Type.getMethodDescriptor(returned, args) : desc;
        }

        /**
         * Only object types equal to self, and arrays of them, change. Primitives, void and other
         * classes come back as the same instance.
         */
        private Type retype(Type type) {
            if (type.getSort() == Type.OBJECT) {
                return type.getInternalName().equals(self) ? Type.getObjectType(real) : type;
            }
            if (type.getSort() == Type.ARRAY) {
                Type element = retype(type.getElementType());
                // Rebuilds the array with its original depth: [[La/Foo; has two dimensions and
                // element La/Foo;, so it gives [[La/Bar;.
                return element == type.getElementType() ? type
                        : Type.getType("[".repeat(type.getDimensions()) + element.getDescriptor());
            }
            return type;
        }

        /**
         * Rewrites an ldc or bootstrap constant: types including method types, method handles, and
         * condy constants with their bootstrap arguments taken recursively. It returns the same
         * object when nothing changed, which callers rely on for identity checks.
         */
        private Object constant(Object value) {
            if (value instanceof Type type) {
                Type fixed = type.getSort() == Type.METHOD ? Type.getMethodType(method(type.getDescriptor()))
                        : retype(type);
                if (!fixed.getDescriptor().equals(type.getDescriptor())) {
                    count++;
                    return fixed;
                }
            } else if (value instanceof Handle handle) {
                // Handle tags H_GETFIELD through H_PUTSTATIC are field handles, whose descriptor
                // is a single type; every other tag carries a method descriptor.
                boolean field = handle.getTag() <= Opcodes.H_PUTSTATIC;
                String fixed = field ? single(handle.getDesc()) : method(handle.getDesc());
                if (!fixed.equals(handle.getDesc())) {
                    count++;
                    return new Handle(handle.getTag(), handle.getOwner(), handle.getName(), fixed, handle.isInterface());
                }
            } else if (value instanceof ConstantDynamic dynamic) {
                boolean changed = false;
                Object[] args = new Object[dynamic.getBootstrapMethodArgumentCount()];
                for (int i = 0; i < args.length; i++) {
                    Object arg = dynamic.getBootstrapMethodArgument(i);
                    args[i] = constant(arg);
                    changed |= args[i] != arg;
                }
                Handle bsm = (Handle) constant(dynamic.getBootstrapMethod());
                String fixed = single(dynamic.getDescriptor());
                if (!fixed.equals(dynamic.getDescriptor())) {
                    count++;
                }
                // A new ConstantDynamic is built only if an argument, the bootstrap handle or the
                // descriptor changed.
                if (changed || bsm != dynamic.getBootstrapMethod() || !fixed.equals(dynamic.getDescriptor())) {
                    return new ConstantDynamic(dynamic.getName(), fixed, bsm, args);
                }
            }
            return value;
        }

        void instruction(AbstractInsnNode in) {
            if (in instanceof FieldInsnNode field) {
                String fixed = single(field.desc);
                if (!fixed.equals(field.desc)) {
                    field.desc = fixed;
                    count++;
                }
            } else if (in instanceof MethodInsnNode call) {
                String fixed = method(call.desc);
                if (!fixed.equals(call.desc)) {
                    call.desc = fixed;
                    count++;
                }
            } else if (in instanceof InvokeDynamicInsnNode indy) {
                String fixed = method(indy.desc);
                if (!fixed.equals(indy.desc)) {
                    indy.desc = fixed;
                    count++;
                }
                // The bootstrap handle and each argument go through constant, which counts its own
                // changes, and the argument array is updated in place.
                indy.bsm = (Handle) constant(indy.bsm);
                for (int i = 0; i < indy.bsmArgs.length; i++) {
                    indy.bsmArgs[i] = constant(indy.bsmArgs[i]);
                }
            } else if (in instanceof LdcInsnNode ldc) {
                ldc.cst = constant(ldc.cst);
            } else if (in instanceof TypeInsnNode type && type.desc.startsWith("[")) {
                String fixed = single(type.desc);
                if (!fixed.equals(type.desc)) {
                    type.desc = fixed;
                    count++;
                }
            } else if (in instanceof MultiANewArrayInsnNode array) {
                String fixed = single(array.desc);
                if (!fixed.equals(array.desc)) {
                    array.desc = fixed;
                    count++;
                }
            }
        }
    }

}

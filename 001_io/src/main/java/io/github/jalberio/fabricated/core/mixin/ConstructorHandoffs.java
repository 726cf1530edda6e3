/*
 * Passes a constructor's arguments through an Object[] instance field on the target. field finds
 * or creates that field on the mixin and tags it with an invisible marker annotation that carries
 * the constructor descriptor. apply later runs on the target class, consumes each marker and
 * rewrites the matching constructor. The rewritten constructor boxes all its arguments into the
 * field at its very start and nulls the field right after its delegating this(...) call, so the
 * array is present while the delegated constructor runs and cleared once it returns.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class ConstructorHandoffs {

    static final String MARKER = "Lio/github/jalberio/fabricated/ConstructorHandoff;";
    private static final String ARGUMENTS = "[Ljava/lang/Object;";

    private ConstructorHandoffs() {
    }

    /**
     * A field already marked for the same constructor descriptor is reused, giving one field per
     * constructor; otherwise the name is built from the mixin's internal name with slashes turned
     * into underscores and passed to PreflightAsm.uniqueField.
     */
    static FieldNode field(ClassNode mixin, String constructor) {
        for (FieldNode field : mixin.fields) {
            AnnotationNode marker = field.invisibleAnnotations == null ? null
                    : Annotations.find(field.invisibleAnnotations, MARKER);
            if (marker != null && constructor.equals(Annotations.value(marker, "value"))) {
                return field;
            }
        }

        FieldNode field = PreflightAsm.uniqueField(mixin, "fabricated$"
                        + mixin.name.replace('/', '_') + "$arguments", ARGUMENTS);
        AnnotationNode marker = new AnnotationNode(MARKER);
        Annotations.put(marker, "value", constructor);
        field.invisibleAnnotations = new ArrayList<>(List.of(marker));
        return field;
    }

    public static int apply(ClassNode target) {
        int applied = 0;
        for (FieldNode field : target.fields) {
            AnnotationNode marker = field.invisibleAnnotations == null ? null
                    : Annotations.find(field.invisibleAnnotations, MARKER);
            if (marker == null) continue;
            // The marker is removed before any check, so skipped fields are also left unmarked and
            // are not processed again by a later apply.
            field.invisibleAnnotations.remove(marker);

            String desc = (String) Annotations.value(marker, "value");
            MethodNode constructor = PreflightAsm.declared(target, "<init>", desc);
            // The constructor must exist, and the field must be a non-static Object[].
            if (constructor == null || !field.desc.equals(ARGUMENTS) || (field.access & Opcodes.ACC_STATIC) != 0) {
                continue;
            }

            // Only constructors that delegate to another constructor of the same class are
            // rewritten; a super(...) call or a negative index leaves the constructor unchanged.
            int delegate = ConstructorRepairs.delegateCall(constructor, target);
            if (delegate < 0
                    || !(constructor.instructions.get(delegate) instanceof MethodInsnNode call)
                    || !call.owner.equals(target.name)) {
                continue;
            }

            // Arguments are stored at the start of the constructor and the field is
            // cleared right after the delegating this(...) call.
            InsnList clear = new InsnList();
            clear.add(new org.objectweb.asm.tree.VarInsnNode(Opcodes.ALOAD, 0));
            clear.add(new org.objectweb.asm.tree.InsnNode(Opcodes.ACONST_NULL));
            clear.add(new org.objectweb.asm.tree.FieldInsnNode(Opcodes.PUTFIELD,
                    target.name, field.name, field.desc));
            // The clearing code is placed right after the call, and insert with no anchor then
            // prepends the store to the start of the constructor.
            constructor.instructions.insert(call, clear);
            constructor.instructions.insert(store(target.name, field,
                    Type.getArgumentTypes(desc)));
            // A stack depth of 6 covers this, the array, its duplicate, the index and a two-slot
            // long or double.
            constructor.maxStack = Math.max(constructor.maxStack, 6);
            applied++;
        }
        return applied;
    }

    // Boxes the constructor arguments into a new Object[] and puts it in the field.
    private static InsnList store(String owner, FieldNode field, Type[] arguments) {
        InsnList code = new InsnList();
        code.add(new org.objectweb.asm.tree.VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new org.objectweb.asm.tree.LdcInsnNode(arguments.length));
        code.add(new org.objectweb.asm.tree.TypeInsnNode(Opcodes.ANEWARRAY, "java/lang/Object"));

        // Slot 0 holds this, so arguments start at 1, and long and double take two slots;
        // (IJLjava/lang/String;)V loads slots 1, 2 and 4.
        int slot = 1;
        for (int i = 0; i < arguments.length; i++) {
            code.add(new org.objectweb.asm.tree.InsnNode(Opcodes.DUP));
            code.add(new org.objectweb.asm.tree.LdcInsnNode(i));
            // getOpcode(ILOAD) picks ILOAD, LLOAD, FLOAD, DLOAD or ALOAD to match each argument
            // type.
            code.add(new org.objectweb.asm.tree.VarInsnNode(arguments[i].getOpcode(Opcodes.ILOAD), slot));
            HandlerBridges.box(code, arguments[i]);
            code.add(new org.objectweb.asm.tree.InsnNode(Opcodes.AASTORE));
            slot += arguments[i].getSize();
        }
        code.add(new org.objectweb.asm.tree.FieldInsnNode(Opcodes.PUTFIELD,
                owner, field.name, field.desc));
        return code;
    }
}

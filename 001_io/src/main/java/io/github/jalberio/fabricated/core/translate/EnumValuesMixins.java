/*
 * Turns an enum mixin that adds constants into a plain mixin for a Mixin that can't apply enum
 * mixins (Forge's, or any before 0.17.1). of() reads the constants from the mixin's static
 * initializer and writes a mixin whose handler, injected into the target's class initializer right
 * after it stores its values array, builds each constant with the target's constructor and appends
 * it to the array; on Forge's extensible enums the enum's create factories build them instead,
 * unless Forge's init would run where it can't. The mixin's other methods stay as they are. A
 * constant with a body of its own keeps its methods in a generated class, and a handler at the head
 * of each method the body overrides calls them for that constant. The mod's reads of the constants
 * as fields of the enum, which a mixin can't add, are pointed at a generated holder class, which
 * looks the constants up by name. Anything outside the recognized shape makes of() return null.
 */
package io.github.jalberio.fabricated.core.translate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.*;

final class EnumValuesMixins {
    /**
     * mixin is the rewritten mixin; classes holds the generated body classes by internal name; and
     * constants names the added constants in the order the mixin declared them.
     */
    record Result(byte[] mixin, Map<String, byte[]> classes, List<String> constants) {
    }

    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String FINAL = "Lorg/spongepowered/asm/mixin/Final;";
    private static final String MUTABLE = "Lorg/spongepowered/asm/mixin/Mutable;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String AT = "Lorg/spongepowered/asm/mixin/injection/At;";
    private static final String SHIFT = "Lorg/spongepowered/asm/mixin/injection/At$Shift;";
    private static final String CALLBACK_INFO = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CALLBACK_INFO_RETURNABLE =
            "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";

    /** The interface Forge's enum extender gives {@code create} factories and {@code init}. */
    private static final String FORGE_EXTENSIBLE_ENUM = "net/minecraftforge/common/IExtensibleEnum";

    /** The flags of the compiler's values array: private, static, final and synthetic. */
    private static final int VALUES_FLAGS = ACC_PRIVATE | ACC_STATIC | ACC_FINAL | ACC_SYNTHETIC;

    /** Name and ordinal, which every enum constructor takes first. */
    private static final String NAME_AND_ORDINAL = "(Ljava/lang/String;I";

    /** The name of the handler adding the constants. */
    private static final String ADDS = "fabricated$addConstants";

    private EnumValuesMixins() {
    }

    static Result of(ClassNode mixin, ClassNode target, Function<String, ClassNode> modClasses,
            Function<String, ClassNode> installed, String bodiesBase) {
        if ((mixin.access & ACC_ENUM) == 0 || (target.access & ACC_ENUM) == 0
                || (target.access & ACC_ABSTRACT) != 0) {
            return null;
        }
        String values = valuesField(target);
        if (values == null) {
            return null;
        }
        // The caller's node is left as it is.
        ClassNode node = new ClassNode();
        mixin.accept(node);
        String self = "L" + node.name + ";";
        String enumDesc = "L" + target.name + ";";

        Set<String> constants = new HashSet<>();
        for (FieldNode field : node.fields) {
            if ((field.access & ACC_ENUM) != 0 && field.desc.equals(self)) {
                constants.add(field.name);
            }
        }
        MethodNode clinit = null;
        List<MethodNode> others = new ArrayList<>();
        for (MethodNode method : node.methods) {
            if (method.name.equals("<clinit>")) {
                clinit = method;
            } else if (method.name.equals("<init>")) {
                // A constructor doing more than handing the name and ordinal on would set fields
                // the target's constructor doesn't.
                if (!passesOn(method, "java/lang/Enum", "(Ljava/lang/String;I)V")) {
                    return null;
                }
            } else if (!enumMethod(method, self)) {
                others.add(method);
            }
        }
        if (clinit == null || constants.isEmpty() || !clinit.tryCatchBlocks.isEmpty()
                || !EnumExtensions.staysMixin(others, node.name, target, constants)) {
            return null;
        }

        // The constants, in the order the initializer builds them.
        List<Added> added = new ArrayList<>();
        Set<String> bodyClasses = new HashSet<>();
        AbstractInsnNode insn = EnumExtensions.real(clinit.instructions.getFirst());
        while (insn instanceof TypeInsnNode type && type.getOpcode() == NEW) {
            String built = type.desc;
            ClassNode body = null;
            if (!built.equals(node.name)) {
                body = modClasses.apply(built);
                if (body == null || !node.name.equals(body.superName)) {
                    return null;
                }
                bodyClasses.add(built);
            }
            insn = EnumExtensions.real(insn.getNext());
            if (insn == null || insn.getOpcode() != DUP) {
                return null;
            }
            insn = EnumExtensions.real(insn.getNext());
            if (!(insn instanceof LdcInsnNode ldc) || !(ldc.cst instanceof String name)) {
                return null;
            }
            insn = EnumExtensions.real(insn.getNext());
            if (!(EnumExtensions.constant(insn) instanceof Integer)) {
                return null;
            }
            List<AbstractInsnNode> code = new ArrayList<>();
            insn = EnumExtensions.real(insn.getNext());
            while (insn != null && !(insn instanceof MethodInsnNode call && call.getOpcode() == INVOKESPECIAL
                    && call.owner.equals(built) && call.name.equals("<init>"))) {
                if (!movable(insn, node.name, bodyClasses)) {
                    return null;
                }
                code.add(insn);
                insn = EnumExtensions.real(insn.getNext());
            }
            if (insn == null) {
                return null;
            }
            String desc = ((MethodInsnNode) insn).desc;
            insn = EnumExtensions.real(insn.getNext());
            if (!(insn instanceof FieldInsnNode put) || put.getOpcode() != PUTSTATIC
                    || !put.owner.equals(node.name) || !put.name.equals(name) || !put.desc.equals(self)) {
                return null;
            }
            // A body's constructor hands its arguments to the mixin's as they are.
            if (body != null && !passesOn(body, node.name, desc)) {
                return null;
            }
            String constructor = desc.replace(self, enumDesc);
            if (!constructor.startsWith(NAME_AND_ORDINAL) || method(target, "<init>", constructor) == null) {
                return null;
            }
            added.add(new Added(name, constructor, code, body));
            insn = EnumExtensions.real(insn.getNext());
        }
        while (insn != null) {
            if (!EnumExtensions.valuesArray(insn, node.name)) {
                return null;
            }
            insn = EnumExtensions.real(insn.getNext());
        }
        if (added.size() != constants.size()) {
            return null;
        }

        Hierarchy hierarchy = new Hierarchy(modClasses, installed);
        boolean forge = target.interfaces.contains(FORGE_EXTENSIBLE_ENUM);
        // Forge's factories run its init on what they create.
        boolean factories = forge && initReturns(target, installed) && initKeepsToEnum(target);

        // What stays of the mixin: its own methods, the constants' reads going to the target.
        node.methods.removeIf(m -> enumMethod(m, self) || m.name.equals("<init>"));
        node.fields.removeIf(f -> constants.contains(f.name) && f.desc.equals(self)
                || (f.access & ACC_SYNTHETIC) != 0 && f.name.equals("$VALUES"));
        for (MethodNode method : node.methods) {
            readsFromTarget(method.instructions, node.name, self, target.name, constants);
        }
        node.access = node.access & ~(ACC_ENUM | ACC_FINAL) | ACC_ABSTRACT;
        node.superName = "java/lang/Object";
        node.signature = null;
        node.innerClasses.removeIf(inner -> bodyClasses.contains(inner.name));
        if (node.nestMembers != null) {
            node.nestMembers.removeAll(bodyClasses);
            if (node.nestMembers.isEmpty()) {
                node.nestMembers = null;
            }
        }
        // javac seals an enum whose constants have bodies.
        if (node.permittedSubclasses != null) {
            node.permittedSubclasses.removeAll(bodyClasses);
            if (node.permittedSubclasses.isEmpty()) {
                node.permittedSubclasses = null;
            }
        }
        node.fields.add(valuesShadow(values, target.name, !forge));

        // The handler adding the constants.
        MethodNode adds = addingHandler(target.name, values);
        InsnList code = adds.instructions;
        for (Added a : added) {
            String parameters = a.constructor().substring(NAME_AND_ORDINAL.length(), a.constructor().indexOf(')'));
            String create = "(Ljava/lang/String;" + parameters + ")" + enumDesc;
            MethodNode factory = factories ? method(target, "create", create) : null;
            if (factory != null && (factory.access & ACC_STATIC) != 0) {
                code.add(new LdcInsnNode(a.name()));
                copy(a.code(), code, node.name, self, target.name, constants);
                code.add(new MethodInsnNode(INVOKESTATIC, target.name, "create", create, false));
                code.add(new InsnNode(POP));
            } else {
                code.add(new TypeInsnNode(NEW, target.name));
                code.add(new InsnNode(DUP));
                code.add(new LdcInsnNode(a.name()));
                ordinal(code, node.name, target.name, values);
                copy(a.code(), code, node.name, self, target.name, constants);
                code.add(new MethodInsnNode(INVOKESPECIAL, target.name, "<init>", a.constructor(), false));
                append(code, node.name, target.name, values);
            }
        }
        code.add(new InsnNode(RETURN));
        node.methods.add(adds);

        // The bodies' methods, in classes of their own, called from the head of what they override.
        Map<String, byte[]> classes = new LinkedHashMap<>();
        int bodies = 0;
        for (Added a : added) {
            if (a.body() == null) {
                continue;
            }
            String name = bodiesBase + "$" + bodies++;
            List<MethodNode> overridden = new ArrayList<>();
            byte[] data = bodyClass(a.body(), node.name, target, name, hierarchy, overridden);
            if (data == null) {
                return null;
            }
            // An empty body leaves nothing to keep.
            if (overridden.isEmpty()) {
                continue;
            }
            classes.put(name, data);
            for (int i = 0; i < overridden.size(); i++) {
                node.methods.add(dispatch(overridden.get(i), target.name, a.name(), name,
                        "fabricated$body" + (bodies - 1) + "$" + i));
            }
        }

        ClassWriter writer = hierarchy.writer();
        node.accept(writer);
        return new Result(writer.toByteArray(), classes,
                added.stream().map(Added::name).toList());
    }

    /** One constant: its name, the target's constructor, the code of its arguments, and its body. */
    private record Added(String name, String constructor, List<AbstractInsnNode> code, ClassNode body) {
    }

    /** The name of the target's values array, or null. */
    static String valuesField(ClassNode target) {
        String desc = "[L" + target.name + ";";
        for (FieldNode field : target.fields) {
            if (field.desc.equals(desc) && (field.access & VALUES_FLAGS) == VALUES_FLAGS) {
                return field.name;
            }
        }
        return null;
    }

    /** The class's method of this name and descriptor, or null. */
    private static MethodNode method(ClassNode owner, String name, String desc) {
        for (MethodNode m : owner.methods) {
            if (m.name.equals(name) && m.desc.equals(desc)) {
                return m;
            }
        }
        return null;
    }

    /** Whether a constructor does nothing but hand its arguments to the given super constructor. */
    private static boolean passesOn(MethodNode constructor, String owner, String desc) {
        for (AbstractInsnNode insn : constructor.instructions) {
            int op = insn.getOpcode();
            if (op < 0 || op == RETURN || insn instanceof VarInsnNode && op >= ILOAD && op <= ALOAD) {
                continue;
            }
            if (!(insn instanceof MethodInsnNode call) || op != INVOKESPECIAL || !call.owner.equals(owner)
                    || !call.name.equals("<init>") || !call.desc.equals(desc)) {
                return false;
            }
        }
        return true;
    }

    /** Whether a body's constructors do nothing but hand their arguments to the mixin's. */
    private static boolean passesOn(ClassNode body, String mixin, String desc) {
        for (MethodNode m : body.methods) {
            if (m.name.equals("<init>") && (!m.desc.equals(desc) || !passesOn(m, mixin, desc))) {
                return false;
            }
        }
        return true;
    }

    private static boolean enumMethod(MethodNode method, String self) {
        return switch (method.name) {
            case "values", "$values" -> method.desc.equals("()[" + self) && (method.access & ACC_STATIC) != 0;
            case "valueOf" -> method.desc.equals("(Ljava/lang/String;)" + self) && (method.access & ACC_STATIC) != 0;
            case "<clinit>" -> true;
            default -> false;
        };
    }

    /**
     * Whether an instruction of a constant's arguments can move into the handler: straight-line
     * code, keeping to the stack, that builds no constant itself.
     */
    private static boolean movable(AbstractInsnNode insn, String mixin, Set<String> bodies) {
        int op = insn.getOpcode();
        if (insn instanceof JumpInsnNode || insn instanceof TableSwitchInsnNode
                || insn instanceof LookupSwitchInsnNode || insn instanceof VarInsnNode
                || op == IINC || (op >= IRETURN && op <= RETURN) || op == ATHROW
                || op == MONITORENTER || op == MONITOREXIT || op == PUTFIELD || op == PUTSTATIC) {
            return false;
        }
        if (insn instanceof TypeInsnNode type) {
            return !type.desc.equals(mixin) && !bodies.contains(type.desc);
        }
        if (insn instanceof MethodInsnNode call) {
            return !bodies.contains(call.owner) && !(call.owner.equals(mixin) && call.name.equals("<init>"));
        }
        return true;
    }

    /** Points the reads of the mixin's constants at the target, whose holder then serves them. */
    private static void readsFromTarget(InsnList code, String mixin, String self, String target,
            Set<String> constants) {
        for (AbstractInsnNode insn : code) {
            if (insn instanceof FieldInsnNode field && field.getOpcode() == GETSTATIC
                    && field.owner.equals(mixin) && field.desc.equals(self) && constants.contains(field.name)) {
                field.owner = target;
                field.desc = "L" + target + ";";
            }
        }
    }

    /** Copies a constant's argument code into the handler. */
    private static void copy(List<AbstractInsnNode> from, InsnList to, String mixin, String self, String target,
            Set<String> constants) {
        InsnList copied = new InsnList();
        Map<LabelNode, LabelNode> labels = new HashMap<>();
        for (AbstractInsnNode insn : from) {
            copied.add(insn.clone(labels));
        }
        readsFromTarget(copied, mixin, self, target, constants);
        to.add(copied);
    }

    /** A static shadow of the target's values array; mutable where nothing else makes it writable. */
    static FieldNode valuesShadow(String values, String target, boolean mutable) {
        FieldNode field = new FieldNode(ACC_PRIVATE | ACC_STATIC, values, "[L" + target + ";", null, null);
        field.visibleAnnotations = new ArrayList<>();
        field.visibleAnnotations.add(new AnnotationNode(SHADOW));
        if (mutable) {
            field.visibleAnnotations.add(new AnnotationNode(FINAL));
            field.visibleAnnotations.add(new AnnotationNode(MUTABLE));
        }
        return field;
    }

    /**
     * The empty static handler injected into the target's class initializer right after it stores its
     * values array, so that the rest of the initializer sees the added constants.
     */
    static MethodNode addingHandler(String target, String values) {
        MethodNode handler = new MethodNode(ACC_PRIVATE | ACC_STATIC, ADDS, "(L" + CALLBACK_INFO + ";)V", null, null);
        AnnotationNode at = new AnnotationNode(AT);
        at.values = new ArrayList<>(List.of(
                "value", "FIELD",
                "target", "L" + target + ";" + values + ":[L" + target + ";",
                "opcode", PUTSTATIC,
                "shift", new String[]{SHIFT, "AFTER"}));
        AnnotationNode inject = new AnnotationNode(INJECT);
        inject.values = new ArrayList<>(List.of("method", List.of("<clinit>"), "at", List.of(at)));
        handler.visibleAnnotations = new ArrayList<>(List.of(inject));
        return handler;
    }

    /** A mixin class into the target, with nothing in it yet. */
    static ClassNode emptyMixin(String name, String target) {
        ClassNode node = new ClassNode();
        node.version = V17;
        node.access = ACC_PUBLIC | ACC_ABSTRACT | ACC_SUPER;
        node.name = name;
        node.superName = "java/lang/Object";
        AnnotationNode mixin = new AnnotationNode(MIXIN);
        mixin.values = new ArrayList<>(List.of("value", List.of(Type.getObjectType(target))));
        node.invisibleAnnotations = new ArrayList<>(List.of(mixin));
        return node;
    }

    /** Pushes the next ordinal: the length of the values array. */
    static void ordinal(InsnList code, String mixin, String target, String values) {
        code.add(new FieldInsnNode(GETSTATIC, mixin, values, "[L" + target + ";"));
        code.add(new InsnNode(ARRAYLENGTH));
    }

    /** Appends the constant on the stack to the values array, through local 1. */
    static void append(InsnList code, String mixin, String target, String values) {
        String array = "[L" + target + ";";
        code.add(new VarInsnNode(ASTORE, 1));
        code.add(new FieldInsnNode(GETSTATIC, mixin, values, array));
        code.add(new InsnNode(DUP));
        code.add(new InsnNode(ARRAYLENGTH));
        code.add(new InsnNode(ICONST_1));
        code.add(new InsnNode(IADD));
        code.add(new MethodInsnNode(INVOKESTATIC, "java/util/Arrays", "copyOf",
                "([Ljava/lang/Object;I)[Ljava/lang/Object;", false));
        code.add(new TypeInsnNode(CHECKCAST, array));
        code.add(new InsnNode(DUP));
        code.add(new FieldInsnNode(PUTSTATIC, mixin, values, array));
        code.add(new InsnNode(DUP));
        code.add(new InsnNode(ARRAYLENGTH));
        code.add(new InsnNode(ICONST_1));
        code.add(new InsnNode(ISUB));
        code.add(new VarInsnNode(ALOAD, 1));
        code.add(new InsnNode(AASTORE));
    }

    /**
     * A body's methods as static methods of a class of their own, taking the constant first. The
     * target methods they override are added to {@code overridden}, which stays empty for an empty
     * body. Null when a body keeps state, calls its super methods, or overrides what the target
     * doesn't declare.
     */
    private static byte[] bodyClass(ClassNode body, String mixin, ClassNode target, String name,
            Hierarchy hierarchy, List<MethodNode> overridden) {
        if (!body.fields.isEmpty()) {
            return null;
        }
        Set<String> own = Set.of(body.name, mixin, target.name);
        List<MethodNode> methods = new ArrayList<>();
        for (MethodNode m : body.methods) {
            if (m.name.equals("<init>") || (m.access & ACC_BRIDGE) != 0) {
                continue;
            }
            if ((m.access & (ACC_STATIC | ACC_ABSTRACT | ACC_NATIVE)) != 0) {
                return null;
            }
            String desc = m.desc.replace("L" + body.name + ";", "L" + target.name + ";")
                    .replace("L" + mixin + ";", "L" + target.name + ";");
            MethodNode declared = method(target, m.name, desc);
            if (declared == null || (declared.access & (ACC_STATIC | ACC_ABSTRACT | ACC_PRIVATE | ACC_FINAL)) != 0) {
                return null;
            }
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof MethodInsnNode call && call.getOpcode() == INVOKESPECIAL
                        && own.contains(call.owner)) {
                    return null;          // a super call, or one to a private method of the body
                }
                if (insn instanceof InvokeDynamicInsnNode indy) {
                    for (Object arg : indy.bsmArgs) {
                        if (arg instanceof Handle h && h.getOwner().equals(body.name)) {
                            return null;  // a lambda whose code stays in the body
                        }
                    }
                }
            }
            methods.add(m);
            overridden.add(declared);
        }
        ClassNode copy = new ClassNode();
        body.accept(new ClassRemapper(copy, new SimpleRemapper(Map.of(body.name, target.name, mixin, target.name))));
        ClassNode out = new ClassNode();
        out.version = body.version;
        out.access = ACC_PUBLIC | ACC_FINAL | ACC_SUPER | ACC_SYNTHETIC;
        out.name = name;
        out.superName = "java/lang/Object";
        out.sourceFile = body.sourceFile;
        for (int i = 0; i < body.methods.size(); i++) {
            MethodNode original = body.methods.get(i);
            if (!methods.contains(original)) {
                continue;
            }
            MethodNode m = copy.methods.get(i);
            m.access = ACC_PUBLIC | ACC_STATIC;
            m.desc = "(L" + target.name + ";" + m.desc.substring(1);
            m.signature = null;
            m.localVariables = null;
            m.visibleParameterAnnotations = null;
            m.invisibleParameterAnnotations = null;
            m.visibleAnnotableParameterCount = 0;
            m.invisibleAnnotableParameterCount = 0;
            m.parameters = null;
            out.methods.add(m);
        }
        ClassWriter writer = hierarchy.writer();
        out.accept(writer);
        return writer.toByteArray();
    }

    /**
     * A handler at the head of a target method that, for the one constant, runs its body's method
     * in place of the target's.
     */
    private static MethodNode dispatch(MethodNode overridden, String target, String constant, String bodies,
            String name) {
        Type returned = Type.getReturnType(overridden.desc);
        boolean voids = returned.getSort() == Type.VOID;
        String callback = voids ? CALLBACK_INFO : CALLBACK_INFO_RETURNABLE;
        Type[] arguments = Type.getArgumentTypes(overridden.desc);
        String desc = overridden.desc.substring(0, overridden.desc.indexOf(')')) + "L" + callback + ";)V";
        MethodNode handler = new MethodNode(ACC_PRIVATE, name, desc, null, null);
        AnnotationNode at = new AnnotationNode(AT);
        at.values = new ArrayList<>(List.of("value", "HEAD"));
        AnnotationNode inject = new AnnotationNode(INJECT);
        inject.values = new ArrayList<>(List.of(
                "method", List.of(overridden.name + overridden.desc),
                "at", List.of(at),
                "cancellable", true));
        handler.visibleAnnotations = new ArrayList<>(List.of(inject));
        InsnList code = handler.instructions;
        LabelNode other = new LabelNode();
        // By name: the enum's own constructors may call the method before the constant exists.
        code.add(new LdcInsnNode(constant));
        code.add(new VarInsnNode(ALOAD, 0));
        code.add(new MethodInsnNode(INVOKEVIRTUAL, "java/lang/Enum", "name", "()Ljava/lang/String;", false));
        code.add(new MethodInsnNode(INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z", false));
        code.add(new JumpInsnNode(IFEQ, other));
        int slot = 1;
        for (Type argument : arguments) {
            slot += argument.getSize();
        }
        code.add(new VarInsnNode(ALOAD, slot));      // the callback
        code.add(new VarInsnNode(ALOAD, 0));
        int argument = 1;
        for (Type type : arguments) {
            code.add(new VarInsnNode(type.getOpcode(ILOAD), argument));
            argument += type.getSize();
        }
        code.add(new MethodInsnNode(INVOKESTATIC, bodies, overridden.name,
                "(L" + target + ";" + overridden.desc.substring(1), false));
        if (voids) {
            code.add(new MethodInsnNode(INVOKEVIRTUAL, callback, "cancel", "()V", false));
        } else {
            box(code, returned);
            code.add(new MethodInsnNode(INVOKEVIRTUAL, callback, "setReturnValue", "(Ljava/lang/Object;)V", false));
        }
        code.add(new InsnNode(RETURN));
        code.add(other);
        code.add(new InsnNode(RETURN));
        return handler;
    }

    /** Boxes a primitive on the stack in its wrapper; leaves references as they are. */
    static void box(InsnList code, Type type) {
        String wrapper = wrapper(type);
        if (wrapper != null) {
            code.add(new MethodInsnNode(INVOKESTATIC, wrapper, "valueOf",
                    "(" + type.getDescriptor() + ")L" + wrapper + ";", false));
        }
    }

    /** The wrapper class of a primitive type, or null for a reference. */
    static String wrapper(Type type) {
        return switch (type.getSort()) {
            case Type.BOOLEAN -> "java/lang/Boolean";
            case Type.CHAR -> "java/lang/Character";
            case Type.BYTE -> "java/lang/Byte";
            case Type.SHORT -> "java/lang/Short";
            case Type.INT -> "java/lang/Integer";
            case Type.FLOAT -> "java/lang/Float";
            case Type.LONG -> "java/lang/Long";
            case Type.DOUBLE -> "java/lang/Double";
            default -> null;
        };
    }

    /**
     * The class with the constants' reads pointed at the holder, or null when it reads none of them.
     */
    static byte[] withHeldConstants(byte[] data, String enumName, List<String> constants, String holder) {
        String desc = "L" + enumName + ";";
        ClassReader reader = new ClassReader(data);
        ClassWriter writer = new ClassWriter(reader, 0);
        boolean[] changed = {false};
        reader.accept(new ClassVisitor(ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                    String[] exceptions) {
                return new MethodVisitor(ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                    @Override
                    public void visitFieldInsn(int opcode, String owner, String field, String fieldDesc) {
                        if (opcode == GETSTATIC && owner.equals(enumName) && fieldDesc.equals(desc)
                                && constants.contains(field)) {
                            owner = holder;
                            changed[0] = true;
                        }
                        super.visitFieldInsn(opcode, owner, field, fieldDesc);
                    }
                };
            }
        }, 0);
        return changed[0] ? writer.toByteArray() : null;
    }

    /**
     * The holder of the added constants: a public static final field for each, looked up by name
     * once the enum has them. A missing constant fails naming the mixin that should have added it.
     */
    static byte[] holderClass(String holder, String enumName, List<String> constants, String dottedMixin) {
        String desc = "L" + enumName + ";";
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(V17, ACC_PUBLIC | ACC_FINAL | ACC_SUPER | ACC_SYNTHETIC, holder, null, "java/lang/Object", null);
        for (String constant : constants) {
            cw.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, constant, desc, null, null).visitEnd();
        }
        MethodVisitor clinit = cw.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
        clinit.visitCode();
        for (String constant : constants) {
            clinit.visitLdcInsn(constant);
            clinit.visitMethodInsn(INVOKESTATIC, holder, "find", "(Ljava/lang/String;)" + desc, false);
            clinit.visitFieldInsn(PUTSTATIC, holder, constant, desc);
        }
        clinit.visitInsn(RETURN);
        clinit.visitMaxs(0, 0);
        clinit.visitEnd();

        MethodVisitor find = cw.visitMethod(ACC_PRIVATE | ACC_STATIC, "find", "(Ljava/lang/String;)" + desc, null, null);
        find.visitCode();
        Label start = new Label();
        Label end = new Label();
        Label missing = new Label();
        find.visitTryCatchBlock(start, end, missing, "java/lang/IllegalArgumentException");
        find.visitLabel(start);
        find.visitLdcInsn(Type.getObjectType(enumName));
        find.visitVarInsn(ALOAD, 0);
        find.visitMethodInsn(INVOKESTATIC, "java/lang/Enum", "valueOf",
                "(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/Enum;", false);
        find.visitTypeInsn(CHECKCAST, enumName);
        find.visitLabel(end);
        find.visitInsn(ARETURN);
        find.visitLabel(missing);
        find.visitFrame(F_SAME1, 0, null, 1, new Object[]{"java/lang/IllegalArgumentException"});
        find.visitVarInsn(ASTORE, 1);
        find.visitTypeInsn(NEW, "java/lang/IllegalStateException");
        find.visitInsn(DUP);
        find.visitLdcInsn("The constant ");
        find.visitVarInsn(ALOAD, 0);
        find.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "concat", "(Ljava/lang/String;)Ljava/lang/String;", false);
        find.visitLdcInsn(" of " + enumName.replace('/', '.') + " is missing: the mixin " + dottedMixin
                + ", which Fabricated made to add it, did not apply");
        find.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "concat", "(Ljava/lang/String;)Ljava/lang/String;", false);
        find.visitVarInsn(ALOAD, 1);
        find.visitMethodInsn(INVOKESPECIAL, "java/lang/IllegalStateException", "<init>",
                "(Ljava/lang/String;Ljava/lang/Throwable;)V", false);
        find.visitInsn(ATHROW);
        find.visitMaxs(0, 0);
        find.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    /**
     * Whether Forge's init, which its create factories run on what they create, returns: the
     * enum's own, else the one it inherits. True when there is none.
     */
    static boolean initReturns(ClassNode target, Function<String, ClassNode> installed) {
        MethodNode init = init(target, installed, new HashSet<>());
        if (init == null) {
            return true;
        }
        for (AbstractInsnNode insn : init.instructions) {
            if (insn.getOpcode() == RETURN) {
                return true;
            }
        }
        return false;
    }

    /** The init that runs on the enum's constants: its own, else the first one it inherits with code. */
    private static MethodNode init(ClassNode node, Function<String, ClassNode> installed, Set<String> seen) {
        if (node == null || !seen.add(node.name)) {
            return null;
        }
        MethodNode own = method(node, "init", "()V");
        if (own != null && (own.access & (ACC_STATIC | ACC_ABSTRACT)) == 0) {
            return own;
        }
        List<String> supers = new ArrayList<>();
        if (node.superName != null) {
            supers.add(node.superName);
        }
        supers.addAll(node.interfaces);
        for (String name : supers) {
            MethodNode inherited = init(installed.apply(name), installed, seen);
            if (inherited != null) {
                return inherited;
            }
        }
        return null;
    }

    /**
     * Whether the enum's own init keeps to the enum (and the JDK): running while the enum is still
     * initializing, it reaches no other class that could need the enum in turn. True when the enum
     * has no init of its own.
     */
    static boolean initKeepsToEnum(ClassNode target) {
        MethodNode init = method(target, "init", "()V");
        if (init == null) {
            return true;
        }
        for (AbstractInsnNode insn : init.instructions) {
            String reached = null;
            if (insn instanceof FieldInsnNode field) {
                reached = field.owner;
            } else if (insn instanceof MethodInsnNode call) {
                reached = call.owner;
            } else if (insn instanceof TypeInsnNode type) {
                Type t = Type.getObjectType(type.desc);
                reached = t.getSort() == Type.ARRAY ? t.getElementType().getInternalName() : type.desc;
            } else if (insn instanceof MultiANewArrayInsnNode array) {
                reached = Type.getType(array.desc).getElementType().getInternalName();
            } else if (insn instanceof InvokeDynamicInsnNode indy) {
                reached = indy.bsm.getOwner();
            } else if (insn instanceof LdcInsnNode ldc && ldc.cst instanceof Type type
                    && type.getSort() == Type.OBJECT) {
                reached = type.getInternalName();
            }
            if (reached != null && !reached.equals(target.name) && !reached.startsWith("java/")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Frames computed against the classes at hand: the mod's first, then the installed ones, each
     * read once. A class found in neither meets others at {@code Object}.
     */
    static final class Hierarchy {
        private final Function<String, ClassNode> first;
        private final Function<String, ClassNode> second;
        private final Map<String, String> supers = new HashMap<>();

        Hierarchy(Function<String, ClassNode> first, Function<String, ClassNode> second) {
            this.first = first;
            this.second = second;
        }

        ClassWriter writer() {
            return new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS) {
                @Override
                protected String getCommonSuperClass(String a, String b) {
                    List<String> chain = chain(a);
                    for (String s : chain(b)) {
                        if (chain.contains(s)) {
                            return s;
                        }
                    }
                    return "java/lang/Object";
                }
            };
        }

        /** The class and its superclasses; an interface goes straight to Object. */
        private List<String> chain(String name) {
            List<String> chain = new ArrayList<>();
            for (String s = name; s != null && !chain.contains(s); s = superOf(s)) {
                chain.add(s);
            }
            return chain;
        }

        private String superOf(String name) {
            if (name.equals("java/lang/Object")) {
                return null;
            }
            return supers.computeIfAbsent(name, n -> {
                ClassNode node = first.apply(n);
                if (node == null) {
                    node = second.apply(n);
                }
                return node == null || (node.access & ACC_INTERFACE) != 0 || node.superName == null
                        ? "java/lang/Object" : node.superName;
            });
        }
    }
}

/*
 * Reads the enum constants Fabric ASM's early risers (mm:early_risers) add, and writes the mixins
 * that add them instead. read() follows a riser's code without running it: the enum builders it
 * asks ClassTinkerers for, the constants it adds to them and the arguments it gives, literal or
 * through a supplier, and the names it maps, the side it runs on deciding its branches. A riser
 * doing what can't be followed is unread, with the reason. byTarget() groups the additions by enum;
 * mixinClass() writes one enum's mixin, whose handler, injected into the enum's class initializer
 * right after it stores its values array, builds each constant with the enum's constructor and
 * appends it. Supplied arguments come from a helper class beside the supplier (helperClass()),
 * since the mixin runs in the enum's class; withReachableSuppliers() opens the suppliers to it.
 */
package io.github.jalberio.fabricated.core.translate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.Interpreter;
import org.objectweb.asm.tree.analysis.Value;

import static org.objectweb.asm.Opcodes.*;

final class EarlyRisers {
    /** What was read of one riser: the constants it adds, or why it can't be read ({@code unread}). */
    record Read(String riser, List<Addition> additions, String unread) {
    }

    /**
     * One constant a riser adds: the enum (internal name), its name, the descriptors of the
     * constructor's parameters after the name and ordinal, and its arguments.
     */
    record Addition(String target, String name, String parameters, Arguments arguments) {
    }

    /** The arguments of an added constant: given as they are, or by a supplier. */
    sealed interface Arguments permits Values, Supplied {
    }

    /**
     * Arguments given as they are: null, a string, a boxed primitive, a class ({@link Type}) or a
     * static field ({@link Field}).
     */
    record Values(List<Object> values) implements Arguments {
    }

    /** Arguments given by a supplier: the static method, returning them as an array, it runs. */
    record Supplied(String owner, String name, String desc) implements Arguments {
    }

    /** A static field, read as an argument. */
    record Field(String owner, String name, String desc) {
    }

    private static final String CLASS_TINKERERS = "com/chocohead/mm/api/ClassTinkerers";
    private static final String ENUM_ADDER = "com/chocohead/mm/api/EnumAdder";
    private static final String FABRIC_LOADER = "net/fabricmc/loader/api/FabricLoader";
    private static final String MAPPING_RESOLVER = "net/fabricmc/loader/api/MappingResolver";
    private static final String ENV_TYPE = "net/fabricmc/api/EnvType";
    private static final String SUPPLIER = "()[Ljava/lang/Object;";

    /** How many instructions, and how many nested calls, a riser is followed for. */
    private static final int STEPS = 100_000;
    private static final int DEPTH = 8;

    private EarlyRisers() {
    }

    /** Why a riser can't be read. */
    private static final class Unread extends Exception {
        Unread(String why) {
            super(why, null, false, false);
        }
    }

    static Read read(String riser, Function<String, ClassNode> classes, boolean client, UnaryOperator<String> mapClass) {
        int colon = riser.indexOf("::");
        String owner = (colon < 0 ? riser : riser.substring(0, colon)).replace('.', '/');
        String member = colon < 0 ? "run" : riser.substring(colon + 2);
        ClassNode node = classes.apply(owner);
        if (node == null) {
            return new Read(riser, List.of(), "its class " + owner.replace('/', '.') + " isn't in the mod");
        }
        MethodNode run = null;
        for (MethodNode m : node.methods) {
            if (m.name.equals(member) && m.desc.equals("()V")) {
                run = m;
            }
        }
        if (run == null) {
            return new Read(riser, List.of(), "its class has no method " + member + "() to run");
        }
        if (run.instructions.size() == 0) {
            return new Read(riser, List.of(), "the code of " + member + "() isn't at hand");
        }
        Reader reader = new Reader(node, classes, client, mapClass);
        try {
            List<V> arguments = new ArrayList<>();
            if ((run.access & ACC_STATIC) == 0) {
                arguments.add(V.UNKNOWN);
            }
            reader.run(run, arguments, 0);
        } catch (Unread e) {
            return new Read(riser, List.of(), e.getMessage());
        }
        return new Read(riser, List.copyOf(reader.additions), null);
    }

    static Map<String, List<Addition>> byTarget(List<Addition> additions) {
        Map<String, List<Addition>> byTarget = new LinkedHashMap<>();
        for (Addition a : additions) {
            byTarget.computeIfAbsent(a.target(), k -> new ArrayList<>()).add(a);
        }
        return byTarget;
    }

    /**
     * The mixin adding one enum's constants, in order. Supplied arguments come from the helper
     * {@code helpers} names for their addition.
     */
    static byte[] mixinClass(String mixinName, String target, List<Addition> additions, Map<Addition, String> helpers) {
        // javac's name for the values array.
        String values = "$VALUES";
        ClassNode node = EnumValuesMixins.emptyMixin(mixinName, target);
        node.fields.add(EnumValuesMixins.valuesShadow(values, target, true));
        MethodNode handler = EnumValuesMixins.addingHandler(target, values);
        InsnList code = handler.instructions;
        for (Addition a : additions) {
            Type[] parameters = Type.getArgumentTypes("(" + a.parameters() + ")V");
            code.add(new TypeInsnNode(NEW, target));
            code.add(new InsnNode(DUP));
            code.add(new LdcInsnNode(a.name()));
            EnumValuesMixins.ordinal(code, mixinName, target, values);
            if (a.arguments() instanceof Supplied s) {
                code.add(new MethodInsnNode(INVOKESTATIC, helpers.get(a), s.name(), s.desc(), false));
                code.add(new VarInsnNode(ASTORE, 2));
                for (int i = 0; i < parameters.length; i++) {
                    code.add(new VarInsnNode(ALOAD, 2));
                    code.add(push(i));
                    code.add(new InsnNode(AALOAD));
                    convert(code, parameters[i]);
                }
            } else {
                List<Object> given = ((Values) a.arguments()).values();
                for (int i = 0; i < parameters.length; i++) {
                    pushObject(code, given.get(i));
                    convert(code, parameters[i]);
                }
            }
            code.add(new MethodInsnNode(INVOKESPECIAL, target, "<init>",
                    "(Ljava/lang/String;I" + a.parameters() + ")V", false));
            EnumValuesMixins.append(code, mixinName, target, values);
        }
        code.add(new InsnNode(RETURN));
        node.methods.add(handler);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    /** The helper running the suppliers of these additions, each through a method of its name. */
    static byte[] helperClass(String helper, List<Addition> additions) {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(V17, ACC_PUBLIC | ACC_FINAL | ACC_SUPER | ACC_SYNTHETIC, helper, null, "java/lang/Object", null);
        Set<String> written = new LinkedHashSet<>();
        for (Addition a : additions) {
            if (!(a.arguments() instanceof Supplied s) || !written.add(s.name() + s.desc())) {
                continue;
            }
            MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, s.name(), s.desc(), null, null);
            mv.visitCode();
            mv.visitMethodInsn(INVOKESTATIC, s.owner(), s.name(), s.desc(), false);
            mv.visitInsn(ARETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }
        cw.visitEnd();
        return cw.toByteArray();
    }

    /**
     * The class with the suppliers ({@code name + desc}) no longer private, so the helper beside
     * it can run them; null when none was.
     */
    static byte[] withReachableSuppliers(byte[] data, Set<String> nameDesc) {
        ClassReader reader = new ClassReader(data);
        ClassWriter writer = new ClassWriter(reader, 0);
        boolean[] changed = {false};
        reader.accept(new ClassVisitor(ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                    String[] exceptions) {
                if ((access & ACC_PRIVATE) != 0 && nameDesc.contains(name + descriptor)) {
                    access &= ~ACC_PRIVATE;
                    changed[0] = true;
                }
                return super.visitMethod(access, name, descriptor, signature, exceptions);
            }
        }, 0);
        return changed[0] ? writer.toByteArray() : null;
    }

    private static AbstractInsnNode push(int n) {
        return n <= 5 ? new InsnNode(ICONST_0 + n) : new IntInsnNode(BIPUSH, n);
    }

    /** Pushes an argument given as it is, as an object. */
    private static void pushObject(InsnList code, Object value) {
        if (value == null) {
            code.add(new InsnNode(ACONST_NULL));
        } else if (value instanceof String || value instanceof Type) {
            code.add(new LdcInsnNode(value));
        } else if (value instanceof Field f) {
            code.add(new FieldInsnNode(GETSTATIC, f.owner(), f.name(), f.desc()));
            EnumValuesMixins.box(code, Type.getType(f.desc()));
        } else {
            Type primitive = Type.INT_TYPE;
            Object constant = value;
            if (value instanceof Boolean b) {
                primitive = Type.BOOLEAN_TYPE;
                constant = b ? 1 : 0;
            } else if (value instanceof Character c) {
                primitive = Type.CHAR_TYPE;
                constant = (int) c;
            } else if (value instanceof Byte b) {
                primitive = Type.BYTE_TYPE;
                constant = (int) b;
            } else if (value instanceof Short sh) {
                primitive = Type.SHORT_TYPE;
                constant = (int) sh;
            } else if (value instanceof Long) {
                primitive = Type.LONG_TYPE;
            } else if (value instanceof Float) {
                primitive = Type.FLOAT_TYPE;
            } else if (value instanceof Double) {
                primitive = Type.DOUBLE_TYPE;
            }
            code.add(new LdcInsnNode(constant));
            EnumValuesMixins.box(code, primitive);
        }
    }

    /** Turns the object on the stack into a parameter of this type. */
    private static void convert(InsnList code, Type type) {
        String wrapper = EnumValuesMixins.wrapper(type);
        if (wrapper == null) {
            if (!type.getDescriptor().equals("Ljava/lang/Object;")) {
                code.add(new TypeInsnNode(CHECKCAST, type.getInternalName()));
            }
        } else if (type.getSort() == Type.BOOLEAN || type.getSort() == Type.CHAR) {
            code.add(new TypeInsnNode(CHECKCAST, wrapper));
            code.add(new MethodInsnNode(INVOKEVIRTUAL, wrapper, type.getClassName() + "Value",
                    "()" + type.getDescriptor(), false));
        } else {
            code.add(new TypeInsnNode(CHECKCAST, "java/lang/Number"));
            code.add(new MethodInsnNode(INVOKEVIRTUAL, "java/lang/Number", type.getClassName() + "Value",
                    "()" + type.getDescriptor(), false));
        }
    }

    // What a riser's code is followed with.

    /** A value: its size in slots, and what is known of it ({@link #UNKNOWN} for nothing). */
    private record V(int size, Object v) implements Value {
        static final Object NOTHING = new Object();
        static final Object NULL = new Object();
        static final V UNKNOWN = new V(1, NOTHING);

        static V of(Type type) {
            return new V(type.getSize(), NOTHING);
        }

        static V of(Object v) {
            return new V(v instanceof Long || v instanceof Double ? 2 : 1, v);
        }

        boolean known() {
            return v != NOTHING;
        }

        @Override
        public int getSize() {
            return size;
        }
    }

    /** A boxed primitive. */
    private record Boxed(Object value) {
    }

    /** An array built in the riser; its items are values. */
    private record Array(String element, V[] items) {
    }

    /** A string builder; {@code text} null once something unknown went in. */
    private static final class Chars {
        StringBuilder text = new StringBuilder();
    }

    /** An enum builder of ClassTinkerers, with the constants added to it and not built yet. */
    private static final class Builder {
        final String target;
        final String parameters;
        final List<Addition> pending = new ArrayList<>();

        Builder(String target, String parameters) {
            this.target = target;
            this.parameters = parameters;
        }
    }

    /** A supplier whose code can't be run from a helper, and why. */
    private record Unsupplied(String why) {
    }

    private enum Fabric { LOADER, RESOLVER }

    private static final class Reader extends Interpreter<V> {
        private final ClassNode riser;
        private final Function<String, ClassNode> classes;
        private final boolean client;
        private final UnaryOperator<String> mapClass;
        final List<Addition> additions = new ArrayList<>();
        private int steps;
        private int depth;
        /** Set by a call the interpreter can't express as a value. */
        private Unread failure;

        Reader(ClassNode riser, Function<String, ClassNode> classes, boolean client, UnaryOperator<String> mapClass) {
            super(ASM9);
            this.riser = riser;
            this.classes = classes;
            this.client = client;
            this.mapClass = mapClass;
        }

        /** Follows a method from its start; returns what it returns, null for nothing. */
        V run(MethodNode method, List<V> arguments, int depth) throws Unread {
            if (depth > DEPTH) {
                throw new Unread("its calls nest deeper than Fabricated follows");
            }
            int saved = this.depth;
            this.depth = depth;
            try {
                Frame<V> frame = new Frame<>(Math.max(method.maxLocals, 1), Math.max(method.maxStack, 1));
                for (int i = 0; i < frame.getLocals(); i++) {
                    frame.setLocal(i, V.UNKNOWN);
                }
                int slot = 0;
                for (V argument : arguments) {
                    frame.setLocal(slot, argument);
                    slot += argument.getSize();
                }
                AbstractInsnNode insn = method.instructions.getFirst();
                while (insn != null) {
                    if (++steps > STEPS) {
                        throw new Unread("it runs longer than Fabricated follows");
                    }
                    int op = insn.getOpcode();
                    if (op < 0) {
                        insn = insn.getNext();
                        continue;
                    }
                    switch (op) {
                        case RETURN:
                            return null;
                        case IRETURN, LRETURN, FRETURN, DRETURN, ARETURN:
                            return frame.pop();
                        case ATHROW:
                            throw new Unread("it throws in " + method.name + "()");
                        case JSR, RET:
                            throw new Unread("it is compiled with subroutines");
                        case GOTO:
                            insn = ((JumpInsnNode) insn).label;
                            continue;
                        default:
                            break;
                    }
                    AbstractInsnNode next = insn.getNext();
                    if (insn instanceof JumpInsnNode jump) {
                        if (taken(frame, op)) {
                            next = jump.label;
                        }
                    } else if (insn instanceof TableSwitchInsnNode table) {
                        int key = key(frame);
                        next = key >= table.min && key <= table.max ? table.labels.get(key - table.min) : table.dflt;
                    } else if (insn instanceof LookupSwitchInsnNode lookup) {
                        int key = key(frame);
                        int index = lookup.keys.indexOf(key);
                        next = index >= 0 ? lookup.labels.get(index) : lookup.dflt;
                    }
                    try {
                        frame.execute(insn, this);
                    } catch (AnalyzerException | RuntimeException e) {
                        if (failure != null) {
                            throw failure;
                        }
                        throw new Unread("its code can't be followed (" + e.getMessage() + ")");
                    }
                    if (failure != null) {
                        throw failure;
                    }
                    insn = next;
                }
                throw new Unread("its code runs off its end");
            } finally {
                this.depth = saved;
            }
        }

        private static Unread unclear() {
            return new Unread("what it adds depends on what Fabricated can't tell before the game starts");
        }

        private static int key(Frame<V> frame) throws Unread {
            if (frame.getStack(frame.getStackSize() - 1).v() instanceof Integer key) {
                return key;
            }
            throw unclear();
        }

        /** Whether a conditional jump is taken, from the values it compares. */
        private static boolean taken(Frame<V> frame, int op) throws Unread {
            V top = frame.getStack(frame.getStackSize() - 1);
            switch (op) {
                case IFEQ, IFNE, IFLT, IFGE, IFGT, IFLE -> {
                    if (!(top.v() instanceof Integer n)) {
                        throw unclear();
                    }
                    return compare(op - IFEQ, n, 0);
                }
                case IF_ICMPEQ, IF_ICMPNE, IF_ICMPLT, IF_ICMPGE, IF_ICMPGT, IF_ICMPLE -> {
                    V under = frame.getStack(frame.getStackSize() - 2);
                    if (!(top.v() instanceof Integer b) || !(under.v() instanceof Integer a)) {
                        throw unclear();
                    }
                    return compare(op - IF_ICMPEQ, a, b);
                }
                case IF_ACMPEQ, IF_ACMPNE -> {
                    V under = frame.getStack(frame.getStackSize() - 2);
                    Boolean same = same(under.v(), top.v());
                    if (same == null) {
                        throw unclear();
                    }
                    return same == (op == IF_ACMPEQ);
                }
                case IFNULL, IFNONNULL -> {
                    Boolean isNull = top.v() == V.NULL ? Boolean.TRUE
                            : !top.known() || top.v() instanceof Field ? null : Boolean.FALSE;
                    if (isNull == null) {
                        throw unclear();
                    }
                    return isNull == (op == IFNULL);
                }
                default -> throw unclear();
            }
        }

        /** The comparisons in the order of IFEQ to IFLE. */
        private static boolean compare(int kind, int a, int b) {
            return switch (kind) {
                case 0 -> a == b;
                case 1 -> a != b;
                case 2 -> a < b;
                case 3 -> a >= b;
                case 4 -> a > b;
                default -> a <= b;
            };
        }

        /** Whether two references are the same, null when that can't be told. */
        private static Boolean same(Object a, Object b) {
            if (a == V.NOTHING || b == V.NOTHING) {
                return null;
            }
            if (a == V.NULL || b == V.NULL) {
                return a == b;
            }
            // Enum constants, like the side, are the same when they are the same field.
            if (a instanceof Field fa && b instanceof Field fb) {
                return fa.owner().equals(fb.owner()) && fb.desc().equals("L" + fb.owner() + ";")
                        && fa.desc().equals(fb.desc()) ? fa.name().equals(fb.name()) : null;
            }
            return a instanceof Field || b instanceof Field || a instanceof String || b instanceof String ? null : a == b;
        }

        // The interpreter.

        @Override
        public V newValue(Type type) {
            if (type == null) {
                return V.UNKNOWN;
            }
            return type.getSort() == Type.VOID ? null : V.of(type);
        }

        @Override
        public V newOperation(AbstractInsnNode insn) {
            switch (insn.getOpcode()) {
                case ACONST_NULL:
                    return V.of(V.NULL);
                case ICONST_M1, ICONST_0, ICONST_1, ICONST_2, ICONST_3, ICONST_4, ICONST_5:
                    return V.of(insn.getOpcode() - ICONST_0);
                case LCONST_0, LCONST_1:
                    return V.of((long) (insn.getOpcode() - LCONST_0));
                case FCONST_0, FCONST_1, FCONST_2:
                    return V.of((float) (insn.getOpcode() - FCONST_0));
                case DCONST_0, DCONST_1:
                    return V.of((double) (insn.getOpcode() - DCONST_0));
                case BIPUSH, SIPUSH:
                    return V.of(((IntInsnNode) insn).operand);
                case LDC: {
                    Object cst = ((LdcInsnNode) insn).cst;
                    if (cst instanceof Type type && type.getSort() == Type.METHOD) {
                        return V.UNKNOWN;
                    }
                    return cst instanceof Integer || cst instanceof Float || cst instanceof Long
                            || cst instanceof Double || cst instanceof String || cst instanceof Type
                            ? V.of(cst) : new V(Type.getType(descriptorOf(cst)).getSize(), V.NOTHING);
                }
                case GETSTATIC: {
                    FieldInsnNode field = (FieldInsnNode) insn;
                    ClassNode owner = classes.apply(field.owner);
                    if (owner != null) {
                        for (FieldNode f : owner.fields) {
                            if (f.name.equals(field.name) && f.desc.equals(field.desc) && f.value != null
                                    && (f.access & (ACC_STATIC | ACC_FINAL)) == (ACC_STATIC | ACC_FINAL)) {
                                return V.of(f.value);
                            }
                        }
                    }
                    return new V(Type.getType(field.desc).getSize(), new Field(field.owner, field.name, field.desc));
                }
                case NEW:
                    return ((TypeInsnNode) insn).desc.equals("java/lang/StringBuilder") ? V.of(new Chars()) : V.UNKNOWN;
                default:
                    return V.UNKNOWN;
            }
        }

        private static String descriptorOf(Object cst) {
            return cst instanceof ConstantDynamic dynamic ? dynamic.getDescriptor() : "Ljava/lang/Object;";
        }

        @Override
        public V copyOperation(AbstractInsnNode insn, V value) {
            return value;
        }

        @Override
        public V unaryOperation(AbstractInsnNode insn, V value) {
            Object v = value.v();
            switch (insn.getOpcode()) {
                case INEG:
                    return v instanceof Integer n ? V.of(-n) : V.UNKNOWN;
                case IINC:
                    return v instanceof Integer n ? V.of(n + ((IincInsnNode) insn).incr) : V.UNKNOWN;
                case I2L, F2L, D2L:
                    return v instanceof Number n ? V.of(n.longValue()) : V.of(Type.LONG_TYPE);
                case I2D, F2D, L2D:
                    return v instanceof Number n ? V.of(n.doubleValue()) : V.of(Type.DOUBLE_TYPE);
                case I2F, L2F, D2F:
                    return v instanceof Number n ? V.of(n.floatValue()) : V.UNKNOWN;
                case L2I, F2I, D2I:
                    return v instanceof Number n ? V.of(n.intValue()) : V.UNKNOWN;
                case I2B:
                    return v instanceof Integer n ? V.of((int) (byte) (int) n) : V.UNKNOWN;
                case I2C:
                    return v instanceof Integer n ? V.of((int) (char) (int) n) : V.UNKNOWN;
                case I2S:
                    return v instanceof Integer n ? V.of((int) (short) (int) n) : V.UNKNOWN;
                case LNEG:
                    return v instanceof Long n ? V.of(-n) : V.of(Type.LONG_TYPE);
                case DNEG:
                    return v instanceof Double n ? V.of(-n) : V.of(Type.DOUBLE_TYPE);
                case FNEG:
                    return v instanceof Float n ? V.of(-n) : V.UNKNOWN;
                case ANEWARRAY: {
                    if (!(v instanceof Integer n) || n < 0 || n > 1000) {
                        return V.UNKNOWN;
                    }
                    V[] items = new V[n];
                    Arrays.fill(items, V.of(V.NULL));
                    return V.of(new Array(((TypeInsnNode) insn).desc, items));
                }
                case ARRAYLENGTH:
                    return v instanceof Array array ? V.of(array.items().length) : V.UNKNOWN;
                case CHECKCAST:
                    return value;
                case PUTSTATIC:
                    escapes(value, "keeps an enum builder in a field");
                    return null;
                case GETFIELD:
                    return V.of(Type.getType(((FieldInsnNode) insn).desc));
                case NEWARRAY, INSTANCEOF:
                    return V.UNKNOWN;
                default:
                    return null;
            }
        }

        @Override
        public V binaryOperation(AbstractInsnNode insn, V value1, V value2) {
            Object a = value1.v();
            Object b = value2.v();
            int op = insn.getOpcode();
            if (op >= IALOAD && op <= SALOAD) {
                if (a instanceof Array array && b instanceof Integer i && i >= 0 && i < array.items().length) {
                    return array.items()[i];
                }
                return op == LALOAD || op == DALOAD ? new V(2, V.NOTHING) : V.UNKNOWN;
            }
            if (op == PUTFIELD) {
                escapes(value2, "keeps an enum builder in a field");
                return null;
            }
            if (a instanceof Integer x && b instanceof Integer y) {
                switch (op) {
                    case IADD: return V.of(x + y);
                    case ISUB: return V.of(x - y);
                    case IMUL: return V.of(x * y);
                    case IAND: return V.of(x & y);
                    case IOR: return V.of(x | y);
                    case IXOR: return V.of(x ^ y);
                    case ISHL: return V.of(x << y);
                    case ISHR: return V.of(x >> y);
                    case IUSHR: return V.of(x >>> y);
                    case IDIV: return y == 0 ? V.UNKNOWN : V.of(x / y);
                    case IREM: return y == 0 ? V.UNKNOWN : V.of(x % y);
                    default: break;
                }
            }
            if (a instanceof Long x && b instanceof Long y && op == LCMP) {
                return V.of(Long.compare(x, y));
            }
            return switch (op) {
                case LADD, LSUB, LMUL, LDIV, LREM, LSHL, LSHR, LUSHR, LAND, LOR, LXOR -> V.of(Type.LONG_TYPE);
                case DADD, DSUB, DMUL, DDIV, DREM -> V.of(Type.DOUBLE_TYPE);
                case IF_ICMPEQ, IF_ICMPNE, IF_ICMPLT, IF_ICMPGE, IF_ICMPGT, IF_ICMPLE, IF_ACMPEQ, IF_ACMPNE -> null;
                default -> V.UNKNOWN;
            };
        }

        @Override
        public V ternaryOperation(AbstractInsnNode insn, V value1, V value2, V value3) {
            if (value1.v() instanceof Array array && value2.v() instanceof Integer i && i >= 0 && i < array.items().length) {
                array.items()[i] = value3;
            } else {
                escapes(value3, "keeps an enum builder in an array");
            }
            return null;
        }

        @Override
        public V naryOperation(AbstractInsnNode insn, List<? extends V> values) {
            if (failure != null) {
                return V.UNKNOWN;
            }
            try {
                if (insn instanceof InvokeDynamicInsnNode indy) {
                    return dynamic(indy, values);
                }
                if (insn instanceof MethodInsnNode call) {
                    return call(call, values);
                }
                return V.UNKNOWN;
            } catch (Unread e) {
                failure = e;
                Type returned = insn instanceof MethodInsnNode call ? Type.getReturnType(call.desc) : Type.INT_TYPE;
                return returned.getSort() == Type.VOID ? null : V.of(returned);
            }
        }

        @Override
        public void returnOperation(AbstractInsnNode insn, V value, V expected) {
        }

        @Override
        public V merge(V value1, V value2) {
            return value1;
        }

        private void escapes(V value, String how) {
            if (value != null && value.v() instanceof Builder && failure == null) {
                failure = new Unread("it " + how);
            }
        }

        private V call(MethodInsnNode call, List<? extends V> values) throws Unread {
            Type returned = Type.getReturnType(call.desc);
            V unknown = returned.getSort() == Type.VOID ? null : V.of(returned);
            String method = call.name + call.desc;
            switch (call.owner) {
                case CLASS_TINKERERS:
                    return call.name.equals("enumBuilder") ? builder(values) : unknown;
                case ENUM_ADDER:
                    return adder(call, values);
                case FABRIC_LOADER:
                    return switch (call.name) {
                        case "getInstance" -> V.of(Fabric.LOADER);
                        case "getMappingResolver" -> V.of(Fabric.RESOLVER);
                        case "getEnvironmentType" -> V.of(new Field(ENV_TYPE, client ? "CLIENT" : "SERVER", "L" + ENV_TYPE + ";"));
                        case "isDevelopmentEnvironment" -> V.of(0);
                        default -> unknown;
                    };
                case MAPPING_RESOLVER:
                    if (call.name.equals("mapClassName") && values.size() == 3 && values.get(2).v() instanceof String name) {
                        return V.of(mapClass.apply(name.replace('.', '/')).replace('/', '.'));
                    }
                    return unknown;
                case "java/lang/String":
                    return string(method, values, unknown);
                case "java/lang/StringBuilder":
                    return chars(call, values, unknown);
                case "java/lang/Integer", "java/lang/Long", "java/lang/Float", "java/lang/Double",
                     "java/lang/Boolean", "java/lang/Character", "java/lang/Byte", "java/lang/Short":
                    if (call.name.equals("valueOf") && values.size() == 1 && values.get(0).known()
                            && Type.getArgumentTypes(call.desc)[0].getSort() != Type.OBJECT) {
                        return V.of(new Boxed(boxed(Type.getArgumentTypes(call.desc)[0], values.get(0).v())));
                    }
                    return unknown;
                case ENV_TYPE:
                    if (method.equals("equals(Ljava/lang/Object;)Z")) {
                        Boolean same = same(values.get(0).v(), values.get(1).v());
                        return same == null ? V.UNKNOWN : V.of(same ? 1 : 0);
                    }
                    return unknown;
                default:
                    break;
            }
            if (call.owner.equals(riser.name) && !call.name.equals("<init>")) {
                for (MethodNode m : riser.methods) {
                    if (m.name.equals(call.name) && m.desc.equals(call.desc) && m.instructions.size() > 0) {
                        V result = run(m, new ArrayList<>(values), depth + 1);
                        return result == null ? unknown : result;
                    }
                }
            }
            for (V value : values) {
                if (value.v() instanceof Builder) {
                    throw new Unread("it hands an enum builder to " + call.owner.replace('/', '.') + "." + call.name
                            + ", which Fabricated can't follow");
                }
            }
            return unknown;
        }

        /** A boxed primitive as the Java value of its type. */
        private static Object boxed(Type type, Object v) {
            return switch (type.getSort()) {
                case Type.BOOLEAN -> (Integer) v != 0;
                case Type.CHAR -> (char) (int) (Integer) v;
                case Type.BYTE -> (byte) (int) (Integer) v;
                case Type.SHORT -> (short) (int) (Integer) v;
                default -> v;
            };
        }

        private V string(String method, List<? extends V> values, V unknown) {
            Object self = values.isEmpty() ? null : values.get(0).v();
            switch (method) {
                case "replace(CC)Ljava/lang/String;":
                    if (self instanceof String s && values.get(1).v() instanceof Integer from
                            && values.get(2).v() instanceof Integer to) {
                        return V.of(s.replace((char) (int) from, (char) (int) to));
                    }
                    break;
                case "replace(Ljava/lang/CharSequence;Ljava/lang/CharSequence;)Ljava/lang/String;":
                    if (self instanceof String s && values.get(1).v() instanceof String from
                            && values.get(2).v() instanceof String to) {
                        return V.of(s.replace(from, to));
                    }
                    break;
                case "concat(Ljava/lang/String;)Ljava/lang/String;":
                    if (self instanceof String s && values.get(1).v() instanceof String other) {
                        return V.of(s.concat(other));
                    }
                    break;
                case "valueOf(Ljava/lang/Object;)Ljava/lang/String;", "toString()Ljava/lang/String;",
                     "intern()Ljava/lang/String;":
                    if (self instanceof String s) {
                        return V.of(s);
                    }
                    break;
                default:
                    break;
            }
            return unknown;
        }

        private V chars(MethodInsnNode call, List<? extends V> values, V unknown) {
            if (values.isEmpty() || !(values.get(0).v() instanceof Chars chars)) {
                return unknown;
            }
            switch (call.name) {
                case "<init>":
                    if (values.size() == 2 && Type.getArgumentTypes(call.desc)[0].getSort() != Type.INT) {
                        append(chars, values.get(1), Type.getArgumentTypes(call.desc)[0]);
                    }
                    return null;
                case "append":
                    if (values.size() == 4) {
                        if (chars.text != null && values.get(1).v() instanceof String s
                                && values.get(2).v() instanceof Integer start && values.get(3).v() instanceof Integer end
                                && start >= 0 && start <= end && end <= s.length()) {
                            chars.text.append(s, start, end);
                        } else {
                            chars.text = null;
                        }
                        return values.get(0);
                    }
                    append(chars, values.get(1), Type.getArgumentTypes(call.desc)[0]);
                    return values.get(0);
                case "toString":
                    return chars.text == null ? unknown : V.of(chars.text.toString());
                default:
                    chars.text = null;
                    return unknown;
            }
        }

        private static void append(Chars chars, V value, Type type) {
            String text = text(value, type);
            if (chars.text != null && text != null && type.getSort() != Type.ARRAY) {
                chars.text.append(text);
            } else {
                chars.text = null;
            }
        }

        /** A value as string concatenation writes it, or null when that isn't known. */
        private static String text(V value, Type type) {
            Object v = value.v();
            if (v == V.NULL) {
                return "null";
            }
            if (v instanceof String s) {
                return s;
            }
            if (v instanceof Boxed boxed) {
                return String.valueOf(boxed.value());
            }
            if (!(v instanceof Number)) {
                return null;
            }
            return switch (type.getSort()) {
                case Type.CHAR -> String.valueOf((char) (int) (Integer) v);
                case Type.BOOLEAN -> String.valueOf((Integer) v != 0);
                case Type.INT, Type.BYTE, Type.SHORT, Type.LONG, Type.FLOAT, Type.DOUBLE -> String.valueOf(v);
                default -> null;
            };
        }

        private V dynamic(InvokeDynamicInsnNode indy, List<? extends V> values) {
            Type returned = Type.getReturnType(indy.desc);
            String bootstrap = indy.bsm.getOwner();
            if (bootstrap.equals("java/lang/invoke/StringConcatFactory")) {
                Type[] types = Type.getArgumentTypes(indy.desc);
                String recipe = null;
                if (indy.bsm.getName().equals("makeConcatWithConstants") && indy.bsmArgs.length > 0
                        && indy.bsmArgs[0] instanceof String r) {
                    recipe = r;
                } else if (indy.bsm.getName().equals("makeConcat")) {
                    recipe = "\u0001".repeat(types.length);
                }
                if (recipe == null) {
                    return V.of(returned);
                }
                StringBuilder out = new StringBuilder();
                int argument = 0;
                int constant = 1;
                for (char c : recipe.toCharArray()) {
                    if (c == '\u0001') {
                        if (argument >= values.size()) {
                            return V.of(returned);
                        }
                        String text = text(values.get(argument), types[argument]);
                        argument++;
                        if (text == null) {
                            return V.of(returned);
                        }
                        out.append(text);
                    } else if (c == '\u0002') {
                        if (constant >= indy.bsmArgs.length) {
                            return V.of(returned);
                        }
                        out.append(indy.bsmArgs[constant++]);
                    } else {
                        out.append(c);
                    }
                }
                return V.of(out.toString());
            }
            if (bootstrap.equals("java/lang/invoke/LambdaMetafactory")
                    && returned.getDescriptor().equals("Ljava/util/function/Supplier;")) {
                if (!values.isEmpty() || indy.bsmArgs.length < 2 || !(indy.bsmArgs[1] instanceof Handle handle)) {
                    return V.of(new Unsupplied("its supplier captures values of the riser"));
                }
                if (handle.getTag() != H_INVOKESTATIC || handle.isInterface() || !handle.getDesc().equals(SUPPLIER)) {
                    return V.of(new Unsupplied("its supplier isn't a static method returning the arguments"));
                }
                return V.of(new Supplied(handle.getOwner(), handle.getName(), handle.getDesc()));
            }
            return V.of(returned);
        }

        /** {@code ClassTinkerers.enumBuilder(type, parameter types...)}. */
        private V builder(List<? extends V> values) throws Unread {
            if (values.isEmpty() || !(values.get(0).v() instanceof String type)) {
                throw new Unread("the enum it extends can't be told before the game starts");
            }
            StringBuilder parameters = new StringBuilder();
            if (values.size() > 1) {
                if (!(values.get(1).v() instanceof Array array)) {
                    throw new Unread("the parameter types of " + type + "'s constructor can't be told");
                }
                for (V item : array.items()) {
                    String descriptor = descriptor(item.v());
                    if (descriptor == null) {
                        throw new Unread("the parameter types of " + type + "'s constructor can't be told");
                    }
                    parameters.append(descriptor);
                }
            }
            return V.of(new Builder(mapClass.apply(type.replace('.', '/')), parameters.toString()));
        }

        /** A parameter type, given as a descriptor, a class name or a class, as a mapped descriptor. */
        private String descriptor(Object type) {
            Type t;
            if (type instanceof Type given) {
                t = given;
            } else if (type instanceof Field f && f.name().equals("TYPE") && f.desc().equals("Ljava/lang/Class;")) {
                t = switch (f.owner()) {
                    case "java/lang/Boolean" -> Type.BOOLEAN_TYPE;
                    case "java/lang/Character" -> Type.CHAR_TYPE;
                    case "java/lang/Byte" -> Type.BYTE_TYPE;
                    case "java/lang/Short" -> Type.SHORT_TYPE;
                    case "java/lang/Integer" -> Type.INT_TYPE;
                    case "java/lang/Long" -> Type.LONG_TYPE;
                    case "java/lang/Float" -> Type.FLOAT_TYPE;
                    case "java/lang/Double" -> Type.DOUBLE_TYPE;
                    default -> null;
                };
                if (t == null) {
                    return null;
                }
            } else if (type instanceof String s && !s.isEmpty()) {
                boolean descriptor = s.length() == 1 ? "ZCBSIJFD".contains(s)
                        : s.startsWith("[") || s.startsWith("L") && s.endsWith(";");
                t = descriptor ? Type.getType(s) : Type.getObjectType(s.replace('.', '/'));
            } else {
                return null;
            }
            if (t.getSort() == Type.ARRAY) {
                return "[".repeat(t.getDimensions()) + mapped(t.getElementType());
            }
            return mapped(t);
        }

        private String mapped(Type t) {
            return t.getSort() == Type.OBJECT ? "L" + mapClass.apply(t.getInternalName()) + ";" : t.getDescriptor();
        }

        /** {@code EnumAdder}'s methods. */
        private V adder(MethodInsnNode call, List<? extends V> values) throws Unread {
            if (values.isEmpty() || !(values.get(0).v() instanceof Builder builder)) {
                throw new Unread("the enum builder it calls " + call.name + " on can't be told");
            }
            switch (call.name) {
                case "build" -> {
                    additions.addAll(builder.pending);
                    builder.pending.clear();
                    return null;
                }
                case "addEnum" -> {
                    if (values.size() != 3 || !(values.get(1).v() instanceof String name)) {
                        throw new Unread("the name of a constant it adds to " + builder.target.replace('/', '.')
                                + " can't be told");
                    }
                    builder.pending.add(new Addition(builder.target, name, builder.parameters,
                            arguments(builder, name, values.get(2).v())));
                    return values.get(0);
                }
                case "addEnumSubclass" -> {
                    Object name = values.size() > 1 ? values.get(1).v() : null;
                    throw new Unread("it adds " + (name instanceof String s ? s : "a constant") + " to "
                            + builder.target.replace('/', '.') + " as a subclass of its own, which Fabricated can't add");
                }
                default -> throw new Unread("it calls EnumAdder." + call.name + ", which Fabricated can't follow");
            }
        }

        /** The arguments of a constant, given in an array or by a supplier. */
        private Arguments arguments(Builder builder, String name, Object given) throws Unread {
            if (given instanceof Supplied supplied) {
                return supplied;
            }
            if (given instanceof Unsupplied unsupplied) {
                throw new Unread("the arguments of " + name + " can't be given: " + unsupplied.why());
            }
            if (!(given instanceof Array array)) {
                throw new Unread("the arguments of " + name + " can't be told before the game starts");
            }
            int expected = Type.getArgumentTypes("(" + builder.parameters + ")V").length;
            if (array.items().length != expected) {
                throw new Unread(name + " is given " + array.items().length + " argument(s) for "
                        + expected + " parameter(s)");
            }
            List<Object> list = new ArrayList<>();
            for (V item : array.items()) {
                Object v = item.v();
                if (v == V.NULL) {
                    list.add(null);
                } else if (v instanceof Boxed boxed) {
                    list.add(boxed.value());
                } else if (v instanceof String || v instanceof Type || v instanceof Field) {
                    list.add(v);
                } else {
                    throw new Unread("an argument of " + name + " is made as the riser runs; only a"
                            + " supplier's can be given later");
                }
            }
            return new Values(list);
        }
    }
}

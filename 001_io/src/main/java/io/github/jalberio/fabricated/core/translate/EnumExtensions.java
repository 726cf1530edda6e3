/*
 * Recognizes a mixin enum that only adds constants to an extensible target enum and turns each
 * added constant into a declarative entry: its name, the target constructor, and either literal
 * arguments or the instructions that compute them. of() checks the mixin's fields, methods and
 * static initializer and returns null instead of a partial result whenever anything falls outside
 * the recognized shape. named() must run before argumentsClasses() and json() for computed
 * entries, because it fills in the owner and method name they rely on. argumentsClasses()
 * generates the static methods that rebuild the computed arguments, and rest() rewrites the
 * mixin's remaining methods as a plain abstract class.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.json.Json;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.*;

final class EnumExtensions {
    static final String PATH = "META-INF/fabricated/enum_extensions.json";

    /**
     * Internal name of the interface the target enum must implement before of() will produce any
     * entries.
     */
    static final String EXTENSIBLE_ENUM = "net/neoforged/fml/common/asm/enumextension/IExtensibleEnum";

    /**
     * Target constructors carrying this annotation are left out of the allowed set, so no entry
     * can use them.
     */
    private static final String RESERVED_CONSTRUCTOR =
            "Lnet/neoforged/fml/common/asm/enumextension/ReservedConstructor;";
    /**
     * Targets with this annotation are always declined. With NAMED_ENUM, the annotation's value
     * gives the argument index that must hold a namespaced name.
     */
    private static final String INDEXED_ENUM = "Lnet/neoforged/fml/common/asm/enumextension/IndexedEnum;";
    private static final String NAMED_ENUM = "Lnet/neoforged/fml/common/asm/enumextension/NamedEnum;";

    /**
     * Prefix of every enum constructor descriptor: the name and ordinal come first. Entries store
     * constructors with this prefix removed.
     */
    private static final String NAME_AND_ORDINAL = "(Ljava/lang/String;I";

    /**
     * Descriptor of each generated arguments method: an int index and a Class, returning Object.
     * The generated body reads only the index in slot 0, and its locals start at slot 2.
     */
    static final String ARGUMENTS_METHOD = "(ILjava/lang/Class;)Ljava/lang/Object;";

    /**
     * An abstract method carrying this annotation may stay in the mixin. staysMixin declines any
     * other abstract method.
     */
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";

    /**
     * Exactly one of arguments and computed is non-null. constantEntry fills in arguments, while
     * computedEntry and named() set arguments to null and fill in computed.
     */
    record Entry(String enumName, String name, String constructor, List<Object> arguments, Computed computed) {
        Entry(String enumName, String name, String constructor, List<Object> arguments) {
            this(enumName, name, constructor, arguments, null);
        }
    }

    /**
     * NONE passes an argument as it is. SUPPLIER wraps it in the generated $Value supplier.
     * LIST_SUPPLIER first turns an array into List.of and then wraps it.
     */
    enum Wrap {NONE, SUPPLIER, LIST_SUPPLIER}

    /**
     * code holds the argument instructions taken from the static initializer, and loaded is the
     * descriptor of the values they push, with the mixin type remapped to the target. owner and
     * method stay null until named() assigns them.
     */
    record Computed(List<AbstractInsnNode> code, String loaded, Wrap[] wraps, String owner, String method) {
    }

    private EnumExtensions() {
    }

    /**
     * Returns the internal name of the single class in the Mixin annotation's value. If the
     * annotation is missing, lists string targets, or lists zero or several classes, it returns
     * null.
     */
    static String target(ClassNode mixin) {
        AnnotationNode ann = Annotations.find(mixin.invisibleAnnotations, mixin.visibleAnnotations,
                "Lorg/spongepowered/asm/mixin/Mixin;");
        // A mixin that names its targets as strings is declined, even when value also holds a
        // class.
        if (ann == null || Annotations.value(ann, "targets") != null) {
            return null;
        }
        Object value = Annotations.value(ann, "value");
        if (value instanceof List<?> types && types.size() == 1 && types.get(0) instanceof Type type) {
            return type.getInternalName();
        }
        return null;
    }

    static List<Entry> of(ClassNode mixin, ClassNode target, String modId) {
        // The mixin must be an enum that implements no interfaces, and the target must implement
        // the extensible interface.
        if ((mixin.access & ACC_ENUM) == 0 || !mixin.interfaces.isEmpty()
                || target == null || !target.interfaces.contains(EXTENSIBLE_ENUM)) {
            return null;
        }
        if (Annotations.find(target.invisibleAnnotations, target.visibleAnnotations, INDEXED_ENUM) != null) {
            return null;
        }
        AnnotationNode named = Annotations.find(target.invisibleAnnotations, target.visibleAnnotations, NAMED_ENUM);
        // nameIndex is -1 when the target has no NAMED_ENUM annotation. An annotation without a
        // value defaults to index 0.
        int nameIndex = named == null ? -1
                : Annotations.value(named, "value") instanceof Integer index ? index : 0;

        String self = "L" + mixin.name + ";";
        String enumDescriptor = "L" + target.name + ";";
        Set<String> constants = new HashSet<>();
        // Only enum constants of the mixin's own type and the synthetic $VALUES array may be
        // declared. Any other field declines the whole mixin.
        for (FieldNode field : mixin.fields) {
            if ((field.access & ACC_ENUM) != 0 && field.desc.equals(self)) {
                constants.add(field.name);
            } else if ((field.access & ACC_SYNTHETIC) == 0 || !field.name.equals("$VALUES")) {
                return null;
            }
        }

        MethodNode clinit = null;
        List<MethodNode> others = new ArrayList<>();
        // The static initializer is scanned separately, and compiler-generated enum methods are
        // skipped. Everything else must satisfy staysMixin.
        for (MethodNode method : mixin.methods) {
            if (method.name.equals("<clinit>")) {
                clinit = method;
            } else if (!enumMethod(method, self)) {
                others.add(method);
            }
        }
        if (clinit == null || constants.isEmpty() || !staysMixin(others, mixin.name, target, constants)) {
            return null;
        }

        // Full descriptor of each usable target constructor -> its generic signature, for checking
        // Supplier parameters.
        Map<String, String> allowed = new LinkedHashMap<>();
        // The keys are full descriptors that still include the name and ordinal, so they can be
        // compared directly with the remapped mixin constructor descriptor.
        for (MethodNode ctor : target.methods) {
            if (ctor.name.equals("<init>")
                    && Annotations.find(ctor.invisibleAnnotations, ctor.visibleAnnotations, RESERVED_CONSTRUCTOR)
                    == null) {
                allowed.put(ctor.desc, ctor.signature);
            }
        }

        // The initializer is read as straight-line code, so any exception handler would be left
        // out of account. That is why it declines.
        if (!clinit.tryCatchBlocks.isEmpty()) {
            return null;
        }
        List<Entry> entries = new ArrayList<>();
        // Labels, line numbers and frames are skipped throughout, so each pattern step lands on a
        // real instruction.
        AbstractInsnNode insn = real(clinit.instructions.getFirst());
        // Each added constant must follow the pattern NEW mixin, DUP, LDC name, ordinal, argument
        // code, INVOKESPECIAL <init>, PUTSTATIC into the field of the same name.
        while (insn instanceof TypeInsnNode type && type.getOpcode() == NEW && type.desc.equals(mixin.name)) {
            insn = real(insn.getNext());             // DUP
            if (insn == null || insn.getOpcode() != DUP) {
                return null;
            }
            insn = real(insn.getNext());             // ldc name
            if (!(insn instanceof LdcInsnNode ldc) || !(ldc.cst instanceof String name)) {
                return null;
            }
            // The ordinal must be an integer constant, but its value is never compared with the
            // constant's position.
            insn = real(insn.getNext());             // ordinal constant
            if (!(constant(insn) instanceof Integer)) {
                return null;
            }
            List<AbstractInsnNode> code = new ArrayList<>();
            insn = real(insn.getNext());             // start of the argument expression
            // Everything up to the first call owned by the mixin counts as argument code. If the
            // argument code itself calls a mixin method, the collection stops early and the
            // constructor check below declines.
            while (insn != null && !(insn instanceof MethodInsnNode call && call.owner.equals(mixin.name))) {
                code.add(insn);
                insn = real(insn.getNext());
            }
            // insn is now the first call on the mixin, which must be its constructor.
            if (!(insn instanceof MethodInsnNode init) || init.getOpcode() != INVOKESPECIAL
                    || !init.name.equals("<init>")) {
                return null;
            }
            insn = real(insn.getNext());             // must store the instance into its field
            if (!(insn instanceof FieldInsnNode put) || put.getOpcode() != PUTSTATIC
                    || !put.owner.equals(mixin.name) || !put.name.equals(name)) {
                return null;
            }

            // The constructor descriptor with the mixin type replaced by the target enum.
            String full = init.desc.replace(self, enumDescriptor);
            // The lowercased constant name must begin with modId. For example, with modId
            // "examplemod", the constant EXAMPLEMOD_RUBY passes.
            if (!full.startsWith(NAME_AND_ORDINAL) || !name.toLowerCase(Locale.ROOT).startsWith(modId)) {
                return null;
            }
            // Removes the name and ordinal. For example, (Ljava/lang/String;ILjava/lang/String;I)V
            // becomes (Ljava/lang/String;I)V.
            String constructor = "(" + full.substring(NAME_AND_ORDINAL.length());
            // Literal arguments are taken as they are; otherwise, for enums without a name index,
            // the argument code is kept to be run later.
            Entry entry = allowed.containsKey(full)
                    ? constantEntry(target.name, name, constructor, code, nameIndex, modId) : null;
            // Computed arguments are accepted only when there is no name index, because a
            // namespace held in computed code cannot be checked here.
            if (entry == null && nameIndex < 0 && computable(code, mixin.name, target.name)) {
                entry = computedEntry(target.name, name, constructor, code, allowed);
            }
            if (entry == null) {
                return null;
            }
            entries.add(entry);
            insn = real(insn.getNext());
        }
        // After the last constant, only the building and storing of the values array and the final
        // return may follow.
        while (insn != null) {
            if (!valuesArray(insn, mixin.name)) {
                return null;
            }
            insn = real(insn.getNext());
        }
        // Every declared constant must have been matched by one recognized block. Otherwise the
        // counts differ and the mixin is declined.
        return entries.size() == constants.size() ? entries : null;
    }

    /** A literal entry is taken only when every argument is a constant and the namespace is proven. */
    private static Entry constantEntry(String enumName, String name, String constructor,
            List<AbstractInsnNode> code, int nameIndex, String modId) {
        // A single non-constant instruction, such as a method call or arithmetic, makes this
        // literal path decline.
        List<Object> values = new ArrayList<>();
        for (AbstractInsnNode insn : code) {
            Object value = constant(insn);
            if (value == NOT_CONSTANT) {
                return null;
            }
            values.add(value);
        }
        List<Object> arguments = arguments(Type.getArgumentTypes(constructor), values);
        // With a name index, that argument must be a String that starts with modId and a colon.
        // For example, modId "examplemod" requires "examplemod:ruby", and an index past the end
        // declines.
        return arguments != null && (nameIndex < 0 || (nameIndex < arguments.size()
                && arguments.get(nameIndex) instanceof String value && value.startsWith(modId + ":")))
                ? new Entry(enumName, name, constructor, arguments) : null;
    }

    /**
     * Recognize an entry whose arguments fold to no constant: match the taken method descriptor
     * against exactly one target constructor, check each argument fits that parameter (identical,
     * or wrapped in a {@code Supplier}, directly or as a list), and record the wraps for the runtime
     * class. Anything that cannot match a single constructor declines.
     */
    private static Entry computedEntry(String enumName, String name, String constructor,
            List<AbstractInsnNode> code, Map<String, String> allowed) {
        // These are the erased types the argument code actually pushes. Each candidate constructor
        // must accept them one for one, either directly or through a wrap.
        Type[] own = Type.getArgumentTypes(constructor);
        String chosen = null;
        Wrap[] wraps = null;
        for (Map.Entry<String, String> candidate : allowed.entrySet()) {
            String full = candidate.getKey();
            Type[] types = Type.getArgumentTypes("(" + full.substring(NAME_AND_ORDINAL.length()));
            if (types.length != own.length) {
                continue;
            }
            // Generic parameter types are aligned with the erased ones. When they are null, any
            // parameter that is not identical fails, because wrap needs the generic type.
            List<GenericType> generic = parameters(candidate.getValue(), types.length);
            Wrap[] wrap = new Wrap[own.length];
            boolean fits = true;
            for (int i = 0; i < own.length && fits; i++) {
                wrap[i] = types[i].equals(own[i]) ? Wrap.NONE
                        : wrap(own[i], types[i], generic == null ? null : generic.get(i));
                fits = wrap[i] != null;
            }
            if (!fits) {
                continue;
            }
            // A second fitting constructor makes the entry ambiguous, so the first fit alone never
            // decides the choice.
            if (chosen != null) {
                return null;   // ambiguous
            }
            chosen = "(" + full.substring(NAME_AND_ORDINAL.length());
            wraps = wrap;
        }
        // chosen is the target's descriptor, which differs from the loaded descriptor when a
        // Supplier wrap is involved. The generated method needs loaded, because it stores the
        // pushed values by their own types.
        return chosen == null ? null : new Entry(enumName, name, chosen, null,
                new Computed(List.copyOf(code), constructor, wraps, null, null));
    }

    /** How an argument of type {@code own} is wrapped to fit a {@code Supplier} parameter: directly,
     * or an array as a list. {@code null} means it does not fit. */
    private static Wrap wrap(Type own, Type taken, GenericType generic) {
        // The taken parameter must be a raw Supplier whose signature gives exactly one type
        // argument.
        if (!taken.getDescriptor().equals("Ljava/util/function/Supplier;")
                || generic == null || generic.arguments.size() != 1) {
            return null;
        }
        GenericType supplied = generic.arguments.get(0);
        String erasure = supplied == null ? null : supplied.descriptor();
        // A primitive argument never fits, and neither does a type argument with no element type,
        // such as a type variable or a wildcard.
        if (erasure == null || (own.getSort() != Type.OBJECT && own.getSort() != Type.ARRAY)) {
            return null;
        }
        // For example, an argument of type Ljava/lang/String; fits Supplier<String> as SUPPLIER.
        if (erasure.equals(own.getDescriptor())) {
            return Wrap.SUPPLIER;
        }
        if (own.getSort() == Type.ARRAY && erasure.equals("Ljava/util/List;")
                && supplied.arguments.size() == 1 && supplied.arguments.get(0) != null) {
            String element = own.getDescriptor().substring(1);
            return (element.startsWith("L") || element.startsWith("["))
                    && element.equals(supplied.arguments.get(0).descriptor()) ? Wrap.LIST_SUPPLIER : null;
        }
        return null;
    }

    /** A type read from a generic signature: its erasure as a descriptor and its type arguments,
     * with {@code null} for wildcards that give no element type. */
    private static final class GenericType extends SignatureVisitor {
        /**
         * erasure is the descriptor of a class, a primitive or a type variable. component is set
         * only for arrays, and arguments lists the type arguments in order.
         */
        private String erasure;
        private GenericType component;
        final List<GenericType> arguments = new ArrayList<>();

        GenericType() {
            super(Opcodes.ASM9);
        }

        /**
         * Builds array descriptors from the component inward. For example, String[][] gives
         * "[[Ljava/lang/String;". An unknown element anywhere makes the whole descriptor null.
         */
        String descriptor() {
            if (component == null) {
                return erasure;
            }
            String inner = component.descriptor();
            return inner == null ? null : "[" + inner;
        }

        @Override public void visitBaseType(char descriptor) {
            erasure = String.valueOf(descriptor);
        }

        @Override public void visitTypeVariable(String name) {
            erasure = null;   // erasure of T is Object; not a plain element
        }

        @Override public SignatureVisitor visitArrayType() {
            component = new GenericType();
            return component;
        }

        @Override public void visitClassType(String name) {
            erasure = "L" + name + ";";
        }

        @Override public void visitInnerClassType(String name) {
            // a nested class adds to the erased descriptor and drops the type arguments
            erasure = erasure.substring(0, erasure.length() - 1) + "$" + name + ";";
            arguments.clear();
        }

        @Override public void visitTypeArgument() {
            arguments.add(null);   // an unbounded wildcard erases to Object; not a plain element
        }

        @Override public SignatureVisitor visitTypeArgument(char wildcard) {
            GenericType argument = new GenericType();
            // A super wildcard gives no usable element type, so it is recorded as null. The
            // returned visitor still absorbs the bound, which keeps the reader in step.
            arguments.add(wildcard == '-' ? null : argument);
            return argument;
        }
    }

    /** The parameter types of a constructor's generic signature, in order, without a leading
     * name and ordinal when the signature has them. {@code null} when the signature is absent,
     * malformed, or does not align with the descriptor. */
    private static List<GenericType> parameters(String signature, int count) {
        if (signature == null) {
            return null;
        }
        List<GenericType> parameters = new ArrayList<>();
        try {
            // Only parameter types are collected. The return type, exception types and formal type
            // parameter bounds go to throwaway visitors, so they can't be mistaken for parameters.
            new SignatureReader(signature).accept(new SignatureVisitor(Opcodes.ASM9) {
                @Override public SignatureVisitor visitParameterType() {
                    GenericType type = new GenericType();
                    parameters.add(type);
                    return type;
                }

                @Override public SignatureVisitor visitReturnType() {
                    return new GenericType();
                }

                @Override public SignatureVisitor visitExceptionType() {
                    return new GenericType();
                }

                @Override public SignatureVisitor visitClassBound() {
                    return new GenericType();
                }

                @Override public SignatureVisitor visitInterfaceBound() {
                    return new GenericType();
                }
            });
        } catch (RuntimeException malformed) {
            return null;
        }
        // When the signature still lists the name and ordinal, they are removed. For example, with
        // count 1 and three signature parameters, only the third is kept.
        if (parameters.size() == count + 2) {
            return parameters.subList(2, parameters.size());   // drop (Ljava/lang/String;I)
        }
        return parameters.size() == count ? parameters : null;
    }

    /**
     * Whether the argument code is straight-line and free of references to the mixin or target, so
     * it can be moved into a generated method. Jumps, switches, locals, lambdas, returns, throws,
     * monitors and field stores decline.
     */
    static boolean computable(List<AbstractInsnNode> code, String mixin, String target) {
        String self = "L" + mixin + ";";
        for (AbstractInsnNode insn : code) {
            int op = insn.getOpcode();
            // The labels were skipped while collecting, so a jump or switch would point at a label
            // that is never emitted. Local variable slots would also clash with the generated
            // method's own slots, which start at 0.
            if (insn instanceof JumpInsnNode || insn instanceof TableSwitchInsnNode
                    || insn instanceof LookupSwitchInsnNode || insn instanceof VarInsnNode
                    || insn instanceof IincInsnNode || insn instanceof InvokeDynamicInsnNode
                    || (op >= IRETURN && op <= RETURN) || op == ATHROW
                    || op == MONITORENTER || op == MONITOREXIT || op == PUTFIELD || op == PUTSTATIC) {
                return false;
            }
            // The moved code runs in a separate generated class, so it may not name the mixin or
            // the target in owners, descriptors, type operands or class literals.
            if (usesMixin(insn, mixin, target, self)) {
                return false;
            }
        }
        return true;
    }

    private static boolean usesMixin(AbstractInsnNode insn, String mixin, String target, String self) {
        if (insn instanceof FieldInsnNode field) {
            // A member of any owner is caught too if its descriptor mentions the mixin type, for
            // example a method taking Mix as a parameter.
            return field.owner.equals(mixin) || field.owner.equals(target) || field.desc.contains(self);
        }
        if (insn instanceof MethodInsnNode method) {
            return method.owner.equals(mixin) || method.owner.equals(target) || method.desc.contains(self);
        }
        if (insn instanceof TypeInsnNode type) {
            return type.desc.equals(mixin) || type.desc.contains(self);
        }
        if (insn instanceof MultiANewArrayInsnNode array) {
            return array.desc.contains(self);
        }
        return insn instanceof LdcInsnNode ldc && ldc.cst instanceof Type type
                && type.getDescriptor().contains(self);
    }

    private static boolean enumMethod(MethodNode method, String self) {
        return switch (method.name) {
            // The compiler-generated enum methods are recognized only by their exact static
            // descriptors. A differently shaped values method counts as an ordinary method.
            case "values", "$values" -> method.desc.equals("()[" + self) && (method.access & ACC_STATIC) != 0;
            case "valueOf" -> method.desc.equals("(Ljava/lang/String;)" + self) && (method.access & ACC_STATIC) != 0;
            // Constructors and the static initializer always count as enum methods, so staysMixin
            // never inspects them and rest() removes them.
            case "<clinit>", "<init>" -> true;
            default -> false;
        };
    }

    // Whether the remaining methods can stay in a plain mixin: no native or unshadowed abstract
    // methods, no use of the mixin's fields other than reading its constants, no new instances or
    // Enum super calls, and calls on the mixin only to members that stay reachable.
    static boolean staysMixin(List<MethodNode> methods, String mixin, ClassNode target, Set<String> constants) {
        String self = "L" + mixin + ";";
        Set<String> own = new HashSet<>();
        // own holds name plus descriptor, so overloads are told apart, for example foo()V and
        // foo(I)V.
        for (MethodNode m : methods) {
            own.add(m.name + m.desc);
        }
        for (MethodNode m : methods) {
            if ((m.access & ACC_NATIVE) != 0) {
                return false;
            }
            if ((m.access & ACC_ABSTRACT) != 0
                    && Annotations.find(m.invisibleAnnotations, m.visibleAnnotations, SHADOW) == null) {
                return false;
            }
            for (var it = m.instructions.iterator(); it.hasNext(); ) {
                AbstractInsnNode insn = it.next();
                // Any field access on the mixin other than GETSTATIC of one of its constants
                // declines, and that includes reading $VALUES.
                if (insn instanceof FieldInsnNode field && field.owner.equals(mixin)) {
                    if (field.getOpcode() != GETSTATIC || !constants.contains(field.name)
                            || !field.desc.equals(self)) {
                        return false;   // anything but reading one of its constants
                    }
                }
                else if (insn instanceof MethodInsnNode call) {
                    if (call.getOpcode() == INVOKESPECIAL && call.owner.equals("java/lang/Enum")) {
                        return false;       // a direct call into Enum
                    }
                    if (call.owner.equals(mixin)
                            && !reachable(call.getOpcode(), call.name, call.desc, own, target, self)) {
                        return false;
                    }
                }
                else if (insn instanceof TypeInsnNode type && type.getOpcode() == NEW
                        && type.desc.equals(mixin)) {
                    return false;           // a new instance of the mixin
                }
                else if (insn instanceof InvokeDynamicInsnNode indy) {
                    for (Object arg : indy.bsmArgs) {
                        if (arg instanceof Handle h && h.getOwner().equals(mixin)) {
                            int opcode = switch (h.getTag()) {
                                case H_INVOKEVIRTUAL -> INVOKEVIRTUAL;
                                case H_INVOKESTATIC -> INVOKESTATIC;
                                case H_INVOKESPECIAL -> INVOKESPECIAL;
                                default -> -1;
                            };
                            if (opcode < 0 || !reachable(opcode, h.getName(), h.getDesc(), own, target, self)) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    // A call on the mixin is reachable when it names a method that stays in the mixin, or, unless it
    // is a special call, a target method of the same static-ness with the descriptor remapped to the
    // target, or one of Enum's own instance methods.
    private static boolean reachable(int opcode, String name, String desc, Set<String> own,
            ClassNode target, String self) {
        if (own.contains(name + desc)) {
            return true;
        }
        // A special call may only go to a method that stays in the mixin. It is never resolved on
        // the target or on Enum.
        if (opcode == INVOKESPECIAL) {
            return false;
        }
        // For example, a call described as ()LMix; is looked up on the target as ()LTarget;.
        String remapped = desc.replace(self, "L" + target.name + ";");
        boolean wantStatic = opcode == INVOKESTATIC;
        for (MethodNode m : target.methods) {
            if (m.name.equals(name) && m.desc.equals(remapped)
                    && ((m.access & ACC_STATIC) != 0) == wantStatic) {
                return true;
            }
        }
        return !wantStatic && ENUM_OWN.contains(name + remapped);
    }

    // Enum's instance methods that a call on the mixin may resolve to.
    private static final Set<String> ENUM_OWN = Set.of(
            "name()Ljava/lang/String;", "ordinal()I", "toString()Ljava/lang/String;",
            "hashCode()I", "equals(Ljava/lang/Object;)Z", "compareTo(Ljava/lang/Enum;)I",
            "getDeclaringClass()Ljava/lang/Class;");

    /**
     * The mixin without its enum methods and fields, as an abstract class extending {@code Object}.
     * {@code null} when no methods are left.
     */
    static byte[] rest(byte[] mixinBytes) {
        ClassNode node = new ClassNode();
        new ClassReader(mixinBytes).accept(node, 0);
        String self = "L" + node.name + ";";
        // This removes the constructors, the static initializer and the generated values and
        // valueOf methods, so only the methods staysMixin accepted remain.
        node.methods.removeIf(m -> enumMethod(m, self));
        if (node.methods.isEmpty()) {
            return null;
        }
        // No longer an enum or final, but abstract.
        node.access = node.access & ~(ACC_ENUM | ACC_FINAL) | ACC_ABSTRACT;
        node.superName = "java/lang/Object";
        // The class signature is dropped because it named the Enum superclass, which is now
        // Object.
        node.signature = null;
        node.fields.clear();
        // Flags 0 keep the read frames and max values as they are. The remaining method bodies are
        // unchanged, so nothing has to be recomputed.
        ClassWriter cw = new ClassWriter(0);
        node.accept(cw);
        return cw.toByteArray();
    }

    /** The entries, with computed ones given the owner and a numbered {@code arguments}-method name,
     * in order. */
    static List<Entry> named(List<Entry> entries, String owner, int first) {
        List<Entry> named = new ArrayList<>(entries.size());
        // The counter advances only for computed entries. For example, first 3 and entries
        // [literal, computed, computed] give arguments3 and arguments4.
        int next = first;
        for (Entry e : entries) {
            Computed c = e.computed();
            named.add(c == null ? e : new Entry(e.enumName(), e.name(), e.constructor(), null,
                    new Computed(c.code(), c.loaded(), c.wraps(), owner, "arguments" + next++)));
        }
        return named;
    }

    /** The class holding the generated {@code arguments} methods of the entries with this owner, plus
     * the supplier class when an argument is wrapped. */
    static Map<String, byte[]> argumentsClasses(String owner, List<Entry> entries) {
        // The supplier class is nested by name under owner, and the generated wraps construct it.
        String value = owner + "$Value";
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(V17, ACC_PUBLIC | ACC_FINAL | ACC_SUPER | ACC_SYNTHETIC, owner, null, "java/lang/Object", null);
        for (Entry entry : entries) {
            Computed c = entry.computed();
            if (c == null || !owner.equals(c.owner())) {
                continue;
            }
            // Each method replays the argument code, which leaves the constructor arguments on the
            // stack in parameter order.
            MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, c.method(), ARGUMENTS_METHOD, null, null);
            mv.visitCode();
            for (AbstractInsnNode insn : c.code()) {
                insn.accept(mv);
            }
            Type[] types = Type.getArgumentTypes(c.loaded());
            // Slots start at 2, after the int index and the Class parameter. For example,
            // (Ljava/lang/String;JI)V gives slots 2, 3 and 5, because a long takes two slots.
            int[] slots = new int[types.length];
            int slot = 2;
            for (int i = 0; i < types.length; i++) {
                slots[i] = slot;
                slot += types[i].getSize();
            }
            // The values are stored in reverse, because the last argument is on top of the stack.
            for (int i = types.length - 1; i >= 0; i--) {
                mv.visitVarInsn(types[i].getOpcode(ISTORE), slots[i]);
            }
            mv.visitLdcInsn(types.length);
            mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
            for (int i = 0; i < types.length; i++) {
                mv.visitInsn(DUP);
                mv.visitLdcInsn(i);
                // Each stored value is loaded, boxed if it is primitive, and put into an Object
                // array at its parameter position.
                mv.visitVarInsn(types[i].getOpcode(ILOAD), slots[i]);
                box(mv, types[i]);
                if (c.wraps()[i] == Wrap.LIST_SUPPLIER) {
                    // The reference array is passed as List.of's varargs array, so its elements
                    // become the list's elements.
                    mv.visitMethodInsn(INVOKESTATIC, "java/util/List", "of",
                            "([Ljava/lang/Object;)Ljava/util/List;", true);
                }
                if (c.wraps()[i] != Wrap.NONE) {
                    mv.visitTypeInsn(NEW, value);
                    // The stack goes from value, new to new, value, new after DUP_X1, then to new,
                    // new, value after SWAP. The constructor consumes the last two, which leaves
                    // the supplier below the array index for AASTORE.
                    mv.visitInsn(DUP_X1);
                    mv.visitInsn(SWAP);
                    mv.visitMethodInsn(INVOKESPECIAL, value, "<init>", "(Ljava/lang/Object;)V", false);
                }
                mv.visitInsn(AASTORE);
            }
            // Every call recomputes all the arguments and returns only the one at the given index.
            // Nothing is cached between calls.
            mv.visitVarInsn(ILOAD, 0);
            mv.visitInsn(AALOAD);
            mv.visitInsn(ARETURN);
            // COMPUTE_MAXS fills in the stack and local sizes. No stack map frames are needed,
            // because computable ensures the code has no branches.
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }
        cw.visitEnd();
        Map<String, byte[]> classes = new LinkedHashMap<>();
        classes.put(owner, cw.toByteArray());
        // The supplier class is emitted only when some entry of this owner wraps an argument.
        boolean supplies = false;
        for (Entry e : entries) {
            if (e.computed() != null && owner.equals(e.computed().owner())) {
                for (Wrap w : e.computed().wraps()) {
                    supplies |= w != Wrap.NONE;
                }
            }
        }
        if (supplies) {
            classes.put(value, supplierClass(value));
        }
        return classes;
    }

    /** A {@code Supplier} returning a fixed value, for wrapped arguments. */
    private static byte[] supplierClass(String name) {
        // The constructor stores one Object, and get returns it unchanged on every call.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(V17, ACC_PUBLIC | ACC_FINAL | ACC_SUPER | ACC_SYNTHETIC, name, null, "java/lang/Object",
                new String[]{"java/util/function/Supplier"});
        cw.visitField(ACC_PRIVATE | ACC_FINAL, "value", "Ljava/lang/Object;", null, null).visitEnd();
        MethodVisitor init = cw.visitMethod(ACC_PUBLIC, "<init>", "(Ljava/lang/Object;)V", null, null);
        init.visitCode();
        init.visitVarInsn(ALOAD, 0);
        init.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        init.visitVarInsn(ALOAD, 0);
        init.visitVarInsn(ALOAD, 1);
        init.visitFieldInsn(PUTFIELD, name, "value", "Ljava/lang/Object;");
        init.visitInsn(RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        MethodVisitor get = cw.visitMethod(ACC_PUBLIC, "get", "()Ljava/lang/Object;", null, null);
        get.visitCode();
        get.visitVarInsn(ALOAD, 0);
        get.visitFieldInsn(GETFIELD, name, "value", "Ljava/lang/Object;");
        get.visitInsn(ARETURN);
        get.visitMaxs(0, 0);
        get.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    private static void box(MethodVisitor mv, Type type) {
        // Reference and array types return null here and are left as they are. Primitives get
        // their wrapper's valueOf.
        String owner = switch (type.getSort()) {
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
        if (owner != null) {
            mv.visitMethodInsn(INVOKESTATIC, owner, "valueOf", "(" + type.getDescriptor() + ")L" + owner + ";", false);
        }
    }

    static String json(List<Entry> entries) {
        List<Object> list = new ArrayList<>();
        for (Entry entry : entries) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("enum", entry.enumName());
            e.put("name", entry.name());
            e.put("constructor", entry.constructor());
            Computed c = entry.computed();
            // Literal entries write their argument list, and computed ones write a class and
            // method reference. Map.of rejects nulls, so computed entries must pass through
            // named() first.
            e.put("parameters", c == null ? entry.arguments()
                    : Map.of("class", c.owner(), "method", c.method()));
            list.add(e);
        }
        return Json.write(Map.of("entries", list), true);
    }

    /**
     * A sentinel separate from null, because ACONST_NULL is a valid constant that yields null.
     */
    static final Object NOT_CONSTANT = new Object();

    /** Each argument literal checked against its declared type, or {@code null} when one does not
     * fit. Only primitives, strings, and null fit. */
    private static List<Object> arguments(Type[] types, List<Object> values) {
        if (types.length != values.size()) {
            return null;
        }
        List<Object> arguments = new ArrayList<>(values.size());
        for (int i = 0; i < types.length; i++) {
            Object value = values.get(i);
            Object checked = switch (types[i].getSort()) {
                // Boolean constants are compiled as ints, so ICONST_1 gives true. A char constant
                // becomes a one-character string, so BIPUSH 65 gives "A".
                case Type.BOOLEAN -> value instanceof Integer n ? n != 0 : NOT_CONSTANT;
                case Type.CHAR -> value instanceof Integer n ? String.valueOf((char) (int) n) : NOT_CONSTANT;
                case Type.BYTE, Type.SHORT, Type.INT -> value instanceof Integer ? value : NOT_CONSTANT;
                case Type.FLOAT -> value instanceof Float ? value : NOT_CONSTANT;
                case Type.LONG -> value instanceof Long ? value : NOT_CONSTANT;
                case Type.DOUBLE -> value instanceof Double ? value : NOT_CONSTANT;
                // null fits any reference type. A string fits only a parameter declared exactly as
                // String, so a string passed to an Object parameter declines.
                default -> value == null || value instanceof String
                        && types[i].getDescriptor().equals("Ljava/lang/String;") ? value : NOT_CONSTANT;
            };
            if (checked == NOT_CONSTANT) {
                return null;
            }
            arguments.add(checked);
        }
        return arguments;
    }

    /** The constant an instruction pushes, {@link #NOT_CONSTANT} for anything else — including a class
     * constant. */
    static Object constant(AbstractInsnNode insn) {
        if (insn == null) {
            return NOT_CONSTANT;
        }
        int op = insn.getOpcode();
        if (op == ACONST_NULL) {
            return null;
        }
        if (op >= ICONST_M1 && op <= ICONST_5) {
            // The ICONST range is mapped by its offset from ICONST_0. For example, ICONST_M1 gives
            // -1 and ICONST_5 gives 5.
            return op - ICONST_0;
        }
        if (op == LCONST_0 || op == LCONST_1) {
            return (long) (op - LCONST_0);
        }
        if (op >= FCONST_0 && op <= FCONST_2) {
            return (float) (op - FCONST_0);
        }
        if (op == DCONST_0 || op == DCONST_1) {
            return (double) (op - DCONST_0);
        }
        if (insn instanceof IntInsnNode push && (op == BIPUSH || op == SIPUSH)) {
            return push.operand;
        }
        // LDC of a Type, meaning a class literal or method type, is not treated as a constant.
        if (insn instanceof LdcInsnNode ldc && !(ldc.cst instanceof Type)) {
            return ldc.cst;
        }
        return NOT_CONSTANT;
    }

    /** Whether an instruction after the constants belongs to building and storing the enum's values
     * array, or the final return. */
    static boolean valuesArray(AbstractInsnNode insn, String self) {
        return switch (insn.getOpcode()) {
            case ICONST_0, ICONST_1, ICONST_2, ICONST_3, ICONST_4, ICONST_5,
                 BIPUSH, SIPUSH, AASTORE, DUP, RETURN -> true;
            // The cast matches the opcode. This case covers creating the mixin-typed values array.
            case ANEWARRAY -> ((TypeInsnNode) insn).desc.equals(self);
            case INVOKESTATIC -> ((MethodInsnNode) insn).owner.equals(self)
                    && ((MethodInsnNode) insn).name.equals("$values");
            case GETSTATIC, PUTSTATIC -> ((FieldInsnNode) insn).owner.equals(self);
            default -> false;
        };
    }

    static AbstractInsnNode real(AbstractInsnNode insn) {
        // Pseudo-instructions such as labels, line numbers and frames report opcode -1. A null
        // return means the list has ended.
        while (insn != null && insn.getOpcode() < 0) {
            insn = insn.getNext();
        }
        return insn;
    }
}

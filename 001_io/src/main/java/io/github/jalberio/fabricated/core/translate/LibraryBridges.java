/*
 * Converts a mixin class into a standalone class of static methods and then redirects other
 * classes from the mixin's duck interfaces to it. `of` (or `accessors`, for interface mixins)
 * first proves the candidate eligible without changing anything, then moves each of the mixin's
 * own methods into the bridge through `toStatic`. During that move one `Accessors` instance
 * collects a reflective `Field` per target field and emits the get/set statics plus a static
 * initializer for them. `finish` appends cast and instanceof helpers, refuses duplicate
 * name+descriptor pairs and serialises with `ClassWriter(0)`, so every generated method sets its
 * own maxStack and maxLocals. `rewrite` later uses the resulting `Duck` list, keyed by internal
 * name, to retarget casts, instanceof checks, interface calls and method-handle arguments. Every
 * refusal returns null, and no partial bridge is ever produced.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.bytecode.ClassFiles;
import io.github.jalberio.fabricated.core.mixin.MixinPreflight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Turns simple mixins into bridge classes: reflective accessors for @Shadow fields and
 * @Accessor methods, the mixin's own methods made static with an explicit self parameter,
 * and cast/instanceof helpers for the target. Uses of the mixin's duck interfaces are then
 * rewritten to call the bridge.
 */
final class LibraryBridges {
    /**
     * OBJECT and FIELD are internal names used as owners or supertypes, while OBJECT_DESC is the
     * descriptor form spliced into method descriptors.
     */
    private static final String OBJECT = "java/lang/Object", FIELD = "java/lang/reflect/Field";
    private static final String OBJECT_DESC = "Ljava/lang/Object;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    /**
     * Mixin and MixinExtras annotations outside this set make `allowed` refuse a candidate, and
     * annotations from other packages are ignored. ACCESSOR is not listed, which is why
     * `accessors` exempts the one it found.
     */
    private static final Set<String> ALLOWED = Set.of(SHADOW, "Lorg/spongepowered/asm/mixin/Unique;",
        "Lorg/spongepowered/asm/mixin/Final;", "Lorg/spongepowered/asm/mixin/Mutable;",
        "Lorg/spongepowered/asm/mixin/Mixin;");
    /**
     * These are the helper statics that `finish` adds to every bridge and that `rewrite` targets
     * for CHECKCAST and INSTANCEOF respectively.
     */
    private static final String CAST = "fabricated$cast", IS = "fabricated$is";

    /** An interface whose listed methods are served by static methods of a bridge class. */
    record Duck(String itf, String bridge, Set<String> methods) {}

    /**
     * `name` is the bridge's internal name and `bytes` the serialised class. `ducks` lists the
     * interfaces whose uses `rewrite` must send to this bridge.
     */
    record Bridge(String name, byte[] bytes, List<Duck> ducks) {}

    private LibraryBridges() {
    }

    /**
     * `library` resolves classes on the target side for field lookup, `modClass` resolves the
     * mod's own interfaces, and `implementors` counts the classes implementing an interface. The
     * result is null whenever any check fails.
     */
    static Bridge of(byte[] mixinBytes, String target, Function<String, ClassNode> library,
                     Function<String, ClassNode> modClass, ToIntFunction<String> implementors,
                     String name) {
        ClassNode mixin = new ClassNode();
        // Frames are expanded so each FrameNode carries full local and stack lists that `toStatic`
        // can rename entry by entry.
        new ClassReader(mixinBytes).accept(mixin, ClassReader.EXPAND_FRAMES);
        // An interface mixin can only be served as pure @Accessor methods, which take a separate
        // path.
        if ((mixin.access & Opcodes.ACC_INTERFACE) != 0) {
            return accessors(mixin, target, library, implementors, name);
        }

        // predicate first: nothing is mutated before eligibility is settled
        if (!OBJECT.equals(mixin.superName) || mixin.interfaces.isEmpty()) return null;
        if (!allowed(mixin.visibleAnnotations) || !allowed(mixin.invisibleAnnotations)) return null;
        // Maps each shadow field's "name:desc" to the class in the target hierarchy that declares
        // it. `toStatic` looks it up to build accessors against that exact class.
        Map<String, String> declaring = new HashMap<>();
        for (FieldNode f : mixin.fields) {
            // Every field must be a @Shadow whose only attribute is remap, and it must resolve to
            // a field with the same name, descriptor and staticness in the target or a superclass.
            // Any other field refuses the candidate.
            AnnotationNode shadow = Annotations.find(f, SHADOW);
            if (shadow == null || !allowed(f.visibleAnnotations) || !allowed(f.invisibleAnnotations)
                || !onlyRemap(shadow)) return null;
            String owner = declaringClass(target, f.name, f.desc,
                (f.access & Opcodes.ACC_STATIC) != 0, library);
            if (owner == null) return null;
            declaring.put(f.name + ":" + f.desc, owner);
        }
        // Keyed by name+descriptor, the same form used for interface methods and for call sites in
        // `toStatic`.
        Map<String, MethodNode> own = new HashMap<>();
        for (MethodNode m : mixin.methods) {
            if (!allowed(Annotations.all(m))) return null; // injector and other mixin annotations are refused
            if (m.name.equals("<init>")) {
                // bridge instances are never constructed (static-only); only a trivial
                // constructor is accepted
                if (!trivialConstructor(m)) return null;
                continue;
            }
            // a @Shadow method has no real body and is not copied to the bridge
            if (Annotations.find(m, SHADOW) != null) continue;
            // <clinit> initialises static state the bridge never carries: refuse rather than
            // silently drop it
            if (m.name.equals("<clinit>") || (m.access & (Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) != 0) return null;
            own.put(m.name + m.desc, m);
        }
        List<Duck> ducks = new ArrayList<>();
        // Each implemented interface must be a mod interface with no superinterfaces and exactly
        // one implementor, so that every use of it can be sent to this single bridge.
        for (String itf : mixin.interfaces) {
            ClassNode node = modClass.apply(itf);
            if (node == null || (node.access & Opcodes.ACC_INTERFACE) == 0 || !node.interfaces.isEmpty()
                || implementors.applyAsInt(itf) != 1) return null;
            // the interface's own methods bound the mirror relation; mixin-added
            // extras are not bridged
            Set<String> methods = new LinkedHashSet<>();
            for (MethodNode m : node.methods) {
                // Static interface methods stay on the interface, and `rewrite` only retargets
                // INVOKEINTERFACE calls.
                if ((m.access & Opcodes.ACC_STATIC) != 0) continue;
                MethodNode impl = own.get(m.name + m.desc);
                // A default method refuses the candidate, and so does an abstract method the mixin
                // does not implement with an instance method of identical name and descriptor.
                if ((m.access & Opcodes.ACC_ABSTRACT) == 0 || impl == null
                    || (impl.access & Opcodes.ACC_STATIC) != 0) return null;
                methods.add(m.name + m.desc);
            }
            ducks.add(new Duck(itf, name, Set.copyOf(methods)));
        }

        // convert: only a fully proven candidate is turned into a bridge
        ClassNode bridge = bridgeClass(mixin, name);
        Accessors accessors = new Accessors(name, bridge);
        // Method nodes are rewritten in place and moved into the bridge. A failure midway only
        // alters the local mixin tree, which is dropped along with the null result.
        for (MethodNode m : own.values()) {
            // Read before `toStatic` strips the access bits: a synchronized method held its
            // target's monitor, which the static bridge method alone would not.
            boolean locks = (m.access & Opcodes.ACC_SYNCHRONIZED) != 0, instance = (m.access & Opcodes.ACC_STATIC) == 0;
            if (!toStatic(m, mixin.name, target, own, declaring, accessors)) return null;
            bridge.methods.add(m);
            if (locks) bridge.methods.add(locked(m, name, target, instance));
        }
        return finish(bridge, target, accessors, ducks);
    }

    private static Bridge accessors(ClassNode mixin, String target, Function<String, ClassNode> library,
                                    ToIntFunction<String> implementors, String name) {
        // Refused when the interface extends others, declares constants, or has any implementor
        // among the counted classes.
        if (!mixin.interfaces.isEmpty() || !mixin.fields.isEmpty() || implementors.applyAsInt(mixin.name) != 0
            || !allowed(mixin.visibleAnnotations) || !allowed(mixin.invisibleAnnotations)) return null;
        ClassNode bridge = bridgeClass(mixin, name);
        Accessors accessors = new Accessors(name, bridge);
        Set<String> methods = new LinkedHashSet<>();
        for (MethodNode m : mixin.methods) {
            AnnotationNode accessor = Annotations.find(m, ACCESSOR);
            // The mask must equal exactly ACC_ABSTRACT, so each method must be abstract and
            // non-static.
            if (accessor == null || (m.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC)) != Opcodes.ACC_ABSTRACT)
                return null;
            for (AnnotationNode a : Annotations.all(m)) {
                // The @Accessor found above is exempt here because ACCESSOR is not in ALLOWED.
                if (a != accessor && !allowed(List.of(a))) return null;
            }
            Type[] args = Type.getArgumentTypes(m.desc);
            Type value = Type.getReturnType(m.desc);
            // A getter takes no arguments and returns a value, and a setter takes one argument and
            // returns void. For `int getX()` the value is int; for `void setX(long)` it becomes
            // long via args[0]; a shape such as `(I)I` is refused.
            boolean read = args.length == 0 && value.getSort() != Type.VOID;
            if (!read && (args.length != 1 || value.getSort() != Type.VOID)) return null;
            if (!read) value = args[0];
            // An explicit non-empty value names the field; otherwise the name is inferred from the
            // method name, and a null result refuses the candidate.
            String field = Annotations.value(accessor, "value") instanceof String s && !s.isEmpty()
                ? s : MixinPreflight.inferAccessorName(m.name);
            // Accessor targets are always looked up as instance fields, so a matching static field
            // makes `declaringClass` return null.
            String owner = field == null ? null : declaringClass(target, field, value.getDescriptor(), false, library);
            if (owner == null) return null;
            org.objectweb.asm.tree.MethodNode call = new org.objectweb.asm.tree.MethodNode(
                Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, m.name, withSelf(m.desc), null, null);
            call.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            if (!read) call.instructions.add(new VarInsnNode(value.getOpcode(Opcodes.ILOAD), 1));
            call.instructions.add(accessors.call(owner, field, value.getDescriptor(), false, read));
            call.instructions.add(new InsnNode(read ? value.getOpcode(Opcodes.IRETURN) : Opcodes.RETURN));
            // For a long getter, maxStack is max(1, 2) = 2 and maxLocals is 1. For a double
            // setter, self plus value gives maxStack 3 and maxLocals 3.
            call.maxStack = read ? Math.max(1, value.getSize()) : 1 + value.getSize();
            call.maxLocals = read ? 1 : 1 + value.getSize();
            bridge.methods.add(call);
            methods.add(m.name + m.desc);
        }
        // An interface with no methods yields no bridge.
        if (methods.isEmpty()) return null;
        return finish(bridge, target, accessors, List.of(new Duck(mixin.name, name, Set.copyOf(methods))));
    }

    private static ClassNode bridgeClass(ClassNode mixin, String name) {
        ClassNode bridge = new ClassNode();
        // Keeps the mixin's class version but never goes below Java 8.
        bridge.visit(Math.max(mixin.version, Opcodes.V1_8), Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL
            | Opcodes.ACC_SUPER | Opcodes.ACC_SYNTHETIC, name, null, OBJECT, null);
        // Keeps the mixin's source file name, so line numbers carried over in moved bodies still
        // point at that file.
        bridge.visitSource(mixin.sourceFile, null);
        return bridge;
    }

    private static Bridge finish(ClassNode bridge, String target, Accessors accessors, List<Duck> ducks) {
        // The cast and instanceof helpers are added before `accessors.finish`, so the static
        // initializer is always the last method.
        bridge.methods.add(cast(target));
        bridge.methods.add(is(target));
        accessors.finish();

        Set<String> names = new HashSet<>();
        for (MethodNode m : bridge.methods) {
            // A mixin method that coincides with a generated one, such as
            // `fabricated$cast(Ljava/lang/Object;)Ljava/lang/Object;`, makes the whole bridge
            // fail.
            if (!names.add(m.name + m.desc)) return null;
        }
        // Flag 0 computes nothing: the generated methods have no branches, and moved methods keep
        // their renamed frames and maxima.
        ClassWriter writer = new ClassWriter(0);
        bridge.accept(writer);
        return new Bridge(bridge.name, writer.toByteArray(), List.copyOf(ducks));
    }

    /** Rewrites class bytes so that casts and instanceof checks against duck types, and
     *  interface calls to their bridged methods, go through the bridge statics instead.
     *  Returns null when nothing changed. */
    static byte[] rewrite(byte[] data, Map<String, Duck> ducks) {
        // This pre-check runs over the raw bytes, and when no duck name is found the class is
        // returned as untouched without being parsed.
        if (ducks.keySet().stream().noneMatch(name -> ClassFiles.contains(data, name))) return null;
        ClassNode node = new ClassNode();
        // Each replacement pops and pushes the same number of stack slots as the instruction it
        // replaces, so existing maxStack values still hold.
        new ClassReader(data).accept(node, 0);
        boolean changed = false;
        for (MethodNode m : node.methods) {
            // The walk iterates over a snapshot array, so swapping nodes in the list does not
            // disturb it.
            for (AbstractInsnNode insn : m.instructions.toArray()) {
                AbstractInsnNode replacement = null;
                // Only CHECKCAST and INSTANCEOF are replaced. Other type instructions naming a
                // duck, such as ANEWARRAY, leave `replacement` null.
                if (insn instanceof TypeInsnNode t && ducks.get(t.desc) != null) {
                    Duck d = ducks.get(t.desc);
                    if (t.getOpcode() == Opcodes.CHECKCAST) {
                        replacement = new MethodInsnNode(Opcodes.INVOKESTATIC, d.bridge(), CAST,
                            "(" + OBJECT_DESC + ")" + OBJECT_DESC, false);
                    } else if (t.getOpcode() == Opcodes.INSTANCEOF) {
                        replacement = new MethodInsnNode(Opcodes.INVOKESTATIC, d.bridge(), IS,
                            "(" + OBJECT_DESC + ")Z", false);
                    }
                } else if (insn instanceof MethodInsnNode c && c.getOpcode() == Opcodes.INVOKEINTERFACE
                    && ducks.get(c.owner) != null && ducks.get(c.owner).methods().contains(c.name + c.desc)) {
                    replacement = new MethodInsnNode(Opcodes.INVOKESTATIC, ducks.get(c.owner).bridge(), c.name,
                        withSelf(c.desc), false);
                } else if (insn instanceof InvokeDynamicInsnNode indy) {
                    // a bound receiver of the duck type in the call-site descriptor is erased to Object
                    for (int i = 0; i < indy.bsmArgs.length; i++) {
                        // Method references to a bridged interface method appear as
                        // H_INVOKEINTERFACE handles among the bootstrap arguments.
                        if (indy.bsmArgs[i] instanceof Handle h && h.getTag() == Opcodes.H_INVOKEINTERFACE) {
                            Duck d = ducks.get(h.getOwner());
                            if (d == null || !d.methods().contains(h.getName() + h.getDesc())) continue;
                            indy.bsmArgs[i] = new Handle(Opcodes.H_INVOKESTATIC, d.bridge(), h.getName(),
                                withSelf(h.getDesc()), false);
                            // For example, "(Lp/Duck;)Ljava/util/function/Supplier;" becomes
                            // "(Ljava/lang/Object;)Ljava/util/function/Supplier;". Only a leading
                            // receiver parameter is erased.
                            String receiver = "(L" + h.getOwner() + ";";
                            if (indy.desc.startsWith(receiver)) {
                                indy.desc = "(" + OBJECT_DESC + indy.desc.substring(receiver.length());
                            }
                            changed = true;
                        }
                    }
                }
                if (replacement != null) {
                    // `set` swaps the node at the same position in the list.
                    m.instructions.set(insn, replacement);
                    changed = true;
                }
            }
        }
        if (!changed) return null;
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }

    /** Rewrites one mixin body in place into a public static bridge method; instance bodies
     *  gain an explicit self parameter cast to the target. Any remaining direct use of the
     *  mixin class fails the whole candidate. */
    private static boolean toStatic(org.objectweb.asm.tree.MethodNode m, String mixin, String target,
                                    Map<String, org.objectweb.asm.tree.MethodNode> own,
                                    Map<String, String> declaring, Accessors accessors) {
        // The flag is read before the access bits are overwritten at the end of this method.
        boolean instance = (m.access & Opcodes.ACC_STATIC) == 0;
        for (AbstractInsnNode insn : m.instructions.toArray()) {
            // Field accesses on the mixin's own class must be known shadows. For example, GETFIELD
            // on `count I` becomes INVOKESTATIC `fabricated$get0(Ljava/lang/Object;)I`, which
            // consumes the same receiver.
            if (insn instanceof FieldInsnNode f && f.owner.equals(mixin)) {
                String owner = declaring.get(f.name + ":" + f.desc);
                boolean staticAccess = f.getOpcode() == Opcodes.GETSTATIC
                    || f.getOpcode() == Opcodes.PUTSTATIC;
                if (owner == null) return false;
                boolean read = f.getOpcode() == Opcodes.GETFIELD || f.getOpcode() == Opcodes.GETSTATIC;
                m.instructions.set(insn, accessors.call(owner, f.name, f.desc, staticAccess, read));
            } else if (insn instanceof MethodInsnNode c && c.owner.equals(mixin)) {
                org.objectweb.asm.tree.MethodNode callee = own.get(c.name + c.desc);
                if (callee == null) return false; // shadowed and inherited methods are not bridged
                String desc = (callee.access & Opcodes.ACC_STATIC) == 0 ? withSelf(c.desc) : c.desc;
                m.instructions.set(insn, new MethodInsnNode(Opcodes.INVOKESTATIC, accessors.bridge, c.name, desc, false));
            } else {
                // Any other mention of the mixin type in descriptors, constants or handles refuses
                // the candidate.
                if (references(insn, mixin)) return false;
                // Frames that name the mixin (for example `this` in slot 0) are renamed to the
                // target, matching the cast done by the prologue.
                if (insn instanceof FrameNode frame) {
                    replace(frame.local, mixin, target);
                    replace(frame.stack, mixin, target);
                }
            }
        }
        // The prologue casts slot 0 to the target once, so a wrong object fails with
        // ClassCastException at entry, and later code sees a target-typed local. It needs one
        // stack slot.
        if (instance) {
            InsnList prologue = new InsnList();
            prologue.add(new VarInsnNode(Opcodes.ALOAD, 0));
            prologue.add(new TypeInsnNode(Opcodes.CHECKCAST, target));
            prologue.add(new VarInsnNode(Opcodes.ASTORE, 0));
            m.instructions.insert(prologue);
            m.desc = withSelf(m.desc);
            m.maxStack = Math.max(m.maxStack, 1);
        }
        // the attributes describe the mixin method rather than the relocated one, so strip them all
        m.access = Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC | (m.access & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_VARARGS));
        m.signature = null;
        m.invisibleAnnotations = null;
        m.visibleAnnotations = null;
        m.invisibleParameterAnnotations = null;
        m.visibleParameterAnnotations = null;
        m.invisibleAnnotableParameterCount = 0;
        m.visibleAnnotableParameterCount = 0;
        m.invisibleTypeAnnotations = null;
        m.visibleTypeAnnotations = null;
        m.invisibleLocalVariableAnnotations = null;
        m.visibleLocalVariableAnnotations = null;
        m.localVariables = null;
        m.parameters = null;
        m.attrs = null;
        return true;
    }

    /**
     * One Accessors instance serves one bridge. `call` assigns an index to each distinct field and
     * emits the field on first use, and `finish` must run after the last `call` so the initializer
     * covers every field.
     */
    private static final class Accessors {
        final String bridge;
        final ClassNode node;
        /**
         * Keyed by "owner.name:desc". Indices follow insertion order 0, 1, 2, and so name both the
         * Field constant and its get/set pair.
         */
        final Map<String, Integer> indices = new HashMap<>();
        /**
         * Initializer code for all fields accumulates here until `finish` wraps it into <clinit>.
         */
        final InsnList init = new InsnList();

        Accessors(String bridge, ClassNode node) {
            this.bridge = bridge;
            this.node = node;
        }

        /**
         * The first call for `a/B.count:I` assigns index 0 and emits both statics. A read returns
         * `fabricated$get0(Ljava/lang/Object;)I`, a write `fabricated$set0(Ljava/lang/Object;I)V`,
         * and a static field drops the Object parameter.
         */
        MethodInsnNode call(String owner, String name, String desc, boolean isStatic, boolean read) {
            String key = owner + "." + name + ":" + desc;
            Integer index = indices.get(key);
            if (index == null) {
                index = indices.size();
                indices.put(key, index);
                add(owner, name, desc, isStatic, index);
            }
            String self = isStatic ? "" : OBJECT_DESC;
            return new MethodInsnNode(Opcodes.INVOKESTATIC, bridge,
                (read ? "fabricated$get" : "fabricated$set") + index,
                read ? "(" + self + ")" + desc : "(" + self + desc + ")V", false);
        }

        private void add(String owner, String name, String desc, boolean isStatic, int index) {
            String field = "fabricated$field" + index;
            node.fields.add(new FieldNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, field,
                "Ljava/lang/reflect/Field;", null, null));
            // `getDeclaredField` only finds fields declared on that exact class, which is why the
            // owner comes from `declaringClass`. The stack peaks at three slots (Field, Field,
            // int) before PUTSTATIC, matching clinit's maxStack of 3.
            init.add(new LdcInsnNode(Type.getObjectType(owner)));
            init.add(new LdcInsnNode(name));
            init.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getDeclaredField",
                "(Ljava/lang/String;)Ljava/lang/reflect/Field;", false));
            init.add(new InsnNode(Opcodes.DUP));
            init.add(new InsnNode(Opcodes.ICONST_1));
            init.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, FIELD, "setAccessible", "(Z)V", false));
            init.add(new FieldInsnNode(Opcodes.PUTSTATIC, bridge, field, "Ljava/lang/reflect/Field;"));

            Type type = Type.getType(desc);
            String self = isStatic ? "" : OBJECT_DESC;
            int valueSlot = isStatic ? 0 : 1;
            // Primitives use the typed Field getters and setters. Objects and arrays use plain
            // get/set on Object and are then cast.
            String suffix = switch (type.getSort()) {
                case Type.BOOLEAN -> "Boolean";
                case Type.CHAR -> "Char";
                case Type.BYTE -> "Byte";
                case Type.SHORT -> "Short";
                case Type.INT -> "Int";
                case Type.FLOAT -> "Float";
                case Type.LONG -> "Long";
                case Type.DOUBLE -> "Double";
                default -> "";
            };
            String erased = suffix.isEmpty() ? OBJECT_DESC : desc;

            MethodNode get = new MethodNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                "fabricated$get" + index, "(" + self + ")" + desc, null, null);
            get.instructions.add(new FieldInsnNode(Opcodes.GETSTATIC, bridge, field, "Ljava/lang/reflect/Field;"));
            // A static field is read with a null receiver.
            get.instructions.add(isStatic ? new InsnNode(Opcodes.ACONST_NULL) : new VarInsnNode(Opcodes.ALOAD, 0));
            get.instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, FIELD, "get" + suffix, "(" + OBJECT_DESC + ")" + erased, false));
            // `getInternalName` gives descriptor form for arrays, which CHECKCAST accepts.
            if (suffix.isEmpty()) get.instructions.add(new TypeInsnNode(Opcodes.CHECKCAST, type.getInternalName()));
            get.instructions.add(new InsnNode(type.getOpcode(Opcodes.IRETURN)));
            // For a static long, the stack holds Field and null, then the 2-slot result, so
            // maxStack is max(2, 2) = 2.
            get.maxStack = Math.max(2, type.getSize());
            get.maxLocals = isStatic ? 0 : 1;
            node.methods.add(get);

            MethodNode set = new MethodNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                "fabricated$set" + index, "(" + self + desc + ")V", null, null);
            set.instructions.add(new FieldInsnNode(Opcodes.GETSTATIC, bridge, field, "Ljava/lang/reflect/Field;"));
            set.instructions.add(isStatic ? new InsnNode(Opcodes.ACONST_NULL) : new VarInsnNode(Opcodes.ALOAD, 0));
            // For an instance double, the stack holds Field, self and a 2-slot value, giving
            // maxStack 4 and maxLocals 3.
            set.instructions.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), valueSlot));
            set.instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, FIELD, "set" + suffix,
                "(" + OBJECT_DESC + erased + ")V", false));
            set.instructions.add(new InsnNode(Opcodes.RETURN));
            set.maxStack = 2 + type.getSize();
            set.maxLocals = valueSlot + type.getSize();
            node.methods.add(set);
        }

        void finish() {
            // No accessor was requested, so no initializer is emitted.
            if (init.size() == 0) return;
            MethodNode clinit = new MethodNode(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
            clinit.instructions.add(init);
            clinit.instructions.add(new InsnNode(Opcodes.RETURN));
            clinit.maxStack = 3;
            clinit.maxLocals = 0;
            node.methods.add(clinit);
        }
    }

    /**
     * `Class.cast` passes null through and throws ClassCastException for other non-target objects,
     * as CHECKCAST did. The result stays typed as Object.
     */
    private static MethodNode cast(String target) {
        MethodNode m = new MethodNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, CAST,
            "(" + OBJECT_DESC + ")" + OBJECT_DESC, null, null);
        m.instructions.add(new LdcInsnNode(Type.getObjectType(target)));
        m.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        m.instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "cast",
            "(" + OBJECT_DESC + ")" + OBJECT_DESC, false));
        m.instructions.add(new InsnNode(Opcodes.ARETURN));
        m.maxStack = 2;
        m.maxLocals = 1;
        return m;
    }

    /**
     * Takes the name of the bridged synchronized method {@code body}, which is renamed, and calls it
     * holding the monitor the merged method would hold: self's, or the target class's for a static
     * method. The monitor is let go on return and on a throw, as the method's own flag would.
     */
    private static MethodNode locked(MethodNode body, String bridge, String target, boolean instance) {
        MethodNode m = new MethodNode(body.access, body.name, body.desc, null, null);
        body.name += "$fabricated$locked";
        body.access = (body.access & ~Opcodes.ACC_PUBLIC) | Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC;
        AbstractInsnNode monitor = instance ? new VarInsnNode(Opcodes.ALOAD, 0) : new LdcInsnNode(Type.getObjectType(target));
        LabelNode start = new LabelNode(), end = new LabelNode(), handler = new LabelNode();
        m.instructions.add(monitor.clone(null));
        m.instructions.add(new InsnNode(Opcodes.MONITORENTER));
        m.instructions.add(start);
        int slot = 0;
        for (Type arg : Type.getArgumentTypes(m.desc)) {
            m.instructions.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
            slot += arg.getSize();
        }
        m.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, bridge, body.name, body.desc, false));
        m.instructions.add(monitor.clone(null));
        m.instructions.add(new InsnNode(Opcodes.MONITOREXIT));
        m.instructions.add(end);
        Type returned = Type.getReturnType(m.desc);
        m.instructions.add(new InsnNode(returned.getOpcode(Opcodes.IRETURN)));
        // The handler's frame has the arguments as locals, as at entry, and the throwable.
        m.instructions.add(handler);
        m.instructions.add(new FrameNode(Opcodes.F_SAME1, 0, null, 1, new Object[] {"java/lang/Throwable"}));
        m.instructions.add(monitor.clone(null));
        m.instructions.add(new InsnNode(Opcodes.MONITOREXIT));
        m.instructions.add(new InsnNode(Opcodes.ATHROW));
        m.tryCatchBlocks.add(new TryCatchBlockNode(start, end, handler, null));
        m.maxStack = Math.max(Math.max(slot, 2), returned.getSize() + 1);
        m.maxLocals = slot;
        return m;
    }

    /**
     * INSTANCEOF yields false for null, as the replaced check did.
     */
    private static MethodNode is(String target) {
        MethodNode m = new MethodNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, IS,
            "(" + OBJECT_DESC + ")Z", null, null);
        m.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        m.instructions.add(new TypeInsnNode(Opcodes.INSTANCEOF, target));
        m.instructions.add(new InsnNode(Opcodes.IRETURN));
        m.maxStack = 1;
        m.maxLocals = 1;
        return m;
    }

    /**
     * Walks superclasses through `library`, and interfaces are not searched. The first field
     * matching name and descriptor decides: a staticness mismatch yields null instead of searching
     * further, and so does a class missing from `library`.
     */
    private static String declaringClass(String target, String name, String desc, boolean isStatic,
                                         Function<String, ClassNode> library) {
        for (String owner = target; owner != null; ) {
            ClassNode node = library.apply(owner);
            if (node == null) return null;
            for (FieldNode f : node.fields) {
                if (f.name.equals(name) && f.desc.equals(desc)) {
                    return (f.access & Opcodes.ACC_STATIC) != 0 == isStatic ? owner : null;
                }
            }
            owner = node.superName;
        }
        return null;
    }

    /**
     * Labels, line numbers and frames report opcode -1 and are skipped, so the body must be
     * exactly ALOAD, INVOKESPECIAL, RETURN. The callee itself is not checked, but `of` has already
     * required an Object superclass.
     */
    static boolean trivialConstructor(org.objectweb.asm.tree.MethodNode m) {
        List<Integer> opcodes = new ArrayList<>();
        for (AbstractInsnNode insn : m.instructions) {
            if (insn.getOpcode() >= 0) opcodes.add(insn.getOpcode());
        }
        return opcodes.equals(List.of(Opcodes.ALOAD, Opcodes.INVOKESPECIAL, Opcodes.RETURN));
    }

    static boolean allowed(List<AnnotationNode> annotations) {
        // null (no Runtime*Annotations attribute) is the common case; treat as allowed
        if (annotations == null) return true;
        for (AnnotationNode a : annotations) {
            // Only annotations in these two namespaces are checked.
            boolean mixinOwn = a.desc.startsWith("Lorg/spongepowered/asm/mixin/")
                || a.desc.startsWith("Lcom/llamalad7/mixinextras/");
            if (mixinOwn && !ALLOWED.contains(a.desc)) return false;
        }
        return true;
    }

    private static boolean onlyRemap(AnnotationNode shadow) {
        if (shadow.values == null) return true;
        // `values` alternates name and value, so stepping by two visits only names: [remap, false]
        // passes, while any other attribute fails.
        for (int i = 0; i < shadow.values.size(); i += 2) {
            if (!"remap".equals(shadow.values.get(i))) return false;
        }
        return true;
    }

    /**
     * Checks the bare internal name as a type operand and "L<name>;" inside descriptors, which
     * also catches array forms such as "[Lname;".
     */
    private static boolean references(AbstractInsnNode insn, String name) {
        String desc = "L" + name + ";";
        if (insn instanceof TypeInsnNode t) return t.desc.equals(name) || t.desc.contains(desc);
        if (insn instanceof FieldInsnNode f) return f.desc.contains(desc);
        if (insn instanceof MethodInsnNode c) return c.desc.contains(desc);
        if (insn instanceof LdcInsnNode l) return l.cst instanceof Type t && t.getDescriptor().contains(desc);
        if (insn instanceof MultiANewArrayInsnNode a) return a.desc.contains(desc);
        if (insn instanceof InvokeDynamicInsnNode indy) {
            return indy.desc.contains(desc)
                || indy.bsm.getOwner().equals(name)
                || Arrays.stream(indy.bsmArgs).anyMatch(arg -> arg instanceof Handle h
                    && (h.getOwner().equals(name) || h.getDesc().contains(desc))
                    || arg instanceof Type t && t.getDescriptor().contains(desc));
        }
        return false;
    }

    /**
     * Reference entries are internal-name Strings, while primitives and uninitialized entries are
     * other objects; only exact string matches change.
     */
    static void replace(List<Object> types, String from, String to) {
        if (types == null) return;
        types.replaceAll(t -> from.equals(t) ? to : t);
    }

    /**
     * The descriptor must start with '('. For example, "(I)V" becomes "(Ljava/lang/Object;I)V".
     */
    private static String withSelf(String desc) {
        return "(" + OBJECT_DESC + desc.substring(1);
    }
}

/*
 * Builds ASM methods that sit between an injector annotation and a mixin handler whose parameter
 * list doesn't directly match what the injector supplies. Each builder derives the bridge's
 * parameter list, using sugarAfter to check the handler's shape and withCoerced to swap in coerced
 * types. It then creates the method with bridgeMethod and emits loads through loadAllBut or
 * explicit loops over slotOf. Every builder ends in callHandler, which writes the invoke and
 * return and sets the max stack and locals. Parameter annotations follow their parameters through
 * moveSugar and coerced, and moveInjector or replaceInjector rewires the method-level annotations.
 * The builders change the handler's annotation lists and access flags in place, so a second pass
 * over the same handler finds its injector and sugar already gone.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Bridge synthesis: builds methods that adapt an injector handler to the parameter shape
 * its injector expects and call the handler. The handler becomes a {@code private}
 * {@code @Unique} method and the injector annotation moves onto the bridge.
 */
final class HandlerBridges {

    /**
     * Matched with startsWith, so every annotation descriptor under this package prefix counts as
     * sugar, whatever its simple name.
     */
    private static final String SUGAR = "Lcom/llamalad7/mixinextras/sugar/";
    /**
     * Also a prefix: moveInjector carries every annotation under it from the handler to the
     * bridge.
     */
    private static final String EXPRESSION_PACKAGE =
            "Lcom/llamalad7/mixinextras/expression/";

    /**
     * Compared whole with equals, unlike the two prefixes above.
     */
    private static final String COERCE = "Lorg/spongepowered/asm/mixin/injection/Coerce;";

    private HandlerBridges() {
    }

    /** The parameter types of the invoked method, the receiver included for the
     *  non-static forms. */
    static List<Type> callParameters(Type owner, String desc, boolean staticCall) {
        // Returned as a mutable list because wrapperBridge appends the Operation type to it.
        List<Type> params = new ArrayList<>();
        // Example: owner Foo and desc (I)V give [Foo, int] for an instance call and [int] for a
        // static one.
        if (!staticCall) {
            params.add(owner);
        }
        params.addAll(List.of(Type.getArgumentTypes(desc)));
        return params;
    }

    /** {@code base}, {@code base2}, ... — the first name the mixin doesn't already use
     *  (its own and the ones already allocated this pass: the bridge and the lambda
     *  belonging to one slot must get different names). */
    static String freeName(ClassNode mixin, List<MethodNode> added, String base) {
        String name = base;
        // Counting starts at 2, so for base "run" the names tried are run, run2, run3 and so on;
        // run1 is never produced.
        int i = 2;
        while (nameTaken(mixin, added, name)) {
            name = base + i;
            i++;
        }
        return name;
    }

    static boolean nameTaken(ClassNode mixin, List<MethodNode> added, String name) {
        // Only names are compared, not descriptors, so a method with the same name and a different
        // descriptor still makes the name taken.
        for (MethodNode m : mixin.methods) if (m.name.equals(name)) return true;
        for (MethodNode m : added) if (m.name.equals(name)) return true;
        return false;
    }

    /** A bridge taking the {@code callDesc} call's parameters plus the handler's trailing
     *  parameters, which loads all but the inserted slot and calls the handler; null when
     *  the handler's shape or return type doesn't fit the {@code targetDesc} call. */
    static MethodNode callBridge(ClassNode mixin, MethodNode method, Type owner,
            String targetDesc, String callDesc, int skip, boolean staticCall, Type returnType,
            List<Type> instanceParameters, List<MethodNode> added) {
        // The handler must fit the targetDesc call, while the bridge is declared with the callDesc
        // call, which carries the one inserted argument the handler never receives.
        List<Type> call = callParameters(owner, targetDesc, staticCall);
        // Holds everything after the matched call parameters: captured instance parameters as well
        // as sugar.
        List<Type> trailingSugars = sugarAfter(method, call, instanceParameters);
        // The bridge returns exactly what the handler returns, so a handler whose return type
        // differs from the expected one is rejected.
        if (trailingSugars == null || !Type.getReturnType(method.desc).equals(returnType)) {
            return null;
        }
        // Example: an instance call with skip 0 gives skipped 1, the position right after the
        // receiver; a static call with skip 2 gives skipped 2.
        int skipped = skip + (staticCall ? 0 : 1); // past the receiver for instance calls
        // Where the handler declared a coerced type, that type replaces the call's, so the bridge
        // hands the handler its declared types without casts.
        List<Type> params = withCoerced(method, call,
                callParameters(owner, callDesc, staticCall), skipped);
        // Index where the trailing parameters begin in the bridge's list; moveSugar uses it as the
        // destination.
        int firstSugar = params.size();
        params.addAll(trailingSugars);
        MethodNode bridge = bridgeMethod(method, freeName(mixin, added, method.name + "$fabricated"), params,
                Type.getReturnType(method.desc));
        // pack everything but the inserted slot and call the handler
        int callStack = loadAllBut(bridge, method, params, skipped);
        // Sugar annotations move from the handler's position call.size() onward to the bridge's
        // position firstSugar onward and are cleared on the handler.
        moveSugar(method, call.size(), bridge, firstSugar, trailingSugars.size());
        // Handler positions at or past skipped land one further on the bridge, past the inserted
        // parameter.
        coerced(method, call.size(), bridge, skipped);
        // The loaded stack is this (for instance handlers) plus every parameter except the
        // inserted one, which is callStack.
        callHandler(bridge, mixin.name, method, callStack);
        return bridge;
    }

    /** The {@code Operation} form: the bridge takes the {@code callDesc} call's parameters,
     *  the operation and the trailing parameters, wraps the operation so that it puts the
     *  inserted argument back (see {@link #argumentInserter}) and calls the handler
     *  without the inserted slot. Null when the handler's shape doesn't fit. */
    static MethodNode wrapperBridge(ClassNode mixin, MethodNode method, Type owner,
            String targetDesc, String callDesc, int skip, boolean staticCall,
            List<Type> instanceParameters, List<MethodNode> added) {
        Type operation = Type.getType(
                "Lcom/llamalad7/mixinextras/injector/wrapoperation/Operation;");
        // The handler's expected leading shape is the target call's parameters followed by the
        // Operation.
        List<Type> handlerParameters = callParameters(owner, targetDesc, staticCall);
        handlerParameters.add(operation);
        List<Type> trailingSugars = sugarAfter(method, handlerParameters, instanceParameters);
        if (trailingSugars == null) {
            return null;
        }
        int skipped = skip + (staticCall ? 0 : 1);
        // The Operation is dropped from the leading list here because withCoerced maps handler
        // positions onto the callDesc call's parameters, which contain no Operation.
        List<Type> leading = withCoerced(method,
                handlerParameters.subList(0, handlerParameters.size() - 1),
                callParameters(owner, callDesc, staticCall), skipped);
        // The inserted argument's type after coercion substitution, which is the type the inserter
        // lambda captures.
        Type value = leading.get(skipped);
        // Position of the Operation in the bridge's list, directly after the call's parameters.
        int operationSlot = leading.size();
        leading.add(operation);
        leading.addAll(trailingSugars);
        MethodNode bridge = bridgeMethod(method, freeName(mixin, added, method.name + "$fabricated"), leading,
                Type.getReturnType(method.desc));
        // body: receiver + everything before the operation, minus the inserted slot
        int argumentStack = loadAllBut(bridge, method, leading.subList(0, operationSlot), skipped);
        // Its position is skipped, the same index the bridge leaves out, so the rebuilt argument
        // array puts the value back where the call expects it; with skipped 1, an Operation called
        // with [receiver, b] passes on [receiver, value, b].
        MethodNode inserter = argumentInserter(
                freeName(mixin, added, "lambda$" + method.name + "$fabricated"), value,
                skipped);

        // a new Operation binding the original operation and the inserted value to the inserter
        bridge.instructions.add(new VarInsnNode(Opcodes.ALOAD, slotOf(method, leading, operationSlot)));
        // The original Operation and the inserted value become the two captured arguments of the
        // lambda.
        bridge.instructions.add(new VarInsnNode(value.getOpcode(Opcodes.ILOAD),
                slotOf(method, leading, skipped)));
        // Both the interface method type and the instantiated method type are the erased
        // (Object[])Object, since call takes and returns Objects.
        Type objects = Type.getType("([Ljava/lang/Object;)Ljava/lang/Object;");
        // The call site takes (Operation, value) and yields an Operation; the metafactory binds
        // those two as the leading arguments of the static inserter, so calling the new Operation
        // with args runs inserter(op, value, args).
        bridge.instructions.add(new InvokeDynamicInsnNode("call",
                Type.getMethodDescriptor(operation, operation, value),
                new Handle(Opcodes.H_INVOKESTATIC, "java/lang/invoke/LambdaMetafactory",
                        "metafactory",
                        "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;"
                                + "Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;"
                                + "Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;"
                                + ")Ljava/lang/invoke/CallSite;", false),
                objects, new Handle(Opcodes.H_INVOKESTATIC, mixin.name, inserter.name, inserter.desc, false), objects));
        // the trailing parameters pass through to the handler
        int sugarStack = 0;
        // Loaded after the new Operation, giving the handler call arguments, then the Operation,
        // then captured and sugar parameters, in the handler's order.
        for (int i = operationSlot + 1; i < leading.size(); i++) {
            bridge.instructions.add(new VarInsnNode(leading.get(i).getOpcode(Opcodes.ILOAD),
                    slotOf(method, leading, i)));
            sugarStack += leading.get(i).getSize();
        }
        // Sugar on the handler starts after its Operation parameter and lands after the bridge's
        // Operation at operationSlot + 1.
        moveSugar(method, handlerParameters.size(), bridge,
                operationSlot + 1, trailingSugars.size());
        // Only the call parameters can carry @Coerce, so the count excludes the Operation.
        coerced(method, handlerParameters.size() - 1, bridge, skipped);
        // The peak is either the original Operation plus the value on top of the leading loads, or
        // the single new Operation plus the trailing loads; example: argumentStack 3, a long value
        // and sugarStack 1 give 3 + 1 + max(2, 1) = 6.
        callHandler(bridge, mixin.name, method, argumentStack + 1
                + Math.max(value.getSize(), sugarStack));
        // The inserter goes into added, the list freeName checks, so later names avoid it; the
        // bridge itself is only returned.
        added.add(inserter);
        return bridge;
    }

    /** Move the injector onto {@code target}, then swap it there for
     *  {@code replacement} in whichever annotation list holds it. */
    static void replaceInjector(MethodNode method, AnnotationNode injector,
            AnnotationNode replacement, MethodNode target) {
        // After moveInjector the injector sits in one of the bridge's lists; the loop finds it by
        // indexOf and swaps in the replacement at the same position, so annotation order is kept.
        moveInjector(method, injector, target);
        for (List<AnnotationNode> list : Arrays.asList(target.visibleAnnotations,
                target.invisibleAnnotations)) {
            // Either list is null when the bridge has no annotations of that visibility.
            if (list == null) {
                continue;
            }
            int at = list.indexOf(injector);
            if (at >= 0) {
                list.set(at, replacement);
            }
        }
    }

    /** Whether parameter {@code index} carries a MixinExtras sugar annotation. */
    private static boolean isSugar(MethodNode method, int index) {
        return Annotations.ofParameter(method, index).stream()
                .anyMatch(a -> a.desc.startsWith(SUGAR));
    }

    /**
     * The handler's parameters after {@code leading}, or null when the handler doesn't
     * fit: the leading parameters must match in order and carry no sugar, differing only
     * where both types are references and the handler's is {@code @Coerce}d; no later
     * parameter may be {@code @Coerce}d. After the leading part may come parameters
     * matching {@code instanceParameters} in order; everything after those must be sugar.
     */
    static List<Type> sugarAfter(MethodNode method, List<Type> leading,
            List<Type> instanceParameters) {
        List<Type> own = List.of(Type.getArgumentTypes(method.desc));
        // A handler with fewer parameters than the leading shape can never match.
        if (own.size() < leading.size()) {
            return null;
        }
        // Coerce and sugar flags are gathered from all of this parameter's annotations before the
        // check.
        for (int i = 0; i < own.size(); i++) { // only the leading part coerces
            boolean coerce = false;
            boolean sugar = false;
            for (AnnotationNode a : Annotations.ofParameter(method, i)) {
                coerce |= a.desc.equals(COERCE);
                sugar |= a.desc.startsWith(SUGAR);
            }
            // Leading positions reject sugar and reject a type difference unless it is coerced and
            // both types are references, so Object with @Coerce against String passes while int
            // against long fails; later positions reject any @Coerce.
            if (i < leading.size()
                    ? sugar || (!own.get(i).equals(leading.get(i))
                    && (!coerce || !isReference(own.get(i))
                    || !isReference(leading.get(i))))
                    : coerce) {
                return null;
            }
        }
        // Greedy match of instanceParameters that stops at sugar, a type mismatch or the end of
        // either list; leading [Foo, int], handler [Foo, int, Bar, @Local long] and
        // instanceParameters [Bar] give captured 1.
        int captured = 0;
        while (leading.size() + captured < own.size()
                && captured < instanceParameters.size()
                && !isSugar(method, leading.size() + captured)
                && own.get(leading.size() + captured).equals(instanceParameters.get(captured))) {
            captured++;
        }
        // Everything after the captured run must be sugar; in the example index 3 is the @Local
        // long, so the handler fits.
        for (int i = leading.size() + captured; i < own.size(); i++) {
            if (!isSugar(method, i)) {
                return null;
            }
        }
        // Includes the captured instance parameters, [Bar, long] in the example; it is a sublist
        // of the unmodifiable own list.
        return own.subList(leading.size(), own.size());
    }

    /**
     * Arrays count as references, so a coerced array parameter is accepted against another
     * reference type.
     */
    private static boolean isReference(Type type) {
        return type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY;
    }

    /** Copy the {@code @Coerce} annotations of the handler's first {@code matched}
     *  parameters to the matching bridge parameters, which sit one further past the
     *  inserted slot. */
    static void coerced(MethodNode method, int matched, MethodNode target, int inserted) {
        Type[] own = Type.getArgumentTypes(method.desc);
        Type[] params = Type.getArgumentTypes(target.desc);
        for (int i = 0; i < matched; i++) { // captures shift past the inserted slot
            // Handler positions before the inserted slot keep their index and later ones move up
            // one; with inserted 1, handler parameter 2 maps to bridge parameter 3.
            int at = i < inserted ? i : i + 1;
            for (boolean visible : new boolean[]{true, false}) {
                List<AnnotationNode>[] from = visible
                        ? method.visibleParameterAnnotations
                        : method.invisibleParameterAnnotations;
                // Only the first @Coerce per list is taken; the same AnnotationNode is added to
                // the bridge and stays on the handler, since nothing is cleared here, unlike
                // moveSugar.
                AnnotationNode coerce = from != null && i < from.length && from[i] != null
                        ? from[i].stream().filter(a -> a.desc.equals(COERCE))
                        .findFirst().orElse(null) : null;
                if (coerce == null) {
                    continue;
                }
                // the bridge parameter must already have the handler's coerced type
                if (!own[i].equals(params[at])) {
                    // withCoerced placed the handler's type at this bridge position, so a mismatch
                    // means the parameter list and the inserted index disagree, and the annotation
                    // would otherwise land on a parameter of another type.
                    throw new IllegalStateException(
                            "bridge parameter " + at + " isn't " + own[i]);
                }
                // Arrays are allocated only when needed, at the bridge's full parameter count so
                // that any position can be filled.
                if (visible && target.visibleParameterAnnotations == null) {
                    target.visibleParameterAnnotations = newParameterAnnotations(params.length);
                }
                if (!visible && target.invisibleParameterAnnotations == null) {
                    target.invisibleParameterAnnotations =
                            newParameterAnnotations(params.length);
                }
                List<AnnotationNode>[] to = visible
                        ? target.visibleParameterAnnotations
                        : target.invisibleParameterAnnotations;
                // Appended, so annotations already on that bridge parameter are kept.
                if (to[at] == null) {
                    to[at] = new ArrayList<>();
                }
                to[at].add(coerce);
            }
        }
    }

    /** {@code params} with the positions where the handler's type differs from
     *  {@code leading} replaced by the handler's declared types, the inserted slot
     *  skipped. */
    static List<Type> withCoerced(MethodNode method, List<Type> leading,
            List<Type> params, int inserted) {
        // Only the first leading.size() handler parameters are compared; sugarAfter has already
        // checked that the handler has that many.
        Type[] own = Type.getArgumentTypes(method.desc);
        List<Type> out = new ArrayList<>(params);
        for (int i = 0; i < leading.size(); i++) {
            if (!own[i].equals(leading.get(i))) {
                // Example: inserted 1, handler [Foo, Object], leading [Foo, String] and params
                // [Foo, int, String]: index 1 differs, so out becomes [Foo, int, Object].
                out.set(i < inserted ? i : i + 1, own[i]);
            }
        }
        return out;
    }

    /** Move {@code count} parameter annotations (sugar) from {@code method}'s slots
     *  starting at {@code fromSlot} to {@code target} starting at {@code toSlot}, for
     *  each visibility list. */
    static void moveSugar(MethodNode method, int fromSlot, MethodNode target, int toSlot,
            int count) {
        // With nothing to move, no parameter-annotation arrays are allocated on the target.
        if (count == 0) {
            return;
        }
        int params = Type.getArgumentTypes(target.desc).length;
        for (int i = 0; i < count; i++) {
            // A source array shorter than the handler's parameter list is allowed; positions
            // beyond it carry no annotations and are skipped.
            if (method.visibleParameterAnnotations != null
                    && fromSlot + i < method.visibleParameterAnnotations.length) {
                if (target.visibleParameterAnnotations == null) {
                    target.visibleParameterAnnotations = newParameterAnnotations(params);
                }
                target.visibleParameterAnnotations[toSlot + i] =
                        method.visibleParameterAnnotations[fromSlot + i];
                // The whole annotation list of that parameter moves, not only its sugar entries,
                // and it then exists only on the target.
                method.visibleParameterAnnotations[fromSlot + i] = null;
            }
            if (method.invisibleParameterAnnotations != null
                    && fromSlot + i < method.invisibleParameterAnnotations.length) {
                if (target.invisibleParameterAnnotations == null) {
                    target.invisibleParameterAnnotations = newParameterAnnotations(params);
                }
                target.invisibleParameterAnnotations[toSlot + i] =
                        method.invisibleParameterAnnotations[fromSlot + i];
                method.invisibleParameterAnnotations[fromSlot + i] = null;
            }
        }
    }

    /** The {@code List<AnnotationNode>[]} ASM's API is typed with; the generic array
     *  can only be allocated raw. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<AnnotationNode>[] newParameterAnnotations(int count) {
        // Every element starts null until a parameter's list is filled in.
        return new List[count];
    }

    /** {@code private static synthetic name(Operation op, value, Object[] args): Object}:
     *  inserts {@code value} into {@code args} at {@code position} and returns
     *  {@code op.call} on the result. */
    static MethodNode argumentInserter(String name, Type value, int position) {
        Type operation = Type.getType(
                "Lcom/llamalad7/mixinextras/injector/wrapoperation/Operation;");
        // The access combines private, static and the class-file synthetic flag; for an int value
        // the descriptor is (Operation, int, Object[]) returning Object.
        MethodNode inserter = new MethodNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | 0x1000,
                name, Type.getMethodDescriptor(Type.getType(Object.class),
                operation, value, Type.getType(Object[].class)), null, null);
        // Local 0 holds the Operation and the value starts at 1, taking one or two slots; the
        // incoming array and the new array follow, so a long value gives original 3, array 4 and
        // maxLocals 5.
        int original = 1 + value.getSize(); // [0]=op, [1..]=value
        int array = original + 1;
        InsnList code = inserter.instructions;
        // Object[] full = new Object[origLength + 1]
        code.add(new VarInsnNode(Opcodes.ALOAD, original));
        // The incoming array's length plus one for the inserted value.
        code.add(new InsnNode(Opcodes.ARRAYLENGTH));
        code.add(new InsnNode(Opcodes.ICONST_1));
        code.add(new InsnNode(Opcodes.IADD));
        code.add(new TypeInsnNode(Opcodes.ANEWARRAY, "java/lang/Object"));
        code.add(new VarInsnNode(Opcodes.ASTORE, array));
        // arraycopy(original, 0, full, 0, position)
        code.add(new VarInsnNode(Opcodes.ALOAD, original));
        code.add(new InsnNode(Opcodes.ICONST_0));
        code.add(new VarInsnNode(Opcodes.ALOAD, array));
        code.add(new InsnNode(Opcodes.ICONST_0));
        // Copies the elements before position unchanged, so position must not exceed the incoming
        // length or arraycopy throws.
        code.add(new LdcInsnNode(position));
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/System", "arraycopy",
                "(Ljava/lang/Object;ILjava/lang/Object;II)V", false));
        // full[position] = (Object) value
        code.add(new VarInsnNode(Opcodes.ALOAD, array));
        code.add(new LdcInsnNode(position));
        // The value is read from local 1 with the load opcode for its type, then boxed for storage
        // in an Object[].
        code.add(new VarInsnNode(value.getOpcode(Opcodes.ILOAD), 1));
        box(code, value);
        code.add(new InsnNode(Opcodes.AASTORE));
        // arraycopy(original, position, full, position+1, origLength - position)
        code.add(new VarInsnNode(Opcodes.ALOAD, original));
        // Shifts the rest up by one: args [a, b, c] with position 1 end up as [a, value, b, c].
        code.add(new LdcInsnNode(position));
        code.add(new VarInsnNode(Opcodes.ALOAD, array));
        code.add(new LdcInsnNode(position + 1));
        code.add(new VarInsnNode(Opcodes.ALOAD, original));
        code.add(new InsnNode(Opcodes.ARRAYLENGTH));
        code.add(new LdcInsnNode(position));
        code.add(new InsnNode(Opcodes.ISUB));
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/System", "arraycopy",
                "(Ljava/lang/Object;ILjava/lang/Object;II)V", false));
        // return op.call(full)
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        code.add(new VarInsnNode(Opcodes.ALOAD, array));
        code.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, operation.getInternalName(), "call",
                "([Ljava/lang/Object;)Ljava/lang/Object;", true));
        code.add(new InsnNode(Opcodes.ARETURN));
        // The deepest point is building the second arraycopy's arguments: original, position,
        // full, position + 1, original and the length before ISUB, six slots.
        inserter.maxStack = 6;
        inserter.maxLocals = array + 1;
        return inserter;
    }

    /** Box the primitive {@code type} on the stack to its wrapper; references are left
     *  as they are. */
    static void box(InsnList code, Type type) {
        // Example: int emits Integer.valueOf(I), leaving one reference where the int was.
        String wrapper = boxOf(type);
        if (wrapper != null) {
            code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, wrapper, "valueOf",
                    "(" + type.getDescriptor() + ")L" + wrapper + ";", false));
        }
    }

    /** Unbox an {@code Object} on the stack to {@code type}: checkcast to the wrapper
     *  (or to the reference type itself), then the matching value-method for
     *  primitives. */
    static void unbox(InsnList code, Type type) {
        String wrapper = boxOf(type);
        if (wrapper == null) {
            // Object needs no cast because the array element is already typed Object.
            if (!type.getDescriptor().equals("Ljava/lang/Object;")) {
                code.add(new TypeInsnNode(Opcodes.CHECKCAST, // arrays take the full desc
                        type.getSort() == Type.ARRAY ? type.getDescriptor()
                                : type.getInternalName()));
            }
            return;
        }
        // For int this emits checkcast Integer then intValue()I; a primitive type's class name is
        // its keyword, so the method name is that keyword plus "Value".
        code.add(new TypeInsnNode(Opcodes.CHECKCAST, wrapper));
        code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, wrapper,
                type.getClassName() + "Value", "()" + type.getDescriptor(), false));
    }

    /**
     * Maps each primitive sort to its wrapper's internal name; VOID also falls to the default.
     */
    private static String boxOf(Type type) {
        return switch (type.getSort()) {
            case Type.BOOLEAN -> "java/lang/Boolean";
            case Type.BYTE -> "java/lang/Byte";
            case Type.SHORT -> "java/lang/Short";
            case Type.INT -> "java/lang/Integer";
            case Type.FLOAT -> "java/lang/Float";
            case Type.LONG -> "java/lang/Long";
            case Type.DOUBLE -> "java/lang/Double";
            case Type.CHAR -> "java/lang/Character";
            default -> null; // references and arrays need no boxing
        };
    }

    /** A private bridge method, static when {@code handler} is, with the given
     *  parameter list and return type. */
    static MethodNode bridgeMethod(MethodNode handler, String name, List<Type> params,
            Type returnType) {
        return bridgeMethod((handler.access & Opcodes.ACC_STATIC) != 0, name, params, returnType);
    }

    static MethodNode bridgeMethod(boolean staticOrigin, String name, List<Type> params,
            Type returnType) {
        // Only private and, where needed, static are set; the bridge has no generic signature or
        // exceptions.
        return new MethodNode(Opcodes.ACC_PRIVATE | (staticOrigin ? Opcodes.ACC_STATIC : 0), name,
                Type.getMethodDescriptor(returnType, params.toArray(Type[]::new)), null, null);
    }

    /** Local-variable slot of parameter {@code index}: past {@code this} for instance
     *  methods, counting double-width sizes. */
    static int slotOf(MethodNode handler, List<Type> params, int index) {
        return slotOf((handler.access & Opcodes.ACC_STATIC) != 0, params, index);
    }

    static int slotOf(boolean staticOrigin, List<Type> params, int index) {
        // Example: instance method, params [long, int], index 2 gives 1 + 2 + 1 = 4, because long
        // and double take two slots.
        int slot = staticOrigin ? 0 : 1;
        for (int i = 0; i < index; i++) {
            slot += params.get(i).getSize();
        }
        return slot;
    }

    /** Load {@code this} (for instance handlers) and every parameter of {@code params}
     *  except {@code skip}; returns the stack size used. */
    static int loadAllBut(MethodNode bridge, MethodNode handler, List<Type> params, int skip) {
        int stack = 0;
        // this goes first so the handler call finds the receiver beneath its arguments.
        if ((handler.access & Opcodes.ACC_STATIC) == 0) {
            bridge.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            stack++;
        }
        for (int i = 0; i < params.size(); i++) {
            // Slots come from the full params list, so skipping a parameter doesn't shift later
            // ones; an instance bridge [Foo, int, String] skipping 1 loads slots 1 and 3.
            if (i != skip) {
                bridge.instructions.add(new VarInsnNode(params.get(i).getOpcode(Opcodes.ILOAD),
                        slotOf(handler, params, i)));
                stack += params.get(i).getSize();
            }
        }
        return stack;
    }

    /** Call {@code mixin.handler} with what is on the stack and return its result;
     *  sets the bridge's max stack and locals — the tail every bridge shares. */
    static void callHandler(MethodNode bridge, String mixin, MethodNode handler, int stack) {
        boolean staticOrigin = (handler.access & Opcodes.ACC_STATIC) != 0;
        // Instance handlers are invoked with INVOKESPECIAL, which fits the private access
        // moveInjector gives them; static ones with INVOKESTATIC.
        bridge.instructions.add(new MethodInsnNode(staticOrigin ? Opcodes.INVOKESTATIC
                : Opcodes.INVOKESPECIAL, mixin, handler.name, handler.desc, false));
        bridge.instructions.add(new InsnNode(Type.getReturnType(handler.desc).getOpcode(Opcodes.IRETURN)));
        // The stack must also hold the returned value, so a long or double result needs two slots
        // even when nothing else was loaded.
        bridge.maxStack = Math.max(stack, Type.getReturnType(handler.desc).getSize());
        // The slot just past the last bridge parameter: this plus every parameter size, since
        // bridges use no other locals.
        bridge.maxLocals = slotOf((bridge.access & Opcodes.ACC_STATIC) != 0,
                List.of(Type.getArgumentTypes(bridge.desc)),
                Type.getArgumentTypes(bridge.desc).length);
    }

    /** Make the handler {@code private} and {@code @Unique}, move the injector
     *  annotation onto {@code bridge} and the MixinExtras expression annotations
     *  along with it. */
    static void moveInjector(MethodNode handler, AnnotationNode injector, MethodNode bridge) {
        // Clears public and protected and sets private; other flags such as static are kept.
        handler.access = (handler.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED))
                | Opcodes.ACC_PRIVATE;
        // @Unique is added only when missing, and always to the visible list, which is created if
        // absent.
        if (Annotations.find(handler, "Lorg/spongepowered/asm/mixin/Unique;") == null) {
            if (handler.visibleAnnotations == null) {
                handler.visibleAnnotations = new ArrayList<>();
            }
            handler.visibleAnnotations.add(new AnnotationNode("Lorg/spongepowered/asm/mixin/Unique;"));
        }
        // Whichever list holds the injector loses it, and the bridge's list of that visibility is
        // replaced by a new one holding only the injector; if neither holds it, nothing moves.
        if (handler.visibleAnnotations != null && handler.visibleAnnotations.remove(injector)) {
            bridge.visibleAnnotations = new ArrayList<>(List.of(injector));
        } else if (handler.invisibleAnnotations != null && handler.invisibleAnnotations.remove(injector)) {
            bridge.invisibleAnnotations = new ArrayList<>(List.of(injector));
        }
        // Both lists are reassigned because withExpression may create one that was null.
        bridge.visibleAnnotations = withExpression(handler.visibleAnnotations, bridge.visibleAnnotations);
        bridge.invisibleAnnotations = withExpression(handler.invisibleAnnotations, bridge.invisibleAnnotations);
    }

    /** Move the expression annotations from {@code from} into {@code to} (created when
     *  needed); returns the resulting list. */
    private static List<AnnotationNode> withExpression(List<AnnotationNode> from,
            List<AnnotationNode> to) {
        // Returning to unchanged keeps a null list null when there is nothing to move.
        if (from == null || from.stream()
                .noneMatch(a -> a.desc.startsWith(EXPRESSION_PACKAGE))) {
            return to;
        }
        List<AnnotationNode> moved = to == null ? new ArrayList<>() : to;
        for (var iterator = from.iterator(); iterator.hasNext();) {
            AnnotationNode annotation = iterator.next();
            if (!annotation.desc.startsWith(EXPRESSION_PACKAGE)) {
                continue;
            }
            // Removing through the iterator lets the loop delete from the list it walks without a
            // ConcurrentModificationException.
            iterator.remove();
            moved.add(annotation);
        }
        return moved;
    }

    /** A private instance bridge with the handler's own parameter list that passes its
     *  parameters on to the handler; the parameter annotations and the injector move to
     *  the bridge. */
    static MethodNode instanceBridge(String mixin, MethodNode method, AnnotationNode injector,
            String name) {
        List<Type> params = List.of(Type.getArgumentTypes(method.desc));
        // Always an instance bridge whatever the handler's access, so its parameters are read from
        // slot 1 onward.
        MethodNode bridge = bridgeMethod(false, name, params,
                Type.getReturnType(method.desc));
        int stack = 0;
        for (int i = 0; i < params.size(); i++) {
            bridge.instructions.add(new VarInsnNode(params.get(i).getOpcode(Opcodes.ILOAD),
                    slotOf(false, params, i)));
            stack += params.get(i).getSize();
        }
        // the sugars travel: move the parameter annotations with the parameters
        bridge.visibleParameterAnnotations = method.visibleParameterAnnotations;
        bridge.visibleAnnotableParameterCount = method.visibleAnnotableParameterCount;
        bridge.invisibleParameterAnnotations = method.invisibleParameterAnnotations;
        bridge.invisibleAnnotableParameterCount = method.invisibleAnnotableParameterCount;
        method.visibleParameterAnnotations = null;
        method.invisibleParameterAnnotations = null;
        method.visibleAnnotableParameterCount = 0;
        method.invisibleAnnotableParameterCount = 0;
        // The invoke opcode follows the handler's static flag even though the bridge itself is
        // always an instance method.
        callHandler(bridge, mixin, method, stack);
        moveInjector(method, injector, bridge);
        return bridge;
    }

    /** The inserted-parameter shape: the handler's {@code [from..from+count)} slice is
     *  replaced by {@code overload}'s parameters, the bridge drops the inserted one
     *  ({@code from + skipped}) when calling the handler and the trailing sugars shift
     *  along. */
    static MethodNode insertedParameterBridge(String mixin, MethodNode method,
            AnnotationNode injector, int from, int count, MethodNode overload, int skipped,
            String name) {
        // Example: own [A, B, C, D], from 1, count 1 and overload (X, Y) give params [A, X, Y, C,
        // D].
        List<Type> own = List.of(Type.getArgumentTypes(method.desc));
        List<Type> params = new ArrayList<>(own.subList(0, from));
        params.addAll(List.of(Type.getArgumentTypes(overload.desc)));
        params.addAll(own.subList(from + count, own.size()));
        MethodNode bridge = bridgeMethod(method, name, params,
                Type.getReturnType(method.desc));
        // Drops parameter from + skipped; with skipped 1 in the example that is Y at index 2, so
        // the handler receives A, X, C, D.
        int stack = loadAllBut(bridge, method, params, from + skipped);
        // The parameters after the replaced slice move from handler position from + count to
        // bridge position from + count + 1, one further for the dropped parameter; in the example
        // C and D go from 2..3 to 3..4.
        moveSugar(method, from + count, bridge, from + count + 1, own.size() - from - count);
        callHandler(bridge, mixin, method, stack);
        moveInjector(method, injector, bridge);
        return bridge;
    }

    /** Captured-locals form: the bridge takes {@code overload}'s parameters, the
     *  callback and all {@code captured} locals, and passes the handler the
     *  {@code picked} ones after the callback. */
    static MethodNode capturedLocalsBridge(String mixin, MethodNode method,
            AnnotationNode injector, MethodNode overload, int skipped, List<Type> captured,
            int[] picked, String name) {
        List<Type> overloadParams = List.of(Type.getArgumentTypes(overload.desc));
        // The handler lacks the skipped overload parameter, so its callback sits at
        // overloadParams.size() - 1; with overload (A, B) the handler's callback is its parameter
        // 1 while the bridge's is parameter 2.
        Type callbackInfo = Type.getArgumentTypes(method.desc)[overloadParams.size() - 1];
        List<Type> params = new ArrayList<>(overloadParams);
        params.add(callbackInfo); // [..., callback]: locals go AFTER the callback
        params.addAll(captured);
        // Always void, whatever the handler's return type.
        MethodNode bridge = bridgeMethod(method, name, params, Type.VOID_TYPE);
        // Loads this, the overload parameters except the skipped one, and the callback; captured
        // locals are left to the loop below.
        int stack = loadAllBut(bridge, method,
                params.subList(0, overloadParams.size() + 1), skipped);
        for (int local : picked) {
            // Each picked value indexes captured, so 0 is the first parameter after the callback;
            // the handler gets them in picked order, so picked {2, 0} loads captured[2] then
            // captured[0].
            int index = overloadParams.size() + 1 + local;
            bridge.instructions.add(new VarInsnNode(params.get(index).getOpcode(Opcodes.ILOAD),
                    slotOf(method, params, index)));
            stack += params.get(index).getSize();
        }
        callHandler(bridge, mixin, method, stack);
        moveInjector(method, injector, bridge);
        return bridge;
    }

    /** {@code name(target args..., callback): void}, passing the handler the first
     *  {@code overload}-many parameters and the callback. */
    static MethodNode bridge(String mixin, MethodNode method, AnnotationNode injector,
            MethodNode overload, MethodNode target, String name) {
        // The handler's leading parameters are read from the target's first slots, so the target
        // must start with the overload's parameter types.
        Type[] handlerParams = Type.getArgumentTypes(overload.desc);
        Type[] targetParams = Type.getArgumentTypes(target.desc);
        Type callbackInfo = Type.getArgumentTypes(method.desc)[handlerParams.length];
        Type[] signature = Arrays.copyOf(targetParams, targetParams.length + 1);
        signature[targetParams.length] = callbackInfo;
        boolean staticOrigin = (method.access & Opcodes.ACC_STATIC) != 0;
        // The static flag is copied straight from the handler's access.
        MethodNode bridge = new MethodNode(Opcodes.ACC_PRIVATE
                | (method.access & Opcodes.ACC_STATIC), name,
                Type.getMethodDescriptor(Type.VOID_TYPE, signature), null, null);
        int slot = 0;
        if (!staticOrigin) {
            bridge.instructions.add(new VarInsnNode(Opcodes.ALOAD, slot++));
        }
        // at[i] is the slot of signature[i], past this for instance bridges; an instance signature
        // (long, int, CallbackInfo) gives at [1, 3, 4].
        int[] at = new int[signature.length];
        for (int i = 0; i < signature.length; i++) {
            at[i] = slot;
            slot += signature[i].getSize();
        }
        // Starts at 1 for instance bridges to count the this loaded above.
        int stack = staticOrigin ? 0 : 1;
        for (int i = 0; i < handlerParams.length; i++) {
            bridge.instructions.add(new VarInsnNode(handlerParams[i].getOpcode(Opcodes.ILOAD),
                    at[i]));
            stack += handlerParams[i].getSize();
        }
        // The callback always comes from the last bridge slot, after every target parameter,
        // including those the handler doesn't take.
        bridge.instructions.add(new VarInsnNode(Opcodes.ALOAD, at[signature.length - 1]));
        bridge.instructions.add(new MethodInsnNode(staticOrigin ? Opcodes.INVOKESTATIC
                : Opcodes.INVOKESPECIAL, mixin, method.name, method.desc, false));
        bridge.instructions.add(new InsnNode(Opcodes.RETURN));
        // One more for the callback pushed after the parameters.
        bridge.maxStack = stack + 1;
        // slot already points past the last parameter.
        bridge.maxLocals = slot;
        moveInjector(method, injector, bridge);
        return bridge;
    }

    /** The handed-off shape: the bridge takes {@code canonical}'s parameters plus the
     *  callback; it returns at once while the {@code arguments} field is null, otherwise
     *  it unboxes that array's elements to {@code constructor}'s parameter types and
     *  calls the handler with them and the callback. The injector moves to the bridge. */
    static MethodNode handedOffBridge(String mixin, MethodNode method, AnnotationNode injector,
            MethodNode constructor, MethodNode canonical, FieldNode arguments, String name) {
        Type[] constructorParams = Type.getArgumentTypes(constructor.desc);
        List<Type> params = new ArrayList<>(List.of(Type.getArgumentTypes(canonical.desc)));
        // The callback is the handler's parameter right after the constructor's parameters.
        params.add(Type.getArgumentTypes(method.desc)[constructorParams.length]); // callback
        MethodNode bridge = bridgeMethod(method, name, params, Type.VOID_TYPE);
        InsnList instructions = bridge.instructions;
        LabelNode skip = new LabelNode();
        // While the field is null the bridge returns without calling the handler.
        instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        instructions.add(new FieldInsnNode(Opcodes.GETFIELD, mixin, arguments.name, arguments.desc));
        instructions.add(new JumpInsnNode(Opcodes.IFNONNULL, skip));
        instructions.add(new InsnNode(Opcodes.RETURN));
        instructions.add(skip);
        // The branch target needs a frame; F_SAME holds because the locals are just the parameters
        // and the stack is empty there.
        instructions.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        // Receiver for the handler call; the field is read again for each element below.
        instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        int stack = 1;
        int maxStack = 1;
        // Example: constructor (int, String) loads arguments[0], casts it to Integer and calls
        // intValue, then loads arguments[1] and casts it to String.
        for (int i = 0; i < constructorParams.length; i++) {
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            instructions.add(new FieldInsnNode(Opcodes.GETFIELD, mixin, arguments.name, arguments.desc));
            instructions.add(new LdcInsnNode(i));
            instructions.add(new InsnNode(Opcodes.AALOAD));
            unbox(instructions, constructorParams[i]);
            // While an element is fetched, the array reference and index sit on top of the
            // arguments already loaded, two slots more.
            maxStack = Math.max(maxStack, stack + 2);
            stack += constructorParams[i].getSize();
        }
        // The callback is the bridge's last parameter.
        instructions.add(new VarInsnNode(Opcodes.ALOAD, slotOf(method, params, params.size() - 1)));
        callHandler(bridge, mixin, method, stack + 1); // [this, args..., callback]
        // callHandler sizes the stack from the final argument count, but fetching an element can
        // peak higher, so the larger value wins.
        bridge.maxStack = Math.max(bridge.maxStack, maxStack);
        moveInjector(method, injector, bridge);
        return bridge;
    }

}

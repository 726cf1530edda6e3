/*
 * Rewrites the annotations on Mixin injector handlers so that the arguments and locals they pick
 * out resolve correctly against the loader's patched game methods. Names become argument slots,
 * ordinals are recounted against vanilla's locals through a PatchAlignment, indexes are moved to
 * the slot vanilla's local now lives in, and extra names are added. Each repair checks the
 * injector's shape, selects target methods through PreflightAsm and finds the instruction
 * positions the injector lands on. Only when the answer agrees at every position of every selected
 * method does it change the AnnotationNode in place and return a readable report; any doubt
 * returns an empty list and leaves the annotation as it was. Shared static helpers find in-scope
 * locals, argument slots and point positions.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Repairs to how injectors and their {@code @Local}s name the locals and arguments of a target method. */
final class LocalRepairs extends PreflightPart {
    /**
     * Descriptor prefix of the MixinExtras ref classes: a handler parameter whose descriptor
     * starts with it wraps a local rather than holding it, so heldType strips it and several
     * repairs skip such parameters.
     */
    private static final String SUGAR_REFS = "Lcom/llamalad7/mixinextras/sugar/ref/";

    LocalRepairs(PreflightClasses classes) {
        // Keeps the shared class source; keptLocalRepairs and keptVariableRepairs ask it for
        // framed copies of target methods.
        super(classes);
    }

    /**
     * An {@code argsOnly} {@code @ModifyVariable} taking its argument by {@code name}, where the loader's
     * Mixin knows no argument names: the injector takes the argument's slot as its {@code index} instead.
     */
    List<String> argumentNameRepairs(MethodNode handler, AnnotationNode injector, List<ClassNode> targets, MixinPreflight.Context ctx) {
        // The inherited argumentNames flag means the loader's Mixin resolves argument names
        // itself, so a name already works and nothing needs changing.
        if (argumentNames) {
            return List.of();
        }

        // The injector qualifies only when a nonempty name list is its sole selector: a
        // @ModifyVariable with argsOnly true and neither index nor ordinal set.
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyVariable;")
                || !Boolean.TRUE.equals(Annotations.value(injector, "argsOnly"))
                || !(Annotations.value(injector, "name") instanceof List<?> names)
                || names.isEmpty() || Annotations.value(injector, "index") != null || Annotations.value(injector, "ordinal") != null) {
            return List.of();
        }

        // A @ModifyVariable handler returns the variable it modifies, so its return type is the
        // argument type sought; descriptors are compared exactly, so an int argument matches only
        // "I".
        Type type = Type.getReturnType(handler.desc);
        Integer slot = argumentSlotInEvery(injector, targets, names, type.getDescriptor()::equals, type, ctx);

        // Null covers a target class with no selected method, slots that differ between methods,
        // and an argument found neither by name nor by type.
        if (slot == null) {
            return List.of();
        }

        // The name is removed before the index is put, so the injector ends with the slot as its
        // single selector.
        Annotations.remove(injector, "name");
        Annotations.put(injector, "index", slot);

        return List.of(takesSlot(names, slot));
    }

    /**
     * {@code @Local(name=, argsOnly=true)} naming an argument, where the loader's Mixin knows no
     * argument names: the {@code @Local} takes the argument's slot as its {@code index} instead.
     */
    List<String> localArgumentNameRepairs(MethodNode handler, AnnotationNode injector, List<ClassNode> targets, MixinPreflight.Context ctx) {
        if (argumentNames) {
            return List.of();
        }

        // One report per @Local that was changed; an empty list means the handler was left as it
        // was.
        List<String> repaired = new ArrayList<>();

        Type[] params = Type.getArgumentTypes(handler.desc);

        for (int p = 0; p < params.length; p++) {
            // A parameter may carry several annotations; only @Locals passing takesArgumentByName
            // go on.
            for (AnnotationNode local : Annotations.ofParameter(handler, p)) {
                if (!takesArgumentByName(local)) {
                    continue;
                }

                // The cast holds because takesArgumentByName has already checked that name is a
                // nonempty List.
                List<?> names = (List<?>) Annotations.value(local, "name");
                Type held = heldType(params[p]);

                // For a ref that doesn't say what it holds, held is null, so any object or array
                // descriptor is accepted by name, and argumentSlotInEvery skips its
                // only-argument-of-type fallback, which needs a type.
                Predicate<String> accepts = held != null ? held.getDescriptor()::equals : desc -> desc.startsWith("L") || desc.startsWith("[");

                Integer slot = argumentSlotInEvery(injector, targets, names, accepts, held, ctx);

                if (slot == null) {
                    continue;
                }

                Annotations.remove(local, "name");
                Annotations.put(local, "index", slot);

                repaired.add(takesSlot(names, slot));
            }
        }

        // the same for the locals the handler's expression definitions declare, which give their type
        for (AnnotationNode local : InjectionPoints.definitionLocals(handler)) {
            if (takesArgumentByName(local) && Annotations.value(local, "type") instanceof Type held) {
                List<?> names = (List<?>) Annotations.value(local, "name");
                Integer slot = argumentSlotInEvery(injector, targets, names, held.getDescriptor()::equals, held, ctx);

                if (slot == null) {
                    continue;
                }

                Annotations.remove(local, "name");
                Annotations.put(local, "index", slot);

                // The prefix tells this report apart from the one for a handler parameter's
                // @Local.
                repaired.add("in its expression " + takesSlot(names, slot));
            }
        }

        return repaired;
    }

    /** A {@code @Local} that takes an argument of the target method by {@code name} alone. */
    static boolean takesArgumentByName(AnnotationNode local) {
        // Mirrors the injector check in argumentNameRepairs: a MixinExtras @Local with argsOnly
        // true, a nonempty name list, and no index or ordinal to select by instead.
        return local.desc.equals("Lcom/llamalad7/mixinextras/sugar/Local;")
                && Boolean.TRUE.equals(Annotations.value(local, "argsOnly"))
                && Annotations.value(local, "name") instanceof List<?> names
                && !names.isEmpty()
                && Annotations.value(local, "index") == null
                && Annotations.value(local, "ordinal") == null;
    }

    /**
     * The type a handler parameter holds: the parameter's own type, or the primitive a MixinExtras
     * ref wraps; {@code null} for any other ref.
     */
    static Type heldType(Type param) {
        // Works on the descriptor, since that is what both the ref prefix and the case labels
        // match against.
        String desc = param.getDescriptor();

        // A plain parameter holds its own type, for example "I" or "Ljava/lang/String;".
        if (!desc.startsWith(SUGAR_REFS)) {
            return param;
        }

        // The suffix after the ref prefix picks the primitive, so
        // "Lcom/llamalad7/mixinextras/sugar/ref/LocalIntRef;" gives int; any other ref falls to
        // default, since its descriptor doesn't say what it holds.
        return switch (desc.substring(SUGAR_REFS.length())) {
            case "LocalBooleanRef;" -> Type.BOOLEAN_TYPE;
            case "LocalByteRef;" -> Type.BYTE_TYPE;
            case "LocalCharRef;" -> Type.CHAR_TYPE;
            case "LocalShortRef;" -> Type.SHORT_TYPE;
            case "LocalIntRef;" -> Type.INT_TYPE;
            case "LocalLongRef;" -> Type.LONG_TYPE;
            case "LocalFloatRef;" -> Type.FLOAT_TYPE;
            case "LocalDoubleRef;" -> Type.DOUBLE_TYPE;

            default -> null;
        };
    }

    /** The slot of the named argument, the same in every selected method of every target, or {@code null}. */
    private Integer argumentSlotInEvery(AnnotationNode injector, List<ClassNode> targets, List<?> names, Predicate<String> accepts, Type type, MixinPreflight.Context ctx) {
        // Stays null until the first method yields a slot; every later method must give the same
        // one.
        Integer slot = null;

        for (ClassNode target : targets) {
            // A target class where the injector selects no method fails the whole lookup, since
            // the single index written back must serve every target.
            List<MethodNode> methods = PreflightAsm.selectedMethods(injector, target, ctx);

            if (methods.isEmpty()) {
                return null;
            }

            // May be null when no vanilla copy of the class is available; then only the patched
            // method and the type fallback are used.
            ClassNode original = vanillaClass(target.name);

            for (MethodNode m : methods) {
                // First by name, in the patched method's own local variable table.
                Integer found = argumentSlot(m, names, accepts);

                // the patched method lacks the name: look in vanilla's declaration of it
                MethodNode before = found == null && original != null ? PreflightAsm.declared(original, m.name, m.desc) : null;

                if (before != null) {
                    found = argumentSlot(before, names, accepts);
                }

                // no name to look it up by: take the only argument of the type
                if (found == null && type != null) {
                    found = onlyArgumentOfType(m, type);
                }

                // For example slot 1 in one method and slot 2 in another gives null, since one
                // index can't name both.
                if (found == null || (slot != null && !slot.equals(found))) {
                    return null;
                }

                // Records the agreed slot so the next method is compared against it.
                slot = found;
            }
        }

        // Null when targets is empty, since no method set the slot.
        return slot;
    }

    /** The report that a name taking an argument now takes its slot. */
    private String takesSlot(List<?> names, int slot) {
        // Names only the first of the @Local's names, with the loader's name, in the report.
        return "the argument " + names.get(0) + " by its name, which " + loader + "'s Mixin doesn't know; "
                + "it takes the argument's slot, " + slot + ", instead";
    }

    /** The slot of an argument of {@code method} named by any of {@code names}, whose type {@code accepts}. */
    private static Integer argumentSlot(MethodNode method, List<?> names, Predicate<String> accepts) {
        // Without a local variable table there are no names to match.
        if (method.localVariables == null) {
            return null;
        }

        // Only table entries in slots below this bound are considered, so a body local sharing the
        // name can't be taken for an argument.
        int end = OverloadRepairs.firstLocalSlot(method);

        for (LocalVariableNode lv : method.localVariables) {
            // The first entry in table order whose slot, name and descriptor all fit wins.
            if (lv.index < end && names.contains(lv.name) && accepts.test(lv.desc)) {
                // only a slot an argument starts at counts
                if (argumentAt(method, lv.index) == null) {
                    continue;
                }

                return lv.index;
            }
        }

        return null;
    }

    /** The slot of {@code method}'s only argument of {@code type}, none when there are several, or none. */
    private static Integer onlyArgumentOfType(MethodNode method, Type type) {
        Integer found = null;
        // Slot counting starts after the receiver in instance methods, where slot 0 holds this.
        int slot = (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;

        for (Type arg : Type.getArgumentTypes(method.desc)) {
            if (arg.equals(type)) {
                if (found != null) {
                    // A second argument of the type makes the choice ambiguous, so none is
                    // returned.
                    return null;
                }

                found = slot;
            }

            // Long and double take two slots: in an instance method (JI)V the long is at slot 1
            // and the int at slot 3.
            slot += arg.getSize();
        }

        return found;
    }

    /**
     * A {@code @Local} taking a value by its type or by an {@code ordinal}, where the loader's patch
     * added locals of that type: the {@code @Local} is given the ordinal vanilla's local has in the
     * patched method, found through a {@link PatchAlignment} of vanilla's and the patched code.
     */
    List<String> vanillaLocalRepairs(MethodNode handler, AnnotationNode injector, ClassNode target, MixinPreflight.Context ctx) {
        // Slices aren't followed here, so an injector with one is left alone rather than counted
        // over the wrong range.
        if (Annotations.value(injector, "slice") != null) {
            return List.of();
        }

        // Exactly one @At is required, so there is a single set of positions to read scopes at.
        List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));

        if (ats.size() != 1) {
            return List.of();
        }

        AnnotationNode at = ats.get(0);
        String point = InjectionPoints.pointOf(at);

        // Only INVOKE, FIELD and NEW points with a string target can be matched to instructions
        // here.
        if (!List.of("INVOKE", "FIELD", "NEW").contains(point) || !(Annotations.value(at, "target") instanceof String raw)) {
            return List.of();
        }

        // The target is resolved through the context before parsing; a fuzzy reference can't be
        // matched exactly, so the repair stops.
        MemberRef ref = MemberRef.parse(ctx.resolve(raw));

        if (ref.fuzzy()) {
            return List.of();
        }

        ClassNode original = vanillaClass(target.name);

        // Without a vanilla class nothing is selected; exactly one method is required because the
        // alignment is made between one vanilla and one patched method.
        List<MethodNode> methods = original == null ? List.of() : PreflightAsm.selectedMethods(injector, target, ctx);

        if (methods.size() != 1) {
            return List.of();
        }

        MethodNode patched = methods.get(0);
        MethodNode before = PreflightAsm.declared(original, patched.name, patched.desc);

        // Needs vanilla's declaration with the same name and descriptor, and a patched local table
        // to read scopes from.
        if (before == null || patched.localVariables == null || patched.localVariables.isEmpty()) {
            return List.of();
        }

        // An @At ordinal narrows the matches to that one occurrence: ordinal 2 with only two
        // matches, at 0 and 1, leaves no position and the repair stops.
        List<Integer> positions = PreflightAsm.matching(patched, point, ref, InjectionPoints.opcodeOf(at));
        int pointOrdinal = InjectionPoints.ordinalOf(at);

        if (pointOrdinal >= 0) {
            positions = pointOrdinal < positions.size() ? List.of(positions.get(pointOrdinal)) : List.of();
        }

        if (positions.isEmpty()) {
            return List.of();
        }

        // Computed once, at the first repairable @Local, and shared by the rest; stays null when
        // none qualifies.
        Set<Integer> vanillaPlaces = null;
        List<String> named = new ArrayList<>();
        Type[] params = Type.getArgumentTypes(handler.desc);

        for (int p = 0; p < params.length; p++) {
            for (AnnotationNode local : Annotations.ofParameter(handler, p)) {
                Object given = Annotations.value(local, "ordinal");

                // Repairable means a @Local with no name or index, any ordinal an Integer, not
                // argsOnly and not a ref, whose parameter type is the local's own type.
                boolean repairable = local.desc.equals("Lcom/llamalad7/mixinextras/sugar/Local;")
                        && Annotations.value(local, "name") == null
                        && Annotations.value(local, "index") == null
                        && (given == null || given instanceof Integer)
                        && !Boolean.TRUE.equals(Annotations.value(local, "argsOnly"))
                        && !params[p].getDescriptor().startsWith(SUGAR_REFS);

                if (!repairable) {
                    continue;
                }

                if (vanillaPlaces == null) {
                    PatchAlignment alignment = PatchAlignment.of(before, patched);

                    if (alignment == null) {
                        // The alignment is tried before any repair, so the list returned here is
                        // always empty.
                        return named;
                    }

                    // The patched instruction indexes that correspond to vanilla's, which
                    // isVanillasLocal uses to tell vanilla's locals from the patch's.
                    vanillaPlaces = alignment.vanillaPlaces();
                }

                // an ordinal given against vanilla: follow vanilla's local of that ordinal to its
                // ordinal in the patched method
                if (given instanceof Integer vanillas && vanillas >= 0) {
                    // The given ordinal counts vanilla's locals; this finds the ordinal the same
                    // local has among all the patched method's locals of the type in scope.
                    int ordinal = vanillasNthLocalOrdinal(patched, params[p].getDescriptor(), positions, vanillaPlaces, vanillas);

                    // -1 means no answer agreed at every position; an equal ordinal needs no
                    // change and no report.
                    if (ordinal < 0 || ordinal == vanillas) {
                        continue;
                    }

                    Annotations.put(local, "ordinal", ordinal);

                    named.add("the local of type " + params[p].getClassName() + " with ordinal " + vanillas + ", "
                            + "vanilla's, which has ordinal " + ordinal + " in " + patched.name + " in " + target.name.replace('/', '.') + " there, "
                            + loader + "'s patch having added one of the type before it; "
                            + "the @Local names it");

                    continue;
                }

                // Without an ordinal the @Local picks by type, which fails when the patch adds a
                // local of the type; this finds vanilla's single one among them.
                int ordinal = vanillasLocalOrdinal(patched, params[p].getDescriptor(), positions, vanillaPlaces);

                // -1 when fewer than two locals of the type are in scope, when not exactly one is
                // vanilla's, or when positions disagree.
                if (ordinal < 0) {
                    continue;
                }

                Annotations.put(local, "ordinal", ordinal);

                named.add("the local of type " + params[p].getClassName() + " by its type, of which " + patched.name
                        + " in " + target.name.replace('/', '.') + " has more than one there, "
                        + loader + "'s patch having added one; vanilla's is the one with ordinal " + ordinal + " here, "
                        + "and the @Local names it");
            }
        }

        return named;
    }

    /**
     * A {@code @Local} taking a value by its type, where the loader's Mixin keeps locals whose scope
     * has ended: the {@code @Local} is given the ordinal of the one local of the type in scope, among
     * the locals Mixin keeps, when that ordinal is the same at every place the injector lands.
     */
    List<String> keptLocalRepairs(MethodNode handler, AnnotationNode injector, ClassNode target, MixinPreflight.Context ctx) {
        // Runs only where the inherited keepsLocalsPastScope flag says the loader's Mixin keeps
        // locals past their scope; sliced injectors are left alone.
        if (!keepsLocalsPastScope || Annotations.value(injector, "slice") != null) {
            return List.of();
        }

        List<MethodNode> methods = PreflightAsm.selectedMethods(injector, target, ctx);

        if (methods.isEmpty()) {
            return List.of();
        }

        List<String> named = new ArrayList<>();
        Type[] params = Type.getArgumentTypes(handler.desc);

        for (int p = 0; p < params.length; p++) {
            String desc = params[p].getDescriptor();

            for (AnnotationNode local : Annotations.ofParameter(handler, p)) {
                // Only a @Local selecting purely by type, with no name, index, ordinal or
                // argsOnly, and not a ref, is given an ordinal here.
                boolean repairable = local.desc.equals("Lcom/llamalad7/mixinextras/sugar/Local;")
                        && Annotations.value(local, "name") == null && Annotations.value(local, "index") == null
                        && Annotations.value(local, "ordinal") == null
                        && !Boolean.TRUE.equals(Annotations.value(local, "argsOnly"))
                        && !desc.startsWith(SUGAR_REFS);

                if (!repairable) {
                    continue;
                }

                // found is the ordinal agreed so far, -1 meaning none yet or failure; most is the
                // highest count of kept locals of the type seen at any position.
                int found = -1;
                int most = 0;

                pick:
                for (MethodNode m : methods) {
                    // Positions and kept types both come from the framed copy, so their
                    // instruction indexes refer to the same list; a missing copy or empty table
                    // aborts this @Local.
                    MethodNode framed = classes.withFrames(target.name, m);
                    List<Integer> positions = null;
                    if (framed != null && framed.localVariables != null && !framed.localVariables.isEmpty()) {
                        positions = pointPositions(injector, framed, ctx);
                    }
                    if (positions == null || positions.isEmpty()) {
                        found = -1;
                        break pick;
                    }

                    for (int i : positions) {
                        // Locals declared in scope here, leaving out this.
                        List<LocalVariableNode> inScope = inScopePastThis(framed, i, desc);
                        // Per slot, the descriptor of the local Mixin keeps at this position, with
                        // "?" where the type is unknown.
                        String[] kept = MixinPreflight.keptLocalTypes(framed, target.name, i);
                        // Exactly one declared local of the type must be in scope, else slot is
                        // -1.
                        int slot = inScope.size() == 1 ? inScope.get(0).index : -1;

                        // That slot must also be kept by Mixin with the same descriptor, or the
                        // ordinal counted below wouldn't be Mixin's.
                        if (slot < 0 || !desc.equals(kept[slot])) {
                            found = -1;
                            break pick;
                        }

                        // the local in scope, counted among the kept locals of the type
                        int ordinal = 0;
                        int candidates = 0;

                        for (int s = 0; s < kept.length; s++) {
                            // a kept local of unknown type before the slot may be of this type too
                            if (s < slot && "?".equals(kept[s])) {
                                found = -1;
                                break pick;
                            }

                            if (desc.equals(kept[s])) {
                                if (s < slot) {
                                    // ordinal counts the kept locals of the type in lower slots:
                                    // with kept ["LFoo;", "I", "I", "I"] and the in-scope int at
                                    // slot 3, ordinal is 2.
                                    ordinal++;
                                }

                                // candidates counts every kept local of the type past this, 3 in
                                // the example, which tells whether type alone is ambiguous.
                                if (s >= ((framed.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1)) {
                                    candidates++;
                                }
                            }
                        }

                        // Different ordinals at different positions can't be served by one
                        // annotation.
                        if (found >= 0 && found != ordinal) {
                            found = -1;
                            break pick;
                        }

                        found = ordinal;
                        most = Math.max(most, candidates);
                    }
                }

                // only where Mixin finds more than one local of the type
                if (found < 0 || most < 2) {
                    continue;
                }

                Annotations.put(local, "ordinal", found);

                named.add("the local of type " + params[p].getClassName() + " by its type, of which "
                        + loader + "'s Mixin finds more than one in " + methods.get(0).name + " in " + target.name.replace('/', '.') + " there, "
                        + "keeping those whose scope ended before; the one in scope there has ordinal " + found + " among them, "
                        + "and the @Local names it");
            }
        }

        return named;
    }

    /** Whether the injector is a {@code @ModifyVariable} taking a local by its type alone. */
    static boolean modifiesByType(AnnotationNode injector, List<MethodNode> targets) {
        // base is 0 only when every target is static; an index below it would name this rather
        // than select a local.
        int base = targets.stream().allMatch(m -> (m.access & Opcodes.ACC_STATIC) != 0) ? 0 : 1;

        // True only when nothing else selects the variable: no ordinal of 0 or more, no index at
        // or past base, no nonempty name, not argsOnly and not print.
        return injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyVariable;")
                && !(Annotations.value(injector, "ordinal") instanceof Integer o && o >= 0)
                && !(Annotations.value(injector, "index") instanceof Integer i && i >= base)
                && !(Annotations.value(injector, "name") instanceof List<?> names && !names.isEmpty())
                && !Boolean.TRUE.equals(Annotations.value(injector, "argsOnly"))
                && !Boolean.TRUE.equals(Annotations.value(injector, "print"));
    }

    /**
     * A {@code @ModifyVariable} taking a local by its type, in a method declaring more than one local
     * of the type: the loader's Mixin, keeping locals past their scope, may find several there. Where
     * exactly one local of the type is in scope, in the same slot at every place the injector lands,
     * the injector is given that slot as its {@code index}.
     */
    List<String> keptVariableRepairs(ClassNode mixin, MethodNode handler, AnnotationNode injector, ClassNode target, MixinPreflight.Context ctx) {
        List<MethodNode> methods = PreflightAsm.selectedMethods(injector, target, ctx);
        Type type = Type.getReturnType(handler.desc);

        // Stops when no method is selected, the injector already selects otherwise, the handler is
        // void, or PreflightAsm.overwrites is true for the mixin and these methods.
        if (methods.isEmpty() || !modifiesByType(injector, methods) || type.getSort() == Type.VOID || PreflightAsm.overwrites(mixin, methods)) {
            return List.of();
        }

        String desc = type.getDescriptor();
        int found = -1;
        // Set when any other local of the type exists, kept or declared; without one the by-type
        // selection is not ambiguous.
        boolean others = false;

        for (MethodNode m : methods) {
            MethodNode framed = classes.withFrames(target.name, m);
            List<Integer> positions = null;
            if (framed != null && framed.localVariables != null && !framed.localVariables.isEmpty()) {
                // mixinPoints follows slices and INVOKE_ASSIGN as Mixin does, unlike
                // pointPositions.
                positions = mixinPoints(injector, framed, ctx);
            }
            if (positions == null || positions.isEmpty()) {
                return List.of();
            }

            // Slot 0 holds this in instance methods and is never a candidate.
            int base = (framed.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;

            for (int i : positions) {
                List<LocalVariableNode> inScope = inScopePastThis(framed, i, desc);
                String[] kept = MixinPreflight.keptLocalTypes(framed, target.name, i);
                int slot = inScope.size() == 1 ? inScope.get(0).index : -1;

                // the one local of the type in scope, kept there, in the same slot everywhere
                if (slot < base || !desc.equals(kept[slot]) || (found >= 0 && found != slot)) {
                    return List.of();
                }

                found = slot;

                // other kept locals of the type
                for (int s = base; s < kept.length; s++) {
                    if (s != slot && desc.equals(kept[s])) {
                        others = true;
                    }
                }

                // or other locals of the type the method declares
                others |= framed.localVariables.stream().anyMatch(lv -> lv.index >= base && lv.index != slot && lv.desc.equals(desc));
            }
        }

        if (!others) {
            return List.of();
        }

        // The index then selects the variable instead of its type, and the method's report names
        // that slot.
        Annotations.put(injector, "index", found);

        return List.of("the local of type " + type.getClassName() + " by its type, of which "
                + methods.get(0).name + " in " + target.name.replace('/', '.') + " declares more than one, "
                + "so " + loader + "'s Mixin may find others there, their scope ended, "
                + "once other injectors change the method; the one in scope there is in slot " + found + ", "
                + "and the injector names it by its slot");
    }

    /**
     * A {@code @ModifyVariable} taking a local by {@code ordinal}, where the loader's patch changed the
     * locals of the type in scope before it: the injector is given the ordinal vanilla's local has in
     * the patched method. A vanilla argument keeps its slot; a local vanilla declares is followed by
     * the store that assigns it.
     */
    List<String> vanillaVariableOrdinalRepairs(MethodNode handler, AnnotationNode injector, ClassNode target, MixinPreflight.Context ctx) {
        // Requires a @ModifyVariable with no slice, not argsOnly, no name or index, and a
        // nonnegative Integer ordinal counted against vanilla's locals.
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyVariable;")
                || Annotations.value(injector, "slice") != null
                || Boolean.TRUE.equals(Annotations.value(injector, "argsOnly"))
                || Annotations.value(injector, "name") != null || Annotations.value(injector, "index") != null
                || !(Annotations.value(injector, "ordinal") instanceof Integer vanillas) || vanillas < 0) {
            return List.of();
        }

        List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));

        if (ats.size() != 1) {
            return List.of();
        }

        AnnotationNode at = ats.get(0);
        String point = InjectionPoints.pointOf(at);

        if (!List.of("INVOKE", "FIELD", "NEW").contains(point) || !(Annotations.value(at, "target") instanceof String raw)) {
            return List.of();
        }

        // A shift or by moves the landing point away from the matched instruction, so the scopes
        // read there wouldn't be the ones that apply.
        if (Annotations.value(at, "shift") != null || Annotations.value(at, "by") != null) {
            return List.of();
        }

        MemberRef ref = MemberRef.parse(ctx.resolve(raw));
        Type type = Type.getReturnType(handler.desc);
        ClassNode original = vanillaClass(target.name);

        // Stops on a fuzzy target, a void handler that can't be a @ModifyVariable, or no vanilla
        // class to compare with.
        if (ref.fuzzy() || type.getSort() == Type.VOID || original == null) {
            return List.of();
        }

        List<MethodNode> methods = PreflightAsm.selectedMethods(injector, target, ctx);

        if (methods.size() != 1) {
            return List.of();
        }

        MethodNode patched = methods.get(0);
        MethodNode before = PreflightAsm.declared(original, patched.name, patched.desc);

        // Both local tables are needed: vanilla's to pick the local, the patched one to count it
        // again.
        if (before == null || patched.localVariables == null || patched.localVariables.isEmpty()
                || before.localVariables == null || before.localVariables.isEmpty()) {
            return List.of();
        }

        List<Integer> positions = PreflightAsm.matching(patched, point, ref, InjectionPoints.opcodeOf(at));

        int pointOrdinal = InjectionPoints.ordinalOf(at);

        if (pointOrdinal >= 0) {
            positions = pointOrdinal < positions.size() ? List.of(positions.get(pointOrdinal)) : List.of();
        }

        // The alignment is only attempted when some position remains.
        PatchAlignment alignment = positions.isEmpty() ? null : PatchAlignment.of(before, patched);

        if (alignment == null) {
            return List.of();
        }

        // Built by inverting alignment.placeOf over vanilla's instructions; vanilla instructions
        // with no counterpart, where placeOf is negative, are skipped.
        Map<Integer, Integer> vanillaAt = new HashMap<>(); // a patched instruction's index, to vanilla's
        for (int i = 0; i < before.instructions.size(); i++) {
            if (alignment.placeOf(i) >= 0) {
                vanillaAt.put(alignment.placeOf(i), i);
            }
        }

        String desc = type.getDescriptor();
        int parameterSlots = OverloadRepairs.firstLocalSlot(patched);
        int found = -1;

        for (int p : positions) {
            // A position with no vanilla counterpart is one the patch added, where vanilla's
            // ordinal has no meaning.
            Integer v = vanillaAt.get(p);

            if (v == null) {
                return List.of();
            }

            List<LocalVariableNode> vanillaScope = inScope(before, v, desc);
            // Sorted by slot so the ordinal counts in slot order: int locals in slots 5 and 3 sort
            // to 3, 5, and ordinal 1 takes slot 5.
            vanillaScope.sort(Comparator.comparingInt(lv -> lv.index));

            // vanilla's ordinal must name a local, each in a slot of its own
            if (vanillaScope.size() <= vanillas || vanillaScope.stream().map(lv -> lv.index).distinct().count() != vanillaScope.size()) {
                return List.of();
            }

            LocalVariableNode local = vanillaScope.get(vanillas);
            int slot;

            // parameterSlots is where OverloadRepairs.firstLocalSlot puts the first non-argument
            // slot.
            if (local.index < parameterSlots) {
                slot = local.index; // an argument keeps its slot
            } else {
                // follow the store assigning vanilla's local to the patched method, where a local of
                // the type must start right after it
                int store = storeBefore(before, local);
                // The store's patched counterpart; -1 when vanilla has no store there or it didn't
                // align.
                int place = store < 0 ? -1 : alignment.placeOf(store);

                // The counterpart must be a store of the type: type.getOpcode(ISTORE) gives ISTORE
                // for int, DSTORE for double and ASTORE for objects.
                if (place < 0 || !(patched.instructions.get(place) instanceof VarInsnNode var) || var.getOpcode() != type.getOpcode(Opcodes.ISTORE)) {
                    return List.of();
                }

                slot = var.var;
                int placed = place;

                // A patched local of the type must live in that store's slot with its scope
                // starting right after the same store; otherwise the store doesn't start vanilla's
                // local here.
                if (patched.localVariables.stream().noneMatch(lv -> lv.index == var.var && lv.desc.equals(desc) && storeBefore(patched, lv) == placed)) {
                    return List.of();
                }
            }

            // The patched locals of the type in scope at the landing position.
            List<LocalVariableNode> here = inScope(patched, p, desc);

            // the local must be in scope here, among locals each in a slot of its own
            if (here.stream().noneMatch(lv -> lv.index == slot) || here.stream().map(lv -> lv.index).distinct().count() != here.size()) {
                return List.of();
            }

            // ordinal counts in-scope locals in lower slots: with slots 2, 4 and 7 in scope and
            // the local at 7, ordinal is 2.
            int ordinal = (int) here.stream().filter(lv -> lv.index < slot).count();

            // The ordinal must be the same at every position.
            if (found >= 0 && found != ordinal) {
                return List.of();
            }

            found = ordinal;
        }

        // An unchanged ordinal needs no repair and no report.
        if (found < 0 || found == vanillas) {
            return List.of();
        }

        // Replaces vanilla's ordinal in place; the report says whether the patch has fewer or more
        // locals before it.
        Annotations.put(injector, "ordinal", found);

        return List.of("the local of type " + type.getClassName() + " with ordinal " + vanillas + " in "
                + patched.name + patched.desc + " in " + target.name.replace('/', '.') + ", vanilla's there, "
                + "which has ordinal " + found + " in this game build, where " + loader + "'s patch has "
                + (found < vanillas ? "fewer" : "more") + " locals of the type in scope before it; "
                + "the injector takes it by that ordinal");
    }

    /** The index of the last instruction before a local's scope starts, or {@code -1} when there is none. */
    static int storeBefore(MethodNode method, LocalVariableNode local) {
        // Starts from the label that opens the local's scope.
        AbstractInsnNode previous = local.start.getPrevious();

        // ASM pseudo-instructions such as labels, line numbers and frames have opcode -1 and are
        // skipped.
        while (previous != null && previous.getOpcode() < 0) {
            previous = previous.getPrevious();
        }

        // -1 when the scope starts at the very beginning of the method.
        return previous == null ? -1 : method.instructions.indexOf(previous);
    }

    /**
     * A {@code @Local} taking a value by {@code name}, where the name isn't in scope at some place the
     * injector lands: when exactly one local of the type, with one name, is in scope at each such
     * place, the same everywhere, the {@code @Local} takes that name too.
     */
    static List<String> namedLocalRepairs(MethodNode handler, AnnotationNode injector, ClassNode target, MixinPreflight.Context ctx) {
        // Slices aren't followed by pointPositions, so sliced injectors are left alone.
        if (Annotations.value(injector, "slice") != null) {
            return List.of();
        }

        List<MethodNode> methods = PreflightAsm.selectedMethods(injector, target, ctx);

        if (methods.isEmpty()) {
            return List.of();
        }

        List<String> added = new ArrayList<>();
        Type[] params = Type.getArgumentTypes(handler.desc);

        for (int p = 0; p < params.length; p++) {
            String desc = params[p].getDescriptor();

            // Refs are skipped, since their descriptor is the ref's, not the local's.
            if (desc.startsWith(SUGAR_REFS)) {
                continue;
            }

            for (AnnotationNode local : Annotations.ofParameter(handler, p)) {
                // Only a MixinExtras @Local selecting by a nonempty name list, with no index or
                // ordinal.
                if (!local.desc.equals("Lcom/llamalad7/mixinextras/sugar/Local;")
                        || !(Annotations.value(local, "name") instanceof List<?> names)
                        || names.isEmpty() || Annotations.value(local, "index") != null
                        || Annotations.value(local, "ordinal") != null) {
                    continue;
                }

                String found = null;
                boolean failed = false;

                search:
                for (MethodNode m : methods) {
                    // A method without positions or a local table makes the answer unknowable, so
                    // this @Local is skipped.
                    List<Integer> positions = pointPositions(injector, m, ctx);

                    if (positions == null || positions.isEmpty() || m.localVariables == null || m.localVariables.isEmpty()) {
                        failed = true;
                        break;
                    }

                    for (int i : positions) {
                        List<LocalVariableNode> inScope = inScope(m, i, desc);

                        // the name is in scope here already
                        if (inScope.stream().anyMatch(lv -> names.contains(lv.name))) {
                            continue;
                        }

                        // otherwise the locals of the type in scope must share one name and one slot
                        Set<String> named = new HashSet<>();
                        Set<Integer> slots = new HashSet<>();

                        for (LocalVariableNode lv : inScope) {
                            named.add(lv.name);
                            slots.add(lv.index);
                        }

                        // Entries with one name in one slot count as one local: two table entries
                        // "a" in slot 3 with split ranges still give "a".
                        String name = named.size() == 1 && slots.size() == 1 ? named.iterator().next() : null;

                        // No single name, or a name that differs from another position's, fails
                        // this @Local.
                        if (name == null || (found != null && !found.equals(name))) {
                            failed = true;
                            break search;
                        }

                        found = name;
                    }
                }

                // found stays null when the names are in scope everywhere, and nothing needs
                // adding.
                if (failed || found == null) {
                    continue;
                }

                // The found name is appended, so the original names stay first and the report
                // still uses the first.
                List<Object> extended = new ArrayList<>(names);
                extended.add(found);

                Annotations.put(local, "name", extended);

                added.add("the local " + names.get(0) + " of type " + params[p].getClassName() + ", which "
                        + methods.get(0).name + " in " + target.name.replace('/', '.') + " names " + found + " where "
                        + "the injector applies; the @Local takes that name too");
            }
        }

        return added;
    }

    /**
     * A {@code @Local} taking a value by {@code index}, where that slot never holds a value of the type
     * in any selected method: the index follows vanilla's local of that slot to its slot in the patched
     * method, when vanilla's declaration can be aligned with it, and else takes the only local of the
     * type in scope where the injector lands.
     */
    List<String> indexedLocalRepairs(MethodNode handler, AnnotationNode injector, ClassNode target, MixinPreflight.Context ctx) {
        if (Annotations.value(injector, "slice") != null) {
            return List.of();
        }

        List<MethodNode> methods = PreflightAsm.selectedMethods(injector, target, ctx);

        if (methods.isEmpty()) {
            return List.of();
        }

        // Positions of every selected method are found up front; one method without any aborts the
        // whole repair.
        Map<MethodNode, List<Integer>> points = new HashMap<>();

        for (MethodNode m : methods) {
            List<Integer> positions = pointPositions(injector, m, ctx);

            if (positions == null || positions.isEmpty()) {
                return List.of();
            }

            points.put(m, positions);
        }

        // vanilla's declaration is consulted only when a single method is selected
        ClassNode original = methods.size() == 1 ? vanillaClass(target.name) : null;
        // alignment stays null when the class, the declaration or the alignment itself is missing,
        // and then only the in-scope fallback is tried.
        MethodNode before = original == null ? null : PreflightAsm.declared(original, methods.get(0).name, methods.get(0).desc);
        PatchAlignment alignment = before == null ? null : PatchAlignment.of(before, methods.get(0));

        List<String> moved = new ArrayList<>();
        Type[] params = Type.getArgumentTypes(handler.desc);

        for (int p = 0; p < params.length; p++) {
            Type type = heldType(params[p]);

            if (type == null) {
                continue;
            }

            for (AnnotationNode local : Annotations.ofParameter(handler, p)) {
                // indexOnly yields an index only for @Locals it accepts; null skips the @Local.
                Integer index = MixinPreflight.indexOnly(local);

                if (index == null) {
                    continue;
                }

                // Only an index that slotNeverHolds reports empty of the type in every selected
                // method is moved; an index that works anywhere is kept.
                boolean emptyEverywhere = methods.stream().allMatch(m -> MixinPreflight.slotNeverHolds(type, m, index, target.name, game));

                if (!emptyEverywhere) {
                    continue; // the slot holds a value of the type somewhere
                }

                Integer found = null;
                // Chooses the report's wording: vanilla's local followed, or the only local of the
                // type taken.
                boolean vanillas = false;

                // the slot vanilla's local of that index is stored to in the patched method
                if (alignment != null) {
                    found = vanillasSlot(before, methods.get(0), alignment, index, type, points.get(methods.get(0)));
                    vanillas = found != null;
                }

                // else the only local of the type in scope everywhere the injector lands
                if (found == null) {
                    found = onlySlotInScope(points, type);
                }

                if (found == null) {
                    continue;
                }

                Annotations.put(local, "index", found);

                moved.add("the local of type " + type.getClassName() + " at slot " + index + ", which "
                        + methods.get(0).name + " in " + target.name.replace('/', '.') + " never holds there; "
                        + (vanillas ? "this build keeps vanilla's local there in slot " + found
                                : "the only one of the type where the injector applies is at slot " + found)
                        + ", and the @Local takes that one");
            }
        }

        return moved;
    }

    /** The one slot the patched method stores vanilla's stores to {@code slot} in, in scope at every position, or {@code null}. */
    private static Integer vanillasSlot(MethodNode before, MethodNode patched, PatchAlignment alignment, int slot, Type type, List<Integer> positions) {
        // The store opcode of the type, for example LSTORE for long, used for both vanilla's and
        // the patched instructions.
        int store = type.getOpcode(Opcodes.ISTORE);
        // A TreeSet gives each distinct patched slot once, in ascending order.
        Set<Integer> slots = new TreeSet<>();

        for (int i = 0; i < before.instructions.size(); i++) {
            // Every vanilla store of the type to the indexed slot is followed through the
            // alignment.
            if (before.instructions.get(i) instanceof VarInsnNode v && v.var == slot && v.getOpcode() == store) {
                int place = alignment.placeOf(i);

                // Its patched counterpart must store the same type; the slot it stores to is the
                // candidate.
                if (place >= 0 && patched.instructions.get(place) instanceof VarInsnNode there && there.getOpcode() == store) {
                    slots.add(there.var);
                }
            }
        }

        Integer found = null;

        for (int candidate : slots) {
            // the candidate must hold a local of the type in scope at every position
            if (!positions.stream().allMatch(i -> inScope(patched, i, type.getDescriptor()).stream().anyMatch(lv -> lv.index == candidate))) {
                continue;
            }

            // Two candidates in scope everywhere are ambiguous.
            if (found != null) {
                return null;
            }

            found = candidate;
        }

        return found;
    }

    /** The slot of the one local of {@code type} in scope at every place the injector may land in those methods. */
    private static Integer onlySlotInScope(Map<MethodNode, List<Integer>> points, Type type) {
        Integer found = null;

        // Map order doesn't matter, since every position of every method must give the same slot.
        for (Map.Entry<MethodNode, List<Integer>> entry : points.entrySet()) {
            for (int i : entry.getValue()) {
                List<LocalVariableNode> inScope = inScope(entry.getKey(), i, type.getDescriptor());

                // Any position with none or several locals of the type, or a different slot than
                // before, gives null.
                if (inScope.size() != 1 || (found != null && found != inScope.get(0).index)) {
                    return null;
                }

                found = inScope.get(0).index;
            }
        }

        return found;
    }

    /**
     * A {@code @Local} by {@code name} naming a local a target method declares, but not in scope at
     * some place the injector lands there.
     *
     * @return the {@code @Local}'s first name, or {@code null} when there is none such
     */
    static String namedLocalOutOfScope(MethodNode handler, AnnotationNode injector, List<MethodNode> targets, MixinPreflight.Context ctx) {
        // Reports the first @Local found; later ones are not examined.
        Type[] params = Type.getArgumentTypes(handler.desc);

        for (int p = 0; p < params.length; p++) {
            for (AnnotationNode local : Annotations.ofParameter(handler, p)) {
                // Any @Local with a nonempty name counts here, whatever else it sets.
                if (!local.desc.equals("Lcom/llamalad7/mixinextras/sugar/Local;")
                        || !(Annotations.value(local, "name") instanceof List<?> names) || names.isEmpty()) {
                    continue;
                }

                for (MethodNode m : targets) {
                    // A method that doesn't declare the name isn't reported, so out of scope means
                    // declared elsewhere in the method but not live where the injector lands.
                    if (m.localVariables == null || m.localVariables.stream().noneMatch(lv -> names.contains(lv.name))) {
                        continue; // the method doesn't declare the name at all
                    }

                    List<Integer> positions = pointPositions(injector, m, ctx);

                    // Positions that can't be told are skipped rather than reported.
                    if (positions == null) {
                        continue;
                    }

                    for (int i : positions) {
                        // At a position where no entry with any of the names is in scope the
                        // @Local would find nothing, so its first name is reported.
                        if (m.localVariables.stream().noneMatch(lv -> names.contains(lv.name) && PreflightAsm.inScope(m, lv, i))) {
                            return String.valueOf(names.get(0));
                        }
                    }
                }
            }
        }

        return null;
    }

    /** The instruction indexes a single INVOKE, FIELD or NEW point with an exact target matches, or {@code null}. */
    private static List<Integer> pointPositions(AnnotationNode injector, MethodNode method, MixinPreflight.Context ctx) {
        // Only a single @At with an exact INVOKE, FIELD or NEW target is handled; slices, shifts
        // and by are not considered here.
        List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));

        if (ats.size() != 1) {
            return null;
        }

        AnnotationNode at = ats.get(0);
        String point = InjectionPoints.pointOf(at);

        if (!List.of("INVOKE", "FIELD", "NEW").contains(point) || !(Annotations.value(at, "target") instanceof String raw)) {
            return null;
        }

        // Resolved through the context first, like the other point lookups here.
        MemberRef ref = MemberRef.parse(ctx.resolve(raw));

        if (ref.fuzzy()) {
            return null;
        }

        List<Integer> positions = PreflightAsm.matching(method, point, ref, InjectionPoints.opcodeOf(at));

        int ordinal = InjectionPoints.ordinalOf(at);

        // An @At ordinal of 1 keeps only the second match; one past the matches gives an empty
        // list.
        if (ordinal >= 0) {
            positions = ordinal < positions.size() ? List.of(positions.get(ordinal)) : List.of();
        }

        return positions;
    }

    /**
     * The instruction indexes a single point lands on as Mixin picks them, within the injector's slice,
     * and after the call for INVOKE_ASSIGN; {@code null} when they can't be told.
     */
    static List<Integer> mixinPoints(AnnotationNode injector, MethodNode method, MixinPreflight.Context ctx) {
        List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));

        if (ats.size() != 1) {
            return null;
        }

        AnnotationNode at = ats.get(0);
        String point = InjectionPoints.pointOf(at);

        List<AnnotationNode> slices = Annotations.list(Annotations.value(injector, "slice"));
        // Without a slice and for points other than INVOKE_ASSIGN, Mixin's positions are just the
        // plain matches.
        if (!point.equals("INVOKE_ASSIGN") && slices.isEmpty()) {
            return pointPositions(injector, method, ctx);
        }

        if (!List.of("INVOKE", "FIELD", "NEW", "INVOKE_ASSIGN").contains(point) || !(Annotations.value(at, "target") instanceof String raw)) {
            return null;
        }

        // The shift arrives as an enum pair of descriptor and constant name; any shift but NONE,
        // or a nonzero by, moves the landing point.
        boolean shifted = (Annotations.value(at, "shift") instanceof String[] shift && shift.length == 2 && !shift[1].equals("NONE"))
                || (Annotations.value(at, "by") instanceof Integer by && by != 0);

        // A shifted INVOKE_ASSIGN is not followed, so its positions can't be told.
        if (point.equals("INVOKE_ASSIGN") && shifted) {
            return null;
        }

        AnnotationNode slice = InjectionPoints.sliceFor(at, slices);
        // Without a slice for this @At the whole method is searched.
        InjectionPoints.Range range = slice != null
                ? InjectionPoints.sliceRange(slice, method, ctx)
                : InjectionPoints.Range.ALL;

        // Matches within the range, narrowed by the @At's ordinal and opcode; null when they can't
        // be told.
        List<Integer> picked = InjectionPoints.indexes(point, ctx.resolve(raw), InjectionPoints.ordinalOf(at), InjectionPoints.opcodeOf(at), range, method);
        if (picked == null || !point.equals("INVOKE_ASSIGN")) {
            return picked;
        }

        // Clamped to the last instruction so afterInvoke never looks past the range or the method.
        int last = Math.min(range.end(), method.instructions.size() - 1);
        List<Integer> after = new ArrayList<>();
        for (int i : picked) {
            int node = InjectionPoints.afterInvoke(method, i, last);
            if (node >= 0) after.add(node); // a call with nothing after it in range lands nowhere
        }

        return after;
    }

    /** The method's locals of {@code desc} in scope at an instruction, leaving out {@code this}. */
    private static List<LocalVariableNode> inScopePastThis(MethodNode method, int index, String desc) {
        // Slot 0 holds this in instance methods.
        int base = (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        List<LocalVariableNode> found = inScope(method, index, desc);
        found.removeIf(lv -> lv.index < base);
        return found;
    }

    private static List<LocalVariableNode> inScope(MethodNode method, int index, String desc) {
        List<LocalVariableNode> found = new ArrayList<>();

        // Matches the descriptor exactly and asks PreflightAsm.inScope whether the entry's range
        // covers the instruction.
        for (LocalVariableNode lv : method.localVariables) {
            if (lv.desc.equals(desc) && PreflightAsm.inScope(method, lv, index)) {
                found.add(lv);
            }
        }

        return found;
    }

    /**
     * The ordinal of vanilla's local of the type among the locals of the type in scope, the same at
     * every position, where at least two are in scope and exactly one of them is vanilla's; else {@code -1}.
     */
    private static int vanillasLocalOrdinal(MethodNode method, String desc, List<Integer> positions, Set<Integer> vanillaPlaces) {
        int found = -1;

        for (int i : positions) {
            // A set of slots, so headSet counts lower slots and split entries of one slot count
            // once.
            TreeSet<Integer> inScope = new TreeSet<>();
            int vanillas = 0;
            int chosen = -1;

            for (LocalVariableNode lv : method.localVariables) {
                if (!lv.desc.equals(desc) || !PreflightAsm.inScope(method, lv, i)) {
                    continue;
                }

                inScope.add(lv.index);

                if (isVanillasLocal(method, lv, vanillaPlaces)) {
                    vanillas++;
                    chosen = lv.index;
                }
            }

            // With fewer than two in scope type alone is unambiguous; with no vanilla local, or
            // several, there's no single one to follow.
            if (inScope.size() < 2 || vanillas != 1) {
                return -1;
            }

            // With slots {2, 5, 6} in scope and vanilla's at 5, the ordinal is 1.
            int ordinal = inScope.headSet(chosen).size();

            // The ordinal must be the same at every position.
            if (found >= 0 && found != ordinal) {
                return -1;
            }

            found = ordinal;
        }

        return found;
    }

    /** The ordinal of vanilla's {@code taken}th local of the type among the locals of the type in scope, the same at every position; else {@code -1}. */
    private static int vanillasNthLocalOrdinal(MethodNode method, String desc, List<Integer> positions, Set<Integer> vanillaPlaces, int taken) {
        int found = -1;

        for (int i : positions) {
            TreeSet<Integer> inScope = new TreeSet<>();
            TreeSet<Integer> vanillas = new TreeSet<>();

            for (LocalVariableNode lv : method.localVariables) {
                if (!lv.desc.equals(desc) || !PreflightAsm.inScope(method, lv, i)) {
                    continue;
                }

                inScope.add(lv.index);

                if (isVanillasLocal(method, lv, vanillaPlaces)) {
                    vanillas.add(lv.index);
                }
            }

            // Vanilla's locals are counted in slot order, so fewer than taken + 1 of them in scope
            // means the ordinal names none.
            if (vanillas.size() <= taken) {
                return -1;
            }

            // With vanilla's at {3, 6} and taken 1, slot 6 is chosen; with {3, 4, 6} in scope its
            // ordinal is 2.
            int chosen = vanillas.stream().skip(taken).findFirst().orElseThrow();
            int ordinal = inScope.headSet(chosen).size();

            if (found >= 0 && found != ordinal) {
                return -1;
            }

            found = ordinal;
        }

        return found;
    }

    /** Whether {@code local} is vanilla's: a parameter, or a local assigned by a store at one of vanilla's places. */
    static boolean isVanillasLocal(MethodNode method, LocalVariableNode local, Set<Integer> vanillaPlaces) {
        // Finds the store right before the scope, as storeBefore does.
        AbstractInsnNode store = local.start.getPrevious();
        while (store != null && store.getOpcode() < 0) {
            store = store.getPrevious(); // labels and line markers between the store and its scope
        }

        // A scope opening with nothing before it starts at the method's entry, which only an
        // argument does; for an instance (JI)V method parameterSlots is 4.
        if (store == null) {
            int parameterSlots = (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
            for (Type type : Type.getArgumentTypes(method.desc)) {
                parameterSlots += type.getSize();
            }

            return local.index < parameterSlots;
        }

        // Otherwise the instruction must be ISTORE through ASTORE to this very slot, at a place
        // the alignment marks as vanilla's.
        return store instanceof VarInsnNode var
                && var.getOpcode() >= Opcodes.ISTORE && var.getOpcode() <= Opcodes.ASTORE
                && var.var == local.index
                && vanillaPlaces.contains(method.instructions.indexOf(store));
    }

    /**
     * Turns a hard local capture, or a soft one that is required, into a soft one with {@code require} 0.
     *
     * @param require the injector's require when it gives none
     * @return whether the injector was changed
     */
    static boolean softenLocalCapture(AnnotationNode injector, int require) {
        // Only an @Inject whose locals capture is given.
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                || !(Annotations.value(injector, "locals") instanceof String[] capture)) {
            return false;
        }

        // capture holds the enum's descriptor and constant name; FAILHARD and FAILEXCEPTION count
        // as hard.
        boolean hard = capture[1].equals("CAPTURE_FAILHARD") || capture[1].equals("CAPTURE_FAILEXCEPTION");
        // The injector's own require when set to 0 or more, else the default passed in.
        int required = Annotations.value(injector, "require") instanceof Integer r && r >= 0 ? r : require;

        // A soft capture already requiring nothing, or any other capture mode, is left alone.
        if (!hard && !(capture[1].equals("CAPTURE_FAILSOFT") && required > 0)) {
            return false;
        }

        // values alternates names and values, so the loop steps by pairs and replaces the value
        // after each matching name.
        for (int i = 0; i + 1 < injector.values.size(); i += 2) {
            if ("locals".equals(injector.values.get(i))) {
                // Keeps the enum's descriptor and changes only the constant name.
                injector.values.set(i + 1, new String[] {capture[0], "CAPTURE_FAILSOFT"});
            }

            if ("require".equals(injector.values.get(i))) {
                injector.values.set(i + 1, 0);
            }
        }

        // When require was not given it is appended as a new name and value pair set to 0.
        if (!(Annotations.value(injector, "require") instanceof Integer)) {
            injector.values.add("require");
            injector.values.add(0);
        }

        return true;
    }

    /**
     * Whether every {@code @Local} of the handler is an {@code argsOnly} one of a type other than a ref,
     * which the method takes exactly one argument of, at the slot its {@code index} gives, if any.
     */
    static boolean localsFit(MethodNode handler, MethodNode method) {
        // The handler's parameter types, compared with the target method's argument types.
        Type[] types = Type.getArgumentTypes(handler.desc);
        List<Type> params = List.of(Type.getArgumentTypes(method.desc));

        for (int i = 0; i < types.length; i++) {
            for (AnnotationNode a : Annotations.ofParameter(handler, i)) {
                if (!a.desc.equals("Lcom/llamalad7/mixinextras/sugar/Local;")) {
                    continue;
                }

                Type local = types[i];

                // Counting arguments with equals means a second argument of the type also fails,
                // even when an index would pick one.
                if (!Boolean.TRUE.equals(Annotations.value(a, "argsOnly"))
                        || local.getDescriptor().startsWith("Lcom/llamalad7/mixinextras/sugar/ref/")
                        || params.stream().filter(local::equals).count() != 1) {
                    return false; // not argsOnly, a ref, or not exactly one argument of the type
                }

                // A given index must be the slot where an argument of exactly this type starts.
                if (Annotations.value(a, "index") instanceof Integer slot && !local.equals(argumentAt(method, slot))) {
                    return false; // the slot holds no argument of the type
                }
            }
        }

        return true;
    }

    /** The type of the argument in a slot, when a method argument occupies it. */
    private static Type argumentAt(MethodNode method, int index) {
        // Walks the argument slots from after this, adding two for long and double, and returns
        // the argument starting at the index; null for any other slot.
        int slot = (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;

        for (Type arg : Type.getArgumentTypes(method.desc)) {
            if (slot == index) {
                return arg;
            }

            slot += arg.getSize();
        }

        return null;
    }

}

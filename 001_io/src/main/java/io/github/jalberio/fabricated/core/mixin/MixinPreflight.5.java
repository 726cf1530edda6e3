/*
 * Checks a mod's mixin members against the target classes before they apply, reporting accessors,
 * invokers and injectors whose field or method is absent, each with a hint that explains why.
 * Every check goes through a Context, which resolves names, names who changed the class and
 * receives the reports. For a missing method, hints are tried in a fixed order: a method an
 * installed mod's mixin adds, then a name any mixin may add, then a private method the loader
 * replaced, then a changed signature, and otherwise a rename or removal. Installed mixins that
 * were consulted are remembered with their fingerprints in installedRead.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.bytecode.ClassIndex;
import io.github.jalberio.fabricated.core.bytecode.InstalledClasses;
import io.github.jalberio.fabricated.core.bytecode.VanillaSeams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

public final class MixinPreflight extends PreflightPart {
    /**
     * Finds private vanilla methods the loader replaced; invoker checks and the replaced-method
     * hints ask it.
     */
    private final ReplacedMethods replacedMethods;

    /**
     * Returns added unchanged, but the first time a mixin is seen it stores that mixin's
     * fingerprint in installedRead. An IOException stores an empty fingerprint, so the mixin still
     * counts as read and is not fingerprinted again. A null passes through and nothing is stored.
     */
    private InstalledClasses.AddedMember recorded(InstalledClasses.AddedMember added) {
        if (added != null && !installedRead.containsKey(added.mixin())) {
            String fingerprint;
            try {
                fingerprint = installed.fingerprint(added.mixin());
            } catch (IOException e) {
                fingerprint = "";
            }
            installedRead.put(added.mixin(), fingerprint);
        }
        return added;
    }

    /**
     * The mod and the mixin class that add a member, for messages.
     */
    static String addedBy(InstalledClasses.AddedMember added) {
        // For example, owner "examplemod" and mixin "a/b/FooMixin" give "examplemod's mixin
        // a.b.FooMixin".
        return added.owner() + "'s mixin " + added.mixin().replace('/', '.');
    }

    /**
     * Whether the target declares one of the shadow's aliases with the given descriptor.
     */
    private static boolean aliasDeclared(AnnotationNode shadow, ClassNode target, String desc) {
        // A missing or non-list aliases value gives false, and entries that are not strings are
        // skipped.
        if (Annotations.value(shadow, "aliases") instanceof List<?> aliases) {
            return aliases.stream().anyMatch(a -> a instanceof String alias
                    && PreflightAsm.declares(target, alias, desc));
        }
        return false;
    }
    /**
     * Unlike aliasDeclared, this resolves each alias through the game's class index, so any result
     * except MISSING counts. Fields are looked up as name:desc and methods as name followed by
     * desc.
     */
    private boolean aliasExists(AnnotationNode shadow, ClassNode target, String desc, boolean field) {
        if (Annotations.value(shadow, "aliases") instanceof List<?> aliases) {
            for (Object a : aliases) {
                if (a instanceof String alias) {
                    ClassIndex.Resolution r = field ? game.resolveField(target.name, alias + ":" + desc)
                            : game.resolveMethod(target.name, alias + desc);
                    if (r != ClassIndex.Resolution.MISSING) return true;
                }
            }
        }
        return false;
    }

    /**
     * The field name comes from the annotation's value or from the method name, and ctx.resolve
     * may map it. If the resolved reference carries a name or descriptor, those win; otherwise the
     * descriptor comes from the accessor's shape, and a null descriptor matches fields of any
     * type.
     */
    private static void checkAccessor(MethodNode m, AnnotationNode ann, ClassNode target, Context ctx) {
        String explicit = Annotations.value(ann, "value") instanceof String s && !s.isEmpty() ? s : null;
        String name = explicit != null ? explicit : inferAccessorName(m.name);
        // With no explicit value and no get, is or set prefix, there is nothing to check.
        if (name == null) {
            return;
        }
        MemberRef ref = MemberRef.parse(ctx.resolve(name));
        String fieldName = ref.nameOr(name);
        String desc = ref.fieldDescOr(accessorFieldDesc(m));
        // A single field that matches but for case is accepted.
        int caseInsensitive = 0;
        for (FieldNode f : target.fields) {
            if (desc != null && !f.desc.equals(desc)) {
                continue;
            }
            if (f.name.equals(fieldName)) {
                return;
            }
            // Exact matches have already returned, so this counts only near matches. For example,
            // fields "Value" and "VALUE" looked up as "value" count 2, so the field is still
            // reported.
            if (f.name.equalsIgnoreCase(fieldName)) {
                caseInsensitive++;
            }
        }
        if (caseInsensitive == 1) {
            return;
        }
        // This ignores the descriptor: a field with this exact name but another type counts as
        // retyped, while anything else counts as missing.
        boolean nameExists = target.fields.stream().anyMatch(f -> f.name.equals(fieldName));
        ctx.accessorMember(m, nameExists
                ? "@Accessor target field " + fieldName + " in " + target.name.replace('/', '.')
                        + " has a different type than " + desc
                : "@Accessor target field " + fieldName + " does not exist in "
                        + target.name.replace('/', '.'), nameExists
                ? retypedFieldHint(target, fieldName, desc, ctx)
                : "The field was renamed or removed by " + ctx.changer(false) + ".");
    }

    /** The field an accessor declares, by its shape: {@code T getX()} or {@code void setX(T)}. */
    public static String accessorFieldDesc(MethodNode m) {
        // For example, "()I" gives "I" and "(Ljava/lang/String;)V" gives "Ljava/lang/String;";
        // "()V" or two parameters give null.
        Type[] args = Type.getArgumentTypes(m.desc);
        Type ret = Type.getReturnType(m.desc);
        // A getter takes nothing and returns; a setter takes one and returns nothing.
        if (args.length == 0 && ret.getSort() != Type.VOID) {
            return ret.getDescriptor();
        }
        if (args.length == 1 && ret.getSort() == Type.VOID) {
            return args[0].getDescriptor();
        }
        return null;
    }
    /**
     * The name comes from the value or the method name; constructor targets are skipped, and the
     * descriptor defaults to the invoker's own.
     */
    private void checkInvoker(MethodNode m, AnnotationNode ann, ClassNode target, Context ctx) {
        String explicit = Annotations.value(ann, "value") instanceof String s && !s.isEmpty() ? s : null;
        String name = explicit != null ? explicit : inferInvokerName(m.name);
        if (name == null || name.equals("<init>")) {
            return;
        }
        MemberRef ref = MemberRef.parse(ctx.resolve(name));
        String methodName = ref.nameOr(name);
        String desc = ref.methodDescOr(m.desc);
        if (PreflightAsm.declares(target, methodName, desc)) {
            return;
        }
        // Hints in order: a changed signature, a private method the loader replaced, else a rename or removal.
        String retyped = retypedMethodHint(target, methodName, desc, ctx);
        // The replaced method is looked up only when no retyped hint was found, because the
        // retyped hint takes priority.
        ReplacedMethods.Replaced replaced = retyped == null
                ? replacedMethods.replaced(target, methodName, desc) : null;
        String hint = retyped != null ? retyped : replaced != null
                ? loader + " replaced that private method with " + replaced.named() + ", " + replaced.where()
                        + ", and has no method taking vanilla's parameters for the invoker to call; a call of it fails."
                : "The method was renamed or removed by " + ctx.changer(false) + ".";
        ctx.accessorMember(m, "@Invoker target method " + methodName + desc + " does not exist in "
                + target.name.replace('/', '.'), hint);
    }

    public static String inferAccessorName(String method) {
        // getValue, isValue and setValue name the field value.
        return nameAfterPrefix(method, "get", "is", "set");
    }

    public static String inferInvokerName(String method) {
        // callRunTask and invokeRunTask name runTask; names starting with new or create name the constructor.
        String name = nameAfterPrefix(method, "call", "invoke");
        if (name != null) {
            return name;
        }
        // For example, "newBuilder" and "createThing" give "<init>", while "callrun" fails the
        // prefix test and then gives null here.
        return method.startsWith("new") || method.startsWith("create") ? "<init>" : null;
    }

    private static String nameAfterPrefix(String method, String... prefixes) {
        for (String prefix : prefixes) {
            // The length test guarantees there is a character after the prefix. For example,
            // "getValue" gives "value", "isOn" gives "on", "getURL" gives "URL" and "getter" gives
            // null.
            if (method.length() > prefix.length() && method.startsWith(prefix)) {
                // Only an uppercase letter right after it makes it a prefix; an all-uppercase rest keeps its case.
                char first = method.charAt(prefix.length());
                if (first >= 'A' && first <= 'Z') {
                    String name = method.substring(prefix.length());
                    return name.toUpperCase(Locale.ROOT).equals(name) ? name
                            : Character.toLowerCase(first) + name.substring(1);
                }
            }
        }
        return null;
    }

    // Reports that none of the named methods exists in the target, unless a mixin may add one.
    private void reportNoTargetMethod(MethodNode m, List<MemberRef> named, int require, String kind,
                                      ClassNode target, Context ctx) {
        String targetDotted = target.name.replace('/', '.');
        // A method an installed mod's mixin adds is not verified.
        for (MemberRef ref : named) {
            // Any one reference that an installed mixin adds turns the whole report into info, and
            // the rest are not checked.
            InstalledClasses.AddedMember added = addedByInstalledMixin(target.name, ref.name(), ref.desc(), false);
            if (added != null) {
                ctx.info(kind + " " + m.name + " targets method " + selector(ref) + ", which is not in "
                        + targetDotted + "; " + addedBy(added) + " adds it, so it was not verified");
                return;
            }
        }
        // A name that some mod's mixin may add.
        for (MemberRef ref : named) {
            // This matches by name alone, so it is looser than the loop above and runs only after
            // it.
            if (addedByAMixin(ref.name())) {
                ctx.info(kind + " " + m.name + " targets method " + selector(ref) + ", which is not in "
                        + targetDotted + "; another mod's mixin may add it, so it was not verified");
                return;
            }
        }
        // Duplicate selectors are merged, so that one remaining selector picks the singular
        // wording.
        List<String> selectors = named.stream().map(MixinPreflight::selector).distinct().toList();
        String hint = null;
        for (MemberRef ref : named) {
            if (hint == null) {
                // Every reference is tried for a replaced method before any is tried for a changed
                // signature, so a replaced method outranks a retyped one.
                hint = replacedHint(target, ref.name(), ref.desc()); // Vanilla kept it, the loader moved it.
            }
        }
        for (MemberRef ref : named) {
            // References without a descriptor are skipped, because retypedMethodHint compares
            // descriptors.
            if (hint == null && ref.desc() != null) {
                hint = retypedMethodHint(target, ref.name(), ref.desc(), ctx);
            }
        }
        ctx.injector(m, require, kind + (selectors.size() == 1
                ? " targets method " + selectors.get(0) + ", which does not exist in "
                : " targets methods " + String.join(", ", selectors) + ", none of which exists in ")
                + targetDotted, hint != null ? hint
                : "The method was renamed or removed by " + ctx.changer(false) + ".");
    }

    /**
     * A hint when vanilla's own versions of the matched methods lack the injection point too;
     * null otherwise.
     */
    private String vanillaLacksHint(ClassNode target, List<MethodNode> matched, String point,
                                    String resolved, int ordinal, int opcode, AnnotationNode slice, Context ctx) {
        // Only plain points, with no owner and no slice, are compared against vanilla.
        boolean plain = !point.equals("CONSTANT") && !point.equals("MIXINEXTRAS:EXPRESSION");
        // The hint is built only without a Context owner, without a slice and with a resolved
        // target, when vanilla's class is available.
        ClassNode vanilla = plain && ctx.owner() == null && slice == null && resolved != null
                ? vanillaClass(target.name) : null;
        if (vanilla == null) {
            return null;
        }
        // Each matched method must exist in vanilla with code and be judged MISSING over the whole
        // method. Any other result means vanilla does have the point, so no hint is given.
        for (MethodNode m : matched) {
            MethodNode was = PreflightAsm.declared(vanilla, m.name, m.desc);
            if (was == null || was.instructions == null || InjectionPoints.evaluate(
                    point, resolved, ordinal, opcode, InjectionPoints.Range.ALL,
                    was) != InjectionPoints.Verdict.MISSING) {
                return null;
            }
        }
        return "Vanilla's own " + matched.get(0).name + " doesn't have it either, so " + loader
                + " didn't change it: the hook is for another Minecraft version's, another platform's or another mod's code,"
                + " and would find nothing on Fabric with this Minecraft version either.";
    }

    /** The replaced-method hint for a raw target reference that names the target class. */
    private String replacedHint(ClassNode target, String rawTarget, Context ctx) {
        // Only an exact, non-fuzzy reference whose owner is the target class itself is considered.
        MemberRef ref = rawTarget == null ? null : MemberRef.parse(ctx.resolve(rawTarget));
        return ref != null && !ref.fuzzy() && target.name.equals(ref.owner())
                ? replacedHint(target, ref.name(), ref.desc()) : null;
    }

    /**
     * A hint when the loader replaced the named private method; null otherwise.
     */
    private String replacedHint(ClassNode target, String name, String desc) {
        ReplacedMethods.Replaced replaced = name == null
                ? null : replacedMethods.replaced(target, name, desc);
        if (replaced == null) {
            return null;
        }
        // The wording depends on oneCall: a single call also allows the call site, and otherwise a
        // note about parameters given alike is added.
        return loader + " replaced that private method with " + replaced.named() + ", " + replaced.where() + "; only an @Inject"
                + " at " + (replaced.oneCall() ? "its call, its start" : "its start") + ", a call or field"
                + " access in it that method makes in its place, or its end where that method returns as vanilla's"
                + " does, moves there" + (replaced.oneCall() ? "" : ", one taking vanilla's parameters only where"
                + " each call gives them alike") + " (" + replaced.finding() + ").";
    }

    /**
     * Vanilla's target class declares the method name with another descriptor; the mod was
     * built against the other, so its method no longer takes or returns what it did. {@code desc}
     * is the mod's.
     */
    static String retypedMethodHint(ClassNode target, String name, String desc, Context ctx) {
        List<MethodNode> others = new ArrayList<>();
        for (MethodNode m : target.methods) {
            // Synthetic methods are left out, so bridge methods do not count as other versions.
            if (m.name.equals(name) && !m.desc.equals(desc) && (m.access & Opcodes.ACC_SYNTHETIC) == 0) {
                others.add(m);
            }
        }
        if (others.isEmpty()) {
            return null;
        }
        // For example, "a/b/Outer$Inner" gives "Outer.Inner".
        String owner = target.name.substring(target.name.lastIndexOf('/') + 1).replace('$', '.');
        String what = name.equals("<init>") ? owner + "'s constructor" : owner + "." + name;
        // With one other version, matching parameter types mean only the return type changed. For
        // example, mod "(I)V" against "(I)Z" says it returns boolean; otherwise the new parameters
        // are listed.
        if (others.size() == 1) {
            String other = others.get(0).desc;
            if (Arrays.equals(Type.getArgumentTypes(other), Type.getArgumentTypes(desc))) {
                return ctx.changer(true) + " changed what it returns: " + what + " returns "
                        + readable(Type.getReturnType(other)) + "; the mod needs an update.";
            }
            return ctx.changer(true) + " changed its parameters: " + what + " takes "
                    + readableParameters(other) + "; the mod needs an update.";
        }
        // Several overloads: name the parameters of up to four of them.
        List<String> taken = new ArrayList<>();
        // At most four overloads are listed; six give four lists followed by "and 2 more".
        for (MethodNode m : others.subList(0, Math.min(others.size(), 4))) {
            taken.add(readableParameters(m.desc));
        }
        return ctx.changer(true) + " changed its parameters, or removed this one of its overloads: "
                + (name.equals("<init>") ? owner + "'s constructors" : owner + "'s " + name + " methods")
                + " take " + String.join(" and ", taken)
                + (others.size() > 4 ? " and " + (others.size() - 4) + " more" : "") + "; the mod needs an update.";
    }

    /** Vanilla's target class declares the field name with another descriptor. {@code desc} is the mod's. */
    static String retypedFieldHint(ClassNode target, String name, String desc, Context ctx) {
        for (FieldNode f : target.fields) {
            // The first field with this name and another descriptor wins. A null desc matches any
            // field with this name.
            if (f.name.equals(name) && !f.desc.equals(desc)) {
                return ctx.changer(true) + " changed the field's type to " + readable(Type.getType(f.desc))
                        + "; the mod needs an update.";
            }
        }
        // This fallback is used when no field has that name with another type.
        return ctx.changer(true) + " changed " + target.name.replace('/', '.') + "; the mod needs an update.";
    }

    /**
     * A method's parameter types, readable, in parentheses.
     */
    static String readableParameters(String methodDesc) {
        List<String> names = new ArrayList<>();
        for (Type t : Type.getArgumentTypes(methodDesc)) {
            names.add(readable(t));
        }
        return "(" + String.join(", ", names) + ")";
    }

    static String readable(Type type) {
        return switch (type.getSort()) {
            // For example, "java/util/Map$Entry" gives "Map.Entry".
            case Type.OBJECT -> type.getInternalName().substring(type.getInternalName().lastIndexOf('/') + 1)
                    .replace('$', '.');
            // For example, "[[I" gives "int[][]".
            case Type.ARRAY -> readable(type.getElementType()) + "[]".repeat(type.getDimensions());
            // Primitive types give their Java names, such as "int".
            default -> type.getClassName();
        };
    }

    /** The hint from VanillaSeams when the loader's method doesn't put back the call the reference names. */
    private String notPutBackHint(ClassNode target, MethodNode method, String rawTarget, Context ctx) {
        MemberRef ref = rawTarget == null ? null : MemberRef.parse(ctx.resolve(rawTarget));
        // Only an exact reference that carries both an owner and a name is passed on.
        return ref != null && !ref.fuzzy() && ref.owner() != null && ref.name() != null
                ? VanillaSeams.callNotPutBack(target, method.name, method.desc, ref.owner(), ref.name()) : null;
    }

    /**
     * A note when every method the injector applies in is one the target class never calls,
     * all for the same reason. Null in any other case.
     */
    private String neverCalledNote(MethodNode handler, String kind, ClassNode target, List<MethodNode> foundIn) {
        String why = null;
        for (MethodNode m : foundIn) {
            String each = VanillaSeams.methodNeverCalled(target, m.name, m.desc);
            // Every method must have a reason, and all reasons must be the same. An empty foundIn
            // leaves why null, so the result is null.
            if (each == null || why != null && !why.equals(each)) {
                return null;
            }
            why = each;
        }
        // The message names only the first method, since all of them share the same reason.
        return why == null ? null : kind + " " + handler.name + " applies in " + foundIn.get(0).name + foundIn.get(0).desc
                + ", vanilla's method, which " + loader + "'s " + target.name.substring(target.name.lastIndexOf('/') + 1)
                + " never calls: " + why;
    }

    private static String selector(MemberRef ref) {
        // For example, "tick" with "()V" gives "tick()V"; without a descriptor it gives just
        // "tick".
        return ref.name() + (ref.desc() != null ? ref.desc() : "");
    }

}

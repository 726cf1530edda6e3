/*
 * Stateless ASM tree helpers that MixinPreflight's checks call to inspect mixin and target class
 * nodes. One group resolves an injector's "method" selectors to target MethodNodes, either exact
 * selectors through MemberRef or wildcard ones, and finds the instructions that match an injection
 * point. Another reads Mixin and MixinExtras annotations such as @Group, @Overwrite, @Shadow,
 * @Coerce, sugar and priority off handlers and mixins. The rest scan method bodies for returns,
 * jump targets and local scopes. Instruction positions are always indices into a method's
 * InsnList, so labels, line numbers and frames count too, and only uniqueField changes the node it
 * is given.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.bytecode.GamePackages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;

/** Raw-ASM helpers for {@link MixinPreflight}'s checks. */
final class PreflightAsm {

    private PreflightAsm() {
    }

    /** The target methods an injector selects — empty if they can't all be resolved locally. */
    static List<MethodNode> selectedMethods(AnnotationNode injector, ClassNode target,
                                            MixinPreflight.Context ctx) {
        // A missing or non-list "method" value gives an empty result, as does any non-string
        // element or a fuzzy or nameless selector below: it is all-or-nothing.
        if (!(Annotations.value(injector, "method") instanceof List<?> raw)) {
            return List.of();
        }
        List<MethodNode> matched = new ArrayList<>();
        for (Object o : raw) {
            if (!(o instanceof String selector)) {
                return List.of();
            }
            // Selectors go through the context's resolve step first, so refmapped names are
            // compared against the target's own names.
            MemberRef ref = MemberRef.parse(ctx.resolve(selector));
            if (ref.fuzzy() || ref.name() == null) {
                return List.of();
            }
            // Each selector contributes at most its first matching method, and a selector that
            // matches nothing adds nothing, so the list can be shorter than the selector list. Two
            // selectors naming the same method add it twice.
            target.methods.stream()
                    .filter(m -> ref.matchesMethod(m.name, m.desc))
                    .findFirst().ifPresent(matched::add);
        }
        return matched;
    }

    /** The target methods an injector's wildcard selectors ({@code *} or {@code *(desc)})
     * select — {@code null} when a selector isn't such a wildcard or its descriptor matches
     * no target method. */
    static List<MethodNode> wildcardMethods(AnnotationNode injector, MethodNode handler,
                                            ClassNode target, MixinPreflight.Context ctx) {
        // Unlike selectedMethods, failure is signalled with null, and an empty or missing selector
        // list also counts as failure.
        if (!(Annotations.value(injector, "method") instanceof List<?> raw) || raw.isEmpty()) {
            return null;
        }
        // A static handler may select both static and instance targets, while an instance handler
        // only selects instance targets.
        boolean handlerStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
        List<MethodNode> matched = new ArrayList<>();
        for (Object o : raw) {
            if (!(o instanceof String selector)) {
                return null;
            }
            String stripped = Refmap.stripped(ctx.resolve(selector));
            // Only a bare "*" or "*" followed directly by a descriptor passes. For example "*()V"
            // is accepted, while "*foo" fails because its second character is not '('.
            if (!stripped.startsWith("*") || stripped.length() > 1 && stripped.charAt(1) != '(') {
                return null;
            }
            // A bare "*" leaves desc null, which means every descriptor is accepted below.
            String desc = stripped.length() > 1 ? stripped.substring(1) : null;
            // A descriptor that no target method has makes the whole result null, rather than
            // adding nothing.
            if (desc != null && target.methods.stream().noneMatch(mc -> mc.desc.equals(desc))) {
                return null;
            }
            for (MethodNode m : target.methods) {
                // Abstract or native methods (no instructions) and methods carrying @MixinMerged
                // are skipped. The contains check keeps a method selected by several selectors
                // from being listed twice.
                if ((desc == null || desc.equals(m.desc)) && m.instructions != null
                        && m.instructions.size() != 0
                        && (handlerStatic || (m.access & Opcodes.ACC_STATIC) == 0)
                        && Annotations.find(m, "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;") == null
                        && !matched.contains(m)) {
                    matched.add(m);
                }
            }
        }
        return matched;
    }

    /** The indices of the instructions in {@code method} that match the point and reference. */
    static List<Integer> matching(MethodNode method, String point, MemberRef ref, int opcode) {
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < method.instructions.size(); i++) {
            AbstractInsnNode insn = method.instructions.get(i);
            // Both the opcode test and the member test must pass. The returned numbers index
            // method.instructions, pseudo-instructions included.
            if (InjectionPoints.hasOpcode(point, opcode, insn)
                    && InjectionPoints.matchesInsn(point, ref, insn)) {
                found.add(i);
            }
        }
        return found;
    }

    /** Whether the class belongs to the game. */
    static boolean isGameClass(String internalName) {
        return GamePackages.isGame(internalName);
    }

    /** Whether the mixin has an {@code @Overwrite} for any of {@code methods}. */
    static boolean overwrites(ClassNode mixin, List<MethodNode> methods) {
        // A match needs an @Overwrite handler whose name and descriptor both equal one of the
        // given methods.
        return mixin.methods.stream().anyMatch(overwrite -> {
            if (Annotations.find(overwrite, "Lorg/spongepowered/asm/mixin/Overwrite;") == null) {
                return false;
            }
            return methods.stream().anyMatch(t ->
                    t.name.equals(overwrite.name) && t.desc.equals(overwrite.desc));
        });
    }

    /** Whether {@code handler} is a {@code @Group} member. */
    static boolean grouped(MethodNode handler) {
        return Annotations.find(handler, "Lorg/spongepowered/asm/mixin/injection/Group;") != null;
    }

    /** The {@code @Group} a handler belongs to, {@code "default"} when unnamed, or null. */
    static String group(MethodNode handler) {
        AnnotationNode group = Annotations.find(handler, "Lorg/spongepowered/asm/mixin/injection/Group;");
        if (group == null) {
            return null;
        }
        Object name = Annotations.value(group, "name");
        // An absent or empty "name" both map to "default", so every unnamed @Group handler in a
        // mixin falls into the same group.
        return name instanceof String s && !s.isEmpty() ? s : "default";
    }

    /** Whether another handler of the mixin belongs to the same group. */
    static boolean hasAlternatives(ClassNode mixin, MethodNode handler) {
        String name = group(handler);
        // Identity comparison excludes the handler itself, and a handler without @Group never has
        // alternatives because its group is null.
        return name != null && mixin.methods.stream()
                .anyMatch(other -> other != handler && name.equals(group(other)));
    }

    /** An injector annotation: one of Mixin's own (not At/Group/Slice/Desc/Constant/Coerce)
     * or a MixinExtras one. */
    static boolean isInjector(String desc) {
        // Since && binds tighter than ||, any MixinExtras injector descriptor is accepted
        // regardless of the exclusions above it. For example ".../injection/Inject;" is true and
        // ".../injection/At;" is false. The prefix tests also reject any descriptor beginning with
        // Slice, Desc, Constant or Coerce.
        return desc.startsWith("Lorg/spongepowered/asm/mixin/injection/")
                && !desc.equals("Lorg/spongepowered/asm/mixin/injection/At;")
                && !desc.equals("Lorg/spongepowered/asm/mixin/injection/Group;")
                && !desc.startsWith("Lorg/spongepowered/asm/mixin/injection/Slice")
                && !desc.startsWith("Lorg/spongepowered/asm/mixin/injection/Desc")
                && !desc.startsWith("Lorg/spongepowered/asm/mixin/injection/Constant")
                && !desc.startsWith("Lorg/spongepowered/asm/mixin/injection/Coerce")
                || desc.startsWith("Lcom/llamalad7/mixinextras/injector/");
    }

    /** The last element of {@code list}. */
    static <T> T last(List<T> list) {
        // The list must be non-empty; an empty one makes get(-1) throw IndexOutOfBoundsException.
        return list.get(list.size() - 1);
    }

    /** The handler's parameter types without MixinExtras sugar ones; null when a parameter
     * is {@code @Coerce}d. */
    static List<Type> handlerArgs(MethodNode handler) {
        // Index i is used both in the descriptor's argument array and for the parameter
        // annotations, so the two must line up.
        Type[] all = Type.getArgumentTypes(handler.desc);
        List<Type> injected = new ArrayList<>();
        for (int i = 0; i < all.length; i++) {
            boolean sugar = false;
            for (AnnotationNode a : Annotations.ofParameter(handler, i)) {
                if (a.desc.equals("Lorg/spongepowered/asm/mixin/injection/Coerce;")) {
                    // One @Coerce on any parameter abandons the whole list at once, even if
                    // earlier parameters were already collected.
                    return null;
                }
                // Any annotation under the MixinExtras sugar package drops that parameter. For
                // example (int, @Local String, CallbackInfo) yields [int, CallbackInfo].
                if (a.desc.startsWith("Lcom/llamalad7/mixinextras/sugar/")) {
                    sugar = true;
                }
            }
            if (!sugar) {
                injected.add(all[i]);
            }
        }
        return injected;
    }

    /** Whether {@code type} is {@code CallbackInfo} or {@code CallbackInfoReturnable}. */
    static boolean isCallbackInfo(Type type) {
        // Only these two exact descriptors match; subclasses of either type do not.
        String desc = type.getDescriptor();
        return desc.equals("Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;")
                || desc.equals("Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;");
    }

    /** Whether {@code mixin} adds a method matching {@code ref} — not a constructor,
     * {@code @Shadow} or injector handler. */
    static boolean addsMethod(ClassNode mixin, MemberRef ref) {
        // A method counts as added only if it matches the reference, is neither <init> nor
        // <clinit> (names beginning with '<'), lacks @Shadow, and carries no injector annotation
        // as judged by isInjector.
        return mixin.methods.stream().anyMatch(m ->
                ref.matchesMethod(m.name, m.desc)
                        && !m.name.startsWith("<")
                        && Annotations.find(m, "Lorg/spongepowered/asm/mixin/Shadow;") == null
                        && Annotations.all(m).stream().noneMatch(a -> isInjector(a.desc)));
    }

    /** Adds a private {@code @Unique} field to the mixin, named {@code base}, {@code base2},
     * ... whichever is free. */
    static FieldNode uniqueField(ClassNode mixin, String base, String desc) {
        String name = base;
        // Suffixes start at 2, so with fields "x" and "x2" already present and base "x", the new
        // field is "x3".
        for (int i = 2; hasField(mixin, name); i++) {
            name = base + i;
        }
        FieldNode field = new FieldNode(Opcodes.ACC_PRIVATE, name, desc, null, null);
        // A new mutable list is assigned, so callers can add further annotations to the returned
        // field.
        field.visibleAnnotations = new ArrayList<>(List.of(new AnnotationNode("Lorg/spongepowered/asm/mixin/Unique;")));
        // The mixin node is changed in place, and the new field is seen by later hasField checks.
        mixin.fields.add(field);
        return field;
    }

    private static boolean hasField(ClassNode mixin, String name) {
        return mixin.fields.stream().anyMatch(f -> f.name.equals(name));
    }

    /** The mixin's own {@code @Mixin(priority = ..)}, else the config's {@code mixinPriority},
     * else 1000. */
    static int priority(ClassNode mixin, MixinConfigFile config) {
        // Both the invisible and visible annotation lists are searched for @Mixin.
        AnnotationNode ann = Annotations.find(mixin.invisibleAnnotations, mixin.visibleAnnotations,
                "Lorg/spongepowered/asm/mixin/Mixin;");
        // Only an Integer value counts here, and it takes precedence over the config.
        if (ann != null && Annotations.value(ann, "priority") instanceof Integer priority) {
            return priority;
        }
        // Any Number in the config tree is accepted and truncated by intValue; otherwise the
        // constant 1000 below applies.
        if (config.tree().get("mixinPriority") instanceof Number configPriority) {
            return configPriority.intValue();
        }
        return 1000;
    }

    /** {@code true} when {@code target} itself declares this member. */
    static boolean declares(ClassNode target, String name, String desc) {
        return declared(target, name, desc) != null;
    }

    /** The member {@code target} itself declares, or null. */
    static MethodNode declared(ClassNode target, String name, String desc) {
        // Only the class's own methods are searched, with an exact name and descriptor match, so
        // inherited members are not found.
        for (MethodNode m : target.methods) {
            if (m.name.equals(name) && m.desc.equals(desc)) {
                return m;
            }
        }
        return null;
    }

    static boolean isReturn(int opcode) {
        // IRETURN through RETURN are consecutive opcodes covering every typed return and void
        // RETURN. ATHROW is not included, and pseudo-instructions report -1 and fall outside the
        // range.
        return opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN;
    }

    /** Every return instruction's index. */
    static List<Integer> returns(MethodNode method) {
        List<Integer> returns = new ArrayList<>();
        for (int i = 0; i < method.instructions.size(); i++) {
            // Indices are InsnList positions, matching those that matching and inScope use.
            if (isReturn(method.instructions.get(i).getOpcode())) {
                returns.add(i);
            }
        }
        return returns;
    }

    /** Labels any branch, exception handler or switch may enter a method at. */
    static Set<LabelNode> jumpTargets(MethodNode method) {
        Set<LabelNode> entered = new HashSet<>();
        // Exception handler entry labels are added along with branch targets; protected-range
        // start and end labels are not.
        for (TryCatchBlockNode block : method.tryCatchBlocks) {
            entered.add(block.handler);
        }
        // Each switch contributes its default label as well as every case label, and the set
        // removes duplicates shared by several branches.
        for (AbstractInsnNode insn : method.instructions) {
            if (insn instanceof JumpInsnNode jump) {
                entered.add(jump.label);
            }
            if (insn instanceof TableSwitchInsnNode table) {
                entered.add(table.dflt);
                entered.addAll(table.labels);
            }
            if (insn instanceof LookupSwitchInsnNode lookup) {
                entered.add(lookup.dflt);
                entered.addAll(lookup.labels);
            }
        }
        return entered;
    }

    /** Whether instruction {@code index} lies within {@code local}'s live range. */
    static boolean inScope(MethodNode method, LocalVariableNode local, int index) {
        // The live range includes the start label's index and excludes the end label's. For
        // example start at 3 and end at 10 puts indices 3 through 9 in scope.
        return method.instructions.indexOf(local.start) <= index
                && index < method.instructions.indexOf(local.end);
    }

    /** Whether the method is marked deprecated. */
    static boolean deprecated(MethodNode method) {
        // Either the Deprecated class-file attribute, which ASM reports as the ACC_DEPRECATED
        // access bit, or a @Deprecated annotation is enough.
        return (method.access & Opcodes.ACC_DEPRECATED) != 0
                || Annotations.find(method, "Ljava/lang/Deprecated;") != null;
    }

    /** The simple name of a class descriptor. */
    static String simpleName(String desc) {
        // Expects an object descriptor of the form "L...;", whose first and last characters are
        // stripped.
        String internal = desc.substring(1, desc.length() - 1);
        // "Ljava/lang/String;" gives "String", and a class with no package such as "LFoo;" gives
        // "Foo", since lastIndexOf returns -1.
        return internal.substring(internal.lastIndexOf('/') + 1);
    }
}

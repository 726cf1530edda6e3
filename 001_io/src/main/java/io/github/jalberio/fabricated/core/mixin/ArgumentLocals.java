/*
 * Predicts, without running the Mixin framework, when two or more WrapWithCondition or
 * WrapOperation handlers on one target method would write a two-slot (long or double) stored value
 * across a local slot given to a @Share variable. overlaps runs repeated passes of firstOverlap,
 * which picks target methods hit by at least two wrappers and by no earlier-storing injector. For
 * each such method, simulate replays local allocation from maxLocals, using nodes to find the
 * injection instructions and storedValues to learn what each one stores. Between passes the
 * exclusion set grows, so each group of handlers is reported once, and describe turns the
 * offending instruction into message text.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

final class ArgumentLocals {

    private static final String WRAP_WITH_CONDITION =
            "Lcom/llamalad7/mixinextras/injector/v2/WrapWithCondition;";
    private static final String SUGAR_REFS = "Lcom/llamalad7/mixinextras/sugar/ref/";

    // Injectors that, when they also select the target method, make the simulation be skipped.
    private static final Set<String> EARLIER_STORES = Set.of(
            "Lorg/spongepowered/asm/mixin/injection/Redirect;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArg;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArgs;",
            "Lcom/llamalad7/mixinextras/injector/ModifyReceiver;",
            "Lcom/llamalad7/mixinextras/injector/WrapWithCondition;");

    private ArgumentLocals() {
    }

    record Overlap(MethodNode handler, AnnotationNode injector, MethodNode method,
                   AbstractInsnNode node, Type value, String share) {
    }

    private record Wrapper(MethodNode handler, AnnotationNode injector) {
    }

    // Finds overlaps one at a time: after each one, its handler and every handler
    // sharing a share key with it are excluded and the simulation runs again.
    static List<Overlap> overlaps(ClassNode mixin, ClassNode target, Set<String> excluded,
                                  MixinPreflight.Context ctx) {
        // Handlers are keyed by name plus descriptor, the same form used for the exclusion set.
        Map<String, Set<String>> shares = MixinPreflight.shares(mixin);
        Set<String> out = new HashSet<>(excluded);
        List<Overlap> found = new ArrayList<>();
        // The loop ends because each pass adds at least the reported handler to out, and
        // firstOverlap ignores every handler in out.
        for (Overlap overlap = firstOverlap(mixin, target, out, ctx); overlap != null;
             overlap = firstOverlap(mixin, target, out, ctx)) {
            found.add(overlap);
            Set<String> seen = new HashSet<>();
            // Breadth-first closure over share keys: if A shares "x" with B and B shares "y" with
            // C, all three are excluded after A is reported.
            ArrayDeque<String> next = new ArrayDeque<>(List.of(
                    overlap.handler().name + overlap.handler().desc));
            while (!next.isEmpty()) {
                String handler = next.pop();
                // seen stops handlers that share keys with each other from being processed again.
                if (!seen.add(handler)) {
                    continue;
                }
                out.add(handler);
                Set<String> keys = shares.getOrDefault(handler, Set.of());
                shares.forEach((other, theirs) -> {
                    if (!seen.contains(other) && !Collections.disjoint(keys, theirs)) {
                        next.add(other);
                    }
                });
            }
        }
        return found;
    }

    private static Overlap firstOverlap(ClassNode mixin, ClassNode target, Set<String> out,
                                        MixinPreflight.Context ctx) {
        List<Wrapper> wrappers = new ArrayList<>();
        // WrapWithCondition handlers are collected before WrapOperation ones, each kind in mixin
        // method order; simulate replays allocation in exactly this order.
        for (String kind : List.of(WRAP_WITH_CONDITION,
                "Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;")) {
            for (MethodNode handler : mixin.methods) {
                if (out.contains(handler.name + handler.desc)) {
                    continue;
                }
                AnnotationNode injector = Annotations.find(handler, kind);
                if (injector != null) {
                    wrappers.add(new Wrapper(handler, injector));
                }
            }
        }
        // With a single wrapper, all its stored values are laid out before its own shares are
        // allocated, so none can land on a share slot.
        if (wrappers.size() < 2) {
            return null;
        }
        for (MethodNode method : target.methods) {
            // Methods with no instructions, such as abstract or native ones, have no locals to
            // simulate.
            if (method.instructions == null || method.instructions.size() == 0) {
                continue;
            }
            List<Wrapper> into = wrappers.stream()
                    .filter(w -> PreflightAsm.selectedMethods(w.injector(), target, ctx).contains(method))
                    .toList();
            // Any earlier-storing injector that also hits this method makes the method be skipped
            // instead of simulated.
            if (into.size() >= 2 && !storesEarlier(mixin, out, target, method, ctx)) {
                Overlap overlap = simulate(mixin, into, target, method, ctx);
                if (overlap != null) {
                    return overlap;
                }
            }
        }
        return null;
    }

    private static boolean storesEarlier(ClassNode mixin, Set<String> out, ClassNode target,
                                         MethodNode method, MixinPreflight.Context ctx) {
        for (MethodNode handler : mixin.methods) {
            if (out.contains(handler.name + handler.desc)) {
                continue;
            }
            for (AnnotationNode ann : Annotations.all(handler)) {
                if (!EARLIER_STORES.contains(ann.desc)) {
                    continue;
                }
                List<MethodNode> selected = PreflightAsm.selectedMethods(ann, target, ctx);
                // An injector whose selection resolves to nothing still counts as hitting the
                // method, so an unresolved selector leads to skipping the simulation.
                if (!selected.isEmpty() && !selected.contains(method)) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    // Share keys are `namespace:name`; the namespace defaults to the
    // mixin's binary name.
    private static Overlap simulate(ClassNode mixin, List<Wrapper> wrappers, ClassNode target,
                                    MethodNode method, MixinPreflight.Context ctx) {
        // New locals are allocated after the method's own, starting at maxLocals.
        int next = method.maxLocals;
        // reused[i] is the slot for the i-th slot position of stored values; later instructions
        // and wrappers reuse these slots position by position, and the list grows only when they
        // store more.
        List<Integer> reused = new ArrayList<>();
        Map<String, Integer> shared = new HashMap<>();
        Map<Integer, String> shareNames = new HashMap<>();
        for (Wrapper w : wrappers) {
            List<AbstractInsnNode> nodes = nodes(w.injector(), method, ctx);
            if (nodes == null) {
                // A null from nodes or storedValues means an unsupported shape, so the whole
                // method is abandoned with no overlap reported.
                return null;
            }
            for (AbstractInsnNode node : nodes) {
                Type[] values = storedValues(node, target);
                if (values == null) {
                    return null;
                }
                int index = 0;
                for (Type value : values) {
                    int size = value.getSize();
                    // A position reached for the first time gets fresh slots, two for a long or
                    // double.
                    if (index >= reused.size()) {
                        for (int o = 0; o < size; o++) {
                            reused.add(next + o);
                        }
                        next += size;
                    } else if (size > 1 && index + size > reused.size()) {
                        int local = reused.get(index);
                        int nextLocal = next++;
                        if (nextLocal == local + 1) {
                            reused.add(nextLocal);
                        } else {
                            reused.set(index, nextLocal);
                            reused.add(next++);
                        }
                    } else if (size > 1 && reused.get(index + 1) != reused.get(index) + 1
                            && shareNames.containsKey(reused.get(index) + 1)) {
                        return new Overlap(w.handler(), w.injector(), method, node, value,
                                shareNames.get(reused.get(index) + 1));
                    }
                    index += size;
                }
            }
            // After its stored values, a wrapper's sugar parameters take slots, once for each
            // injection instruction it hits.
            Type[] params = Type.getArgumentTypes(w.handler().desc);
            for (int n = 0; n < nodes.size(); n++) {
                for (int p = 0; p < params.length; p++) {
                    for (AnnotationNode sugar : Annotations.ofParameter(w.handler(), p)) {
                        if (sugar.desc.equals("Lcom/llamalad7/mixinextras/sugar/Share;")
                                && Annotations.value(sugar, "value") instanceof String name) {
                            String namespace = Annotations.value(sugar, "namespace") instanceof String given
                                    ? given : mixin.name.replace('/', '.');
                            // The same namespace:name key across wrappers gets a single slot; only
                            // the first allocation takes a slot and records the share name under
                            // it.
                            if (shared.putIfAbsent(namespace + ":" + name, next) == null) {
                                shareNames.put(next++, name);
                            }
                        } else if ((sugar.desc.equals("Lcom/llamalad7/mixinextras/sugar/Local;")
                                && params[p].getDescriptor().startsWith(SUGAR_REFS))
                                || sugar.desc.equals("Lcom/llamalad7/mixinextras/sugar/Cancellable;")) {
                            // Reference-typed @Local and @Cancellable parameters each take one
                            // slot per instruction, but these slots are not tracked as shares.
                            next++;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static List<AbstractInsnNode> nodes(AnnotationNode injector, MethodNode method,
                                                MixinPreflight.Context ctx) {
        List<AnnotationNode> slices = Annotations.list(Annotations.value(injector, "slice"));
        // The TreeSet keeps indexes ascending and drops duplicates when several @At pick the same
        // instruction, so nodes come out in code order.
        Set<Integer> indexes = new TreeSet<>();
        for (AnnotationNode at : Annotations.list(Annotations.value(injector, "at"))) {
            String point = InjectionPoints.pointOf(at);
            // Only INVOKE and FIELD points with a string target are modelled; any other @At makes
            // the whole injector unsupported.
            if (!point.equals("INVOKE") && !point.equals("FIELD")
                    || !(Annotations.value(at, "target") instanceof String raw)) {
                return null;
            }
            int ordinal = InjectionPoints.ordinalOf(at);
            int opcode = InjectionPoints.opcodeOf(at);
            AnnotationNode slice = InjectionPoints.sliceFor(at, slices);
            InjectionPoints.Range range = slice == null ? InjectionPoints.Range.ALL
                    : InjectionPoints.sliceRange(slice, method, ctx);
            List<Integer> picked = InjectionPoints.indexes(point, ctx.resolve(raw), ordinal, opcode,
                    range, method);
            // A null from InjectionPoints.indexes is treated as an unsupported selection.
            if (picked == null) {
                return null;
            }
            indexes.addAll(picked);
        }
        List<AbstractInsnNode> nodes = new ArrayList<>();
        for (int i : indexes) {
            nodes.add(method.instructions.get(i));
        }
        return nodes;
    }

    // The values a handler for this call or field access stores, in allocation order.
    private static Type[] storedValues(AbstractInsnNode node, ClassNode target) {
        if (node instanceof MethodInsnNode call) {
            Type[] args = Type.getArgumentTypes(call.desc);
            // Constructor and static calls store only their arguments, with no receiver; a virtual
            // call foo(IJ)V on a/B stores [La/B;, I, J].
            if (call.name.equals("<init>") || call.getOpcode() == Opcodes.INVOKESTATIC) {
                return args;
            }
            Type[] values = new Type[args.length + 1];
            // The receiver of an INVOKESPECIAL is typed as the target class rather than the call's
            // owner.
            values[0] = Type.getObjectType(call.getOpcode() == Opcodes.INVOKESPECIAL
                    ? target.name : call.owner);
            System.arraycopy(args, 0, values, 1, args.length);
            return values;
        }
        if (node instanceof FieldInsnNode field) {
            Type owner = Type.getObjectType(field.owner);
            Type type = Type.getType(field.desc);
            // GETSTATIC stores nothing, PUTSTATIC stores the value, GETFIELD stores the receiver,
            // and PUTFIELD (the default) stores the receiver then the value.
            return switch (field.getOpcode()) {
                case Opcodes.GETSTATIC -> new Type[0];
                case Opcodes.PUTSTATIC -> new Type[]{type};
                case Opcodes.GETFIELD -> new Type[]{owner};
                default -> new Type[]{owner, type};
            };
        }
        // Any other instruction kind returns null, which abandons the simulation.
        return null;
    }

    /**
     * Builds message text, with owners in dotted form.
     */
    static String describe(AbstractInsnNode node) {
        if (node instanceof MethodInsnNode call) {
            return "the call to " + call.owner.replace('/', '.') + "." + call.name + call.desc;
        }
        if (node instanceof FieldInsnNode field) {
            return "the access to " + field.owner.replace('/', '.') + "." + field.name;
        }
        return "an instruction";
    }
}

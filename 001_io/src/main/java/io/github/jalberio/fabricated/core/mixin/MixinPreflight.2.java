/*
 * Checks mixin classes ahead of time for injectors that depend on one another, so that when one
 * injector can't apply, the injectors that rely on it are reported as left out too. The static
 * helpers read a mixin's ClassNode for its own fields and methods, its stateless or independent
 * injectors, its @Share keys and its static ThreadLocal use, and leaveOutSharers spreads left-out
 * findings within one mixin. Namespaced @Share keys can link injectors across mixins. For that
 * reason the instance keeps every Sharer it is given and, on each call to
 * leaveOutNamespacedSharers, spreads gone injectors over all of them with goWith. Reads and writes
 * of a shared local are told apart by simulating the handler's stack with ASM's AnalyzerAdapter
 * and a unique marker object.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.bytecode.InstalledClasses;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.objectweb.asm.Handle;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class MixinPreflight extends PreflightPart {

    // --- what a mixin's injectors share -------------------------------------------------------

    /** Does this mixin declare non-synthetic fields that are not @Shadow? */
    static boolean addsFields(ClassNode mixin) {
        // Synthetic fields and fields carrying @Shadow don't count; the first other field returns
        // true, so an empty field list gives false.
        for (FieldNode f : mixin.fields) if ((f.access & org.objectweb.asm.Opcodes.ACC_SYNTHETIC) == 0
            && Annotations.find(f, "Lorg/spongepowered/asm/mixin/Shadow;") == null) return true;
        return false;
    }

    /** The methods of this mixin that use none of its own state. A method without a body
     *  is never counted as stateless. */
    static Set<String> statelessHandlers(ClassNode mixin) {
        // A null mixin gives an empty immutable set.
        if (mixin == null) return Set.of();
        // the mixin's own (non-@Shadow) fields and methods
        Set<String> own = new HashSet<>();
        // Own state is every member without @Shadow, keyed as name:desc for fields and name plus
        // desc for methods, matching how the instructions below look them up; shadowed target
        // members don't count.
        for (FieldNode f : mixin.fields)
            if (Annotations.find(f, "Lorg/spongepowered/asm/mixin/Shadow;") == null) own.add(f.name + ":" + f.desc);
        for (MethodNode m : mixin.methods)
            if (Annotations.find(m, "Lorg/spongepowered/asm/mixin/Shadow;") == null) own.add(m.name + m.desc);
        Set<String> stateless = new HashSet<>();
        for (MethodNode m : mixin.methods) {
            // Methods with no body are skipped here, so they never enter the result.
            if (m.instructions == null || m.instructions.size() == 0) continue;
            boolean usesOwn = false;
            for (var insn : m.instructions) {
                // A method uses own state when it touches an own field or calls an own method on
                // the mixin itself, a call to itself included, or when an invokedynamic names any
                // handle owned by the mixin, such as a lambda body; the first hit ends the scan.
                if (insn instanceof FieldInsnNode f && f.owner.equals(mixin.name)
                    && own.contains(f.name + ":" + f.desc))
                    usesOwn = true;
                else if (insn instanceof MethodInsnNode c && c.owner.equals(mixin.name)
                    && own.contains(c.name + c.desc))
                    usesOwn = true;
                else if (insn instanceof InvokeDynamicInsnNode id && List.of(id.bsmArgs).stream().anyMatch(
                    a -> a instanceof Handle h && h.getOwner().equals(mixin.name)))
                    usesOwn = true;
                if (usesOwn) break;
            }
            // Every method with a body is checked, injector or not.
            if (!usesOwn) stateless.add(m.name + m.desc);
        }
        return stateless;
    }

    /**
     * The injectors of this mixin whose own fields, reached directly or through own methods,
     * are used by no other injector of the same mixin.
     */
    static Set<String> independentHandlers(ClassNode mixin) {
        if (mixin == null) return Set.of();
        Set<String> ownFields = new HashSet<>();
        for (FieldNode f : mixin.fields)
            if (Annotations.find(f, "Lorg/spongepowered/asm/mixin/Shadow;") == null) ownFields.add(f.name + ":" + f.desc);
        Map<String, MethodNode> ownMethods = new HashMap<>();
        for (MethodNode m : mixin.methods)
            if (Annotations.find(m, "Lorg/spongepowered/asm/mixin/Shadow;") == null) ownMethods.put(m.name + m.desc, m);
        Map<MethodNode, Set<String>> used = new LinkedHashMap<>();
        // Only methods carrying an injector annotation are collected, each with the own fields
        // that fieldsUsed reports for it, starting from a fresh visited set; LinkedHashMap keeps
        // the mixin's method order.
        for (MethodNode m : mixin.methods)
            if (Annotations.all(m).stream().anyMatch(a -> PreflightAsm.isInjector(a.desc)))
                used.put(m, fieldsUsed(mixin, m, ownFields, ownMethods, new HashSet<>()));
        Set<String> independent = new HashSet<>();
        used.forEach((h, fields) -> {
            // Bodyless injectors still take part in the comparison below, but they are never
            // reported themselves.
            if (h.instructions == null || h.instructions.size() == 0) return;
            if (used.entrySet().stream().noneMatch(o -> o.getKey() != h
                && !Collections.disjoint(fields, o.getValue())))
                independent.add(h.name + h.desc);
        });
        return independent;
    }

    /**
     * The @Share keys ("namespace:name", an empty namespace when none is given) that each
     * method of this mixin declares on its parameters, by method name and descriptor.
     */
    static Map<String, Set<String>> shares(ClassNode mixin) {
        // Sorted maps and sets keep the output order stable from run to run.
        Map<String, Set<String>> out = new TreeMap<>();
        if (mixin == null) return out;
        for (MethodNode m : mixin.methods) {
            Set<String> keys = new TreeSet<>();
            // Parameter annotations are read for each index of the descriptor's argument types.
            // Only a @Share whose value is a String counts, so @Share("n") becomes ":n" and
            // @Share(value = "n", namespace = "x") becomes "x:n".
            for (int i = 0; i < org.objectweb.asm.Type.getArgumentTypes(m.desc).length; i++)
                for (var a : Annotations.ofParameter(m, i)) {
                    if (!a.desc.equals("Lcom/llamalad7/mixinextras/sugar/Share;"))
                        continue;
                    if (Annotations.value(a, "value") instanceof String n) keys.add(
                        (Annotations.value(a, "namespace") instanceof String ns ? ns : "") + ":" + n);
                }
            // Methods without keys are left out of the map rather than mapped to an empty set.
            if (!keys.isEmpty()) out.put(m.name + m.desc, keys);
        }
        return out;
    }

    /**
     * Leave out, within one mixin, every injector that shares a @Share key with an injector
     * left out by the findings added from {@code from} on.
     */
    static void leaveOutSharers(List<PreflightFinding> out, int from, String configName, String mixinDotted,
                                Map<String, Set<String>> shares) {
        // With fewer than two methods holding keys, a left-out injector has nothing to share with.
        if (shares.size() < 2) return;
        Set<String> leftOut = new LinkedHashSet<>();
        // Only findings from index from on, of severity LEFT_OUT and for this mixin, seed the
        // search. This loop ends before anything is added to out, which would otherwise invalidate
        // the subList view.
        for (PreflightFinding f : out.subList(from, out.size()))
            if (f.severity() == PreflightFinding.Severity.LEFT_OUT && mixinDotted.equals(f.mixin())) {
                // A left-out finding for this mixin that names no handler ends the method without
                // adding findings.
                if (f.handler() == null) return;
                leftOut.add(f.handler());
            }
        ArrayDeque<String> queue = new ArrayDeque<>(leftOut);
        // Breadth-first walk: each injector reached through any common key, whether read or set,
        // is marked, queued so its own keys are followed as well, and reported only once, because
        // leftOut is checked first.
        while (!queue.isEmpty()) {
            String with = queue.pop();
            Set<String> keys = shares.get(with);
            if (keys == null) continue;
            shares.forEach((other, theirs) -> {
                if (leftOut.contains(other) || Collections.disjoint(keys, theirs)) return;
                leftOut.add(other);
                queue.add(other);
                // Reported names drop the namespace, so "x:n" shows as n.
                List<String> names = theirs.stream().filter(keys::contains)
                    .map(k -> k.substring(k.indexOf(':') + 1)).toList();
                out.add(new PreflightFinding(PreflightFinding.Severity.LEFT_OUT, configName, mixinDotted,
                    "The injector of " + other + " goes with that of " + with
                        + ", which can't apply: they share the " + (names.size() == 1 ? "local " : "locals ")
                        + String.join(", ", names) + " (@Share), which it would read without the other's value",
                    "", other));
            });
        }
    }

    private record Sharer(String config, String mixin, String handler, List<String> targets,
                          List<MemberRef> methods, Map<String, Use> keys) {
        // Two sharers meet unless their target classes or their target methods are known to differ.
        boolean meets(Sharer o) {
            // Known target lists with no class in common mean the two injectors never run in the
            // same class.
            if (!targets.isEmpty() && !o.targets.isEmpty() && Collections.disjoint(targets, o.targets))
                return false;
            // When both sides list injection points, any pair that could be the same method meets:
            // a fuzzy ref, a missing name, or equal names whose descriptors are equal or unknown.
            // So foo()V and foo(I)V don't meet, while foo with no descriptor meets both.
            if (!methods.isEmpty() && !o.methods.isEmpty()) {
                for (MemberRef a : methods)
                    for (MemberRef b : o.methods)
                        if (a.fuzzy() || b.fuzzy() || a.name() == null || b.name() == null|| (a.name().equals(b.name())
                        && (a.desc() == null || b.desc() == null || a.desc().equals(b.desc())))) return true;
                return false;
            }
            // An empty list on either side means nothing is known, so the two meet.
            return true;
        }
    }

    /**
     * Every sharer handed to leaveOutNamespacedSharers, kept across calls so that later mixins can
     * link to earlier ones.
     */
    private final List<Sharer> sharers = new ArrayList<>();
    /**
     * How a handler uses one shared local: it reads through get, sets through set, or does both.
     */
    private record Use(boolean reads, boolean sets) {
        /**
         * Returned wherever the analysis gives up, so the key can both cause a leave-out and
         * suffer one.
         */
        static final Use BOTH = new Use(true, true);
        Use or(Use o) { return new Use(reads || o.reads, sets || o.sets); }
    }

    /**
     * Sharers already counted as gone; goWith never queues or reports one of these again.
     */
    private final Set<Sharer> goneSharers = new HashSet<>();
    /**
     * Sharers passed in as skipped, which changes the wording of the findings that follow from
     * them.
     */
    private final Set<Sharer> skippedSharers = new HashSet<>();
    /**
     * Handler keys that count as gone besides the ones named by left-out findings.
     */
    private final Set<String> leftOutHandlers = new HashSet<>();

    /**
     * The injectors of this mixin that declare @Share parameters, with the mixin's targets,
     * the methods they inject into and how each key is used.
     */
    private List<Sharer> sharers(String configName, String internal, ClassNode node, Refmap refmap) {
        var shares = shares(node);
        // No @Share at all, or only keys without a namespace: nothing to track here.
        if (shares.values().stream().allMatch(k -> k.stream().allMatch(s -> s.startsWith(":"))))
            return List.of();
        // Bodies come from a new read of the class without stack map frames; if that read yields
        // null, every key counts as both.
        ClassNode code = modClasses.readNode(internal, org.objectweb.asm.ClassReader.SKIP_FRAMES);
        List<String> targets = InstalledClasses.mixinTargets(node);
        List<Sharer> found = new ArrayList<>();
        for (MethodNode h : node.methods) {
            if (!shares.containsKey(h.name + h.desc)) continue;
            List<MemberRef> methods = new ArrayList<>();
            for (var ann : Annotations.all(h)) {
                if (!PreflightAsm.isInjector(ann.desc)) continue;
                // The method value may be a single string or a list. Each string is resolved
                // through the refmap and parsed, and anything else becomes a fuzzy ref that meets
                // every method.
                Object method = Annotations.value(ann, "method");
                for (Object m : method instanceof List<?> ml ? ml
                    : method == null ? List.of() : List.of(method))
                    methods.add(m instanceof String s
                        ? MemberRef.parse(refmap.resolve(internal, s)) : new MemberRef(null, null, null, true));
                // A non-empty target list also adds a fuzzy ref, so such an injector can meet any
                // method.
                if (Annotations.value(ann, "target") instanceof List<?> dl && !dl.isEmpty())
                    methods.add(new MemberRef(null, null, null, true));
            }
            // The handler's body tells reads of each shared local from writes; without one,
            // every key counts as both.
            MethodNode body = code == null ? null : PreflightAsm.declared(code, h.name, h.desc);
            Map<String, Use> keys = new TreeMap<>();
            org.objectweb.asm.Type[] params = org.objectweb.asm.Type.getArgumentTypes(h.desc);
            // Local slots start at 0 for a static handler and at 1 otherwise, and long or double
            // parameters take two slots. For an instance handler taking an int, a long and then
            // the Local, the Local is in slot 1 + 1 + 2 = 4.
            int slot = (h.access & org.objectweb.asm.Opcodes.ACC_STATIC) != 0 ? 0 : 1;
            for (int i = 0; i < params.length; i++) {
                for (var ann : Annotations.ofParameter(h, i)) {
                    if (ann.desc.equals("Lcom/llamalad7/mixinextras/sugar/Share;"))
                    if (Annotations.value(ann, "value") instanceof String n) {
                        String key = (Annotations.value(ann, "namespace") instanceof String ns ? ns : "")
                            + ":" + n;
                        // A key declared on more than one parameter merges the uses, so a read on
                        // one parameter and a set on another give both.
                        keys.merge(key, use(body, slot), Use::or);
                    }
                }
                slot += params[i].getSize();
            }
            found.add(new Sharer(configName, internal.replace('/', '.'), h.name + h.desc,
                targets, methods, keys));
        }
        return found;
    }

    // How the handler uses the local in the given slot, over every load of it. Anything the
    // analysis can't follow gives the safe answer (both).
    private static Use use(MethodNode body, int slot) {
        // Without a body, every key counts as both.
        if (body == null || body.instructions == null || body.instructions.size() == 0)
            return Use.BOTH;
        Use all = new Use(false, false);
        // Every instruction on the slot must be an ALOAD whose value useOf can follow; a store
        // into the slot, or a load that can't be traced, returns both at once. A slot never loaded
        // reads and sets nothing.
        for (var insn : body.instructions) if (insn instanceof VarInsnNode v && v.var == slot) {
            Use u = v.getOpcode() == org.objectweb.asm.Opcodes.ALOAD ? useOf(body, v) : null;
            if (u == null) return Use.BOTH;
            all = all.or(u);
        }
        return all;
    }

    // Whether the loaded Local reference is read (get) or set (set) before it is dropped;
    // null when it goes somewhere the analysis can't follow.
    private static Use useOf(MethodNode body, VarInsnNode load) {
        // A new Object serves as a marker: checking identity then shows where the loaded Local
        // travels through dups, stores and loads in the simulated frame.
        Object value = new Object();
        // The adapter is built for a static method with no arguments, so its starting frame is
        // empty; the real state before the load is unknown.
        org.objectweb.asm.commons.AnalyzerAdapter flow = new org.objectweb.asm.commons.AnalyzerAdapter(
            "", org.objectweb.asm.Opcodes.ACC_STATIC, body.name, "()V", null);
        // Placeholders stand for the unknown locals and stack before the load, so later
        // instructions can pop values pushed earlier without running off the simulated stack. The
        // marker is then pushed as the loaded value.
        for (int i = 0; i < body.maxLocals; i++)
            flow.locals.add(org.objectweb.asm.Opcodes.TOP);
        for (int i = 0; i < body.maxStack; i++)
            flow.stack.add(org.objectweb.asm.Opcodes.TOP);
        flow.stack.add(value);
        boolean reads = false, sets = false;
        try { for (var insn = load.getNext(); insn != null; insn = insn.getNext()) {
            // A frame would make the adapter replace its locals and stack with the frame's types,
            // and the marker would be lost.
            if (insn instanceof org.objectweb.asm.tree.FrameNode) continue;
            int before = held(flow, value);
            int op = insn.getOpcode();
            boolean own = false;
            // A get or set on a MixinExtras Local is caught before the adapter runs it, while its
            // receiver is still on the stack.
            if (insn instanceof MethodInsnNode call && localRef(call.owner)
                && (call.name.equals("get") || call.name.equals("set"))) {
                // getArgumentsAndReturnSizes packs the argument size, plus one for the receiver,
                // above two low bits, so the shift gives the number of stack entries the call
                // takes. For set(Ljava/lang/Object;)V that is 2, so the receiver sits two entries
                // below the top.
                int args = org.objectweb.asm.Type.getArgumentsAndReturnSizes(call.desc) >> 2;
                int recv = flow.stack.size() - args;
                if (recv >= 0 && flow.stack.get(recv) == value) {
                    // If the marker is also an argument of the call, the Local escapes into it and
                    // the trace gives up.
                    if (flow.stack.subList(recv + 1, flow.stack.size()).contains(value)) return null;
                    own = true;
                    reads |= call.name.equals("get");
                    sets |= call.name.equals("set");
                }
            }
            insn.accept(flow);
            // Besides get/set, only a pop, a null check or a reference comparison may drop the value.
            int after = flow.stack == null ? 0 : held(flow, value);
            // Any other drop means the value went somewhere untracked. This includes a return, a
            // throw, or a jump that ends the block and empties the simulated stack.
            if (after < before && !own && op != org.objectweb.asm.Opcodes.POP
                && op != org.objectweb.asm.Opcodes.POP2
                && op != org.objectweb.asm.Opcodes.IFNULL
                && op != org.objectweb.asm.Opcodes.IFNONNULL
                && op != org.objectweb.asm.Opcodes.IF_ACMPEQ
                && op != org.objectweb.asm.Opcodes.IF_ACMPNE) return null;
            // Once no copy is left, the uses seen so far are the answer.
            if (after == 0) return new Use(reads, sets);
            if (flow.stack == null) return null;
        }} catch (RuntimeException analysisFailed) { return null; }
        // Reaching the end of the method with a copy still held gives null, as does any exception
        // from the adapter above.
        return null;
    }

    /**
     * Counts copies of the marker by identity in both the stack and the locals.
     */
    private static int held(org.objectweb.asm.commons.AnalyzerAdapter flow, Object value) {
        int n = 0;
        for (Object s : flow.stack) if (s == value) n++;
        for (Object l : flow.locals) if (l == value) n++;
        return n;
    }

    // MixinExtras' Local reference types.
    private static boolean localRef(String owner) {
        // Any owner whose internal name begins with this prefix counts.
        return owner.startsWith("com/llamalad7/mixinextras/sugar/ref/Local");
    }

    /**
     * Records the given sharers and leaves out, across mixins, the injectors that read a
     * namespaced @Share key set by an injector that is left out or skipped.
     */
    void leaveOutNamespacedSharers(List<PreflightFinding> out, List<Sharer> checked,
                                 List<Sharer> skipped) {
        // Sharers accumulate across calls, so links can form between mixins checked at different
        // times.
        sharers.addAll(checked);
        sharers.addAll(skipped);
        skippedSharers.addAll(skipped);
        // Without any namespaced key nothing can reach another mixin.
        if (sharers.stream().noneMatch(s -> s.keys().keySet().stream()
            .anyMatch(k -> !k.startsWith(":")))) {
            goneSharers.addAll(skipped);
            return;
        }
        // Gone handlers are keyed through handlerKey from every LEFT_OUT finding that names a
        // mixin, in addition to leftOutHandlers.
        Set<String> gone = new HashSet<>(leftOutHandlers);
        for (var f : out) if (f.severity() == PreflightFinding.Severity.LEFT_OUT
            && f.mixin() != null) gone.add(handlerKey(f.mixin(), f.handler()));
        // Checked sharers that leftOut finds in that set become gone, and so do all skipped
        // sharers.
        for (Sharer s : checked) if (leftOut(gone, s.mixin(), s.handler())) goneSharers.add(s);
        goneSharers.addAll(skipped);
        // The walk starts from every gone sharer, including those from earlier calls, so new
        // sharers can be reached from old ones; the goneSharers check in goWith keeps earlier
        // findings from repeating.
        goWith(out, goneSharers);
    }

    /** Follow the shares out from gone injectors until no more go, reporting each one that goes. */
    private void goWith(List<PreflightFinding> out, Collection<Sharer> from) {
        // Breadth-first: each gone sharer is compared with every recorded sharer that is not yet
        // gone.
        ArrayDeque<Sharer> queue = new ArrayDeque<>(from);
        while (!queue.isEmpty()) {
            Sharer g = queue.pop();
            for (Sharer s : sharers) {
                if (goneSharers.contains(s)) continue;
                boolean sameMixin = s.mixin().equals(g.mixin());
                // Keys the gone injector sets and this one reads; across mixins only
                // namespaced keys count.
                List<String> shared = g.keys().entrySet().stream()
                    .filter(e -> e.getValue().sets() && (sameMixin || !e.getKey().startsWith(":")))
                    .map(Map.Entry::getKey)
                    .filter(k -> s.keys().containsKey(k) && s.keys().get(k).reads()).toList();
                // Even with a key in common, injectors whose targets or injection points can't
                // meet stay in.
                if (shared.isEmpty() || !g.meets(s)) continue;
                goneSharers.add(s);
                queue.add(s);
                // Key names show without their namespace, which is appended when present: "x:n"
                // becomes "n (namespace x)" and ":n" stays "n".
                List<String> keys = shared.stream().map(k -> k.substring(k.indexOf(':') + 1)
                    + (k.startsWith(":") ? "" : " (namespace " + k.substring(0, k.indexOf(':')) + ")"))
                    .toList();
                // The other mixin's name is prefixed only across mixins, and the reason reads "is
                // left out" for a skipped source and "can't apply" otherwise.
                out.add(new PreflightFinding(PreflightFinding.Severity.LEFT_OUT, s.config(), s.mixin(),
                    "The injector of " + s.handler() + " goes with that of "
                        + (sameMixin ? "" : g.mixin() + ".") + g.handler() + ", which "
                        + (skippedSharers.contains(g) ? "is left out" : "can't apply")
                        + ": they share the " + (keys.size() == 1 ? "local " : "locals ")
                        + String.join(", ", keys) + " (@Share), which it would read without the other's value",
                    "", s.handler()));
            }
        }
    }

    /** The static ThreadLocal fields of mod classes that more than one injector of this mixin
     *  uses and at least one of them sets, by injector. */
    Map<String, Set<String>> threadLocalShares(ClassNode mixin,
                                          Map<String, Optional<ClassNode>> modClassCache) {
        // Sorted maps keep the reported fields and injectors in a stable order.
        Map<String, Set<String>> shares = new TreeMap<>();
        if (mixin == null) return shares;
        Map<String, MethodNode> own = new HashMap<>();
        // All methods, @Shadow ones included, are keyed by name plus descriptor so that calls to
        // them can be followed.
        for (MethodNode m : mixin.methods) own.put(m.name + m.desc, m);
        Map<String, Map<String, Boolean>> uses = new TreeMap<>();
        for (MethodNode m : mixin.methods) {
            // injectors only
            if (Annotations.all(m).stream().noneMatch(a -> PreflightAsm.isInjector(a.desc)))
                continue;
            Map<String, Boolean> found = new TreeMap<>();
            // Each injector gets a new seen set, so a helper used by two injectors is scanned for
            // each of them.
            threadLocalsUsed(mixin.name, own, m, 0, found, new HashSet<>(), modClassCache);
            if (!found.isEmpty()) uses.put(m.name + m.desc, found);
        }
        // Only flag a field at least two injectors use and at least one stores to.
        Map<String, Integer> users = new HashMap<>();
        Set<String> stored = new HashSet<>();
        // users counts how many injectors touch each field; stored collects the fields that any
        // injector stores to.
        uses.values().forEach(f -> f.forEach((name, store) -> {
            users.merge(name, 1, Integer::sum);
            if (store) stored.add(name);
        }));
        uses.forEach((h, f) -> {
            Set<String> keys = new TreeSet<>(f.keySet());
            // A field stays for an injector only if another injector also uses it and some
            // injector stores to it. If A calls set on Foo.TL and B only reads it, both keep
            // Foo.TL; if only A used it, neither would.
            keys.removeIf(k -> users.get(k) < 2 || !stored.contains(k));
            if (!keys.isEmpty()) shares.put(h, keys);
        });
        return shares;
    }

    /** The static ThreadLocal fields of mod classes this method uses, and whether it stores to
     *  them, following calls to the mixin's own methods and lambdas and, up to two levels deep,
     *  static calls into mod classes. {@code seen} guards against cycles. */
    private void threadLocalsUsed(String mixin, Map<String, MethodNode> own, MethodNode m,
                                  int hop, Map<String, Boolean> found,
                                  Set<MethodNode> seen,
                                  Map<String, Optional<ClassNode>> modClassCache) {
        // seen is shared by the whole walk for one injector, so each method is scanned at most
        // once, even through recursion or repeated calls.
        if (!seen.add(m) || m.instructions == null) return;
        for (var insn : m.instructions) {
            // A static field counts when its owner isn't the mixin, its declared type is a
            // ThreadLocal and modClass yields a node for the owner. A PUTSTATIC, or a set or
            // remove on the value read, marks a store, and logicalOr keeps the store once any use
            // stores.
            if (insn instanceof FieldInsnNode f
                && (f.getOpcode() == org.objectweb.asm.Opcodes.GETSTATIC
                    || f.getOpcode() == org.objectweb.asm.Opcodes.PUTSTATIC)
                && !f.owner.equals(mixin)
                && threadLocal(org.objectweb.asm.Type.getType(f.desc), modClassCache)
                // only fields of classes read as mod classes
                && modClass(f.owner, modClassCache) != null)
                found.merge(f.owner.replace('/', '.') + "." + f.name,
                    f.getOpcode() == org.objectweb.asm.Opcodes.PUTSTATIC
                        || setsValue(m, f), Boolean::logicalOr);
            else if (insn instanceof MethodInsnNode c && c.owner.equals(mixin))
            {
                // Calls to the mixin's own methods are followed at the same depth. This branch
                // comes before the static one, so such calls never use up a hop.
                var callee = own.get(c.name + c.desc);
                if (callee != null) threadLocalsUsed(mixin, own, callee, hop, found, seen, modClassCache);
            }
            else if (insn instanceof MethodInsnNode c && c.getOpcode()
                == org.objectweb.asm.Opcodes.INVOKESTATIC && hop < 2) {
                // Other static calls are followed one hop deeper, only into methods that modClass
                // can supply and that the class declares; at hop 2 they stop, which allows two
                // levels.
                ClassNode owner = modClass(c.owner, modClassCache);
                var callee = owner == null ? null
                    : PreflightAsm.declared(owner, c.name, c.desc);
                if (callee == null) continue;
                threadLocalsUsed(mixin, own, callee, hop + 1, found, seen, modClassCache);
            }
            else if (insn instanceof InvokeDynamicInsnNode id) for (Object a : id.bsmArgs) {
                // Lambdas and method references whose handle points into the mixin are followed
                // like direct calls.
                var callee = a instanceof Handle h && h.getOwner().equals(mixin) ?
                    own.get(h.getName() + h.getDesc()) : null;
                if (callee != null) threadLocalsUsed(mixin, own, callee, hop, found, seen, modClassCache);
            }
        }
    }

    // Whether set or remove is called on the ThreadLocal just read from the field, as far as
    // the value can be followed on the stack and in locals. Anything the analysis can't
    // follow counts as no.
    private static boolean setsValue(MethodNode m, FieldInsnNode read) {
        // Same marker technique as useOf, with the marker standing for the ThreadLocal that the
        // field read pushed.
        Object value = new Object();
        org.objectweb.asm.commons.AnalyzerAdapter flow = new org.objectweb.asm.commons.AnalyzerAdapter(
            "", org.objectweb.asm.Opcodes.ACC_STATIC, m.name, "()V", null);
        for (int i = 0; i < m.maxLocals; i++)
            flow.locals.add(org.objectweb.asm.Opcodes.TOP);
        for (int i = 0; i < m.maxStack; i++)
            flow.stack.add(org.objectweb.asm.Opcodes.TOP);
        flow.stack.add(value);
        try { for (var insn = read.getNext(); insn != null; insn = insn.getNext()) {
            if (insn instanceof org.objectweb.asm.tree.FrameNode) continue;
            // Any non-static call named set or remove, whatever its owner, counts when its
            // receiver is the marker, checked before the adapter pops it. For GETSTATIC followed
            // by INVOKEVIRTUAL remove()V the shift gives 1, so the receiver is the top entry.
            if (insn instanceof MethodInsnNode c && c.getOpcode()
                != org.objectweb.asm.Opcodes.INVOKESTATIC && (c.name.equals("set")
                || c.name.equals("remove"))) {
                int recv = flow.stack.size()
                    - (org.objectweb.asm.Type.getArgumentsAndReturnSizes(c.desc) >> 2);
                if (recv >= 0 && flow.stack.get(recv) == value)
                    return true;
            }
            insn.accept(flow);
            // The value is gone from the stack and the locals.
            if (flow.stack == null || (!flow.stack.contains(value)
                && !flow.locals.contains(value)))
                return false;
        }} catch (RuntimeException analysisFailed) {
            // Errors from the adapter count as no store.
            return false;
        }
        return false;
    }

    /** Whether the type is ThreadLocal or InheritableThreadLocal, or a mod class extending one
     *  within five superclasses. */
    private boolean threadLocal(org.objectweb.asm.Type type,
                                Map<String, Optional<ClassNode>> modClassCache) {
        // Arrays and primitives have no internal name here, so they never count.
        String name = type.getSort() == org.objectweb.asm.Type.OBJECT
            ? type.getInternalName() : null;
        // Walks up the superclass chain for at most five steps. For a mod class MyTL extending
        // java/lang/ThreadLocal, step 0 reads MyTL's node and step 1 matches.
        for (int depth = 0; name != null && depth < 5; depth++) {
            if (name.equals("java/lang/ThreadLocal")
                || name.equals("java/lang/InheritableThreadLocal"))
                return true;
            // Any other JDK class ends the walk with false, as does a class that modClass can't
            // supply.
            if (name.startsWith("java/")) return false;
            ClassNode node = modClass(name, modClassCache);
            name = node == null ? null : node.superName;
        }
        return false;
    }

}

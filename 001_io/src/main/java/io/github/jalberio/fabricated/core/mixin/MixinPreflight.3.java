/*
 * Checks mixin classes ahead of time and records PreflightFinding entries in a list that each
 * Context carries, choosing whether a problem fails, warns, or leaves out one handler or the whole
 * mixin. stateGroups and fieldsUsed trace which of the mixin's own fields each injector reaches
 * and group injectors that share them. The Context reporting methods choose severities from the
 * config's required flag, plugin and self-contained flags, and require values. The leaveOut
 * methods run after findings are added and scan them from a given index, adding LEFT_OUT findings
 * so that dependent handlers go together. checkMixin walks each target, reports missing or
 * unsupported ones, and passes resolved targets to checkMembers.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class MixinPreflight extends PreflightPart {
    private final Set<String> rejected = new HashSet<>();

    /** Reads a mod class once per cache; a class that can't be read is cached as absent too. */
    private ClassNode modClass(String name, Map<String, Optional<ClassNode>> modClassCache) {
        // Wrapping the result in Optional matters because computeIfAbsent stores nothing when the
        // mapping returns null; an empty Optional is stored instead, and orElse(null) still gives
        // callers a plain null.
        return modClassCache.computeIfAbsent(name, n -> Optional.ofNullable(modClasses.readNode(n, 4))).orElse(null);
    }

    /**
     * True only for a target owned by an installed mod that installed reports as a Fabric mod, and
     * only when the config does not require annotations on overwrites.
     */
    private boolean replacesAsOnFabric(ClassNode target, Context ctx) {
        return ctx.owner() != null && installed.isFabricMods(target.name) && !ctx.config().overwritesRequireAnnotations();
    }

    /**
     * Handlers are name+desc keys such as "tick()V", and fields are name:desc keys such as
     * "count:I"; stateGroups stores one instance under every handler it lists.
     */
    record StateGroup(Set<String> handlers, Set<String> fields) {
    }

    /**
     * Injectors of the mixin that share its own (non-shadow) fields, keyed by handler. A group is kept
     * only when none of its fields is reachable from non-private fields or from code other than the
     * injectors and the private helpers they call.
     */
    static Map<String, StateGroup> stateGroups(ClassNode mixin) {
        // An empty result means no handler is grouped, so Context.injector treats every handler as
        // outside any group.
        if (mixin == null) {
            return Map.of();
        }
        // A mixin with nested classes of its own is not grouped.
        for (InnerClassNode in : mixin.innerClasses) {
            // The scan below reads only mixin.methods, so code in these nested classes could touch
            // fields without being traced.
            if (in.name.startsWith(mixin.name + "$")) {
                return Map.of();
            }
        }
        // mine holds every non-@Shadow field; outside starts with the non-private ones, since code
        // in other classes may reach them.
        Set<String> mine = new HashSet<>();
        Set<String> outside = new HashSet<>();
        for (FieldNode f : mixin.fields) {
            if (Annotations.find(f, "Lorg/spongepowered/asm/mixin/Shadow;") != null) {
                continue;
            }
            mine.add(f.name + ":" + f.desc);
            if ((f.access & Opcodes.ACC_PRIVATE) == 0) {
                outside.add(f.name + ":" + f.desc);
            }
        }
        // Shadow methods are left out because they stand for target members, not this mixin's
        // code.
        Map<String, MethodNode> ownMethods = new HashMap<>();
        for (MethodNode mn : mixin.methods) {
            if (Annotations.find(mn, "Lorg/spongepowered/asm/mixin/Shadow;") == null) {
                ownMethods.put(mn.name + mn.desc, mn);
            }
        }
        // Own methods called from other own methods, directly or through a method handle.
        Set<String> called = new HashSet<>();
        for (MethodNode caller : ownMethods.values()) {
            if (caller.instructions == null) {
                continue;
            }
            for (AbstractInsnNode insn : caller.instructions) {
                // Self-calls are excluded, so a private method that only recurses is not mistaken
                // for a helper of other code.
                if (insn instanceof MethodInsnNode mi && mi.owner.equals(mixin.name)
                        && !(mi.name + mi.desc).equals(caller.name + caller.desc)) {
                    called.add(mi.name + mi.desc);
                } else if (insn instanceof InvokeDynamicInsnNode indy) {
                    // Lambdas and method references compile to invokedynamic with a Handle among
                    // the bootstrap arguments, so a private lambda body counts as called from its
                    // enclosing method.
                    for (Object arg : indy.bsmArgs) {
                        if (arg instanceof Handle h && h.getOwner().equals(mixin.name)) {
                            called.add(h.getName() + h.getDesc());
                        }
                    }
                }
            }
        }
        // LinkedHashMap keeps method order, so grouping below starts from handlers in a fixed
        // order.
        Map<String, Set<String>> used = new LinkedHashMap<>();
        for (MethodNode mn : mixin.methods) {
            String key = mn.name + mn.desc;
            // Constructors and static initializers are skipped, so field initializers count
            // neither as injector use nor as outside use.
            if (!ownMethods.containsKey(key) || mn.name.equals("<init>") || mn.name.equals("<clinit>")) {
                continue;
            }
            boolean isInjector = Annotations.all(mn).stream().anyMatch(a -> PreflightAsm.isInjector(a.desc));
            if (isInjector) {
                // A handler without a body can't be traced.
                if (mn.instructions == null || mn.instructions.size() == 0) {
                    // One bodiless injector empties the result for the whole mixin, not just for
                    // that handler.
                    return Map.of();
                }
                // Each trace gets a fresh seen set, so a helper shared by two injectors adds its
                // fields to both.
                used.put(key, fieldsUsed(mixin, mn, mine, ownMethods, new HashSet<>()));
            } else {
                // Private helpers called from own code count with their callers, not as outside code.
                boolean helperOnly = (mn.access & Opcodes.ACC_PRIVATE) != 0
                        && called.contains(key)
                        && Annotations.find(mn, "Lorg/spongepowered/asm/mixin/Overwrite;") == null
                        && Annotations.find(mn, "Lorg/spongepowered/asm/mixin/Intrinsic;") == null;
                // A public method, an @Overwrite or @Intrinsic, or a private method no own code
                // calls adds every field it reaches to outside, which later drops any group using
                // one of them.
                if (!helperOnly) {
                    outside.addAll(fieldsUsed(mixin, mn, mine, ownMethods, new HashSet<>()));
                }
            }
        }
        Map<String, StateGroup> groups = new HashMap<>();
        Set<String> covered = new HashSet<>();
        // Groups are connected sets of handlers whose field sets overlap. Example: A uses {x}, B
        // uses {x,y}, C uses {y}, D uses {z}; starting at A gives handlers {A,B,C} with fields
        // {x,y}, and D forms its own group with {z}.
        for (String start : used.keySet()) {
            if (covered.contains(start)) {
                continue;
            }
            // TreeSet keeps handlers and fields sorted, so messages built from them list names in
            // a fixed order.
            Set<String> group = new TreeSet<>();
            Set<String> fields = new TreeSet<>();
            ArrayDeque<String> queue = new ArrayDeque<>(List.of(start));
            while (!queue.isEmpty()) {
                String h = queue.pop();
                // A handler can be queued several times before it is popped; the failed add skips
                // the repeats.
                if (!group.add(h)) {
                    continue;
                }
                fields.addAll(used.get(h));
                used.forEach((other, of) -> {
                    // A handler that uses no fields links to nothing and becomes a group of one
                    // with no fields, which is disjoint from outside and so is kept.
                    if (!group.contains(other) && !Collections.disjoint(of, used.get(h))) {
                        queue.push(other);
                    }
                });
            }
            // Members of a dropped group are covered too, so they get no entry rather than being
            // grouped again later.
            covered.addAll(group);
            if (Collections.disjoint(fields, outside)) {
                StateGroup sg = new StateGroup(Collections.unmodifiableSet(group), Collections.unmodifiableSet(fields));
                for (String h : group) {
                    groups.put(h, sg);
                }
            }
        }
        return groups;
    }

    /** Own fields reached from the method, through own methods and method handles (recursively). */
    private static Set<String> fieldsUsed(ClassNode mixin, MethodNode mn, Set<String> mine,
                                          Map<String, MethodNode> own, Set<MethodNode> seen) {
        Set<String> out = new HashSet<>();
        // seen is shared through the recursion, so mutual calls end and a method reached twice in
        // one trace counts once; methods without instructions contribute nothing.
        if (!seen.add(mn) || mn.instructions == null) {
            return out;
        }
        for (AbstractInsnNode insn : mn.instructions) {
            // Only fields owned by this class and listed in mine count, so shadow fields and
            // fields of other classes are ignored.
            if (insn instanceof FieldInsnNode fi && fi.owner.equals(mixin.name)
                    && mine.contains(fi.name + ":" + fi.desc)) {
                out.add(fi.name + ":" + fi.desc);
            } else if (insn instanceof MethodInsnNode mi && mi.owner.equals(mixin.name)
                    && own.get(mi.name + mi.desc) != null) {
                out.addAll(fieldsUsed(mixin, own.get(mi.name + mi.desc), mine, own, seen));
            } else if (insn instanceof InvokeDynamicInsnNode indy) {
                for (Object arg : indy.bsmArgs) {
                    if (arg instanceof Handle h && h.getOwner().equals(mixin.name)) {
                        // A Handle can name a field as well as a method, so its name:desc is
                        // checked against mine before it is looked up as a method.
                        if (mine.contains(h.getName() + ":" + h.getDesc())) {
                            out.add(h.getName() + ":" + h.getDesc());
                        }
                        MethodNode lm = own.get(h.getName() + h.getDesc());
                        if (lm != null) {
                            out.addAll(fieldsUsed(mixin, lm, mine, own, seen));
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * out and rejected are shared mutable collections; every reporting method appends to out, and
     * the leaveOut methods find their findings by index in it.
     */
    record Context(String configName, String mixinDotted, MixinConfigFile config, Refmap refmap,
                   boolean hasPlugin, boolean selfContained,
                   boolean addsFields, Map<String, StateGroup> stateGroups, Set<String> stateless,
                   List<PreflightFinding> out, String owner, String loader, Set<String> rejected) {

        String resolve(String selector) {
            // The refmap is keyed by the internal, slash-separated name of the mixin class.
            return refmap.resolve(mixinDotted.replace('.', '/'), selector);
        }

        Context withOwner(String updated) {
            // Only owner changes; the copy keeps the same out list and rejected set, so its
            // findings land with the others.
            return new Context(configName, mixinDotted, config, refmap, hasPlugin, selfContained, addsFields,
                    stateGroups, stateless, out, updated, loader, rejected);
        }

        /** What may have changed the target, capitalized when it starts the sentence. */
        String changer(boolean sentenceStart) {
            // With owner "examplemod" and sentenceStart true this gives "This version of
            // examplemod"; with no owner it names the loader.
            return owner == null ? loader + " or this Minecraft version"
                    : (sentenceStart ? "This" : "this") + " version of " + owner;
        }

        String platform() {
            return owner == null ? loader : owner;
        }

        void classLevel(String message, String suggestion) {
            // An optional mixin only warns; a required one gets fatal(), which is LEFT_OUT when a
            // plugin or the mod itself covers it and FAIL otherwise.
            PreflightFinding.Severity severity = !config.required()
                    ? PreflightFinding.Severity.WARN : fatal();
            out.add(new PreflightFinding(severity, configName, mixinDotted, message, suggestion));
            // An optional mixin that can't apply is rejected as a whole.
            if (!config.required()) {
                rejected.add(mixinDotted);
            }
        }

        void accessorMember(MethodNode mn, String message, String suggestion) {
            String handler = mn.name + mn.desc;
            // Unlike fatal(), this ignores selfContained: a required config without a plugin
            // always fails here.
            boolean forceWhole = config.required() && !hasPlugin;
            out.add(new PreflightFinding(forceWhole ? PreflightFinding.Severity.FAIL : PreflightFinding.Severity.LEFT_OUT,
                    configName, mixinDotted, message, suggestion, handler));
        }

        void essential(String message, String suggestion) {
            // Always FAIL, whatever the plugin or self-contained flags say.
            out.add(new PreflightFinding(PreflightFinding.Severity.FAIL, configName, mixinDotted, message, suggestion));
        }

        void injector(MethodNode mn, int require, String message, String suggestion) {
            String handler = mn.name + mn.desc;
            // Example: require 1 on a handler not in stateless, with no plugin and not
            // self-contained, gives FAIL; the same handler with require 0 only warns.
            PreflightFinding.Severity severity = require <= 0 ? PreflightFinding.Severity.WARN
                    : stateless.contains(handler) ? PreflightFinding.Severity.LEFT_OUT : fatal();
            // A handler outside any state group of a mixin that adds fields takes the whole mixin with it.
            boolean forceWhole = severity == PreflightFinding.Severity.LEFT_OUT && !hasPlugin && addsFields
                    && !stateGroups.containsKey(handler);
            // A null handler marks the finding as covering the whole mixin, which the leaveOut
            // methods read as a reason to stop.
            out.add(new PreflightFinding(severity, configName, mixinDotted, message, suggestion, forceWhole ? null : handler));
        }

        void skippedCapture(MethodNode mn, String message, String suggestion) {
            // leaveOutReadersOfSkippedCaptures finds these findings by this exact suffix, so the
            // text must stay in step with it.
            out.add(new PreflightFinding(PreflightFinding.Severity.INFO, configName, mixinDotted,
                    message + ": Mixin skips it there (SEAM-2)", suggestion, mn.name + mn.desc));
        }

        /**
         * Leaves out injectors that read fields only stored by skipped or left-out injectors of this
         * mixin, looking at the findings from {@code from} on; where one can't be left out alone, the
         * reason is reported instead.
         */
        void leaveOutReadersOfSkippedCaptures(int from, ClassNode code,
                                              Map<String, Set<String>> shares,
                                              Supplier<Map<String, Set<String>>> threadLocals) {
            // The local out holds handlers already left out and shadows the record's list, which
            // is why the list is reached as this.out.
            Set<String> skipped = new LinkedHashSet<>();
            Set<String> out = new LinkedHashSet<>();
            // Only findings added since from and belonging to this mixin are read.
            for (PreflightFinding f : this.out.subList(from, this.out.size())) {
                if (!mixinDotted.equals(f.mixin())) {
                    continue;
                }
                if (f.severity() == PreflightFinding.Severity.LEFT_OUT) {
                    // The whole mixin is left out already.
                    if (f.handler() == null) {
                        return;
                    }
                    out.add(f.handler());
                } else if (f.severity() == PreflightFinding.Severity.INFO && f.handler() != null
                        && f.message().endsWith(": Mixin skips it there (SEAM-2)")) {
                    skipped.add(f.handler());
                }
            }
            // With no skipped captures, or with no class code to trace, there are no readers to
            // find.
            if (skipped.isEmpty() || code == null) {
                return;
            }
            // Skipped handlers join the left-out set, so both count as writers that will not store
            // anything.
            out.addAll(skipped);
            // The result is keyed by the reading handler, each entry naming the writers and fields
            // involved; null or empty ends the pass.
            Map<String, SkippedCaptures.Unsupplied> left = SkippedCaptures.unsupplied(code, skipped, out);
            if (left == null || left.isEmpty()) {
                return;
            }
            // dropping holds every handler that goes: those left out, those skipped, and the
            // readers found.
            Set<String> dropping = new HashSet<>(out);
            dropping.addAll(left.keySet());
            String whyNot = null;
            // Checks run in order and only the first reason is kept for all readers; the
            // ThreadLocal map is fetched only when the earlier checks pass, because the Supplier
            // defers that work.
            if (!left.keySet().stream().allMatch(stateGroups::containsKey)) {
                whyNot = "the state reaches code that isn't one of this mixin's injectors, or this mixin"
                        + " adds an interface or accessors the mod's code uses";
            } else if (left.keySet().stream().anyMatch(r -> sharesWith(shares, r, dropping))) {
                whyNot = "it shares a local (@Share) with an injector that stays";
            } else {
                Map<String, Set<String>> local = threadLocals.get();
                if (left.keySet().stream().anyMatch(r -> sharesWith(local, r, dropping))) {
                    whyNot = "it shares a ThreadLocal of the mod with an injector that stays";
                }
            }
            // Without a reason every reader is left out under its own handler; with one, each
            // reader only gets an INFO note and stays.
            for (var reader : left.entrySet()) {
                SkippedCaptures.Unsupplied w = reader.getValue();
                String what = "reads what only " + String.join(", ", w.writers())
                        + " stores, in this mixin's " + (w.fields().size() == 1 ? "field " : "fields ")
                        + String.join(", ", w.fields());
                if (whyNot == null) {
                    this.out.add(new PreflightFinding(PreflightFinding.Severity.LEFT_OUT, configName, mixinDotted,
                            "The injector of " + reader.getKey() + " goes with that of " + String.join(", ", w.writers())
                                    + ", which Mixin skips at each of its points or which can't apply: it " + what
                                    + " (SEAM-2)", "", reader.getKey()));
                } else {
                    info("The injector of " + reader.getKey() + " " + what
                            + ", which Mixin skips at each of its points or which can't apply; it stays, as it did"
                            + " before, as it can't be left out alone: " + whyNot + " (SEAM-2)");
                }
            }
        }

        /** Whether {@code mine} shares an entry with a handler that isn't going. */
        private static boolean sharesWith(Map<String, Set<String>> shared, String mine, Set<String> going) {
            // Example: shared {A:{s1}, B:{s1}, C:{s2}}, mine A, going {A} gives true because B
            // stays and shares s1. Callers always pass mine inside going, so its own entry never
            // matches.
            Set<String> of = shared.get(mine);
            return of != null && shared.entrySet().stream()
                    .anyMatch(e -> !going.contains(e.getKey()) && !Collections.disjoint(of, e.getValue()));
        }

        /**
         * Leaves out the other handlers of the state group of each handler left out since {@code from}.
         */
        void leaveOutStateGroups(int from) {
            // Grouping only matters for a mixin that adds fields and has no plugin, and only when
            // stateGroups found any groups.
            if (!addsFields || hasPlugin || stateGroups.isEmpty()) {
                return;
            }
            Set<String> flagged = new LinkedHashSet<>();
            for (PreflightFinding f : out.subList(from, out.size())) {
                if (f.severity() == PreflightFinding.Severity.LEFT_OUT && mixinDotted.equals(f.mixin())) {
                    // The whole mixin is left out already.
                    if (f.handler() == null) {
                        return;
                    }
                    flagged.add(f.handler());
                }
            }
            // Each extra handler is tied to the first flagged handler of its group; a group
            // already lists all its handlers, so one pass is enough.
            Map<String, String> extra = new LinkedHashMap<>();
            for (String f : flagged) {
                StateGroup g = stateGroups.get(f);
                if (g == null) {
                    continue;
                }
                for (String h : g.handlers()) {
                    if (!flagged.contains(h)) {
                        extra.putIfAbsent(h, f);
                    }
                }
            }
            extra.forEach((h, flaggedHandler) -> {
                // The ":desc" part is cut off for the message, so "count:I" becomes "count".
                List<String> fields = stateGroups.get(flaggedHandler).fields().stream()
                        .map(fs -> fs.substring(0, fs.indexOf(':'))).toList();
                out.add(new PreflightFinding(PreflightFinding.Severity.LEFT_OUT, configName, mixinDotted,
                        "The injector of " + h + " goes with that of " + flaggedHandler
                                + ", which can't apply: they keep state together in this mixin's "
                                + (fields.size() == 1 ? "field " : "fields ") + String.join(", ", fields),
                        "", h));
            });
        }

        /**
         * Leaves out, transitively, the injectors that share a ThreadLocal with one left out since
         * {@code from}; one that would fail on its own stays and is only noted.
         */
        void leaveOutThreadLocalSharers(int from, ClassNode mixin,
                                        Supplier<Map<String, Set<String>>> sharedThreadLocals) {
            Set<String> flagged = new LinkedHashSet<>();
            for (PreflightFinding f : out.subList(from, out.size())) {
                if (f.severity() == PreflightFinding.Severity.LEFT_OUT && mixinDotted.equals(f.mixin())) {
                    // The whole mixin is left out already.
                    if (f.handler() == null) {
                        return;
                    }
                    flagged.add(f.handler());
                }
            }
            if (flagged.isEmpty()) {
                return;
            }
            // The Supplier is called only once something is flagged, so the ThreadLocal scan is
            // skipped otherwise.
            Map<String, Set<String>> held = sharedThreadLocals.get();
            Set<String> kept = new HashSet<>();
            ArrayDeque<String> queue = new ArrayDeque<>(flagged);
            // Breadth-first walk: each handler newly left out is queued, so handlers that share
            // with it follow in turn.
            while (!queue.isEmpty()) {
                String mine = queue.pop();
                Set<String> fields = held.get(mine);
                if (fields == null) {
                    continue;
                }
                for (var e : held.entrySet()) {
                    String other = e.getKey();
                    // Handlers already flagged or kept, and those sharing nothing with this one,
                    // are skipped.
                    if (flagged.contains(other) || kept.contains(other) || Collections.disjoint(fields, e.getValue())) {
                        continue;
                    }
                    // The sets overlap here, so this lookup always finds a field. The next two
                    // lookups assume every key in held is a method of this mixin with an injector
                    // annotation, and throw otherwise.
                    String field = e.getValue().stream().filter(fields::contains).findFirst().orElseThrow();
                    MethodNode sisterNode = mixin.methods.stream().filter(m -> other.equals(m.name + m.desc)).findFirst().orElseThrow();
                    AnnotationNode injector = Annotations.all(sisterNode).stream()
                            .filter(a -> PreflightAsm.isInjector(a.desc)).findFirst().orElseThrow();
                    // Same severity rule as injector(), so a handler gets the same verdict here as
                    // when it fails on its own.
                    PreflightFinding.Severity severity = require(sisterNode, injector) <= 0 ? PreflightFinding.Severity.WARN
                            : stateless.contains(other) ? PreflightFinding.Severity.LEFT_OUT : fatal();
                    // A handler that would fail stays and is recorded in kept, so it is noted once
                    // and its own sharers are not followed through it.
                    if (severity == PreflightFinding.Severity.FAIL) {
                        kept.add(other);
                        info("The injector of " + other + " shares the ThreadLocal " + field + " with " + mine
                                + ", which can't apply, but stays: leaving it out would disable the mod (ITEM-2)");
                        continue;
                    }
                    boolean forceWhole = severity == PreflightFinding.Severity.LEFT_OUT
                            && !hasPlugin && addsFields && !stateGroups.containsKey(other);
                    out.add(new PreflightFinding(PreflightFinding.Severity.LEFT_OUT, configName, mixinDotted,
                            "The injector of " + other + " goes with that of " + mine
                                    + ": it shares the ThreadLocal " + field + " with " + mine + ", which can't apply (ITEM-2)",
                            "", forceWhole ? null : other));
                    // The finding now covers the whole mixin, so nothing further needs to be left
                    // out.
                    if (forceWhole) {
                        return;
                    }
                    flagged.add(other);
                    queue.add(other);
                }
            }
        }

        /** The injector's {@code require}, or the default when it is unset or negative; 0 for grouped handlers. */
        int require(MethodNode mn, AnnotationNode injector) {
            // Example: require set to -1 on a grouped handler gives 0, which injector() turns into
            // WARN; an unset require on an ungrouped handler takes the config default.
            return Annotations.value(injector, "require") instanceof Integer i && i >= 0 ? i
                    : PreflightAsm.grouped(mn) ? 0 : config.defaultRequire();
        }

        /** Fails, unless a plugin or the mod itself makes leaving out enough. */
        private PreflightFinding.Severity fatal() {
            return hasPlugin || selfContained ? PreflightFinding.Severity.LEFT_OUT
                    : PreflightFinding.Severity.FAIL;
        }

        void info(String message) {
            out.add(new PreflightFinding(PreflightFinding.Severity.INFO, configName, mixinDotted, message, ""));
        }
    }

    private void checkMixin(ClassNode mixin, Context ctx) {
        // The annotation is looked for among both invisible and visible annotations.
        AnnotationNode mixinAnn = Annotations.find(mixin.invisibleAnnotations, mixin.visibleAnnotations,
                "Lorg/spongepowered/asm/mixin/Mixin;");
        if (mixinAnn == null) {
            ctx.classLevel("Class " + ctx.mixinDotted() + " is listed as a mixin but has no @Mixin annotation",
                    "Report this to the mod author.");
            return;
        }
        boolean pseudo = Annotations.find(mixin.invisibleAnnotations, mixin.visibleAnnotations,
                "Lorg/spongepowered/asm/mixin/Pseudo;") != null;
        boolean isEnum = (mixin.access & Opcodes.ACC_ENUM) != 0;
        for (String target : targetsOf(mixin, ctx)) {
            boolean isGame = PreflightAsm.isGameClass(target);
            // Game classes have no owner; any other target maps to the installed mod that owns it,
            // or to null.
            String owner = isGame ? null : installed.owner(target);
            ClassNode targetNode = isGame ? gameTarget(target) : owner != null ? installedTarget(target) : null;
            if (targetNode == null) {
                if (!isGame && owner == null) {
                    // This runs before the @Pseudo check, so targets of pseudo mixins are recorded
                    // too.
                    installedRead.putIfAbsent(target, "");
                }
                // A @Pseudo mixin may name targets that are absent, so these are skipped without a
                // finding.
                if (pseudo) {
                    continue;
                }
                // Missing game classes are fatal only when missingTargetsFatal is set and only
                // warn otherwise; non-game targets are checked for library classes, then enum
                // mixins, and otherwise just noted.
                if (isGame && missingTargetsFatal) {
                    ctx.classLevel("Target class " + target.replace('/', '.') + " does not exist in this Minecraft/"
                                    + loader + " version",
                            "The mod was likely built for a different Minecraft version, or " + loader
                                    + " removed this class.");
                    continue;
                }
                if (isGame) {
                    ctx.out().add(new PreflightFinding(PreflightFinding.Severity.WARN, ctx.configName(),
                            ctx.mixinDotted(),
                            "Target class " + target.replace('/', '.') + " does not exist in this Minecraft/" + loader
                                    + " version (or on this side); Mixin skips it", ""));
                    continue;
                }
                if (isUntransformable(target)) {
                    ctx.classLevel("Target class " + target.replace('/', '.') + " is a library class that " + loader
                                    + " loads without mixin support, so this mixin would silently never apply",
                            "Ask the mod author for a " + loader
                                    + " version, or skip this mixin in config/fabricated.json if the feature is optional.");
                    continue;
                }
                if (isEnum && !enumMixins) {
                    ctx.out().add(new PreflightFinding(PreflightFinding.Severity.LEFT_OUT, ctx.configName(),
                            ctx.mixinDotted(),
                            "Enum mixin into " + target.replace('/', '.') + ", a class of another mod or none: "
                                    + noEnumMixins(), "Install the " + loader + " build of the mod, if it has one."));
                    continue;
                }
                ctx.info("Target " + target.replace('/', '.')
                        + " is not a class of Minecraft or of an installed mod, so it was not verified");
                continue;
            }
            // Switching to the owner's context makes changer() and platform() name the mod that
            // owns the target.
            Context targetCtx = owner == null ? ctx : ctx.withOwner(owner);
            if (isEnum
                    && targetNode.interfaces.contains("net/neoforged/fml/common/asm/enumextension/IExtensibleEnum")) {
                targetCtx.essential("Enum mixin adds constants to " + target.replace('/', '.')
                                + ", one of NeoForge's extensible enums, which NeoForge lets only its own enum extensions change",
                        "Install the NeoForge build of the mod, if it has one.");
                continue;
            }
            if (isEnum && !enumMixins) {
                targetCtx.essential("Enum mixin into " + target.replace('/', '.') + ": " + noEnumMixins(),
                        "Install the " + loader + " build of the mod, if it has one.");
                continue;
            }
            // Only game targets are checked further with noteRestoredSeams; mod targets stop after
            // checkMembers.
            checkMembers(mixin, targetNode, targetCtx);
            if (isGame) {
                noteRestoredSeams(mixin, targetNode, targetCtx);
            }
        }
    }

}

/*
 * Checks every mixin that a config lists for the current side, before it is loaded, and collects
 * findings that say what will fail and which handlers are left out. check reads each mixin class
 * with ASM, builds a Context that writes into a shared findings list, runs the per-mixin checks,
 * then passes left-out handlers on to the handlers whose captures they share. Left-out handler
 * keys, the rejected set and the sharer sets live on the instance and build up across calls. So
 * restoredSeams and leftOutAfterCheck report on every config checked so far, and the seam notes
 * they filter only change when check or leftOutAfterCheck runs.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.bytecode.ClassIndex;
import io.github.jalberio.fabricated.core.bytecode.InstalledClasses;
import io.github.jalberio.fabricated.core.bytecode.SeamConflicts;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The instance keeps state between calls, so each check call adds to what later calls and
 * restoredSeams see. The options passed to the constructor are bundled into one PreflightClasses,
 * which the repairer shares.
 */
public final class MixinPreflight extends PreflightPart {

    /**
     * A handler's captures, with the targets and target methods it applies to.
     *
     * @param keys the captures -> how the handler uses each
     */
    private record Sharer(
            String config, String mixin, String handler,
            List<String> targets, List<MemberRef> methods,
            Map<String, Use> keys) {

        /** Could one class be transformed by both handlers? */
        boolean meets(Sharer other) {
            // An empty target list counts as unknown and may meet anything. For example, [A, B]
            // against [C] returns false, while [] against [C] goes on to compare methods.
            if (!targets.isEmpty() && !other.targets.isEmpty() && Collections.disjoint(targets, other.targets)) {
                return false;
            }
            // Both sides name methods, so at least one pair has to match. If either list is empty,
            // the check falls through to true below.
            if (!methods.isEmpty() && !other.methods.isEmpty()) {
                for (MemberRef ours : methods) {
                    for (MemberRef theirs : other.methods) {
                        // A fuzzy or unnamed member may match anything the other names, so count it as a
                        // meeting; both named means they meet only if the names (and any descriptors) agree.
                        if (ours.fuzzy() || theirs.fuzzy() || ours.name() == null || theirs.name() == null
                                || ours.name().equals(theirs.name())
                                && (ours.desc() == null || theirs.desc() == null || ours.desc().equals(theirs.desc()))) {
                            return true;
                        }
                    }
                }
                // No pair of named members agreed, so the two handlers cannot touch the same
                // method.
                return false;
            }
            // The targets overlap or are unknown, and one side names no method, so a meeting is
            // assumed.
            return true;
        }
    }

    /**
     * leftOutAfterCheck scans this list to find the sharers that belong to a newly left-out mixin.
     */
    private final List<Sharer> sharers = new ArrayList<>();

    /**
     * The sharers already gone with a mixin left out after the check.
     */
    private final Set<Sharer> goneSharers = new HashSet<>();
    /**
     * Built after super so it works on the same PreflightClasses as this preflight. It is also
     * given this instance.
     */
    private final MixinRepairs repairer;
    private final ReplacedMethods replacedMethods;

    /**
     * restoredSeams reads these notes and keeps only the ones whose handler key is not in
     * leftOutHandlers.
     */
    private final List<SeamNote> seamNotes = new ArrayList<>();
    /**
     * Holds keys made by handlerKey. "mixin#" marks a whole mixin and "mixin#handler" marks one
     * handler.
     */
    private final Set<String> leftOutHandlers = new HashSet<>();
    /**
     * Passed to every Context. At the end of each check call, every name in it becomes a
     * whole-mixin marker, including names added by earlier configs.
     */
    private final Set<String> rejected = new HashSet<>();

    /**
     * A seam note: its target counts as restored unless the handler was left out.
     */
    private record SeamNote(String mixin, String handler, String target) {}

    /**
     * How injectors into constructors are accepted.
     */
    public enum ConstructorInjects { AFTER_DELEGATE, UNSAFE_POINTS, RETURNS_ONLY }

    // Convenience constructors: omitted options take their defaults.
    public MixinPreflight(
            ClassIndex game, InstalledClasses installed, ClassBytesSource modClasses, ClassBytesSource untransformable,
            boolean clientSide, boolean missingTargetsFatal, ClassBytesSource vanilla) {
        // The chain fills the omitted options in this order: loader NeoForge, interface injectors
        // on, AFTER_DELEGATE, argument names on, exact static injects off, enum mixins on, local
        // types off, mixin fields on, constructor arguments off, wide arguments off, locals past
        // scope off, initialiser restriction off.
        this(game, installed, modClasses, untransformable, clientSide, missingTargetsFatal, vanilla, "NeoForge");
    }

    public MixinPreflight(
            ClassIndex game, InstalledClasses installed, ClassBytesSource modClasses, ClassBytesSource untransformable,
            boolean clientSide, boolean missingTargetsFatal, ClassBytesSource vanilla, String loader) {
        this(game, installed, modClasses, untransformable, clientSide, missingTargetsFatal, vanilla, loader, true);
    }

    public MixinPreflight(
            ClassIndex game, InstalledClasses installed, ClassBytesSource modClasses, ClassBytesSource untransformable,
            boolean clientSide, boolean missingTargetsFatal, ClassBytesSource vanilla, String loader,
            boolean interfaceInjectors) {
        this(game, installed, modClasses, untransformable, clientSide, missingTargetsFatal, vanilla, loader,
                interfaceInjectors, ConstructorInjects.AFTER_DELEGATE);
    }

    public MixinPreflight(
            ClassIndex game, InstalledClasses installed, ClassBytesSource modClasses, ClassBytesSource untransformable,
            boolean clientSide, boolean missingTargetsFatal, ClassBytesSource vanilla, String loader,
            boolean interfaceInjectors, ConstructorInjects constructorInjects) {
        this(game, installed, modClasses, untransformable, clientSide, missingTargetsFatal, vanilla, loader,
                interfaceInjectors, constructorInjects, true);
    }

    public MixinPreflight(
            ClassIndex game, InstalledClasses installed, ClassBytesSource modClasses, ClassBytesSource untransformable,
            boolean clientSide, boolean missingTargetsFatal, ClassBytesSource vanilla, String loader,
            boolean interfaceInjectors, ConstructorInjects constructorInjects, boolean argumentNames) {
        this(game, installed, modClasses, untransformable, clientSide, missingTargetsFatal, vanilla, loader,
                interfaceInjectors, constructorInjects, argumentNames, false);
    }

    public MixinPreflight(
            ClassIndex game, InstalledClasses installed, ClassBytesSource modClasses, ClassBytesSource untransformable,
            boolean clientSide, boolean missingTargetsFatal, ClassBytesSource vanilla, String loader,
            boolean interfaceInjectors, ConstructorInjects constructorInjects, boolean argumentNames,
            boolean exactStaticInjects) {
        this(game, installed, modClasses, untransformable, clientSide, missingTargetsFatal, vanilla, loader,
                interfaceInjectors, constructorInjects, argumentNames, exactStaticInjects, true);
    }

    public MixinPreflight(
            ClassIndex game, InstalledClasses installed, ClassBytesSource modClasses, ClassBytesSource untransformable,
            boolean clientSide, boolean missingTargetsFatal, ClassBytesSource vanilla, String loader,
            boolean interfaceInjectors, ConstructorInjects constructorInjects, boolean argumentNames,
            boolean exactStaticInjects, boolean enumMixins) {
        this(game, installed, modClasses, untransformable, clientSide, missingTargetsFatal, vanilla, loader,
                interfaceInjectors, constructorInjects, argumentNames, exactStaticInjects, enumMixins, false);
    }

    public MixinPreflight(
            ClassIndex game, InstalledClasses installed, ClassBytesSource modClasses, ClassBytesSource untransformable,
            boolean clientSide, boolean missingTargetsFatal, ClassBytesSource vanilla, String loader,
            boolean interfaceInjectors, ConstructorInjects constructorInjects, boolean argumentNames,
            boolean exactStaticInjects, boolean enumMixins, boolean readsLocalTypes) {
        this(game, installed, modClasses, untransformable, clientSide, missingTargetsFatal, vanilla, loader,
                interfaceInjectors, constructorInjects, argumentNames, exactStaticInjects, enumMixins, readsLocalTypes,
                true);
    }

    public MixinPreflight(
            ClassIndex game, InstalledClasses installed, ClassBytesSource modClasses, ClassBytesSource untransformable,
            boolean clientSide, boolean missingTargetsFatal, ClassBytesSource vanilla, String loader,
            boolean interfaceInjectors, ConstructorInjects constructorInjects, boolean argumentNames,
            boolean exactStaticInjects, boolean enumMixins, boolean readsLocalTypes, boolean seesMixinFields) {
        this(game, installed, modClasses, untransformable, clientSide, missingTargetsFatal, vanilla, loader,
                interfaceInjectors, constructorInjects, argumentNames, exactStaticInjects, enumMixins, readsLocalTypes,
                seesMixinFields, false);
    }

    public MixinPreflight(
            ClassIndex game, InstalledClasses installed, ClassBytesSource modClasses, ClassBytesSource untransformable,
            boolean clientSide, boolean missingTargetsFatal, ClassBytesSource vanilla, String loader,
            boolean interfaceInjectors, ConstructorInjects constructorInjects, boolean argumentNames,
            boolean exactStaticInjects, boolean enumMixins, boolean readsLocalTypes, boolean seesMixinFields,
            boolean handsOffConstructorArguments) {
        this(game, installed, modClasses, untransformable, clientSide, missingTargetsFatal, vanilla, loader,
                interfaceInjectors, constructorInjects, argumentNames, exactStaticInjects, enumMixins, readsLocalTypes,
                seesMixinFields, handsOffConstructorArguments, false);
    }

    public MixinPreflight(
            ClassIndex game, InstalledClasses installed, ClassBytesSource modClasses, ClassBytesSource untransformable,
            boolean clientSide, boolean missingTargetsFatal, ClassBytesSource vanilla, String loader,
            boolean interfaceInjectors, ConstructorInjects constructorInjects, boolean argumentNames,
            boolean exactStaticInjects, boolean enumMixins, boolean readsLocalTypes, boolean seesMixinFields,
            boolean handsOffConstructorArguments, boolean overlapsWideArguments) {
        this(game, installed, modClasses, untransformable, clientSide, missingTargetsFatal, vanilla, loader,
                interfaceInjectors, constructorInjects, argumentNames, exactStaticInjects, enumMixins, readsLocalTypes,
                seesMixinFields, handsOffConstructorArguments, overlapsWideArguments, false);
    }

    public MixinPreflight(
            ClassIndex game, InstalledClasses installed, ClassBytesSource modClasses, ClassBytesSource untransformable,
            boolean clientSide, boolean missingTargetsFatal, ClassBytesSource vanilla, String loader,
            boolean interfaceInjectors, ConstructorInjects constructorInjects, boolean argumentNames,
            boolean exactStaticInjects, boolean enumMixins, boolean readsLocalTypes, boolean seesMixinFields,
            boolean handsOffConstructorArguments, boolean overlapsWideArguments, boolean keepsLocalsPastScope) {
        this(game, installed, modClasses, untransformable, clientSide, missingTargetsFatal, vanilla, loader,
                interfaceInjectors, constructorInjects, argumentNames, exactStaticInjects, enumMixins, readsLocalTypes,
                seesMixinFields, handsOffConstructorArguments, overlapsWideArguments, keepsLocalsPastScope, false);
    }

    public MixinPreflight(
            ClassIndex game, InstalledClasses installed, ClassBytesSource modClasses, ClassBytesSource untransformable,
            boolean clientSide, boolean missingTargetsFatal, ClassBytesSource vanilla, String loader,
            boolean interfaceInjectors, ConstructorInjects constructorInjects, boolean argumentNames,
            boolean exactStaticInjects, boolean enumMixins, boolean readsLocalTypes, boolean seesMixinFields,
            boolean handsOffConstructorArguments, boolean overlapsWideArguments, boolean keepsLocalsPastScope,
            boolean restrictsInitialisers) {
        // Every option goes into a single PreflightClasses. The repairer and replacedMethods below
        // are built from the resulting classes.
        super(new PreflightClasses(
                game, installed, modClasses, untransformable, clientSide, missingTargetsFatal, vanilla,
                loader, interfaceInjectors, constructorInjects, argumentNames, exactStaticInjects, enumMixins,
                readsLocalTypes, seesMixinFields, handsOffConstructorArguments, overlapsWideArguments,
                keepsLocalsPastScope, restrictsInitialisers));
        repairer = new MixinRepairs(classes, this);
        replacedMethods = new ReplacedMethods(classes);
    }

    // ------------------------------------------------------------------- findings

    public List<PreflightFinding> check(
            String configName, MixinConfigFile config, Refmap refmap, Set<String> skip) {
        List<PreflightFinding> out = new ArrayList<>();
        // A blank plugin name counts as no plugin.
        boolean hasPlugin = config.plugin() != null && !config.plugin().isBlank();
        // Mod classes parsed for the thread-local share lookups, shared across this config's mixins.
        Map<String, Optional<ClassNode>> modClassCache = new HashMap<>();
        // Sharers of the checked mixins and of the skipped ones are kept apart. Both lists are
        // handed together to leaveOutNamespacedSharers once every mixin has been seen.
        List<Sharer> checked = new ArrayList<>();
        List<Sharer> skipped = new ArrayList<>();
        // Only the mixins listed for the current side, client or server, are visited.
        for (String mixin : config.mixinsFor(clientSide)) {
            String internal = config.internalName(mixin);
            if (skip.contains(mixin)) {
                // Skipped mixins still record their captures, so the checked ones can go with them.
                skipped.addAll(sharers(configName, internal,
                        modClasses.readNode(internal, ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES), refmap));
                continue;
            }
            // The code is only read when the mixin is not self-contained or adds fields.
            ClassNode node = modClasses.readNode(internal, ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
            // node is null when the class is missing from the mod jar. A missing class never
            // counts as self-contained.
            boolean selfContained = node != null && selfContained(node);
            // Fields are only looked at for self-contained mixins, because only those feed
            // stateGroups.
            boolean addsFields = selfContained && addsFields(node);
            // The ternary has the lowest precedence, so code stays null for a missing class or for
            // a self-contained mixin that adds no fields. A self-contained mixin with fields is
            // read for stateGroups, and any other mixin is read for statelessHandlers.
            ClassNode code = node == null || selfContained && !addsFields ? null
                    : modClasses.readNode(internal, ClassReader.SKIP_FRAMES);
            // Self-contained or missing mixins get an empty stateless set without scanning code.
            Set<String> stateless = node == null || selfContained ? Set.of() : statelessHandlers(code);
            // out is handed to the Context, so the findings it reports land in the list this
            // method returns.
            Context ctx = new Context(configName, internal.replace('/', '.'), config, refmap,
                    hasPlugin, selfContained, addsFields, addsFields ? stateGroups(code) : Map.of(),
                    stateless, out, null, loader, rejected);
            // A missing mixin gets one class-level finding and is skipped. It records no sharers
            // and runs no further checks.
            if (node == null) {
                ctx.classLevel("Mixin class " + ctx.mixinDotted() + " listed in " + configName
                        + " is missing from the mod jar",
                        "The mod jar is incomplete or corrupted; re-download it.");
                continue;
            }
            // Marks where this mixin's findings begin, so the left-out steps below can tell them
            // apart from earlier mixins.
            int from = out.size();
            if (restrictsInitialisers) {
                // code is null for a self-contained mixin without fields, so the class is read
                // again here with its code.
                checkInitialiser(code != null ? code : modClasses.readNode(internal, ClassReader.SKIP_FRAMES), ctx);
            }
            // Checks run first, so the left-out steps that follow have this mixin's findings to
            // work from.
            checkMixin(node, ctx);
            ctx.leaveOutStateGroups(from);
            leaveOutSharers(out, from, configName, ctx.mixinDotted(), shares(node));
            // Only mixins whose class was found reach this point and contribute checked sharers.
            checked.addAll(sharers(configName, internal, node, refmap));
            // The supplier only parses the code and looks up thread-local shares if this step
            // needs them. modClassCache lets the mixins of this config reuse parsed mod classes.
            ctx.leaveOutThreadLocalSharers(from, node, () -> threadLocalShares(
                    code != null ? code : modClasses.readNode(internal, ClassReader.SKIP_FRAMES),
                    modClassCache));
            ctx.leaveOutReadersOfSkippedCaptures(from, code, shares(node),
                    () -> threadLocalShares(
                            code != null ? code : modClasses.readNode(internal, ClassReader.SKIP_FRAMES),
                            modClassCache));
        }
        // Rejected mixins stay left out as a whole.
        for (String mixin : rejected) {
            leftOutHandlers.add(handlerKey(mixin, null));
        }
        // Runs once every mixin is done, so captures shared across mixins, checked or skipped, are
        // all known.
        leaveOutNamespacedSharers(out, checked, skipped);
        // A LEFT_OUT finding with no handler yields a "mixin#" key, which leaves the whole mixin
        // out.
        for (PreflightFinding f : out) {
            if (f.severity() == PreflightFinding.Severity.LEFT_OUT && f.mixin() != null) {
                leftOutHandlers.add(handlerKey(f.mixin(), f.handler()));
            }
        }
        // Drops seam notes from out for handlers that were just left out.
        withoutSeamNotesOfLeftOut(out);
        // With a mixin plugin, say why injectors were left out.
        if (hasPlugin && out.stream().anyMatch(x -> x.severity() == PreflightFinding.Severity.LEFT_OUT)) {
            out.add(new PreflightFinding(PreflightFinding.Severity.INFO, configName, null,
                    "This config uses a mixin plugin (" + config.plugin() + ") that may disable mixins at"
                            + " runtime, so an injector that would crash the game is left out instead of"
                            + " disabling the mod.", ""));
        }
        return out;
    }

    // ----------------------------------------------------------------- repairs (repair)

    /**
     * Repaired mixin bytes, as the repairer produces them.
     */
    public Map<String, byte[]> repairs(
            String configName, MixinConfigFile config, Refmap refmap, Set<String> skip,
            List<PreflightFinding> out) {
        // Hands the work to the MixinRepairs built in the constructor, which was given this
        // preflight.
        return repairer.repairs(configName, config, refmap, skip, out);
    }

    /**
     * The installed classes read, sorted.
     */
    public Map<String, String> installedClasses() {
        // Copying into a TreeMap sorts by key. Wrapping the copy means later reads do not change
        // the returned map.
        return Collections.unmodifiableMap(new TreeMap<>(installedRead));
    }

    /** The access widenings collected, sorted. */
    public Set<String> accessTransformers() {
        // A sorted copy, so later widenings do not show up in the returned set.
        return Collections.unmodifiableSet(new TreeSet<>(widened));
    }

    /**
     * Records the seam conflicts already decided.
     */
    public MixinPreflight keptSeams(Map<String, SeamConflicts.Conflict> kept) {
        // Map.copyOf stores an immutable copy and rejects null keys or values. Returning this
        // allows chaining.
        classes.decidedSeams = Map.copyOf(kept);
        return this;
    }

    // ----------------------------------------------------------------- helpers

    /**
     * The targets of seam notes whose handler was not left out.
     */
    public Set<String> restoredSeams() {
        // A TreeSet keeps the targets sorted and merges notes that share a target.
        Set<String> restored = new TreeSet<>();
        for (SeamNote note : seamNotes) {
            // A note survives unless its mixin has a whole-mixin marker or its exact mixin/handler
            // key is out.
            if (!leftOut(leftOutHandlers, note.mixin(), note.handler())) {
                restored.add(note.target());
            }
        }
        return Collections.unmodifiableSet(restored);
    }

    /**
     * Drop the seam notes for any handler that a finding or a whole-mixin marker leaves out.
     */
    public void withoutSeamNotesOfLeftOut(List<PreflightFinding> findings) {
        // Builds its set from this findings list plus the whole-mixin markers already recorded.
        Set<String> gone = new HashSet<>();
        for (PreflightFinding f : findings) {
            if (f.severity() == PreflightFinding.Severity.LEFT_OUT && f.mixin() != null) {
                gone.add(handlerKey(f.mixin(), f.handler()));
            }
        }
        // Whole-mixin markers cover the handlers of that mixin even though handler is null.
        for (String key : leftOutHandlers) {
            // Only whole-mixin markers are taken here. Single handler keys come from the findings
            // above.
            if (key.endsWith("#")) {
                gone.add(key);
            }
        }
        // removeIf only runs when something is gone, and it only removes seam notes.
        if (!gone.isEmpty()) {
            findings.removeIf(f -> isSeamNote(f) && leftOut(gone, f.mixin(), f.handler()));
        }
    }

    /**
     * Leave out whole mixins after the check and return the findings for the sharers that go with
     * them. An already-left-out mixin contributes nothing new.
     */
    public List<PreflightFinding> leftOutAfterCheck(Collection<String> mixins) {
        List<Sharer> from = new ArrayList<>();
        for (String mixin : mixins) {
            // Set.add returns false when the marker is already present. Calling this twice with
            // "a.M" gives sharers for "a.M" only the first time.
            if (!leftOutHandlers.add(handlerKey(mixin, null))) {
                continue; // every handler of this mixin is already out
            }
            for (Sharer sharer : sharers) {
                // goneSharers.add fails for a sharer that already went in an earlier call, so no
                // sharer is passed on twice.
                if (sharer.mixin().equals(mixin) && goneSharers.add(sharer)) {
                    from.add(sharer);
                }
            }
        }
        List<PreflightFinding> out = new ArrayList<>();
        // goWith turns the collected sharers into findings in out.
        goWith(out, from);
        // Recording these keys lets restoredSeams and later calls treat the sharers as left out.
        for (PreflightFinding f : out) {
            leftOutHandlers.add(handlerKey(f.mixin(), f.handler()));
        }
        return out;
    }

    /**
     * Only INFO findings with a mixin and a handler whose message ends in one of these five codes
     * count. Other seam codes are kept.
     */
    private static boolean isSeamNote(PreflightFinding f) {
        // Matches only the listed seam codes, by suffix.
        return f.severity() == PreflightFinding.Severity.INFO && f.handler() != null && f.mixin() != null
                && (f.message().endsWith("(SEAM-1)") || f.message().endsWith("(SEAM-3)")
                || f.message().endsWith("(SEAM-4)") || f.message().endsWith("(SEAM-6)")
                || f.message().endsWith("(SEAM-8)"));
    }

    /**
     * The left-out set uses one key per mixin/handler pair; whole-mixin markers use trailing #.
     */
    private static String handlerKey(String mixin, String handler) {
        // For example, ("a.M", "tick") gives "a.M#tick" and ("a.M", null) gives "a.M#".
        return mixin + "#" + (handler == null ? "" : handler);
    }

    private static boolean leftOut(Set<String> gone, String mixin, String handler) {
        // A handler is out if its whole mixin is marked or its own key is present.
        return gone.contains(handlerKey(mixin, null)) || gone.contains(handlerKey(mixin, handler));
    }

    // ---------------------------------------------------------------- helper checks

    /**
     * The first name an argsOnly {@code @ModifyVariable} selects its argument by, when argument names
     * are not supported, or null.
     */
    private String argumentNameRejected(AnnotationNode injector) {
        // All of these must hold: names unsupported, a @ModifyVariable, argsOnly true, neither
        // index nor ordinal set, and a non-empty name list. For example, name = {"pos"} returns
        // "pos".
        if (!argumentNames && injector.desc.equals(
                "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;")
                && Boolean.TRUE.equals(Annotations.value(injector, "argsOnly"))
                && Annotations.value(injector, "index") == null
                && Annotations.value(injector, "ordinal") == null
                && Annotations.value(injector, "name") instanceof List<?> names
                && !names.isEmpty()) {
            return String.valueOf(names.get(0));
        }
        return null;
    }

    /**
     * The first argument name one of the handler's parameter annotations takes an argument by, when
     * argument names are not supported, or null.
     */
    private String localArgumentNameRejected(MethodNode handler) {
        if (argumentNames) return null;
        // Each parameter of the handler descriptor is checked in order, and the first name found
        // wins.
        int params = Type.getArgumentTypes(handler.desc).length;
        for (int param = 0; param < params; param++) {
            for (AnnotationNode local : Annotations.ofParameter(handler, param)) {
                if (LocalRepairs.takesArgumentByName(local)) {
                    // Returns the first entry of the name list on the matching parameter
                    // annotation.
                    return String.valueOf(((List<?>) Annotations.value(local, "name")).get(0));
                }
            }
        }
        return null;
    }

    /**
     * The first argument name one of the handler's definition locals takes an argument by, when
     * argument names are not supported, or null.
     */
    private String definitionArgumentNameRejected(MethodNode handler) {
        if (argumentNames) return null;
        // Same rule as the parameter check, applied to the locals that InjectionPoints finds on
        // the handler.
        for (AnnotationNode local : InjectionPoints.definitionLocals(handler)) {
            if (LocalRepairs.takesArgumentByName(local)) {
                return String.valueOf(((List<?>) Annotations.value(local, "name")).get(0));
            }
        }
        return null;
    }

    /**
     * For an {@code @Inject} into a constructor, the first point that the constructor mode does not
     * accept, or null. Return points, accepted unsafe or constructor points, and points that find
     * nothing in any constructor pass.
     */
    private String constructorPointRejected(AnnotationNode injector, List<MethodNode> matched, Context ctx) {
        // AFTER_DELEGATE accepts every point. Non-@Inject injectors, and those whose matched
        // methods include no constructor, are never checked.
        if (constructorInjects == ConstructorInjects.AFTER_DELEGATE
                || !injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                || matched.stream().noneMatch(m -> m.name.equals("<init>"))) {
            return null;
        }
        List<AnnotationNode> slices = Annotations.list(Annotations.value(injector, "slice"));
        for (AnnotationNode at : Annotations.list(Annotations.value(injector, "at"))) {
            // Points are upper-cased, so "return" and "RETURN" compare alike. A non-string value
            // becomes "".
            String point = Annotations.value(at, "value") instanceof String v
                    ? v.toUpperCase(Locale.ROOT) : "";
            // Each && pair forms one alternative. Unsafe points pass only in UNSAFE_POINTS mode,
            // and FABRICATED:CONSTRUCTOR passes only in RETURNS_ONLY mode.
            if (ConstructorRepairs.RETURN_POINTS.contains(point)
                    || constructorInjects == ConstructorInjects.UNSAFE_POINTS
                    && Boolean.TRUE.equals(Annotations.value(at, "unsafe"))
                    || constructorInjects == ConstructorInjects.RETURNS_ONLY
                    && point.equals("FABRICATED:CONSTRUCTOR")
                    || findsNothing(at, point, slices, matched, ctx)) {
                continue;
            }
            // The first unaccepted point is returned and any later points are not looked at.
            return point;
        }
        return null;
    }

    /**
     * Whether this targeted point, within its slice, is missing in every constructor of
     * {@code matched}. Points without a target, or of other kinds, never count as finding nothing.
     */
    private static boolean findsNothing(
            AnnotationNode at, String point, List<AnnotationNode> slices, List<MethodNode> matched, Context ctx) {
        // Only these five point kinds with a string target go on. raw is bound here and resolved
        // for each constructor below.
        if (!List.of("INVOKE", "INVOKE_ASSIGN", "INVOKE_STRING", "FIELD", "NEW").contains(point)
                || (!(Annotations.value(at, "target") instanceof String raw))) {
            return false;
        }
        // Each at gets its own slice, or null when none applies.
        AnnotationNode slice = InjectionPoints.sliceFor(at, slices);
        for (MethodNode m : matched) {
            if (!m.name.equals("<init>")) continue;
            // With no slice, the whole constructor is searched.
            InjectionPoints.Range range = slice == null
                    ? InjectionPoints.Range.ALL : InjectionPoints.sliceRange(slice, m, ctx);
            // A missing or non-integer ordinal or opcode is passed as -1. If any constructor gives
            // a verdict other than MISSING, the point finds something.
            if (InjectionPoints.evaluate(point, ctx.resolve(raw),
                    Annotations.value(at, "ordinal") instanceof Integer nth ? nth : -1,
                    Annotations.value(at, "opcode") instanceof Integer op ? op : -1, range, m)
                    != InjectionPoints.Verdict.MISSING) {
                return false;
            }
        }
        // Every constructor reported MISSING. The caller only gets here when at least one
        // constructor matched.
        return true;
    }

    /**
     * Whether the mixin is a non-enum class without interfaces, accessors or invokers, and, for an
     * interface mixin, without abstract methods.
     */
    static boolean selfContained(ClassNode mixin) {
        // Enum mixins and mixins that implement any interface never count as self-contained.
        if ((mixin.access & Opcodes.ACC_ENUM) != 0 || !mixin.interfaces.isEmpty()) return false;
        boolean isInterface = (mixin.access & Opcodes.ACC_INTERFACE) != 0;
        for (MethodNode method : mixin.methods) {
            // Any accessor or invoker method rules the mixin out.
            if (Annotations.find(method, "Lorg/spongepowered/asm/mixin/gen/Accessor;") != null
                    || Annotations.find(method, "Lorg/spongepowered/asm/mixin/gen/Invoker;") != null) return false;
            // Abstract methods only rule out interface mixins.
            if (isInterface && (method.access & Opcodes.ACC_ABSTRACT) != 0) return false;
        }
        return true;
    }

}

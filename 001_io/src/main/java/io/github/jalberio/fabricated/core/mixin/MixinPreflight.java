/*
 * Checks every mixin that a config lists for the current side, before it is loaded, and collects
 * findings that say what will fail and which handlers are left out. check reads each mixin class
 * with ASM, builds a Context that writes into a shared findings list, runs the per-mixin checks,
 * then passes left-out handlers on to the handlers whose captures they share. Left-out handler
 * keys, the rejected set and the sharer sets live on the instance and build up across calls. So
 * restoredSeams and leftOutAfterCheck report on every config checked so far, and the seam notes
 * they filter only change when check or leftOutAfterCheck runs.
 *
 * Checks mixin classes ahead of time for injectors that depend on one another, so that when one
 * injector can't apply, the injectors that rely on it are reported as left out too. The static
 * helpers read a mixin's ClassNode for its own fields and methods, its stateless or independent
 * injectors, its @Share keys and its static ThreadLocal use, and leaveOutSharers spreads left-out
 * findings within one mixin. Namespaced @Share keys can link injectors across mixins. For that
 * reason the instance keeps every Sharer it is given and, on each call to
 * leaveOutNamespacedSharers, spreads gone injectors over all of them with goWith. Reads and writes
 * of a shared local are told apart by simulating the handler's stack with ASM's AnalyzerAdapter
 * and a unique marker object.
 *
 * Checks mixin classes ahead of time and records PreflightFinding entries in a list that each
 * Context carries, choosing whether a problem fails, warns, or leaves out one handler or the whole
 * mixin. stateGroups and fieldsUsed trace which of the mixin's own fields each injector reaches
 * and group injectors that share them. The Context reporting methods choose severities from the
 * config's required flag, plugin and self-contained flags, and require values. The leaveOut
 * methods run after findings are added and scan them from a given index, adding LEFT_OUT findings
 * so that dependent handlers go together. checkMixin walks each target, reports missing or
 * unsupported ones, and passes resolved targets to checkMembers.
 *
 * Runs pre-flight checks of one mixin class against the ASM tree of its target and adds the
 * results as findings to the context's output list. checkMembers is the entry point. It first has
 * checkMembersOf verify shadows, overwrites, injectors, merged methods, accessors and invokers.
 * Then checkArgumentLocals and checkGroups read the findings added since a recorded list index and
 * derive further findings from them. noteRestoredSeams separately reports hooks aimed at seams
 * that vanilla had in the target and the loader's copy lacks, and seamNote records the hooks on
 * restored seams in seamNotes. Loader name, class indexes and behaviour flags come from
 * PreflightPart.
 *
 * Checks a mod's mixin members against the target classes before they apply, reporting accessors,
 * invokers and injectors whose field or method is absent, each with a hint that explains why.
 * Every check goes through a Context, which resolves names, names who changed the class and
 * receives the reports. For a missing method, hints are tried in a fixed order: a method an
 * installed mod's mixin adds, then a name any mixin may add, then a private method the loader
 * replaced, then a changed signature, and otherwise a rename or removal. Installed mixins that
 * were consulted are remembered with their fingerprints in installedRead.
 *
 * Checks one Mixin injector annotation against the methods of the target class, before Mixin
 * applies it, and reports at most one mismatch through the shared Context. checkInjector first
 * turns the "method" selectors into a list of matched target methods. It then runs a fixed chain
 * of checks: static-ness, handler signatures, captured and modified locals, argument names,
 * constructor points, and finally each @At point with its occurrence counts. Every check that
 * reports returns at once, so a later check runs only when all earlier ones passed. Messages blame
 * this.loader's build of Minecraft when ctx.owner() is null, and ctx.changer otherwise.
 *
 * Pre-checks mixin classes as ASM tree nodes against their target classes and target methods, to
 * find injectors that would fail or misbehave once applied. Each check takes a handler, its
 * injector annotation and the resolved target methods. When it cannot reach a firm answer it
 * returns a neutral value: null, -1, or true for the signature checks. When it can, it returns a
 * reason text, a type name or a number. Mapped names go through Context.resolve, and injection
 * points are counted or located through InjectionPoints.
 *
 * Decides, for a method's bytecode, which local slots can or cannot hold a given type at a given
 * instruction index. It works from the slot layout (receiver first, then arguments), the local
 * variable table, loads and stores, and the stack map frames. Instruction positions are always
 * indices into the method's InsnList, and a table entry covers its slot from start inclusive to
 * end exclusive. absentAt is the central test: localsOfTypeAt pairs it with heldAt for generated
 * code, while slotNeverHolds, indexedLocalOfOtherType and indexOnly judge index-only @Local
 * parameters against every target. verifierTypes and mayBeTyped rely on a hierarchy lookup that
 * returns null for an unknown class.
 *
 * Judges from bytecode alone whether a mixin handler's @Local parameters and argument lists can be
 * met by its target methods, using ASM trees of both. missingLocal is the entry for @Local
 * lookups: it matches names and types against local variable tables and, for reference types
 * without an ordinal, hands off to lackedAtPoints. lackedAtPoints picks the @At instruction
 * indices in a framed copy of each target and asks resolvesAt about every @Local there.
 * resolvesAt, tableLocalAt, givenAt and tableLocalsAt answer 1, 0 or -1 so that "cannot tell"
 * stays apart from "does not resolve". storedType and flowType read a stack value's type from the
 * instruction that pushed it, and ambiguousLocal flags by-type locals that several slots hold at a
 * single exact @At point.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.bytecode.ClassIndex;
import io.github.jalberio.fabricated.core.bytecode.InstalledClasses;
import io.github.jalberio.fabricated.core.bytecode.SeamConflicts;
import io.github.jalberio.fabricated.core.bytecode.VanillaSeams;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * The instance keeps state between calls, so each check call adds to what later calls and
 * restoredSeams see. The options passed to the constructor are bundled into one PreflightClasses,
 * which the repairer shares.
 *
 * Reads loader, classes, installed, game and the flags overlapsWideArguments, interfaceInjectors
 * and seesMixinFields from PreflightPart, and keeps its own seamNotes list across calls.
 *
 * checkInjector reads the instance's loader, constructorInjects, exactStaticInjects, classes and
 * game fields. It writes only to the Context it is given, so separate calls share no state here.
 *
 * The methods here keep no state between calls; each works only from its arguments.
 *
 * The fields classes and keepsLocalsPastScope used below are inherited rather than declared here.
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
        // Two sharers meet unless their target classes or their target methods are known to differ.
        boolean meets(Sharer other) {
            // An empty target list counts as unknown and may meet anything. For example, [A, B]
            // against [C] returns false, while [] against [C] goes on to compare methods.
            // Known target lists with no class in common mean the two injectors never run in the
            // same class.
            if (!targets.isEmpty() && !other.targets.isEmpty() && Collections.disjoint(targets, other.targets)) {
                return false;
            }
            // Both sides name methods, so at least one pair has to match. If either list is empty,
            // the check falls through to true below.
            // When both sides list injection points, any pair that could be the same method meets:
            // a fuzzy ref, a missing name, or equal names whose descriptors are equal or unknown.
            // So foo()V and foo(I)V don't meet, while foo with no descriptor meets both.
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
            // An empty list on either side means nothing is known, so the two meet.
            return true;
        }
    }

    /**
     * leftOutAfterCheck scans this list to find the sharers that belong to a newly left-out mixin.
     * Every sharer handed to leaveOutNamespacedSharers, kept across calls so that later mixins can
     * link to earlier ones.
     */
    private final List<Sharer> sharers = new ArrayList<>();

    /**
     * The sharers already gone with a mixin left out after the check.
     * Sharers already counted as gone; goWith never queues or reports one of these again.
     */
    private final Set<Sharer> goneSharers = new HashSet<>();
    /**
     * Built after super so it works on the same PreflightClasses as this preflight. It is also
     * given this instance.
     */
    private final MixinRepairs repairer;
    /**
     * Finds private vanilla methods the loader replaced; invoker checks and the replaced-method
     * hints ask it.
     */
    private final ReplacedMethods replacedMethods;

    /**
     * restoredSeams reads these notes and keeps only the ones whose handler key is not in
     * leftOutHandlers.
     * The notes made by {@link #seamNote}.
     */
    private final List<SeamNote> seamNotes = new ArrayList<>();
    /**
     * Holds keys made by handlerKey. "mixin#" marks a whole mixin and "mixin#handler" marks one
     * handler.
     * Handler keys that count as gone besides the ones named by left-out findings.
     */
    private final Set<String> leftOutHandlers = new HashSet<>();
    /**
     * Passed to every Context. At the end of each check call, every name in it becomes a
     * whole-mixin marker, including names added by earlier configs.
     */
    private final Set<String> rejected = new HashSet<>();

    /**
     * A seam note: its target counts as restored unless the handler was left out.
     * A hook noted against a restored seam: the mixin, the handler and the target class.
     */
    private record SeamNote(String mixin, String handler, String target) {}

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
     * Sharers passed in as skipped, which changes the wording of the findings that follow from
     * them.
     */
    private final Set<Sharer> skippedSharers = new HashSet<>();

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

    /**
     * Notes the mixin's hooks on seams vanilla had in the target and the loader's copy no longer
     * has: where the target was kept, the hook finds nothing; otherwise Fabricated puts the seam
     * back and the hook is noted.
     */
    private void noteRestoredSeams(ClassNode mixin, ClassNode target, Context ctx) {
        // Seams already missing from the target come first; only when there are none is the target
        // asked whether it was kept, so kept is non-null only for a target with no restored seams.
        List<VanillaSeams.Restored> seams = VanillaSeams.restoredIn(target);
        SeamConflicts.Conflict kept = seams.isEmpty() ? classes.keptSeams(target) : null;
        // A kept target is described by the seams its rewrite would have restored.
        if (kept != null) {
            seams = VanillaSeams.rewriteOf(target).seams();
        }
        // Neither restored nor kept seams: no annotation can hook one, so the method loops are
        // skipped.
        if (seams.isEmpty()) return;
        // For "a/b/Foo" lastIndexOf gives 3 and the substring is "Foo"; a name without '/' gives
        // -1 and stays whole.
        String simple = target.name.substring(target.name.lastIndexOf('/') + 1);
        // Every annotation of every mixin method is tested against every seam, so one method with
        // two matching annotations gets two findings.
        for (MethodNode method : mixin.methods) {
            for (AnnotationNode ann : Annotations.all(method)) {
                boolean shadow = ann.desc.equals("Lorg/spongepowered/asm/mixin/Shadow;");
                for (VanillaSeams.Restored seam : seams) {
                    // A seam with in() set is a call made inside the method in(); a @Shadow cannot
                    // hook a call, so shadows are skipped here.
                    if (seam.in() != null) {               // a call to the seam inside another method
                        // The selector's owner is compared with the called class seam.owner(), not
                        // with the target, because the hook names the call's owner.
                        if (shadow || !namesSeam(ann, seam, seam.owner(), ctx)) continue;
                        if (!selects(ann, seam.in(), ctx)) continue;  // hooks another method
                        // With owner "a/b/C", name "run" and desc "()V" this gives "C.run()V".
                        String call = seam.owner().substring(seam.owner().lastIndexOf('/') + 1)
                                + "." + seam.name() + seam.desc();
                        // in() must contain '('; for "tick(I)V" this keeps "tick".
                        String in = seam.in().substring(0, seam.in().indexOf('('));
                        // For a kept target the hook only gets an info finding and is not recorded
                        // in seamNotes.
                        if (kept != null) {
                            ctx.info("@" + PreflightAsm.simpleName(ann.desc) + " " + method.name
                                    + " hooks " + call + " in " + in + ", vanilla's call "
                                    + ctx.loader() + "'s " + simple + " makes through "
                                    + seam.through() + " instead, which Fabricated doesn't put"
                                    + " back there, so it finds nothing to hook, as before "
                                    + seam.finding() + ": " + kept.describe(ctx.loader(),
                                    "vanilla's calls") + " (" + seam.finding() + ")");
                            continue;
                        }
                        // Here the seam is restored, so the hook is both reported and recorded.
                        seamNote(ctx, method, target.name, "@" + PreflightAsm.simpleName(ann.desc)
                                + " " + method.name + " hooks " + call + " in " + in
                                + ", vanilla's call " + ctx.loader() + "'s " + simple
                                + " makes through " + seam.through() + " instead; " + seam.note()
                                + " (" + seam.finding() + ")");
                        continue;
                    }
                    // A shadow matches the seam method itself; any other annotation must name it.
                    if (shadow
                            ? !(method.desc.equals(seam.desc())
                            && (method.name.equals(seam.name()) || method.name.equals("shadow$" + seam.name())))
                            : !namesSeam(ann, seam, target.name, ctx)) continue;
                    // Same split as for calls: a kept target gives info only, with the kept
                    // conflict described for the loader.
                    if (kept != null) {
                        ctx.info("@" + PreflightAsm.simpleName(ann.desc) + " " + method.name
                                + " hooks " + seam.name() + seam.desc() + ", vanilla's method "
                                + ctx.loader() + "'s " + simple + " no longer has, which Fabricated"
                                + " doesn't put back there, so it finds nothing to hook, as before"
                                + " SEAM-1: " + kept.describe(ctx.loader()) + " (SEAM-1)");
                        continue;
                    }
                    // The restored method answers seam.answer(), and the hook is reported and
                    // recorded through seamNote.
                    seamNote(ctx, method, target.name, "@" + PreflightAsm.simpleName(ann.desc)
                            + " " + method.name + " hooks " + seam.name() + seam.desc()
                            + ", vanilla's method " + ctx.loader() + "'s " + simple
                            + " no longer has; Fabricated puts it back there, answering "
                            + seam.answer() + " as " + ctx.loader() + "'s code did (SEAM-1)");
                }
            }
        }
    }

    /** Reports the note as an info finding on the handler and records it. */
    private void seamNote(Context ctx, MethodNode member, String target, String message) {
        // INFO severity keeps the note out of checkArgumentLocals, which skips info findings, and
        // out of checkGroups, which counts only warnings.
        ctx.out().add(new PreflightFinding(PreflightFinding.Severity.INFO, ctx.configName(),
                ctx.mixinDotted(), message, "", member.name + member.desc));
        // The handler key is name plus descriptor, the same form the other checks use for
        // handlers.
        seamNotes.add(new SeamNote(ctx.mixinDotted(), member.name + member.desc, target));
    }

    /** Whether one of the injector's non-fuzzy method selectors names the given method. */
    private static boolean selects(AnnotationNode ann, String in, Context ctx) {
        // The method value is either a list of selectors or one string; anything else, null
        // included, leaves the list empty and the result false.
        Object methods = Annotations.value(ann, "method");
        List<?> selectors = methods instanceof List<?> list ? list
                : methods instanceof String one ? List.of(one) : List.of();
        // For "tick(I)V" paren is 4, so the name compared is "tick" and the descriptor is "(I)V".
        int paren = in.indexOf('(');
        for (Object o : selectors) {
            if (o instanceof String selector) {
                // Selectors are resolved through the context before parsing, and fuzzy ones never
                // count as selecting.
                MemberRef ref = MemberRef.parse(ctx.resolve(selector));
                // A selector without a descriptor selects every overload that has the name.
                if (!ref.fuzzy() && in.substring(0, paren).equals(ref.name())
                        && (ref.desc() == null || ref.desc().equals(in.substring(paren)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether an annotation value, or any value nested in it, is a selector naming the seam. */
    private static boolean namesSeam(Object value, VanillaSeams.Restored seam, String owner, Context ctx) {
        // ASM stores annotation values as alternating name and value, so starting at 1 and
        // stepping by 2 visits only the values; for ["method", list, "at", @At] indices 1 and 3
        // are checked, and nested annotations such as @At are searched recursively.
        if (value instanceof AnnotationNode ann) {
            for (int i = 1; ann.values != null && i < ann.values.size(); i += 2) {
                if (namesSeam(ann.values.get(i), seam, owner, ctx)) return true;
            }
            return false;
        }
        if (value instanceof List<?> list) {
            return list.stream().anyMatch(v -> namesSeam(v, seam, owner, ctx));
        }
        // A string matches when the resolved, non-fuzzy selector has the seam's name, and its
        // owner and descriptor are absent or equal to owner and seam.desc().
        if (value instanceof String selector) {
            MemberRef ref = MemberRef.parse(ctx.resolve(selector));
            return !ref.fuzzy() && seam.name().equals(ref.name())
                    && (ref.owner() == null || ref.owner().equals(owner))
                    && (ref.desc() == null || ref.desc().equals(seam.desc()));
        }
        // Class literals, numbers and enum values never name a seam.
        return false;
    }

    /**
     * A mixin whose field initialisers, which Mixin merges into the constructors of its target,
     * branch or load or store array elements, which the loader's Mixin refuses.
     */
    private void checkInitialiser(ClassNode mixin, Context ctx) {
        // A null mixin, or one with no refused instruction, gives no finding.
        AbstractInsnNode refused = mixin == null ? null : Initialisers.refused(mixin);
        if (refused == null) return;
        // The message is picked from the refused instruction: a branch, otherwise an array element
        // load or store.
        ctx.classLevel("Its field initialisers, which Mixin merges into the constructors of its target, "
                + (Initialisers.branches(refused) ? "branch" : "load or store an array element")
                + ", which " + loader + "'s Mixin refuses there (Fabric's Mixin takes it)",
                "The feature this mixin serves doesn't work on this " + loader + ".");
    }

    /**
     * Builds the reason text about enum mixins with the loader's name in it.
     */
    private String noEnumMixins() {
        return "this " + loader + "'s Mixin applies no enum mixins (Mixin's enum extensions came with 0.17.1), "
                + "and an ordinary mixin can't add its constants instead (a constant with a body of its own, "
                + "code that uses the mixin, or the mod's classes reading a constant as a field of the enum)";
    }

    /** The internal names of a mixin's targets, from both its value and its targets. */
    static List<String> targetsOf(ClassNode mixin, Context ctx) {
        // @Mixin is looked for among both invisible and visible annotations.
        AnnotationNode mixinAnn = Annotations.find(mixin.invisibleAnnotations, mixin.visibleAnnotations,
                "Lorg/spongepowered/asm/mixin/Mixin;");
        List<String> targets = new ArrayList<>();
        // Without @Mixin the result is an empty list, never null.
        if (mixinAnn == null) return targets;
        // Class literals in value arrive as ASM Types; string targets are resolved and turned from
        // dotted to internal form, e.g. "a.b.Foo" to "a/b/Foo". Value entries come first and
        // duplicates are kept.
        if (Annotations.value(mixinAnn, "value") instanceof List<?> types) {
            for (Object t : types) if (t instanceof Type type) targets.add(type.getInternalName());
        }
        if (Annotations.value(mixinAnn, "targets") instanceof List<?> names) {
            for (Object n : names) if (n instanceof String s) targets.add(ctx.resolve(s).replace('.', '/'));
        }
        return targets;
    }

    /** Checks the mixin's members against the target, then the overlaps and groups that depend
     *  on the findings those checks made. */
    void checkMembers(ClassNode mixin, ClassNode target, Context ctx) {
        // Later checks use this index so they only see findings from this mixin's member checks,
        // not earlier ones in the shared list.
        int findingsBefore = ctx.out().size();
        checkMembersOf(mixin, target, ctx);
        // The later checks read the findings made since findingsBefore.
        if (overlapsWideArguments) {
            // The @Share overlap check runs only when the flag inherited from PreflightPart is
            // set.
            checkArgumentLocals(mixin, target, ctx, findingsBefore);
        }
        checkGroups(mixin, ctx, findingsBefore);
    }

    /**
     * Handlers whose wrapped value the loader's Mixin would store over a local the mixin shares
     * through {@code @Share}. Handlers that already have a finding are skipped, and a class-level
     * finding above warning level skips the check entirely.
     */
    private void checkArgumentLocals(ClassNode mixin, ClassNode target, Context ctx, int from) {
        // Handlers that already have a non-info finding from this mixin; overlaps on them are not
        // reported again.
        Set<String> failing = new HashSet<>();
        for (PreflightFinding f : ctx.out().subList(from, ctx.out().size())) {
            // Findings for other mixins and info notes don't affect this check.
            if (!ctx.mixinDotted().equals(f.mixin()) || f.severity() == PreflightFinding.Severity.INFO) {
                continue;
            }
            // A class-level finding has no handler: a warning is passed over, but anything more
            // severe ends the check with no overlap findings.
            if (f.handler() == null) {
                if (f.severity() == PreflightFinding.Severity.WARN) continue;
                return;
            }
            failing.add(f.handler());
        }
        // ArgumentLocals gets the failing set so it can leave those handlers out.
        for (ArgumentLocals.Overlap overlap : ArgumentLocals.overlaps(mixin, target, failing, ctx)) {
            ctx.injector(overlap.handler(), 1,
                    "@" + PreflightAsm.simpleName(overlap.injector().desc) + " " + overlap.handler().name
                    + " wraps " + ArgumentLocals.describe(overlap.node()) + " in "
                    + overlap.method().name + overlap.method().desc + " in " + target.name.replace('/', '.')
                    + ", whose " + overlap.value().getClassName() + " " + loader
                    + "'s Mixin would store over the local this mixin shares as " + overlap.share()
                    + " (@Share): it reuses an earlier injector's locals for the values without "
                    + "checking that a long or double's second slot is one of them (Fabric's Mixin "
                    + "checks), so the class would fail verification",
                    "The feature this hook serves doesn't work on this " + loader + ".");
        }
    }

    /**
     * Each {@code @Group} must keep at least its minimum of injectors (at least one) once the
     * handlers with a warning since {@code from} are counted out; otherwise every member of the
     * group gets a finding.
     */
    private static void checkGroups(ClassNode mixin, Context ctx, int from) {
        // Sorted by group name so the findings come in a stable order.
        Map<String, Integer> minimums = new TreeMap<>();
        Map<String, List<MethodNode>> members = new HashMap<>();
        for (MethodNode method : mixin.methods) {
            // Methods outside any @Group are ignored.
            String name = PreflightAsm.group(method);
            if (name == null) continue;
            members.computeIfAbsent(name, k -> new ArrayList<>()).add(method);
            // A group without a declared minimum needs one injector.
            int min = Annotations.value(
                    Annotations.find(method, "Lorg/spongepowered/asm/mixin/injection/Group;"), "min")
                    instanceof Integer declared ? declared : -1;
            // The declared min, or 1 when none is declared (-1 lifted to 1), merged by maximum
            // across members; members declaring 2 and nothing give 2.
            minimums.merge(name, Math.max(min, 1), Math::max);
        }
        // Without groups, no findings are read.
        if (minimums.isEmpty()) return;
        // Handlers with a warning are counted as not applying.
        Set<String> missing = new HashSet<>();
        // Only WARN findings tied to a handler count the handler out; info and class-level
        // findings don't.
        for (PreflightFinding f : ctx.out().subList(from, ctx.out().size())) {
            if (f.severity() == PreflightFinding.Severity.WARN
                    && f.handler() != null) {
                missing.add(f.handler());
            }
        }
        minimums.forEach((name, min) -> {
            List<MethodNode> group = members.get(name);
            // Handlers are matched by name plus descriptor, the key the findings use.
            long applying = group.stream()
                    .filter(m -> !missing.contains(m.name + m.desc))
                    .count();
            // A group of 3 with min 2 and two warned handlers has 1 applying, below 2, so all 3
            // members get a finding saying "only 1 can".
            if (applying >= min) return;
            for (MethodNode m : group) {
                ctx.injector(m, 1,
                        "@Group " + name + " needs " + min + " of its " + group.size()
                        + " injectors to apply, and " + (applying == 0 ? "none" : "only " + applying)
                        + " can",
                        ctx.changer(true) + " changed the code its injectors hook; the mod needs "
                        + "an update or this mixin must be skipped.");
            }
        });
    }

    private void checkMembersOf(ClassNode mixin, ClassNode target, Context ctx) {
        // Messages name the target in dotted form, e.g. "a.b.Foo".
        String targetDotted = target.name.replace('/', '.');
        // @Shadow fields must exist in the target with the same descriptor.
        for (FieldNode field : mixin.fields) {
            AnnotationNode shadow = Annotations.find(field, "Lorg/spongepowered/asm/mixin/Shadow;");
            if (shadow == null) continue;
            // The field name is resolved before parsing; nameOr and fieldDescOr fall back to the
            // declared name and descriptor when the reference leaves them out.
            String name = ctx.resolve(field.name);
            MemberRef ref = MemberRef.parse(name);
            String fieldName = ref.nameOr(field.name);
            String desc = ref.fieldDescOr(field.desc);
            // Both name and descriptor must match a target field exactly, unless an alias in the
            // @Shadow names one.
            if (target.fields.stream().noneMatch(f -> f.name.equals(fieldName) && f.desc.equals(desc))
                    && !aliasExists(shadow, target, desc, true)) {
                InstalledClasses.AddedMember added =
                        addedByInstalledMixin(target.name, fieldName, desc, true);
                // The loader's Mixin does not look among fields other mixins add, so an installed
                // mixin's field still fails here unless seesMixinFields is set.
                if (added != null && !seesMixinFields) {
                    ctx.classLevel("@Shadow field " + fieldName + " is not in " + targetDotted
                            + "; " + addedBy(added) + " adds it, and " + loader + "'s Mixin finds a @Shadow"
                            + " field only among the target's own (Fabric's also among those other mixins add)",
                            "Ask the mod author to declare the field as " + added.owner()
                            + "'s mixin does, as " + loader + "'s Mixin then merges the two into one field.");
                } else if (added != null) {
                    // With the flag set, a field from an installed mixin is only noted as
                    // unverified.
                    ctx.info("@Shadow field " + fieldName + " is not in " + targetDotted + "; "
                            + addedBy(added) + " adds it, so it was not verified");
                } else if (addedByAMixin(fieldName)) {
                    // A '$' inside the name suggests a mixin-added member, so this is only an info
                    // finding.
                    ctx.info("@Shadow field " + fieldName + " is not in " + targetDotted
                            + "; another mod's mixin may add it, so it was not verified");
                } else {
                    // Nothing explains the absence: a class-level finding, with a hint about a
                    // retyped field.
                    ctx.classLevel("@Shadow field " + fieldName + " (" + desc + ") does not exist in " + targetDotted,
                            retypedFieldHint(target, fieldName, desc,
                                    ctx));
                }
            }
        }
        // platformFieldReplaced returns the replaced field's name, or null when the static
        // initializer replaces none.
        String replaced = platformFieldReplaced(mixin, target, ctx);
        if (replaced != null) {
            ctx.classLevel("Its static initializer replaces " + targetDotted + "." + replaced + ": "
                    + loader + " goes on keeping its own object, so the game, reading the mixin's, "
                    + "would miss what " + loader + " adds to it later",
                    "The feature this mixin serves doesn't work on this " + loader + ".");
        }
        // @Shadow methods and @Overwrite targets must exist; other methods are checked as
        // injectors, merged methods, accessors or invokers.
        for (MethodNode method : mixin.methods) {
            AnnotationNode shadow = Annotations.find(method, "Lorg/spongepowered/asm/mixin/Shadow;");
            if (shadow != null) {
                // The prefix defaults to "shadow$"; "shadow$getX" becomes "getX", and a name
                // without the prefix is kept.
                String prefix = Annotations.value(shadow, "prefix") instanceof String p ? p : "shadow$";
                String name = method.name.startsWith(prefix) ? method.name.substring(prefix.length()) : method.name;
                MemberRef ref = MemberRef.parse(ctx.resolve(name));
                String methodName = ref.nameOr(name);
                String desc = ref.methodDescOr(method.desc);
                // Only methods the target itself declares, or one named by an alias, satisfy a
                // @Shadow.
                if (!PreflightAsm.declares(target, methodName, desc)
                        && !aliasDeclared(shadow, target, desc)) {
                    InstalledClasses.AddedMember added =
                            addedByInstalledMixin(target.name, methodName, desc, false);
                    // Whether a supertype declares the method, for the messages below.
                    ClassIndex.Resolution inherited = game.resolveMethod(target.name, methodName + desc);
                    // Causes are tried in order: an installed mixin's method, a '$'-style mixin
                    // name, absent from the whole hierarchy, and last declared only by a supertype
                    // or not resolvable.
                    if (added != null) {
                        ctx.info("@Shadow method " + methodName + " is not in " + targetDotted + "; "
                                + addedBy(added) + " adds it, so it was not verified");
                    } else if (addedByAMixin(methodName)) {
                        ctx.info("@Shadow method " + methodName + " is not in " + targetDotted
                                + "; another mod's mixin may add it, so it was not verified");
                    } else if (inherited == ClassIndex.Resolution.MISSING) {
                        // A retyped-method hint, when one is found, replaces the generic "needs an
                        // update" hint.
                        String retyped = retypedMethodHint(target, methodName, desc, ctx);
                        ctx.classLevel("@Shadow method " + methodName + desc + " does not exist in " + targetDotted,
                                retyped != null ? retyped
                                : ctx.changer(true) + " changed " + targetDotted + "; the mod needs an update.");
                    } else {
                        // FOUND: a supertype declares it; otherwise an unreadable supertype may.
                        ctx.classLevel("@Shadow method " + methodName + desc + " is not declared in " + targetDotted
                                        + (inherited == ClassIndex.Resolution.FOUND ? ", which inherits it," : " (a supertype pre-flight can't read may have it),") + " and Mixin finds a @Shadow method only among the"
                                        + " target's own methods",
                                ctx.changer(true) + " moved it out of " + targetDotted + "; the mod needs an update.");
                    }
                }
            } else if (Annotations.find(method, "Lorg/spongepowered/asm/mixin/Overwrite;") != null) {
                // The name is resolved and parsed as for shadows, falling back to the declared
                // name and descriptor.
                MemberRef ref = MemberRef.parse(ctx.resolve(method.name));
                String name = ref.nameOr(method.name);
                String desc = ref.methodDescOr(method.desc);
                // The overwritten method must be declared by the target itself.
                if (!PreflightAsm.declares(target, name, desc)) {
                    ctx.classLevel("@Overwrite target " + name + desc + " does not exist in " + targetDotted,
                            "The overwritten method was changed by " + ctx.changer(false) + ".");
                }
            } else {
                AnnotationNode accessor = Annotations.find(method, "Lorg/spongepowered/asm/mixin/gen/Accessor;");
                // An @Invoker is looked for only when there is no @Accessor.
                AnnotationNode invoker = accessor == null ? Annotations.find(method, "Lorg/spongepowered/asm/mixin/gen/Invoker;") : null;
                if (accessor == null && invoker == null) {
                    // Whether the mixin itself is an interface; injectors and non-public methods
                    // there get extra checks.
                    boolean itf = (mixin.access & Opcodes.ACC_INTERFACE) != 0;
                    boolean injector = false;
                    for (AnnotationNode ann : Annotations.all(method)) {
                        // Each injector annotation is checked in turn; other annotations are
                        // skipped.
                        if (!PreflightAsm.isInjector(ann.desc)) continue;
                        injector = true;
                        // The loader's Mixin doesn't apply injectors in interface mixins; unless
                        // Fabricated applies this one itself, the whole mixin is dropped.
                        if (itf && !interfaceInjectors && !InterfaceInjects.marked(method)) {
                            // refusal gives a reason text, or null, in which case the message
                            // carries no extra clause.
                            String refused = InterfaceInjects.refusal(mixin, method, ann,
                                    java.util.List.of(target), ctx::resolve,
                                    ctx.config().defaultRequire());
                            // The hint depends on the reason: one starting "it finds no " blames a
                            // changed method body, any other says the hooked feature doesn't work.
                            ctx.injector(method, 1,
                                    "@" + PreflightAsm.simpleName(ann.desc) + " handler " + method.name
                                    + " is an injector in an interface mixin, which " + loader
                                    + "'s Mixin doesn't apply (Mixin does from 0.8.6)"
                                    + (refused == null ? ""
                                    : ", and Fabricated, which applies @Inject, @Redirect, @ModifyConstant and "
                                    + "@WrapOperation injectors there itself, doesn't apply this one: " + refused)
                                    + ", so it would drop the whole mixin",
                                    refused != null && refused.startsWith("it finds no ")
                                    ? ctx.changer(true)
                                    + " changed the method body; the mod needs an update or this mixin must be skipped."
                                    : "The feature this hook serves doesn't work on this " + loader + ".");
                            // After this finding the method's remaining annotations are not
                            // checked, and checkInjector does not run for it.
                            break;
                        }
                        // Otherwise the injector is checked against the target as usual.
                        checkInjector(mixin, method, ann, target, ctx);
                    }
                    // Neither public nor synthetic.
                    if (!injector && itf && !interfaceInjectors
                            && (method.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC)) == 0) {
                        // Only for an interface mixin without injectors in this method: a method
                        // that is neither public nor synthetic makes the loader's Mixin drop the
                        // whole mixin.
                        ctx.classLevel("Method " + method.name + method.desc + " of an interface mixin is not public, "
                                + "which " + loader + "'s Mixin doesn't take (Mixin does from 0.8.6), so it drops the whole mixin",
                                "The mod needs a build for this " + loader + ".");
                    } else if (!injector) {
                        // Plain methods in class mixins, and in interface mixins that pass the
                        // check above, go through the merge check.
                        checkMerged(method, target, ctx);
                    }
                } else {
                    // Only a non-static method with the same name and descriptor in the target
                    // counts as existing; static accessors and invokers always go on to their own
                    // checks.
                    boolean exists = (method.access & Opcodes.ACC_STATIC) == 0
                            && PreflightAsm.declares(target, method.name, method.desc);
                    // Where replacesAsOnFabric allows it, an existing method is replaced by the
                    // accessor: noted as info, and the accessor is still checked.
                    if (exists && accessor != null && replacesAsOnFabric(target, ctx)) {
                        ctx.info("@Accessor " + method.name + method.desc + " replaces " + ctx.owner()
                                + "'s own method of that name in " + targetDotted + ", as Mixin does on Fabric Loader");
                        checkAccessor(method, accessor, target, ctx);
                    } else if (exists) {
                        // Otherwise a method that already exists blocks generation and is
                        // class-level.
                        ctx.classLevel((accessor != null ? "@Accessor " : "@Invoker ") + method.name + method.desc
                                + " already exists in " + targetDotted + " (added by " + ctx.changer(false)
                                + "), so Mixin cannot generate it", "The mod needs an update; until then it cannot load.");
                    } else if (accessor != null) {
                        checkAccessor(method, accessor, target, ctx);
                    } else {
                        checkInvoker(method, invoker, target, ctx);
                    }
                }
            }
        }
    }

    /**
     * A non-abstract, non-synthetic mixin method that is not a constructor or initialiser and
     * not {@code @Unique}, whose name and descriptor the target already declares: rejected under
     * {@code @Intrinsic} or when the config requires {@code @Overwrite}, else a warning that
     * the mixin replaces it.
     */
    private static void checkMerged(MethodNode method, ClassNode target, Context ctx) {
        // Abstract, synthetic, constructor and static-initialiser methods are never merge
        // candidates.
        if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNTHETIC)) != 0
                || method.name.startsWith("<")) return;
        // @Unique methods are renamed or kept apart rather than merged, so they are skipped.
        if (Annotations.find(method, "Lorg/spongepowered/asm/mixin/Unique;") != null) return;
        if (!PreflightAsm.declares(target, method.name, method.desc)) return;
        String where = method.name + method.desc + " already exists in " + target.name.replace('/', '.');
        // @Intrinsic is tested first, then the config's @Overwrite requirement; only when both are
        // absent does the clash become a warning.
        if (Annotations.find(method, "Lorg/spongepowered/asm/mixin/Intrinsic;") != null) {
            ctx.classLevel("@Intrinsic " + where + ", which Mixin rejects for a method that isn't a "
                    + "renamed interface method, so it rejects this mixin",
                    ctx.changer(true) + " added this method; the mod needs an update.");
        } else if (ctx.config().overwritesRequireAnnotations()) {
            ctx.classLevel(where + " and the config requires @Overwrite to replace it, so Mixin rejects this mixin",
                    ctx.changer(true) + " added this method; the mod needs an update.");
        } else {
            // This warning is built without a handler argument, unlike the injector findings.
            ctx.out().add(new PreflightFinding(PreflightFinding.Severity.WARN, ctx.configName(),
                    ctx.mixinDotted(), where + "; the mixin silently replaces it, which may change "
                    + ctx.platform() + "'s behaviour", ""));
        }
    }

    /**
     * Name prefixes javac gives to lambdas, accessors and captured fields, all containing '$'.
     */
    private static final List<String> JAVAC_PREFIXES = List.of("lambda$", "access$", "this$", "val$");
    static final String UNTOLD = "?";

    /** Whether a member's name has a '$' past its start that javac didn't put there, as names a
     *  mixin adds do. */
    static boolean addedByAMixin(String member) {
        // "lambda$tick$0" starts with a javac prefix, so false; "mod$extra" has '$' at 3, so true;
        // "$x" has '$' at 0 and a name without '$' gives -1, both false.
        return member.indexOf('$') > 0 && JAVAC_PREFIXES.stream().noneMatch(member::startsWith);
    }

    InstalledClasses.AddedMember addedByInstalledMixin(String target, String name, String desc, boolean field) {
        // The lookup is passed through recorded, as in fieldAddedByAnotherMixin.
        return recorded(installed.addedMember(target, name, desc, field));
    }

    /** The first installed mixin other than the given one that adds the field, or null. */
    InstalledClasses.AddedMember fieldAddedByAnotherMixin(String target, String name, String desc, String mixin) {
        // Adders are taken in the order fieldAdders gives, and the given mixin itself is skipped.
        for (InstalledClasses.AddedMember added : installed.fieldAdders(target, name, desc)) {
            if (!added.mixin().equals(mixin)) {
                return recorded(added);
            }
        }
        // Null when no other installed mixin adds the field.
        return null;
    }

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

    /**
     * Which injection points the running Mixin takes in a constructor.
     * How injectors into constructors are accepted.
     */
    public enum ConstructorInjects {
        /** Any point after the delegating this() or super() call. */
        AFTER_DELEGATE,
        /** Only at a return, or a point marked unsafe. */
        UNSAFE_POINTS,
        /** Only at a return. */
        RETURNS_ONLY
    }

    /**
     * A captured local the target method lacks, and how it lacks it.
     * A @Local the targets lack, and how they lack it.
     */
    record MissingLocal(String local, String lack) {
    }

    /**
     * A local type held more than once in the target method, and whether Mixin kept one.
     * An ambiguous by-type local: its class name, whether only kept locals make it ambiguous, and
     * whether it is the modified return value.
     */
    private record Ambiguity(String type, boolean kept, boolean modified) {
    }

    /**
     * Judges one injector against the methods it targets in {@code target}, reporting the first
     * mismatch found: static-ness, handler parameters, captured locals and injection points.
     */
    private void checkInjector(ClassNode mixin, MethodNode handler, AnnotationNode ann,
                               ClassNode target, Context ctx) {
        // The selector attribute is read raw. A missing value, a non-list value or an empty list
        // ends the check with no finding.
        Object raw = Annotations.value(ann, "method");
        if (!(raw instanceof List<?> list) || list.isEmpty()) {
            // Nothing to check without a method selector.
            return;
        }
        // require is the count later handed to ctx.injector as its level. The final occurrence
        // check compares the number of injections against it.
        int require = ctx.require(handler, ann);
        // slices may be empty. An empty list lets the scope check further down run, and each @At
        // then looks up its own slice from this list.
        List<AnnotationNode> slices = Annotations.list(Annotations.value(ann, "slice"));
        // injectorName prefixes every message this method builds.
        String injectorName = "@" + PreflightAsm.simpleName(ann.desc);
        // A wildcard selector is judged by its own checks.
        List<MethodNode> scanned = (mixin.access & Opcodes.ACC_INTERFACE) == 0
                ? PreflightAsm.wildcardMethods(ann, handler, target, ctx) : null;
        // wildcardMethods is never consulted for an interface mixin, because scanned stays null
        // there. A non-null result hands all further judging to checkWildcardPoints.
        if (scanned != null) {
            checkWildcardPoints(handler, ann, require, slices, injectorName, scanned, target, ctx);
            return;
        }
        // matched keeps target methods in selector order without duplicates. anyFuzzy marks any
        // selector whose miss proves nothing. named collects plain-name references, used only for
        // the no-target report.
        List<MethodNode> matched = new ArrayList<>();
        boolean anyFuzzy = false;
        List<MemberRef> named = new ArrayList<>();
        for (Object o : list) {
            // Entries that aren't strings are skipped silently.
            if (!(o instanceof String raw2)) {
                continue;
            }
            // Each selector passes through ctx.resolve before it is parsed, so matching uses the
            // resolved name and descriptor.
            MemberRef ref = MemberRef.parse(ctx.resolve(raw2));
            if (ref.fuzzy() || ref.name() == null) {
                // A selector without a plain name makes a missing match inconclusive.
                anyFuzzy = true;
                continue;
            }
            named.add(ref);
            // A method the mixin adds itself can be absent from the target class, so such a
            // selector is treated like a fuzzy one and is not matched.
            if (PreflightAsm.addsMethod(mixin, ref)) {
                anyFuzzy = true;
                continue;
            }
            for (MethodNode m : target.methods) {
                if (!ref.matchesMethod(m.name, m.desc)) {
                    continue;
                }
                // Two selectors may name the same method, for example "tick" and "tick()V". The
                // contains check keeps it once, so later counts don't double it.
                if (!matched.contains(m)) {
                    matched.add(m);
                }
                if (ref.desc() == null) {
                    // Without a descriptor only the first method of that name is taken.
                    break;
                }
            }
        }
        // With no match, a report is made only when every selector was plain and none named a
        // mixin-added method. For example, ["tick"] with no tick in the target is reported.
        // ["tick", "*"] returns silently, because the wildcard set anyFuzzy.
        if (matched.isEmpty()) {
            if (!anyFuzzy && !named.isEmpty()) {
                reportNoTargetMethod(handler, named, require, injectorName, target, ctx);
            }
            return;
        }
        // Mixin refuses some handlers whose static-ness differs from the target's.
        boolean handlerStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
        // When anyFuzzy is set or the mixin is an interface, the loop runs over an empty list, and
        // the static check is skipped entirely.
        for (MethodNode m : !anyFuzzy && (mixin.access & Opcodes.ACC_INTERFACE) == 0
                ? matched : List.<MethodNode>of()) {
            boolean targetStatic = (m.access & Opcodes.ACC_STATIC) != 0;
            boolean refused;
            if (targetStatic) {
                // An instance handler on a static target is refused only for the annotation types
                // listed in MixinNames.STATIC_TARGET_CHECKED.
                refused = !handlerStatic && MixinNames.STATIC_TARGET_CHECKED.contains(ann.desc);
            } else {
                // A static handler on an instance target is refused only for @Inject, and only
                // when exactStaticInjects is set.
                refused = handlerStatic && exactStaticInjects
                        && ann.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;");
            }
            if (!refused) {
                continue;
            }
            // The first refused method produces a class-level finding and ends the check, so the
            // remaining matched methods are not examined.
            ctx.classLevel(injectorName + " handler " + handler.name
                    + (handlerStatic ? " is static" : " isn't static") + " where " + m.name + m.desc
                            + " in " + target.name.replace('/', '.') + (targetStatic ? " is" : " isn't")
                            + ", which Mixin refuses",
                    (ctx.owner() == null
                            ? this.loader + "'s build of Minecraft declares this method otherwise"
                                    + " (often a lambda that takes this where vanilla's doesn't)"
                            : ctx.changer(true) + " declares this method otherwise")
                            + "; the mod needs an update or this mixin must be skipped.");
            return;
        }
        // The signature checks below run in a fixed order: callback parameters, capture without
        // locals, reordered captures, abstract @WrapMethod targets, wrapper parameters,
        // @ModifyArgs, then value modifiers. Each one reports against matched.get(0) only.
        if (ann.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;") && !anyFuzzy
                && !acceptsCallbackSignature(handler, ann, matched)) {
            // The descriptor shown is rebuilt from the handler's return type and
            // PreflightAsm.handlerArgs, so it can differ from handler.desc itself.
            ctx.classLevel(injectorName + " handler " + handler.name
                    + Type.getMethodDescriptor(Type.getReturnType(handler.desc),
                            PreflightAsm.handlerArgs(handler).toArray(Type[]::new))
                    + " does not match the parameters of "
                    + matched.get(0).name + matched.get(0).desc + " in " + target.name.replace('/', '.'),
                    (ctx.owner() == null
                            ? this.loader + "'s build of Minecraft declares this method with different"
                                    + " parameters (often a lambda whose captured values are ordered"
                                    + " differently)"
                            : ctx.changer(true) + " declares this method with different parameters")
                            + "; the mod needs an update or this mixin must be skipped.");
            return;
        }
        if (ann.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;") && !anyFuzzy
                && capturesWithoutLocals(mixin, handler, ann, matched, ctx)) {
            // The level here depends only on ctx.config().required(): 1 when required, 0
            // otherwise. The annotation's require value is ignored.
            ctx.injector(handler, ctx.config().required() ? 1 : 0,
                    injectorName + " handler " + handler.name + " captures local variables of "
                            + matched.get(0).name + matched.get(0).desc + " in "
                            + target.name.replace('/', '.') + ", which has none past its parameters: "
                            + "Mixin rejects its descriptor whatever the capture mode",
                    (ctx.owner() == null ? this.loader + "'s build of Minecraft reduced this method to a call"
                            : ctx.changer(true) + " changed this method")
                            + "; the mod needs an update or this mixin must be skipped.");
            return;
        }
        // SkippedCaptures.skipped runs only for a non-fuzzy @Inject in a non-interface mixin. It
        // receives classes::withFrames to obtain classes with frames, and null means nothing was
        // skipped.
        SkippedCaptures.Skipped skippedCapture = ann.desc.equals("Lorg/spongepowered/asm/mixin/injection/Inject;")
                && !anyFuzzy && (mixin.access & Opcodes.ACC_INTERFACE) == 0
                ? SkippedCaptures.skipped(mixin, handler, ann, matched, classes::withFrames,
                        target.name, ctx) : null;
        if (skippedCapture != null) {
            ctx.skippedCapture(handler, skippedCapture.describe(injectorName, handler, ctx),
                    ((ctx.owner() == null
                            ? this.loader + "'s build of Minecraft orders this method's locals otherwise"
                            : ctx.changer(true) + " orders this method's locals otherwise"))
                            + "; the mod needs an update for it.");
            return;
        }
        // Unlike the checks around it, this one ignores anyFuzzy. It fires only when every matched
        // method is abstract, and matched is non-empty here because the empty case already
        // returned.
        if (ann.desc.equals("Lcom/llamalad7/mixinextras/injector/wrapmethod/WrapMethod;")
                && matched.stream().allMatch(m -> (m.access & Opcodes.ACC_ABSTRACT) != 0)) {
            ctx.injector(handler, ctx.config().required() ? 1 : 0,
                    injectorName + " targets " + matched.get(0).name + matched.get(0).desc
                            + ", which is abstract in " + target.name.replace('/', '.'),
                    "Mixin picks the first method of that name; the mod needs an update or this"
                            + " mixin must be skipped.");
            return;
        }
        if (ann.desc.equals("Lcom/llamalad7/mixinextras/injector/wrapmethod/WrapMethod;") && !anyFuzzy
                && !acceptsWrapperSignature(handler, matched)) {
            ctx.classLevel(injectorName + " handler " + handler.name
                    + Type.getMethodDescriptor(Type.getReturnType(handler.desc),
                            PreflightAsm.handlerArgs(handler).toArray(Type[]::new))
                    + " does not match the parameters of "
                    + matched.get(0).name + matched.get(0).desc + " in " + target.name.replace('/', '.'),
                    (ctx.owner() == null
                            ? this.loader + "'s build of Minecraft declares this method with different"
                                    + " parameters"
                            : ctx.changer(true) + " declares this method with different parameters")
                            + "; the mod needs an update or this mixin must be skipped.");
            return;
        }
        if (ann.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyArgs;") && !anyFuzzy
                && !acceptsArgsSignature(handler, matched)) {
            ctx.classLevel(injectorName + " handler " + handler.name
                    + Type.getMethodDescriptor(Type.getReturnType(handler.desc),
                            PreflightAsm.handlerArgs(handler).toArray(Type[]::new))
                    + " does not match the parameters of "
                    + matched.get(0).name + matched.get(0).desc + " in " + target.name.replace('/', '.'),
                    (ctx.owner() == null
                            ? this.loader + "'s build of Minecraft declares this method with different"
                                    + " parameters (often a lambda that captures more values)"
                            : ctx.changer(true) + " declares this method with different parameters")
                            + "; the mod needs an update or this mixin must be skipped.");
            return;
        }
        if (MixinNames.VALUE_MODIFIERS.contains(ann.desc) && !anyFuzzy
                && !acceptsModifierSignature(handler, ann, matched)) {
            ctx.classLevel(injectorName + " handler " + handler.name
                    + Type.getMethodDescriptor(Type.getReturnType(handler.desc),
                            PreflightAsm.handlerArgs(handler).toArray(Type[]::new))
                    + " does not match the parameters of "
                    + matched.get(0).name + matched.get(0).desc + " in " + target.name.replace('/', '.'),
                    (ctx.owner() == null
                            ? this.loader + "'s build of Minecraft declares this method with different"
                                    + " parameters"
                            : ctx.changer(true) + " declares this method with different parameters")
                            + "; the mod needs an update or this mixin must be skipped.");
            return;
        }
        // A null result from each of the following helpers means that check passed. Under anyFuzzy
        // they are never called and are treated as passing.
        String refusedConstant = anyFuzzy ? null : refusedClassConstant(handler, ann, matched);
        if (refusedConstant != null) {
            ctx.classLevel(injectorName + " handler " + handler.name + handler.desc + " modifies "
                    + refusedConstant + " in " + target.name.replace('/', '.'),
                    (ctx.owner() == null ? this.loader + "'s build of Minecraft" : ctx.changer(true))
                            + " has another instruction there than the handler takes; the mod needs"
                            + " an update or this mixin must be skipped.");
            return;
        }
        String unmatched = anyFuzzy ? null : unmatchedArgument(handler, ann, matched);
        if (unmatched != null) {
            // Without a non-negative ordinal the injector isn't tied to one occurrence.
            boolean implicit = !(Annotations.value(ann, "ordinal") instanceof Integer o && o >= 0);
            ctx.injector(handler, implicit ? ctx.config().required() ? 1 : 0 : require,
                    injectorName + " " + handler.name + " modifies " + unmatched + " of "
                            + matched.get(0).name + matched.get(0).desc + " in "
                            + target.name.replace('/', '.') + ", which "
                            + (matched.size() == 1 ? "that method doesn't have" : "none of those methods has"),
                    ((ctx.owner() == null
                            ? this.loader + "'s build of Minecraft declares this method with different"
                                    + " parameters"
                            : ctx.changer(true) + " declares this method with different parameters"))
                            + "; the mod needs an update or this mixin must be skipped.");
            return;
        }
        // absentLocalTypeAtPoints runs only when absentLocalType found nothing. The two results
        // are therefore never both non-null, and the at-points report is tested first.
        String absentType = anyFuzzy ? null
                : absentLocalType(handler, ann, matched, target.name);
        String absentAtPoints = !anyFuzzy && absentType == null
                ? absentLocalTypeAtPoints(handler, ann, matched, target.name, ctx) : null;
        if (absentAtPoints != null) {
            // This uses the same rule as above: an implicit ordinal lowers the level to the
            // config-based 0 or 1.
            boolean implicit = !(Annotations.value(ann, "ordinal") instanceof Integer o && o >= 0);
            ctx.injector(handler, implicit ? ctx.config().required() ? 1 : 0 : require,
                    injectorName + " " + handler.name + " modifies a local of type " + absentAtPoints
                            + " in " + matched.get(0).name + matched.get(0).desc + " in "
                            + target.name.replace('/', '.') + ", which "
                            + (matched.size() == 1 ? "that method doesn't have"
                                    : "none of those methods has") + " where its @At points"
                            + (implicit ? "" : " all") + " are (out of scope there)",
                    (ctx.owner() == null ? this.loader + "'s build of Minecraft" : ctx.changer(true))
                            + " changed the method body; the mod needs an update or this mixin must"
                            + " be skipped.");
            return;
        }
        if (absentType != null) {
            // LOAD and STORE are matched case-insensitively here. When either appears, the require
            // level is kept even with an implicit ordinal.
            boolean loadOrStore = Annotations.list(Annotations.value(ann, "at")).stream().anyMatch(at -> {
                Object value = Annotations.value(at, "value");
                return value instanceof String v && (v.equalsIgnoreCase("LOAD") || v.equalsIgnoreCase("STORE"));
            });
            boolean implicit = !(Annotations.value(ann, "ordinal") instanceof Integer o && o >= 0);
            // The nested conditional reads as follows: implicit and not loadOrStore gives the
            // config level, and anything else gives require.
            ctx.injector(handler, implicit && !loadOrStore ? ctx.config().required() ? 1 : 0 : require,
                    injectorName + " " + handler.name + " modifies a local of type " + absentType
                            + " in " + matched.get(0).name + matched.get(0).desc + " in "
                            + target.name.replace('/', '.') + ", which "
                            + (matched.size() == 1 ? "that method doesn't have"
                                    : "none of those methods has"),
                    (ctx.owner() == null ? this.loader + "'s build of Minecraft" : ctx.changer(true))
                            + " changed the method body; the mod needs an update or this mixin must"
                            + " be skipped.");
            return;
        }
        // A result of -1 means no problem. 0 and positive values give the most locals of that type
        // available at the @At points. For example, beyond=2 with ordinal 3 reads "at most 2".
        int beyond = anyFuzzy ? -1 : ordinalBeyondLocals(handler, ann, matched, ctx);
        if (beyond >= 0) {
            ctx.injector(handler, require,
                    injectorName + " " + handler.name + " modifies the local of type "
                            + Type.getReturnType(handler.desc).getClassName() + " with ordinal "
                            + Annotations.value(ann, "ordinal") + " in " + matched.get(0).name
                            + matched.get(0).desc + " in " + target.name.replace('/', '.') + ", which has "
                            + (beyond == 0 ? "none" : "at most " + beyond) + " of that type where its"
                            + " @At points are",
                    (ctx.owner() == null ? this.loader + "'s build of Minecraft" : ctx.changer(true))
                            + " changed the method body; the mod needs an update or this mixin must"
                            + " be skipped.");
            return;
        }
        // A constant the injector expects must occur in at least one matched method.
        if (ann.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyConstant;")) {
            // A constant whose description is null is skipped. Otherwise it is reported only when
            // every matched method gives MISSING, so an UNKNOWN verdict in any method lets it
            // pass.
            for (AnnotationNode constant : Annotations.list(Annotations.value(ann, "constant"))) {
                String expected = InjectionPoints.constantDescription(constant);
                if (expected == null) {
                    continue;
                }
                if (matched.stream().allMatch(m -> InjectionPoints.constantVerdict(constant, m)
                        == InjectionPoints.Verdict.MISSING)) {
                    // This message always blames ctx.changer(true), even when ctx.owner() is null,
                    // unlike the checks above.
                    ctx.injector(handler, require,
                            injectorName + " in " + matched.get(0).name + " expects the constant " + expected
                                    + ", which does not occur in that method",
                            ctx.changer(true) + " changed the method body; the mod needs an update or"
                                    + " this mixin must be skipped.");
                    return;
                }
            }
        }
        // missingLocal receives classes and require. A non-null MissingLocal names the local, and
        // its lack text finishes the sentence.
        MissingLocal missingLocal = missingLocal(handler, ann, matched, target, require, classes, ctx);
        if (missingLocal != null) {
            ctx.injector(handler, require,
                    injectorName + " handler " + handler.name + " captures the local variable "
                            + missingLocal.local() + ", which " + matched.get(0).name + " in "
                            + target.name.replace('/', '.') + " " + missingLocal.lack(),
                    ctx.changer(true) + " changed the method body; the mod needs an update or this"
                            + " mixin must be skipped.");
            return;
        }
        // A non-null result is the type name of a captured local slot that the first matched
        // method never holds with that type.
        String otherSlot = indexedLocalOfOtherType(handler, matched, target.name, game);
        if (otherSlot != null) {
            ctx.injector(handler, require,
                    injectorName + " handler " + handler.name + " captures the local variable of type "
                            + otherSlot + ", which " + matched.get(0).name + " in "
                            + target.name.replace('/', '.') + " never holds there",
                    ctx.changer(true) + " changed the method body; the mod needs an update or this"
                            + " mixin must be skipped.");
            return;
        }
        // Scope is only judged when no slice narrows the injector.
        String outOfScope = slices.isEmpty()
                ? LocalRepairs.namedLocalOutOfScope(handler, ann, matched, ctx) : null;
        if (outOfScope != null) {
            ctx.injector(handler, require,
                    injectorName + " handler " + handler.name + " captures the local variable "
                            + outOfScope + ", which " + matched.get(0).name + " in "
                            + target.name.replace('/', '.') + " doesn't have in scope where the"
                            + " injector applies",
                    ctx.changer(true) + " changed the method body; the mod needs an update or this"
                            + " mixin must be skipped.");
            return;
        }
        // modified decides both the wording, "modifies" against "captures", and the level. A
        // modifying handler drops to the config-based 0 or 1, while a capturing one keeps require.
        Ambiguity ambiguous = ambiguousLocal(mixin, handler, ann, matched, target.name, ctx);
        int ambiguousRequire = ambiguous != null && ambiguous.modified()
                ? (ctx.config().required() ? 1 : 0) : require;
        String takes = ambiguous != null && ambiguous.modified() ? " modifies the local of type "
                : " captures the local variable of type ";
        // When Mixin kept an ambiguous match, the fault lies with this loader's Mixin rather than
        // the target. Otherwise the changer that added a second local of that type is blamed.
        if (ambiguous != null && ambiguous.kept()) {
            ctx.injector(handler, ambiguousRequire,
                    injectorName + " handler " + handler.name + takes + ambiguous.type() + " by its"
                            + " type, of which " + this.loader + "'s Mixin finds more than one in "
                            + matched.get(0).name + " in " + target.name.replace('/', '.') + " there,"
                            + " keeping those whose scope ended before",
                    "The feature this hook serves doesn't work on this " + this.loader + ".");
            return;
        }
        if (ambiguous != null) {
            ctx.injector(handler, ambiguousRequire,
                    injectorName + " handler " + handler.name + takes + ambiguous.type()
                            + " by its type, which " + matched.get(0).name + " in "
                            + target.name.replace('/', '.') + " has more than one of there",
                    ctx.changer(true) + " added a local of that type; the mod needs an update or"
                            + " this mixin must be skipped.");
            return;
        }
        // The three name checks each return a name or null: the annotation's argument names, then
        // the handler's local-capture names, then names inside definitions. Each report ends the
        // check.
        String argument = argumentNameRejected(ann);
        if (argument != null) {
            ctx.injector(handler, require,
                    injectorName + " " + handler.name + " takes the argument " + argument
                            + " of " + matched.get(0).name + " in " + target.name.replace('/', '.')
                            + " by its name, which " + this.loader + "'s Mixin doesn't know"
                            + " (it names arguments arg and their slot; Fabric's Mixin takes their"
                            + " names from 0.17.0)",
                    "The feature this hook serves doesn't work on this " + this.loader + ".");
            return;
        }
        String localArgument = localArgumentNameRejected(handler);
        if (localArgument != null) {
            ctx.injector(handler, require,
                    injectorName + " handler " + handler.name + " captures the argument "
                            + localArgument + " of " + matched.get(0).name + " in "
                            + target.name.replace('/', '.') + " by its name, which " + this.loader
                            + "'s Mixin doesn't know (it names arguments arg and their slot;"
                            + " Fabric's Mixin takes their names from 0.17.0)",
                    "The feature this hook serves doesn't work on this " + this.loader + ".");
            return;
        }
        String definedArgument = definitionArgumentNameRejected(handler);
        if (definedArgument != null) {
            ctx.injector(handler, require,
                    injectorName + " handler " + handler.name + "'s expression takes the argument "
                            + definedArgument + " of " + matched.get(0).name + " in "
                            + target.name.replace('/', '.') + " by its name, which " + this.loader
                            + "'s Mixin doesn't know (it names arguments arg and their slot;"
                            + " Fabric's Mixin takes their names from 0.17.0), so it matches nothing",
                    "The feature this hook serves doesn't work on this " + this.loader + ".");
            return;
        }
        // A rejected constructor point is always reported at level 1. Only the UNSAFE_POINTS mode
        // adds the "marked unsafe" clause to the message.
        String constructorPoint = constructorPointRejected(ann, matched, ctx);
        if (constructorPoint != null) {
            ctx.injector(handler, 1,
                    injectorName + " " + handler.name + " injects into the constructor of "
                            + target.name.replace('/', '.') + " at @At(\"" + constructorPoint
                            + "\"), which " + this.loader + "'s Mixin takes only at a return"
                            + (this.constructorInjects == ConstructorInjects.UNSAFE_POINTS
                                    ? " or a point marked unsafe" : "")
                            + " (Fabric's Mixin takes any point after super())",
                    "The feature this hook serves doesn't work on this " + this.loader + ".");
            return;
        }
        // This check also reports at level 1, when the point falls before the constructor's
        // delegating this() or super() call.
        String beforeDelegate = ConstructorRepairs.beforeDelegateRejected(handler, ann, target, matched, ctx);
        if (beforeDelegate != null) {
            ctx.injector(handler, 1,
                    injectorName + " " + handler.name + " takes a point in the constructor of "
                            + target.name.replace('/', '.') + " at @At(\"" + beforeDelegate + "\") before its"
                            + " this() or super() call, where Mixin takes only a static handler: "
                            + ctx.changer(false) + " moved the point there",
                    "The feature this hook serves doesn't work on this " + this.loader + ".");
            return;
        }
        // Counting stays off (-1) where it can't be decided.
        int injections = require > 1 && !anyFuzzy ? 0 : -1;
        List<String> without = new ArrayList<>();
        // An Integer "allow" is raised to at least max(require, 1). For example, allow=1 with
        // require=3 gives 3. Without it, allow is Integer.MAX_VALUE and the allowed count stays
        // off.
        int allow = Annotations.value(ann, "allow") instanceof Integer a
                ? Math.max(Math.max(require, 1), a) : Integer.MAX_VALUE;
        int allowed = allow < Integer.MAX_VALUE && !anyFuzzy ? 0 : -1;
        // with is a sorted set, so method names in the allow message are unique and ordered.
        // without is sorted only when the message is built.
        Set<String> with = new TreeSet<>();
        for (AnnotationNode at : Annotations.list(Annotations.value(ann, "at"))) {
            // Point names are upper-cased with Locale.ROOT, so "head" and "HEAD" compare equal. A
            // missing value becomes the empty string.
            String point = Annotations.value(at, "value") instanceof String v
                    ? v.toUpperCase(Locale.ROOT) : "";
            String rawTarget = Annotations.value(at, "target") instanceof String t ? t : null;
            // An absent ordinal or opcode is passed on as -1.
            int ordinal = Annotations.value(at, "ordinal") instanceof Integer i ? i : -1;
            int opcode = Annotations.value(at, "opcode") instanceof Integer i ? i : -1;
            // Each @At looks up its own slice. Without one, the whole method is the range.
            AnnotationNode slice = InjectionPoints.sliceFor(at, slices);
            InjectionPoints.Verdict verdict = InjectionPoints.Verdict.UNKNOWN;
            List<MethodNode> foundIn = new ArrayList<>();
            for (MethodNode m : matched) {
                InjectionPoints.Range range = slice == null ? InjectionPoints.Range.ALL
                        : InjectionPoints.sliceRange(slice, m, ctx);
                boolean expression = point.equals("MIXINEXTRAS:EXPRESSION");
                String resolved = rawTarget == null ? null : ctx.resolve(rawTarget);
                // Expression points are judged from the handler alone, CONSTANT points from their
                // args, and every other point by InjectionPoints.evaluate on the resolved target.
                InjectionPoints.Verdict v = expression ? InjectionPoints.evaluateExpression(handler, m, ctx)
                        : point.equals("CONSTANT")
                                ? InjectionPoints.constantPointVerdict(Annotations.value(at, "args"),
                                        ordinal, range, m)
                                : InjectionPoints.evaluate(point, resolved, ordinal, opcode, range, m);
                // A @ModifyVariable at LOAD or STORE also needs an access to the local it modifies.
                if (v != InjectionPoints.Verdict.MISSING
                        && ann.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyVariable;")
                        && (point.equals("LOAD") || point.equals("STORE"))
                        && range != InjectionPoints.Range.UNEVALUATED) {
                    // When modifiedSlot finds a slot, the point must access that slot with the
                    // type of the handler's first argument. Otherwise a non-void return type must
                    // be accessed in some local. An UNEVALUATED range skips this refinement.
                    int slot = modifiedSlot(handler, ann, m);
                    Type variable = Type.getReturnType(handler.desc);
                    if (slot >= 0) {
                        v = InjectionPoints.accessesLocal(point.equals("LOAD"),
                                Type.getArgumentTypes(handler.desc)[0], slot, opcode, ordinal, range, m)
                                ? InjectionPoints.Verdict.FOUND : InjectionPoints.Verdict.MISSING;
                    } else if (variable.getSort() != Type.VOID
                            && !InjectionPoints.accessesAnyLocal(point.equals("LOAD"), variable,
                                    opcode, ordinal, range, m)) {
                        v = InjectionPoints.Verdict.MISSING;
                    }
                }
                // Counts add up across matched methods, and one negative count switches counting
                // off for the rest. For example, counts 2 and 0 give injections=2, and the second
                // method's name goes into without.
                if (injections >= 0) {
                    int n = expression ? -1
                            : InjectionPoints.count(point, resolved, ordinal, opcode, range, m);
                    if (n == 0) {
                        without.add(m.name);
                    }
                    injections = n < 0 ? -1 : injections + n;
                }
                // allowed sums the same per-method counts, and with records each method where the
                // point occurs at least once.
                if (allowed >= 0) {
                    int n = expression ? -1
                            : InjectionPoints.count(point, resolved, ordinal, opcode, range, m);
                    if (n > 0) {
                        with.add(m.name);
                    }
                    allowed = n < 0 ? -1 : allowed + n;
                }
                if (v == InjectionPoints.Verdict.FOUND) {
                    foundIn.add(m);
                }
                // FOUND in any method wins. MISSING replaces only UNKNOWN, so the verdicts UNKNOWN
                // then MISSING end as MISSING, while MISSING then FOUND ends as FOUND.
                if (v == InjectionPoints.Verdict.FOUND) {
                    verdict = InjectionPoints.Verdict.FOUND;
                } else if (v == InjectionPoints.Verdict.MISSING
                        && verdict == InjectionPoints.Verdict.UNKNOWN) {
                    verdict = InjectionPoints.Verdict.MISSING;
                }
            }
            // The first @At missing from every matched method ends the check, so later @At points
            // and the allow and require totals go unreported.
            if (verdict == InjectionPoints.Verdict.MISSING) {
                ctx.injector(handler, require,
                        injectorName + " in " + matched.get(0).name + " expects @At(\"" + point + "\""
                                + (rawTarget != null ? ", target=\"" + ctx.resolve(rawTarget) + "\"" : "")
                                + (point.equals("CONSTANT") && Annotations.value(at, "args") instanceof List<?> args
                                        ? ", args=" + args : "")
                                + (ordinal >= 0 ? ", ordinal=" + ordinal : "") + "), which does not occur in that"
                                + " method",
                        // The first hint that applies explains the miss; otherwise the changer is blamed.
                        replacedHint(target, rawTarget, ctx) != null ? replacedHint(target, rawTarget, ctx)
                                : notPutBackHint(target, matched.get(0), rawTarget, ctx) != null
                                        ? notPutBackHint(target, matched.get(0), rawTarget, ctx)
                                        : vanillaLacksHint(target, matched, point,
                                                rawTarget == null ? null : ctx.resolve(rawTarget),
                                                ordinal, opcode, slice, ctx) != null
                                                ? vanillaLacksHint(target, matched, point,
                                                        ctx.resolve(rawTarget), ordinal, opcode, slice, ctx)
                                            : ctx.changer(true)
                                + " changed the method body; the mod needs an update or this mixin must"
                                + " be skipped.");
                return;
            }
            if (verdict == InjectionPoints.Verdict.FOUND) {
                // A non-null note is added as an INFO finding, and checking carries on with the
                // next @At.
                String neverCalled = neverCalledNote(handler, injectorName, target, foundIn);
                if (neverCalled != null) {
                    ctx.out().add(new PreflightFinding(PreflightFinding.Severity.INFO, ctx.configName(),
                            ctx.mixinDotted(), neverCalled, "", handler.name + handler.desc));
                }
            }
            // The arity check for @WrapOperation needs a FOUND verdict and an explicit target.
            if (verdict == InjectionPoints.Verdict.FOUND
                    && ann.desc.equals("Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;")
                    && rawTarget != null) {
                String mismatch = InjectionPoints.wrappedArityMismatch(
                        handler, point, ctx.resolve(rawTarget), matched);
                if (mismatch != null) {
                    ctx.classLevel(injectorName + " handler " + handler.name + " " + mismatch + " in "
                            + matched.get(0).name,
                            (ctx.owner() == null
                                    ? this.loader + "'s build of Minecraft"
                                    : ctx.changer(true)) + " calls this with different arguments; the"
                                    + " mod needs an update or this handler must be skipped.");
                    return;
                }
            }
        }
        // Exceeding allow is reported at level 1 and is tested before the shortfall against
        // require.
        if (allowed > allow) {
            ctx.injector(handler, 1, injectorName + " " + handler.name + " applies " + allowed
                    + " time(s) where it allows " + allow + ": its point occurs that often in "
                    + String.join(", ", with) + " in " + target.name.replace('/', '.'),
                    ctx.changer(true) + " changed " + (with.size() == 1 ? "that method" : "those methods")
                            + "; the mod needs an update or this mixin must be skipped.");
            return;
        }
        // The shortfall check is the last step, so it needs no return. It never fires while
        // counting is off, because injections is -1 then.
        if (injections >= 0 && injections < require) {
            ctx.injector(handler, require, injectorName + " " + handler.name + " applies " + injections
                    + " time(s) where it requires " + require + ": its point does not occur in "
                    + String.join(", ", new TreeSet<>(without)) + " in " + target.name.replace('/', '.'),
                    ctx.changer(true) + " changed " + (without.size() == 1 ? "that method" : "those methods")
                            + "; the mod needs an update or this mixin must be skipped.");
        }
    }

    private String platformFieldReplaced(ClassNode mixin, ClassNode target, Context ctx) {
        MethodNode targetInit = PreflightAsm.declared(target, "<clinit>", "()V");
        // Both classes need a static initializer; without one on either side there is no pair of
        // competing assignments to compare.
        if (PreflightAsm.declared(mixin, "<clinit>", "()V") == null || targetInit == null || targetInit.instructions == null) {
            return null;
        }
        Map<String, String> shadows = new HashMap<>();
        for (FieldNode field : mixin.fields) {
            if ((field.access & Opcodes.ACC_STATIC) == 0
                    || Annotations.find(field, "Lorg/spongepowered/asm/mixin/Shadow;") == null
                    || Annotations.find(field, "Lorg/spongepowered/asm/mixin/Mutable;") == null)
                continue;
            // The key is the mixin's own name and descriptor, because that is what its PUTSTATIC
            // instructions reference. The value is the resolved target name, which falls back to
            // the declared name through nameOr.
            shadows.put(field.name + ":" + field.desc, MemberRef.parse(ctx.resolve(field.name)).nameOr(field.name));
        }
        if (shadows.isEmpty()) return null;
        // The instructions come from a fresh read of the mixin class through modClasses rather
        // than from the passed node; if the class cannot be read, the check gives null.
        ClassNode code = modClasses.readNode(mixin.name, ClassReader.SKIP_FRAMES);
        MethodNode init = code == null ? null : PreflightAsm.declared(code, "<clinit>", "()V");
        if (init == null || init.instructions == null) return null;
        // Only stores owned by the mixin class itself count, and the first one whose target value
        // is platform code wins, in initializer order.
        for (AbstractInsnNode insn : init.instructions) {
            if (!(insn instanceof FieldInsnNode put) || put.getOpcode() != Opcodes.PUTSTATIC
                    || !put.owner.equals(mixin.name)) continue;
            String name = shadows.get(put.name + ":" + put.desc);
            String source = name == null ? null : platformValue(targetInit, target.name, name, put.desc);
            if (source != null) return name + ", which is " + source;
        }
        return null;
    }

    /**
     * Looks for a PUTSTATIC to owner.name:desc in the given initializer and names the instruction
     * that pushed the stored value. Only INVOKESTATIC and GETSTATIC producers are recognised, and
     * only when they are platform code.
     */
    private static String platformValue(MethodNode init, String owner, String name, String desc) {
        for (AbstractInsnNode insn : init.instructions) {
            if (!(insn instanceof FieldInsnNode put) || put.getOpcode() != Opcodes.PUTSTATIC
                    || !put.owner.equals(owner) || !put.name.equals(name) || !put.desc.equals(desc)) continue;
            // Labels, line numbers and frames report opcode -1, so the walk steps back over them
            // to reach the real producer of the value.
            AbstractInsnNode value = put.getPrevious();
            while (value != null && value.getOpcode() < 0) value = value.getPrevious();
            String from = value instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESTATIC
                    ? call.owner + "." + call.name
                    : value instanceof FieldInsnNode get && get.getOpcode() == Opcodes.GETSTATIC
                            ? get.owner + "." + get.name : null;
            // A non-platform or unrecognised producer does not end the search, because a later
            // store to the same field may still qualify.
            if (from == null || !MixinNames.isPlatformCode(from)) continue;
            // Drops the package and turns nested-class separators into dots, e.g.
            // "pkg/Holder$Inner.VALUE" becomes "Holder.Inner.VALUE".
            return from.substring(from.lastIndexOf('/') + 1).replace('$', '.');
        }
        return null;
    }

    private static void checkWildcardPoints(MethodNode handler, AnnotationNode ann, int require,
            List<AnnotationNode> slices, String injectorName, List<MethodNode> methods, ClassNode target, Context ctx) {
        // A require below 1 sets no minimum, so there is nothing to check.
        if (require < 1) return;
        int injections = 0;
        List<String> points = new ArrayList<>();
        for (AnnotationNode at : Annotations.list(Annotations.value(ann, "at"))) {
            // The point name is upper-cased with Locale.ROOT, so "invoke" and "INVOKE" are treated
            // alike; a missing value becomes "".
            String point = Annotations.value(at, "value") instanceof String v ? v.toUpperCase(Locale.ROOT) : "";
            String rawTarget = Annotations.value(at, "target") instanceof String t ? ctx.resolve(t) : null;
            int ordinal = Annotations.value(at, "ordinal") instanceof Integer i ? i : -1;
            int opcode = Annotations.value(at, "opcode") instanceof Integer i ? i : -1;
            AnnotationNode slice = InjectionPoints.sliceFor(at, slices);
            for (MethodNode m : methods) {
                int n = InjectionPoints.count(point, rawTarget, ordinal, opcode,
                        slice == null ? InjectionPoints.Range.ALL : InjectionPoints.sliceRange(slice, m, ctx), m);
                // A negative count means the point could not be evaluated for that method, and the
                // whole check is abandoned instead of reporting a false shortfall.
                if (n < 0) return;
                injections += n;
            }
            // The summary shows point, target and ordinal only; opcode and slice are counted but
            // not printed.
            points.add("@At(\"" + point + "\""
                    + (rawTarget != null ? ", target=\"" + rawTarget + "\"" : "")
                    + (ordinal >= 0 ? ", ordinal=" + ordinal : "") + ")");
        }
        if (points.isEmpty() || injections >= require) return;
        ctx.injector(handler, require,
                injectorName + " " + handler.name + " selects the methods of " + target.name.replace('/', '.')
                        + " by \"*\" and applies " + injections + " time(s) where it requires " + require + ": "
                        + String.join(", ", points) + " occurs "
                        + (injections == 0 ? "in none of them" : "that often in them"),
                ctx.changer(true) + " changed the code it hooks; the mod needs an update or this mixin must be skipped.");
    }

    /**
     * Gives the local slot that an argument-modifying injector writes, or -1 when this cannot be
     * pinned down. Slots start at 1 for instance methods, because of this, and long and double
     * take two. E.g. instance (IJI)V with an int handler arg gives matching [1, 4]: ordinal 1
     * picks 4, and no ordinal is ambiguous, so -1.
     */
    private static int modifiedSlot(MethodNode handler, AnnotationNode injector, MethodNode method) {
        Type[] handlerArgs = Type.getArgumentTypes(handler.desc);
        if (handlerArgs.length == 0) return -1;
        // A name selector makes the slot undecidable here, even when an index is also given.
        if (Annotations.value(injector, "name") != null) return -1;
        if (Annotations.value(injector, "index") instanceof Integer index && index >= 0) return index;
        if (!Boolean.TRUE.equals(Annotations.value(injector, "argsOnly"))) return -1;
        int ordinal = Annotations.value(injector, "ordinal") instanceof Integer o ? o : -1;
        int slot = (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        List<Integer> matching = new ArrayList<>();
        for (Type arg : Type.getArgumentTypes(method.desc)) {
            if (arg.equals(handlerArgs[0])) matching.add(slot);
            slot += arg.getSize();
        }
        if (ordinal >= 0) return ordinal < matching.size() ? matching.get(ordinal) : -1;
        return matching.size() == 1 ? matching.get(0) : -1;
    }

    /**
     * Returns false only when the handler ends in a CallbackInfo, has leading parameters, and
     * those parameters equal the full parameter list of no target. Every undecidable case answers
     * true.
     */
    private static boolean acceptsCallbackSignature(MethodNode handler, AnnotationNode inject,
            List<MethodNode> targets) {
        if (Annotations.value(inject, "locals") != null) return true;
        List<Type> args = PreflightAsm.handlerArgs(handler);
        if (args == null) return true;
        if (args.isEmpty() || !PreflightAsm.isCallbackInfo(args.get(args.size() - 1))) return true;
        if (args.size() == 1) return true;
        List<Type> wanted = args.subList(0, args.size() - 1);
        for (MethodNode target : targets) {
            if (List.of(Type.getArgumentTypes(target.desc)).equals(wanted)) return true;
        }
        return false;
    }

    /**
     * True when the injector asks for locals on a single target, and the handler captures
     * something past target params + CallbackInfo. The target must have no locals beyond its
     * arguments, its point must be found, and the mixin must lack a plain overload.
     */
    private static boolean capturesWithoutLocals(ClassNode mixin, MethodNode handler, AnnotationNode inject,
            List<MethodNode> targets, Context ctx) {
        if (Annotations.value(inject, "locals") == null || targets.size() != 1) return false;
        MethodNode target = targets.get(0);
        Type[] own = Type.getArgumentTypes(target.desc);
        List<Type> args = PreflightAsm.handlerArgs(handler);
        if (args == null || args.size() <= own.length + 1
                || !PreflightAsm.isCallbackInfo(args.get(own.length))) return false;
        // maxLocals not above the first local slot means the method has no slot past its
        // arguments, so there is nothing to capture.
        if (target.maxLocals > OverloadRepairs.firstLocalSlot(target)) return false;
        List<AnnotationNode> ats = Annotations.list(Annotations.value(inject, "at"));
        if (ats.isEmpty() || InjectionPoints.pointsIn(ats,
                Annotations.list(Annotations.value(inject, "slice")), target, ctx) != InjectionPoints.Verdict.FOUND)
            return false;
        // Builds the descriptor the handler would have without captures. E.g. target
        // (ILjava/lang/String;)V gives (ILjava/lang/String;<CallbackInfo>)V.
        Type[] plain = Arrays.copyOf(own, own.length + 1);
        plain[own.length] = args.get(own.length);
        String surrogate = Type.getMethodDescriptor(Type.VOID_TYPE, plain);
        return mixin.methods.stream().noneMatch(m -> m.name.equals(handler.name) && m.desc.equals(surrogate));
    }

    /**
     * The first handler argument is the modified value, and the remaining ones must be a leading
     * prefix of every target's parameters. The ModifyConstant instanceof form (Object, Class, ...)
     * shifts captures to start at index 2.
     */
    private static boolean acceptsModifierSignature(MethodNode handler, AnnotationNode injector,
            List<MethodNode> targets) {
        List<Type> args = PreflightAsm.handlerArgs(handler);
        if (args == null || args.size() <= 1) return true;
        Type object = Type.getType(Object.class);
        Type type = Type.getType(Class.class);
        boolean instanceOf = injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyConstant;")
                && args.get(0).equals(object) && args.get(1).equals(type)
                && Annotations.list(Annotations.value(injector, "constant")).stream()
                        .anyMatch(c -> Annotations.value(c, "classValue") != null);
        Type result = Type.getReturnType(handler.desc);
        // The instanceof form must return boolean or Class; any other return type fails at once.
        if (instanceOf && !result.equals(Type.BOOLEAN_TYPE) && !result.equals(type)) return false;
        List<Type> captured = args.subList(instanceOf ? 2 : 1, args.size());
        return targets.stream().allMatch(target -> {
            List<Type> params = List.of(Type.getArgumentTypes(target.desc));
            return captured.size() <= params.size()
                    && params.subList(0, captured.size()).equals(captured);
        });
    }

    /**
     * For a ModifyConstant without slices, reports the first class-literal constant whose matched
     * instruction Mixin rejects for this handler shape, else null.
     */
    private static String refusedClassConstant(MethodNode handler, AnnotationNode injector, List<MethodNode> targets) {
        List<Type> args = PreflightAsm.handlerArgs(handler);
        if (args == null
                || !injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyConstant;")
                || Annotations.value(injector, "slice") != null) return null;
        boolean instanceOf = args.size() >= 2 && args.get(0).equals(Type.getType(Object.class))
                && args.get(1).equals(Type.getType(Class.class));
        for (AnnotationNode constant : Annotations.list(Annotations.value(injector, "constant"))) {
            if (!(Annotations.value(constant, "classValue") instanceof Type type)
                    || Annotations.value(constant, "slice") != null) continue;
            int ordinal = Annotations.value(constant, "ordinal") instanceof Integer n ? n : -1;
            for (MethodNode target : targets) {
                List<AbstractInsnNode> found = InjectionPoints.constantInsns(constant, target);
                for (int i = 0; i < found.size(); i++) {
                    int op = found.get(i).getOpcode();
                    // With an ordinal, only that position among the found instructions is judged.
                    // A CHECKCAST is always refused, while INSTANCEOF and LDC depend on whether
                    // the handler takes (Object, Class).
                    String why = ordinal >= 0 && i != ordinal ? null
                            : op == Opcodes.CHECKCAST ? "a cast there, which Mixin's @ModifyConstant refuses"
                            : op == Opcodes.INSTANCEOF && !instanceOf
                                    ? "an instanceof there, whose handler Mixin requires to take the object and the class"
                            : op == Opcodes.LDC && instanceOf
                                    ? "a class literal there, whose handler Mixin requires to take the class, not the object and the class" : null;
                    if (why != null) return "the constant " + type.getClassName() + ".class (ordinal " + i
                            + ") of " + target.name + target.desc + ", " + why;
                }
            }
        }
        return null;
    }

    /**
     * For an argsOnly ModifyVariable with no explicit name or index, describes the argument that
     * no target can supply, or null if some target has it.
     */
    static String unmatchedArgument(MethodNode handler, AnnotationNode injector, List<MethodNode> targets) {
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyVariable;")
                || targets.isEmpty()
                || !Boolean.TRUE.equals(Annotations.value(injector, "argsOnly"))
                || Annotations.value(injector, "name") != null
                || (Annotations.value(injector, "index") instanceof Integer index && index >= 0)
                || Boolean.TRUE.equals(Annotations.value(injector, "print"))) return null;
        Type type = Type.getReturnType(handler.desc);
        if (type.getSort() == Type.VOID) return null;
        int ordinal = Annotations.value(injector, "ordinal") instanceof Integer o ? o : -1;
        for (MethodNode m : targets) {
            long count = List.of(Type.getArgumentTypes(m.desc)).stream().filter(type::equals).count();
            // With an ordinal, the type must occur more than ordinal times; without one, exactly
            // once. E.g. (II)V with int: no ordinal is ambiguous, and ordinal 1 matches.
            if (ordinal >= 0 ? count > ordinal : count == 1) return null;
        }
        return ordinal >= 0 ? "argument " + ordinal + " among those of type " + type.getClassName()
                : "the only argument of type " + type.getClassName();
    }

    /**
     * Returns the handler's reference type only when every target provably lacks any local of that
     * type. A single uncertain target yields null.
     */
    static String absentLocalType(MethodNode handler, AnnotationNode injector, List<MethodNode> targets,
            String owner) {
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyVariable;")
                || targets.isEmpty()
                || Boolean.TRUE.equals(Annotations.value(injector, "argsOnly"))
                || Annotations.value(injector, "name") != null
                || (Annotations.value(injector, "index") instanceof Integer index && index >= 0)
                || Boolean.TRUE.equals(Annotations.value(injector, "print"))) return null;
        Type type = Type.getReturnType(handler.desc);
        // Primitive returns are skipped because the scan below only follows ASTORE.
        if (type.getSort() != Type.OBJECT && type.getSort() != Type.ARRAY) return null;
        for (MethodNode m : targets)
            if (!noLocalOfType(type, m, owner)) return null;
        return type.getClassName();
    }

    /**
     * Whether the method has no argument, debug local or stored local of exactly this type. A catch handler shared
     * by blocks of different exception types is mapped to null, and any uncertain or conflicting store answers false.
     */
    static boolean noLocalOfType(Type type, MethodNode method, String owner) {
        // Without instructions or a debug local table, absence cannot be shown, so the answer is
        // false.
        if (method.instructions == null || method.instructions.size() == 0
                || method.localVariables == null || method.localVariables.isEmpty()) return false;
        if (List.of(Type.getArgumentTypes(method.desc)).contains(type)) return false;
        for (LocalVariableNode local : method.localVariables)
            if (local.desc.equals(type.getDescriptor())) return false;
        Map<AbstractInsnNode, String> handlers = new HashMap<>();
        for (TryCatchBlockNode block : method.tryCatchBlocks) {
            // A null catch type covers any throwable and is recorded as Throwable.
            String caught = block.type == null ? "java/lang/Throwable" : block.type;
            // containsKey is needed because a conflicting handler is stored as null, so put's
            // return value alone could not tell "unseen" from "conflict". Once nulled, an entry
            // stays null.
            String previous = handlers.containsKey(block.handler) ? handlers.get(block.handler)
                    : handlers.put(block.handler, caught);
            if (previous != null && !previous.equals(caught)) handlers.put(block.handler, null);
        }
        boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        // argSlots counts this plus argument sizes; storedType receives it along with the handler
        // map.
        int argSlots = isStatic ? 0 : 1;
        for (Type arg : Type.getArgumentTypes(method.desc)) {
            argSlots += arg.getSize();
        }
        Map<Integer, Type> slotTypes = new HashMap<>();
        for (int i = 0; i < method.instructions.size(); i++) {
            AbstractInsnNode insn = method.instructions.get(i);
            if (insn.getOpcode() == Opcodes.ASTORE) {
                int slot = ((VarInsnNode) insn).var;
                Type stored = storedType(method, i, owner, isStatic, argSlots, handlers);
                // An unknown stored type ends the proof at once, as does a store of the sought
                // type itself.
                if (stored == null || stored.equals(type)) return false;
                if (stored.getSort() != Type.VOID) {
                    // One slot holding two different stored types makes the picture unreliable, so
                    // the answer is false.
                    Type before = slotTypes.putIfAbsent(slot, stored);
                    if (before != null && !before.equals(stored)) return false;
                }
            }
        }
        return true;
    }

    static String absentLocalTypeAtPoints(MethodNode handler, AnnotationNode injector, List<MethodNode> targets,
            String owner, Context ctx) {
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyVariable;")
                || targets.isEmpty()
                || Boolean.TRUE.equals(Annotations.value(injector, "argsOnly"))
                || Annotations.value(injector, "name") != null
                || (Annotations.value(injector, "index") instanceof Integer index && index >= 0)
                || Boolean.TRUE.equals(Annotations.value(injector, "print"))) return null;
        Type type = Type.getReturnType(handler.desc);
        if (type.getSort() != Type.OBJECT && type.getSort() != Type.ARRAY) return null;
        // Without an explicit ordinal, one absent point is enough to report. With an ordinal, at
        // least one point must be evaluated and all of them must be absent.
        boolean implicit = !(Annotations.value(injector, "ordinal") instanceof Integer o && o >= 0);
        List<AnnotationNode> slices = Annotations.list(Annotations.value(injector, "slice"));
        boolean anyAbsent = false;
        boolean allAbsent = true;
        boolean anyPoint = false;
        for (AnnotationNode at : Annotations.list(Annotations.value(injector, "at"))) {
            for (MethodNode m : targets) {
                List<Integer> picked = pickedAt(at, slices, m, ctx);
                if (picked == null) {
                    allAbsent = false;
                    continue;
                }
                for (int index : picked) {
                    anyPoint = true;
                    if (absentAt(type, m, index, owner)) anyAbsent = true;
                    else allAbsent = false;
                }
            }
        }
        return (implicit ? anyAbsent : anyPoint && allAbsent) ? type.getClassName() : null;
    }

    private static List<Integer> pickedAt(AnnotationNode at, List<AnnotationNode> slices,
            MethodNode m, Context ctx) {
        String point = Annotations.value(at, "value") instanceof String v ? v.toUpperCase(Locale.ROOT) : "";
        String rawTarget = Annotations.value(at, "target") instanceof String t ? t : null;
        // ASM keeps an enum value as a {descriptor, constant} pair, so shift[1] is the shift name.
        // Any shift other than NONE, or a nonzero by, disqualifies the point.
        boolean shifted = Annotations.value(at, "shift") instanceof String[] shift
                && (shift.length == 2 && !shift[1].equals("NONE"))
                || Annotations.value(at, "by") instanceof Integer by && by != 0;
        if ((!point.equals("INVOKE") && !point.equals("FIELD")) || rawTarget == null || shifted
                || m.instructions == null || m.localVariables == null || m.localVariables.isEmpty()) return null;
        AnnotationNode slice = InjectionPoints.sliceFor(at, slices);
        return InjectionPoints.indexes(point, ctx.resolve(rawTarget),
                Annotations.value(at, "ordinal") instanceof Integer n ? n : -1,
                Annotations.value(at, "opcode") instanceof Integer n ? n : -1,
                slice == null ? InjectionPoints.Range.ALL : InjectionPoints.sliceRange(slice, m, ctx), m);
    }

    /**
     * For a narrow-int ModifyVariable with an explicit ordinal, returns the largest
     * narrowLocalsAtMost bound over all picked instructions. It does so only when no bound exceeds
     * the ordinal, else -1. E.g. ordinal 2 with bounds 1 and 2 yields 2, and a bound of 3 anywhere
     * yields -1.
     */
    static int ordinalBeyondLocals(MethodNode handler, AnnotationNode injector, List<MethodNode> targets,
            Context ctx) {
        if (!injector.desc.equals("Lorg/spongepowered/asm/mixin/injection/ModifyVariable;")
                || targets.isEmpty()
                || Boolean.TRUE.equals(Annotations.value(injector, "argsOnly"))
                || Annotations.value(injector, "name") != null
                || (Annotations.value(injector, "index") instanceof Integer index && index >= 0)
                || Boolean.TRUE.equals(Annotations.value(injector, "print"))
                || !(Annotations.value(injector, "ordinal") instanceof Integer ordinal) || ordinal < 0) return -1;
        Type type = Type.getReturnType(handler.desc);
        // Only boolean, byte, char and short handler types take part; every other type returns -1.
        if (!List.of(Type.BOOLEAN, Type.BYTE, Type.CHAR, Type.SHORT).contains(type.getSort())) return -1;
        List<AnnotationNode> slices = Annotations.list(Annotations.value(injector, "slice"));
        int most = -1;
        for (AnnotationNode at : Annotations.list(Annotations.value(injector, "at"))) {
            String point = Annotations.value(at, "value") instanceof String v ? v.toUpperCase(Locale.ROOT) : "";
            String rawTarget = Annotations.value(at, "target") instanceof String t ? t : null;
            boolean shifted = Annotations.value(at, "shift") instanceof String[] shift
                    && (shift.length == 2 && !shift[1].equals("NONE"))
                    || Annotations.value(at, "by") instanceof Integer by && by != 0;
            if ((!point.equals("INVOKE") && !point.equals("FIELD")) || rawTarget == null || shifted) return -1;
            AnnotationNode slice = InjectionPoints.sliceFor(at, slices);
            for (MethodNode m : targets) {
                if (m.instructions == null || m.localVariables == null || m.localVariables.isEmpty()) return -1;
                InjectionPoints.Range range = slice == null ? InjectionPoints.Range.ALL
                        : InjectionPoints.sliceRange(slice, m, ctx);
                // Unlike absentLocalTypeAtPoints, any point or slice that cannot be evaluated
                // abandons the whole check with -1.
                List<Integer> picked = range == InjectionPoints.Range.UNEVALUATED ? null
                        : InjectionPoints.indexes(point, ctx.resolve(rawTarget),
                                Annotations.value(at, "ordinal") instanceof Integer n ? n : -1,
                                Annotations.value(at, "opcode") instanceof Integer n ? n : -1, range, m);
                if (picked == null) return -1;
                for (int index : picked) {
                    int found = narrowLocalsAtMost(type, m, index);
                    if (found > ordinal) return -1;
                    most = Math.max(most, found);
                }
            }
        }
        return most;
    }

    /** Counts the slots within reach at {@code index} that an argument or a local
     *  variable entry types as {@code type}. */
    static int narrowLocalsAtMost(final Type type, final MethodNode method,
                                  final int index) {
        final boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        // entry ends as the first slot past the receiver and arguments, because a long or double
        // argument takes two slots.
        int entry = isStatic ? 0 : 1;
        // Maps the first slot of each argument to its type, so the second half of a two-slot
        // argument has no entry.
        final Map<Integer, Type> parameterTypes = new HashMap<>();
        for (final Type argument : Type.getArgumentTypes(method.desc)) {
            parameterTypes.put(entry, argument);
            entry += argument.getSize();
        }
        // Both widths start at the argument width, so slots below it always count as within reach.
        int maxLocals = entry;
        int frameWidth = entry;
        for (int i = 0; i <= index && i < method.instructions.size(); i++) {
            final AbstractInsnNode instruction = method.instructions.get(i);
            if (instruction instanceof VarInsnNode var) {
                final boolean loading = var.getOpcode() >= Opcodes.ILOAD
                                        && var.getOpcode() <= Opcodes.ALOAD;
                // Long and double accesses reach one slot further. For example, an LSTORE to slot
                // 4 before the point raises maxLocals to at least 6.
                final int argumentSize = var.getOpcode() == Opcodes.LLOAD
                                         || var.getOpcode() == Opcodes.DLOAD
                                         || var.getOpcode() == Opcodes.LSTORE
                                         || var.getOpcode() == Opcodes.DSTORE ? 2 : 1;
                // A load at the point counts because it reads the slot there. A store at the point
                // has not run yet, so only stores before the point count.
                if (loading || i < index) maxLocals = Math.max(maxLocals, var.var + argumentSize);
            } else if (instruction instanceof FrameNode frame) {
                // These frames restate no locals, so the width carries over unchanged.
                if (frame.type == Opcodes.F_SAME || frame.type == Opcodes.F_SAME1) continue;
                int slots = 0;
                for (final Object local : frame.local == null ? List.of() : frame.local) {
                    // A frame lists a long or double as one entry, so it is counted here as two
                    // slots.
                    slots += local == Opcodes.LONG || local == Opcodes.DOUBLE ? 2 : 1;
                }
                // A full or new frame restates the whole width, an append frame adds to the
                // previous width, and a chop frame leaves it alone. maxLocals itself only ever
                // grows.
                frameWidth = switch (frame.type) {
                    case Opcodes.F_FULL, Opcodes.F_NEW -> Math.max(entry, slots);
                    case Opcodes.F_APPEND -> frameWidth + slots;
                    default -> frameWidth;
                };
                maxLocals = Math.max(maxLocals, frameWidth);
            }
        }
        int count = 0;
        // A slot counts when its argument type equals type, or when any table entry at that index
        // has the descriptor, whatever that entry's range. Example: a static (IJ) method, with an
        // entry typing slot 3 as J and maxLocals 4, gives 2 for J.
        for (int slot = isStatic ? 0 : 1; slot < maxLocals; slot++) {
            final int position = slot;
            if (type.equals(parameterTypes.get(slot))
                || method.localVariables.stream().anyMatch(
                       local -> local.index == position
                                && local.desc.equals(type.getDescriptor()))) {
                count++;
            }
        }
        return count;
    }

    /**
     * The descriptor each local slot is known to hold at instruction {@code index}:
     * {@code "?"} for an unknown slot and {@code null} for the second half of a
     * long or double. Known types come from the receiver, the arguments and the
     * local variable table at each load and store; a frame forgets them again.
     */
    static String[] keptLocalTypes(final MethodNode method, final String owner,
                                   final int index) {
        // Slots past the arguments stay null until a load, a store or a frame writes them.
        final String[] keptTypes = new String[method.maxLocals];
        // Holds the widths of the locals, one per local, starting from the receiver and arguments
        // or from the latest full frame; an append frame places its locals at their sum.
        final List<Integer> frameWidths = new ArrayList<>();
        int entry = 0;
        if ((method.access & Opcodes.ACC_STATIC) == 0) {
            keptTypes[entry++] = Type.getObjectType(owner).getDescriptor();
            frameWidths.add(1);
        }
        for (final Type argument : Type.getArgumentTypes(method.desc)) {
            // An argument past maxLocals is not written, but it still adds its width.
            if (entry < keptTypes.length) keptTypes[entry] = argument.getDescriptor();
            entry += argument.getSize();
            frameWidths.add(argument.getSize());
        }
        // Turns false when an append frame cannot be placed, and stays false until the next full
        // or new frame.
        boolean tracked = true;
        // A store's type is read from the local variable table at the instruction
        // after it, where the stored local's range has begun.
        VarInsnNode pendingStore = null;
        // Remembers a store resolved just before, so that a frame following it with only labels or
        // line numbers in between can keep the stored type instead of forgetting it.
        int frameStoredSlot = -1;
        String frameStoredType = null;
        for (int i = 0; i <= index && i < method.instructions.size(); i++) {
            final AbstractInsnNode instruction = method.instructions.get(i);
            if (pendingStore != null) {
                final String stored = coveringType(method, i, pendingStore.var);
                keptTypes[pendingStore.var] = stored;
                // A two-slot type marks the next slot null as its second half, and an unknown
                // store marks the next slot unknown as well.
                if (pendingStore.var + 1 < keptTypes.length && (stored.equals("?") || Type.getType(stored).getSize() == 2)) {
                    keptTypes[pendingStore.var + 1] = stored.equals("?") ? "?" : null;
                }
                frameStoredSlot = stored.equals("?") ? -1 : pendingStore.var;
                frameStoredType = stored;
                pendingStore = null;
            }
            // Labels, line numbers and frames have opcode -1, so only real instructions reset the
            // pair.
            if (instruction.getOpcode() >= 0) frameStoredSlot = -1; // intervening code breaks the pair
            if (instruction instanceof FrameNode frame) {
                // These frames restate no locals, so every known type survives them.
                if (frame.type == Opcodes.F_SAME || frame.type == Opcodes.F_SAME1) continue;
                // A frame is a join point: every known type is forgotten.
                Arrays.fill(keptTypes, "?");
                final int previousFrameSlot = frameStoredSlot;
                frameStoredSlot = -1;
                final List<Object> pinnedLocals = frame.local == null ? List.of() : frame.local;
                int pinnedEntry;
                // A full or new frame lays out every local again from slot 0.
                if (frame.type == Opcodes.F_NEW || frame.type == Opcodes.F_FULL) {
                    frameWidths.clear();
                    tracked = true;
                    pinnedEntry = 0;
                } else if (frame.type == Opcodes.F_APPEND && tracked) {
                    // A tracked append places its locals right after the widths already known.
                    pinnedEntry = frameWidths.stream().mapToInt(Integer::intValue).sum();
                } else {
                    // A chop drops one width per chopped local. Both a chop and an untracked
                    // append leave every slot unknown.
                    if (frame.type == Opcodes.F_CHOP) {
                        for (int chopped = 0; chopped < pinnedLocals.size() && !frameWidths.isEmpty(); chopped++) {
                            frameWidths.remove(frameWidths.size() - 1);
                        }
                    }
                    // An append whose start is unknown leaves the widths untracked.
                    if (frame.type == Opcodes.F_APPEND) tracked = false;
                    continue;
                }
                int frameEntry = pinnedEntry;
                for (final Object localType : pinnedLocals) {
                    final int size = localType == Opcodes.LONG || localType == Opcodes.DOUBLE ? 2 : 1;
                    frameWidths.add(size);
                    final boolean specific = localType instanceof String || localType == Opcodes.INTEGER
                        || localType == Opcodes.FLOAT || localType == Opcodes.LONG || localType == Opcodes.DOUBLE;
                    // The slot a store wrote just before this frame keeps its type only if the
                    // frame gives it a specific type (a class name or a primitive tag, not top,
                    // null or uninitialized) and the table still gives the same type there.
                    // Example: an ASTORE to slot 2, typed as a String by an entry starting at the
                    // next label, followed by a full frame with a String at slot 2, leaves slot 2
                    // as that descriptor.
                    if (frameEntry == previousFrameSlot && specific
                        && frameStoredType.equals(coveringType(method, i, frameEntry))) {
                        keptTypes[frameEntry] = frameStoredType;
                        if (size == 2 && frameEntry + 1 < keptTypes.length) keptTypes[frameEntry + 1] = null;
                    }
                    frameEntry += size;
                }
            } else if (instruction instanceof VarInsnNode var) {
                if (var.getOpcode() >= Opcodes.ILOAD && var.getOpcode() <= Opcodes.ALOAD) {
                    // A load takes the type the local variable table gives the slot.
                    keptTypes[var.var] = coveringType(method, i, var.var);
                } else {
                    pendingStore = var;
                }
            }
        }
        return keptTypes;
    }

    /**
     * Returns the descriptor of the table entry whose range holds index for the slot, or "?" when
     * none does; if several do, the last one in table order wins.
     */
    private static String coveringType(final MethodNode method, final int index, final int slot) {
        String type = "?";
        for (final LocalVariableNode local : method.localVariables) {
            if (local.index == slot && method.instructions.indexOf(local.start) <= index
                && index < method.instructions.indexOf(local.end)) {
                type = local.desc;
            }
        }
        return type;
    }

    /** Whether no receiver, argument or local can hold {@code type} at instruction {@code index}. */
    static boolean absentAt(final Type type, final MethodNode handler,
                            final int index, final String targetOwner) {
        // Excludes no slot and passes no generated code, so stores are typed by storedType alone.
        return absentAt(type, handler, index, targetOwner, slot -> false, null);
    }

    /**
     * Whether no slot outside {@code but} can hold {@code type} at instruction
     * {@code index}. With {@code generated}, reference stores are typed by flow
     * analysis over its hierarchy instead of by their stored value alone.
     */
    static boolean absentAt(final Type type, final MethodNode handler, final int index,
                            final String targetOwner, final IntPredicate but,
                            final GeneratedLocals generated) {
        final Function<String, ClassIndex.ClassInfo> hierarchy = generated == null ? null : generated.hierarchy;
        final InsnList instructions = handler.instructions;
        final boolean isStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
        // The receiver counts only when type is exactly targetOwner, not a supertype of it.
        if (!isStatic && Type.getObjectType(targetOwner).equals(type) && !but.test(0)) return false;
        int parameter = isStatic ? 0 : 1;
        for (final Type argument : Type.getArgumentTypes(handler.desc)) {
            // Arguments also count only by exact type equality here.
            if (argument.equals(type) && !but.test(parameter)) return false;
            parameter += argument.getSize();
        }
        final String descriptor = type.getDescriptor();
        // With a hierarchy, any reference may be held as Object, so Object is never absent.
        if (hierarchy != null && descriptor.equals("Ljava/lang/Object;")) return false;
        // For each slot with a local of this type, the latest end before the point.
        final Map<Integer, Integer> lastEnd = new HashMap<>();
        for (final LocalVariableNode local : handler.localVariables) {
            // Excluded slots and entries with other descriptors play no part.
            if (local.desc.equals(descriptor) && !but.test(local.index)) {
                final int start = instructions.indexOf(local.start);
                final int end = instructions.indexOf(local.end);
                if (start <= index && end > index) return false;
                // An entry that ended at or before the point records its end, and one that starts
                // after the point records 0; the largest value per slot is kept. Example: entries
                // ending at 12 and 20 with the point at 30 leave 20.
                lastEnd.merge(local.index, end <= index ? end : 0, Math::max);
            }
        }
        for (final Map.Entry<Integer, Integer> slot : lastEnd.entrySet()) {
            // A value left from such an entry still counts unless a later store, covered by the
            // table up to the point, replaced it, or the generated facts clear the slot.
            if (!overwritten(handler, slot.getKey(), slot.getValue(), index)
                && !cleared(type, slot.getKey(), index, generated)) {
                return false;
            }
        }
        final Map<AbstractInsnNode, String> catchTypes = catchTypes(handler);
        int entry = isStatic ? 0 : 1;
        final Map<Integer, Set<Type>> slotTypes = new HashMap<>();
        // After this loop entry is the first slot past the arguments, which later tells argument
        // slots apart from locals.
        for (final Type argument : Type.getArgumentTypes(handler.desc)) {
            // Seeding with the argument type means that a store of another type into an argument
            // slot gives that slot a second type.
            if (hierarchy != null) slotTypes.put(entry, new HashSet<>(Set.of(argument)));
            entry += argument.getSize();
        }
        // Slots a reference store may leave holding the type.
        final Set<Integer> suspect = new HashSet<>();
        for (int i = 0; i < instructions.size(); i++) {
            final AbstractInsnNode instruction = instructions.get(i);
            if (instruction.getOpcode() == Opcodes.ASTORE) {
                final int slot = ((VarInsnNode) instruction).var;
                // Slots that have a table entry of the type were judged above.
                if (!but.test(slot) && !lastEnd.containsKey(slot)) {
                    final Type stored = hierarchy == null
                        ? storedType(handler, i, targetOwner, isStatic, entry, catchTypes)
                        : flowType(handler, i, targetOwner, isStatic, entry, catchTypes);
                    // An unknown (null) or equal stored type makes the slot suspect; a void result
                    // adds no type.
                    if (stored != null && !stored.equals(type)) {
                        if (stored.getSort() != Type.VOID) {
                            slotTypes.computeIfAbsent(slot, k -> new HashSet<>()).add(stored);
                        }
                    } else {
                        suspect.add(slot);
                    }
                }
            }
        }
        // A slot given several types may be merged into one that is the type.
        slotTypes.forEach((slot, types) -> {
            // Without a hierarchy, any slot given two or more types is suspect. With a hierarchy,
            // it is suspect only when one of its types may be an instance of type.
            if (types.size() > 1
                && (hierarchy == null || types.stream().anyMatch(stored -> mayBeTyped(stored, type, hierarchy)))) {
                suspect.add(slot);
            }
        });
        for (final int slot : suspect) {
            // A suspect slot stays a possible holder unless it is excluded, is judged by the
            // table, or has a covered store found scanning back to instruction 0. It is also
            // cleared if, in generated code past the arguments, nothing touches it before the
            // point, or if the facts clear it.
            if (!but.test(slot) && !lastEnd.containsKey(slot) && !overwritten(handler, slot, 0, index)
                && (generated == null || slot < entry || !untouched(handler, slot, index))
                && !cleared(type, slot, index, generated)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether, in typed generated code, {@code slot} cannot hold {@code type} at
     * {@code index}: from its last store before the point (or from the start, for a
     * slot past the arguments) nothing types the slot as {@code type}.
     */
    private static boolean cleared(final Type type, final int slot, final int index,
                                   final GeneratedLocals generated) {
        // Only typed generated facts can clear a slot.
        if (generated == null || !generated.typed) return false;
        final MethodNode generatedCode = generated.method;
        // Scans back from just before the point, clamped to the code's length, for the latest
        // store to the slot, including the upper half of a long or double store.
        int adoption = Math.min(index, generatedCode.instructions.size()) - 1;
        while (adoption >= 0 && !storesTo(generatedCode.instructions.get(adoption), slot)) adoption--;
        // With no store, a receiver or argument slot keeps its entry value.
        if (adoption < 0 && slot < OverloadRepairs.firstLocalSlot(generatedCode)) return false;
        // From just after that store through the point, the clearing fails at any instruction
        // where the table or the facts may type the slot as type; any nonzero answer from typeAt
        // counts as may.
        for (int i = adoption + 1; i <= index; i++) {
            // The local variable table decides where it covers the slot; elsewhere the facts do.
            final String declared = coveringType(generatedCode, i, slot);
            if (declared.equals("?")
                    ? generated.typeAt(type, slot, i) != 0
                    : declared.equals(type.getDescriptor())) {
                return false;
            }
        }
        return true;
    }

    /** Whether no frame and no access to {@code slot} comes up to {@code index}. */
    private static boolean untouched(final MethodNode method, final int slot, final int index) {
        // Every frame touches all slots; IINC does not count as a touch.
        for (int i = 0; i <= index && i < method.instructions.size(); i++) {
            final AbstractInsnNode instruction = method.instructions.get(i);
            final boolean touches = instruction instanceof FrameNode
                || (instruction instanceof VarInsnNode var && var.var == slot);
            if (touches) return false;
        }
        return true;
    }

    /**
     * Whether the nearest access to {@code slot} at or above {@code index}, with no
     * frame or store in between, is a reference load outside the local variable
     * table that the facts type as {@code type}.
     */
    static boolean heldAt(final Type type, final int slot, final int index,
                          final GeneratedLocals generated) {
        final InsnList instructions = generated.method.instructions;
        for (int i = Math.min(index, instructions.size() - 1); i >= 0; i--) {
            final AbstractInsnNode instruction = instructions.get(i);
            // The search stops at a frame or a store first, so a value counts only when a load
            // reads it with nothing in between that could retype the slot.
            if (instruction instanceof FrameNode || storesTo(instruction, slot)) return false;
            if (instruction instanceof VarInsnNode var && var.var == slot) {
                // Only an ALOAD counts, only where no table entry covers the slot, and only when
                // typeAt answers exactly 1, which is stricter than the nonzero test in cleared.
                return var.getOpcode() == Opcodes.ALOAD
                       && !covered(generated.method, slot, i)
                       && generated.typeAt(type, slot, i) == 1;
            }
        }
        return false;
    }

    private static boolean storesTo(final AbstractInsnNode instruction, final int slot) {
        // ISTORE through ASTORE are consecutive opcodes, so this range holds exactly the five
        // store instructions.
        if (!(instruction instanceof VarInsnNode var) || var.getOpcode() < Opcodes.ISTORE
            || var.getOpcode() > Opcodes.ASTORE) {
            return false;
        }
        // A long or double store also takes the slot after it.
        return var.var == slot || (var.var == slot - 1
            && (var.getOpcode() == Opcodes.LSTORE || var.getOpcode() == Opcodes.DSTORE));
    }

    /**
     * How many slots hold {@code type} at {@code index}: 0, 1, or 2 for two or
     * more; -1 when some other slot may hold it as well.
     */
    static int localsOfTypeAt(final Type type, final int index, final GeneratedLocals generated) {
        final MethodNode handler = generated.method;
        int slot = -1;
        for (int s = (handler.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
             s < handler.maxLocals; s++) {
            if (heldAt(type, s, index, generated)) {
                // A second holder returns 2 at once, without consulting absentAt.
                if (slot >= 0) return 2;
                slot = s;
            }
        }
        final int held = slot;
        // Every other slot must then be ruled out, so absentAt runs with the held slot excluded;
        // when no slot was held, the predicate excludes nothing. Example: one held slot and no
        // other candidate gives 1, while one held slot plus an argument of the type gives -1.
        if (!absentAt(type, handler, index, generated.owner, s -> s == held, generated)) return -1;
        return slot < 0 ? 0 : 1;
    }

    /** Whether every class the target class and the method name is known to the
     *  hierarchy. Interface owners are never accepted. */
    static boolean verifierTypes(final ClassNode targetClass, final MethodNode handler,
                                 final Function<String, ClassIndex.ClassInfo> hierarchy) {
        // Interface owners are rejected before any lookup.
        if ((targetClass.access & Opcodes.ACC_INTERFACE) != 0) return false;
        final Set<String> names = new HashSet<>();
        // The target class itself and its direct superclass and interfaces must be known too.
        names.add(targetClass.name);
        if (targetClass.superName != null) names.add(targetClass.superName);
        if (targetClass.interfaces != null) names.addAll(targetClass.interfaces);
        addNamed(names, Type.getMethodType(handler.desc));
        for (final TryCatchBlockNode tryCatch : handler.tryCatchBlocks) {
            // A null type marks a catch-all block and names no class.
            if (tryCatch.type != null) names.add(tryCatch.type);
        }
        // Reads owners, descriptors, type operands, multi-array types, invokedynamic descriptors,
        // and ldc class or method-type constants; bootstrap arguments and handles are not read.
        for (final AbstractInsnNode instruction : handler.instructions) {
            if (instruction instanceof MethodInsnNode call) {
                addNamed(names, Type.getObjectType(call.owner));
                addNamed(names, Type.getMethodType(call.desc));
            } else if (instruction instanceof FieldInsnNode field) {
                addNamed(names, Type.getObjectType(field.owner));
                addNamed(names, Type.getType(field.desc));
            } else if (instruction instanceof TypeInsnNode type) {
                addNamed(names, Type.getObjectType(type.desc));
            } else if (instruction instanceof MultiANewArrayInsnNode array) {
                addNamed(names, Type.getType(array.desc));
            } else if (instruction instanceof InvokeDynamicInsnNode dynamic) {
                addNamed(names, Type.getMethodType(dynamic.desc));
            } else if (instruction instanceof LdcInsnNode constant && constant.cst instanceof Type cstType) {
                addNamed(names, cstType);
            }
        }
        for (final String name : names) {
            // A single name the hierarchy returns null for fails the whole check.
            if (hierarchy.apply(name) == null) return false;
        }
        return true;
    }

    private static void addNamed(final Set<String> names, final Type type) {
        // Arrays reduce to their element type, primitives and void add nothing, and a method type
        // adds each argument type and its return type.
        switch (type.getSort()) {
            case Type.ARRAY -> addNamed(names, type.getElementType());
            case Type.OBJECT -> names.add(type.getInternalName());
            case Type.METHOD -> { for (final Type t : type.getArgumentTypes()) addNamed(names, t);
                                  addNamed(names, type.getReturnType()); }
            default -> {}
        }
    }

    /** The type thrown into a handler, for each handler there is.
     *  {@code null} when two different types enter the same handler, so nothing
     *  about the contents can be said from it. */
    static Map<AbstractInsnNode, String> catchTypes(final MethodNode handler) {
        final Map<AbstractInsnNode, String> handlers = new HashMap<>();
        for (final TryCatchBlockNode block : handler.tryCatchBlocks) {
            // A block with no type catches anything, so it is recorded as Throwable.
            final String caught = block.type == null ? "java/lang/Throwable" : block.type;
            final String seen = handlers.putIfAbsent(block.handler, caught);
            // A second block sharing the handler with a different type maps the handler to null,
            // while repeats of the same type leave it as it is. Example: one handler reached from
            // blocks catching java/io/IOException and java/lang/RuntimeException maps to null.
            if (seen != null && !seen.equals(caught)) handlers.put(block.handler, null);
        }
        return handlers;
    }

    /**
     * Whether {@code slot} of the method can never hold a {@code type} value, judged
     * from its arguments, its local variable table and its stores. A store whose
     * type is unknown counts as one that may hold it.
     */
    static boolean slotNeverHolds(final Type type, final MethodNode handler,
                                  final int slot, final String targetOwner,
                                  final ClassIndex hierarchy) {
        // Returns false, giving no answer, for void or method types, for Object (which any
        // reference may be), and for a method with no code or no table, since the judgement rests
        // on both.
        if (type.getSort() == Type.VOID || type.getSort() == Type.METHOD
            || type.getDescriptor().equals("Ljava/lang/Object;")
            || handler.instructions == null || handler.instructions.size() == 0
            || handler.localVariables == null || handler.localVariables.isEmpty()) {
            return false;
        }
        final boolean isStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
        int entry = isStatic ? 0 : 1;
        for (final Type argument : Type.getArgumentTypes(handler.desc)) entry += argument.getSize();
        // An argument slot always holds its entry value, so it is never claimed.
        if (slot < entry) return false;
        for (final LocalVariableNode local : handler.localVariables) {
            // Any table entry at the slot with the descriptor rules the claim out, whatever its
            // range.
            if (local.index == slot && local.desc.equals(type.getDescriptor())) return false;
        }
        if (type.getSort() != Type.OBJECT && type.getSort() != Type.ARRAY) {
            // getOpcode picks the store for the type's kind: ISTORE serves int, short, byte, char
            // and boolean alike, so for these any int store or IINC to the slot counts.
            final int store = type.getOpcode(Opcodes.ISTORE);
            for (int i = 0; i < handler.instructions.size(); i++) {
                final AbstractInsnNode instruction = handler.instructions.get(i);
                if ((instruction instanceof VarInsnNode var && var.var == slot && var.getOpcode() == store)
                    || (instruction instanceof IincInsnNode inc && inc.var == slot && store == Opcodes.ISTORE)) {
                    return false;
                }
            }
            return true;
        }
        final Map<AbstractInsnNode, String> catchTypes = catchTypes(handler);
        for (int i = 0; i < handler.instructions.size(); i++) {
            if (handler.instructions.get(i) instanceof VarInsnNode var
                && var.var == slot && var.getOpcode() == Opcodes.ASTORE) {
                final Type stored = storedType(handler, i, targetOwner, isStatic, entry, catchTypes);
                // An unknown stored type may hold anything; a void result is skipped; other types
                // are tested through the ClassIndex lookup.
                if (stored == null || (stored.getSort() != Type.VOID && mayBeTyped(stored, type, hierarchy::get))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether an instance of {@code stored} might be an instance of {@code type}
     *  as far as the class hierarchy in hand can tell. */
    static boolean mayBeTyped(final Type stored, final Type type,
                              final Function<String, ClassIndex.ClassInfo> hierarchy) {
        // An exact match always counts. An array type matches any other array whatever its
        // elements, and never a non-array.
        if (stored.equals(type)) return true;
        if (stored.getSort() == Type.ARRAY || type.getSort() == Type.ARRAY) {
            return stored.getSort() == Type.ARRAY && type.getSort() == Type.ARRAY;
        }
        // A primitive stored type never matches a reference type.
        if (stored.getSort() != Type.OBJECT) return false;
        final String wanted = type.getInternalName();
        String current = stored.getInternalName();
        // Walks only the superclass chain of stored, up to Object. Example: with Integer known to
        // extend Number, and Number to extend Object, an Integer may be a Number but not a String.
        while (!current.equals("java/lang/Object")) {
            if (current.equals(wanted)) return true;
            final ClassIndex.ClassInfo info = hierarchy.apply(current);
            // An unknown class or superclass may extend anything.
            if (info == null || info.superName() == null) return true;
            current = info.superName();
        }
        return false;
    }

    /**
     * Describes the first {@code @Local} parameter of the handler that selects by
     * index alone while that slot never holds its type in any target, or
     * {@code null} when there is none.
     */
    static String indexedLocalOfOtherType(final MethodNode role, final List<MethodNode> all,
                                          final String targetOwner, final ClassIndex hierarchy) {
        // An empty list returns null first, because allMatch over no targets would otherwise
        // report every index-only local.
        if (all.isEmpty()) return null;
        final Type[] parameters = Type.getArgumentTypes(role.desc);
        for (int i = 0; i < parameters.length; i++) {
            for (final AnnotationNode a : Annotations.ofParameter(role, i)) {
                final Integer only = indexOnly(a);
                // A null type from heldType skips this parameter.
                final Type type = LocalRepairs.heldType(parameters[i]);
                // A parameter is reported only when every target agrees that the slot never holds
                // the type.
                if (only != null && type != null
                    && all.stream().allMatch(m -> slotNeverHolds(type, m, only, targetOwner, hierarchy))) {
                    // getClassName gives a dotted name, for example "java.lang.String at slot 4".
                    return type.getClassName() + " at slot " + only;
                }
            }
        }
        return null;
    }

    /** The index of an {@code @Local} that selects by a non-negative index alone,
     *  with no ordinal, name or argsOnly; otherwise {@code null}. */
    static Integer indexOnly(final AnnotationNode local) {
        // Any other annotation gives null.
        if (!local.desc.equals("Lcom/llamalad7/mixinextras/sugar/Local;")) return null;
        // A missing or negative index gives null, as do a non-negative ordinal, a non-empty name
        // list, or argsOnly set to true; a negative ordinal counts as unset.
        if (!(Annotations.value(local, "index") instanceof Integer index) || index < 0
            || (Annotations.value(local, "ordinal") instanceof Integer ordinal && ordinal >= 0)
            || (Annotations.value(local, "name") instanceof List<?> names && !names.isEmpty())
            || Boolean.TRUE.equals(Annotations.value(local, "argsOnly"))) return null;
        return index;
    }

    /** Whether the latest store to {@code slot} from {@code liveAfter - 1} up to
     *  {@code index} is followed by local variable entries covering the slot up to
     *  the point. */
    private static boolean overwritten(final MethodNode handler, final int slot,
                                       final int liveAfter, final int index) {
        final InsnList instructions = handler.instructions;
        // Scans back from just before the point to one before liveAfter, and the nearest store to
        // the slot decides. Example: with liveAfter 20 and index 30, a store to the slot at 25
        // gives true only if the table covers the slot at every index from 26 through 30.
        for (int i = index - 1; i >= Math.max(liveAfter - 1, 0); i--) {
            if (instructions.get(i) instanceof VarInsnNode var && var.var == slot
                && var.getOpcode() >= Opcodes.ISTORE && var.getOpcode() <= Opcodes.ASTORE) {
                for (int at = i + 1; at <= index; at++) {
                    if (!covered(handler, slot, at)) return false;
                }
                return true;
            }
        }
        // With no store in range, the slot is not overwritten.
        return false;
    }

    /**
     * True when any table entry for the slot has start at or before index and end after it.
     */
    private static boolean covered(final MethodNode handler, final int slot, final int index) {
        for (final LocalVariableNode local : handler.localVariables) {
            if (local.index == slot && handler.instructions.indexOf(local.start) <= index
                    && handler.instructions.indexOf(local.end) > index) return true;
        }
        return false;
    }

    /** The type of a stack value produced at an instruction, or null when it cannot be read syntactically. */
    private static Type storedType(MethodNode method, int index, String owner, boolean isStatic, int argSlots,
            Map<AbstractInsnNode, String> handlers) {
        // The consumed value is taken to be whatever the instruction just before the consumer
        // pushed; line number nodes carry no code and are skipped.
        AbstractInsnNode producer = method.instructions.get(index).getPrevious();
        while (producer instanceof LineNumberNode) {
            producer = producer.getPrevious();
        }
        // A frame before the consumer means control can arrive from elsewhere, so the type is
        // known only when the label before the frame starts an exception handler, whose caught
        // internal name the handlers map gives.
        if (producer instanceof FrameNode) {
            AbstractInsnNode label = producer.getPrevious();
            while (label instanceof LineNumberNode) {
                label = label.getPrevious();
            }
            String caught = label instanceof LabelNode ? handlers.get(label) : null;
            return caught == null ? null : Type.getObjectType(caught);
        }
        // A bare label likewise tells the type only when it starts a handler.
        if (producer instanceof LabelNode) {
            String caught = handlers.get(producer);
            return caught == null ? null : Type.getObjectType(caught);
        }
        // The start of the list was reached, so nothing visible pushed the value.
        if (producer == null) {
            return null;
        }
        switch (producer.getOpcode()) {
            case Opcodes.ACONST_NULL:
                // VOID_TYPE marks the null constant, which has no class of its own, so callers
                // must tell it apart from a real reference type.
                return Type.VOID_TYPE;
            case Opcodes.GETSTATIC, Opcodes.GETFIELD:
                return Type.getType(((FieldInsnNode) producer).desc);
            case Opcodes.INVOKEVIRTUAL, Opcodes.INVOKESTATIC, Opcodes.INVOKEINTERFACE:
                return Type.getReturnType(((MethodInsnNode) producer).desc);
            case Opcodes.INVOKESPECIAL:
                MethodInsnNode call = (MethodInsnNode) producer;
                // A constructor returns void, so for <init> the owner type is returned: the
                // reference left by NEW and DUP is of that type.
                return call.name.equals("<init>") ? Type.getObjectType(call.owner) : Type.getReturnType(call.desc);
            case Opcodes.INVOKEDYNAMIC:
                return Type.getReturnType(((InvokeDynamicInsnNode) producer).desc);
            case Opcodes.CHECKCAST:
                return Type.getObjectType(((TypeInsnNode) producer).desc);
            case Opcodes.ANEWARRAY:
                // ANEWARRAY names the element type, and prefixing "[" to its descriptor gives the
                // array, e.g. java/lang/String becomes [Ljava/lang/String;.
                return Type.getType("[" + Type.getObjectType(((TypeInsnNode) producer).desc).getDescriptor());
            case Opcodes.MULTIANEWARRAY:
                return Type.getType(((MultiANewArrayInsnNode) producer).desc);
            case Opcodes.LDC:
                // A String, Type or Handle constant pushes a String, a Class or MethodType, or a
                // MethodHandle; numeric and other constants give null.
                Object constant = ((LdcInsnNode) producer).cst;
                if (constant instanceof String) {
                    return Type.getType(String.class);
                }
                if (constant instanceof Type t) {
                    return Type.getObjectType(t.getSort() == Type.METHOD ? "java/lang/invoke/MethodType"
                            : "java/lang/Class");
                }
                if (constant instanceof Handle) {
                    return Type.getObjectType("java/lang/invoke/MethodHandle");
                }
                return null;
            case Opcodes.ALOAD:
                int slot = ((VarInsnNode) producer).var;
                int at = method.instructions.indexOf(producer);
                // A load is typed by the table entry for its slot whose [start, end) instruction
                // range contains the load.
                for (LocalVariableNode local : method.localVariables) {
                    if (local.index == slot && method.instructions.indexOf(local.start) <= at
                            && method.instructions.indexOf(local.end) > at) {
                        return Type.getType(local.desc);
                    }
                }
                // An unnamed value is this or a parameter
                if (!isStatic && slot == 0) {
                    return Type.getObjectType(owner);
                }
                // A slot at or past argSlots that the table does not describe is an untyped local.
                if (slot >= argSlots) {
                    return null;
                }
                // Parameters start at slot 1, or 0 when static, and long or double take two slots;
                // e.g. a non-static (JLjava/lang/String;) puts the String at slot 3.
                int arg = isStatic ? 0 : 1;
                for (Type argType : Type.getArgumentTypes(method.desc)) {
                    if (arg == slot) {
                        return argType;
                    }
                    arg += argType.getSize();
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * The type of a value consumed at an instruction: when it is loaded from a parameter slot the method never
     * stores to, that parameter's type, otherwise the producing instruction's result.
     */
    static Type flowType(MethodNode method, int index, String owner, boolean isStatic, int argSlots,
            Map<AbstractInsnNode, String> handlers) {
        AbstractInsnNode producer = method.instructions.get(index).getPrevious();
        while (producer instanceof LineNumberNode) {
            producer = producer.getPrevious();
        }
        // A parameter load is typed by its declared parameter type, without consulting the table,
        // but only when no instruction in the method stores to that slot, since a store could put
        // another type there.
        if (producer instanceof VarInsnNode load && load.getOpcode() == Opcodes.ALOAD) {
            // Unlike storedType, a load past the parameters returns null here instead of falling
            // back to the table.
            if (load.var >= argSlots) {
                return null;
            }
            for (AbstractInsnNode insn : method.instructions) {
                if (storesTo(insn, load.var)) {
                    // A stored-to parameter returns null rather than the storedType answer.
                    return null;
                }
            }
            if (!isStatic && load.var == 0) {
                return Type.getObjectType(owner);
            }
            int arg = isStatic ? 0 : 1;
            for (Type argType : Type.getArgumentTypes(method.desc)) {
                if (arg == load.var) {
                    return argType;
                }
                arg += argType.getSize();
            }
            return null;
        }
        // Any other producer is read by storedType.
        return storedType(method, index, owner, isStatic, argSlots, handlers);
    }

    /** Whether every target's parameters are the handler's arguments after the first. */
    private static boolean acceptsArgsSignature(MethodNode handler, List<MethodNode> targets) {
        List<Type> args = PreflightAsm.handlerArgs(handler);
        // handlerArgs may give null, and with no argument beyond the first there is nothing to
        // compare, so the check passes.
        if (args == null || args.size() <= 1) {
            return true;
        }
        List<Type> wanted = args.subList(1, args.size());
        // The match is exact and ordered: e.g. handler arguments (Foo, int, String) need every
        // target to take exactly (int, String).
        return targets.stream().allMatch(target -> List.of(Type.getArgumentTypes(target.desc)).equals(wanted));
    }

    /** Whether every target's parameters are the handler's arguments before a trailing Operation. */
    private static boolean acceptsWrapperSignature(MethodNode handler, List<MethodNode> targets) {
        List<Type> args = PreflightAsm.handlerArgs(handler);
        // Only a handler whose last argument is Operation is checked; any other passes.
        if (args == null || args.isEmpty() || !args.get(args.size() - 1).getDescriptor()
                .equals("Lcom/llamalad7/mixinextras/injector/wrapoperation/Operation;")) {
            return true;
        }
        List<Type> wanted = args.subList(0, args.size() - 1);
        // E.g. handler arguments (String, int, Operation) need every target to take exactly
        // (String, int).
        return targets.stream().allMatch(target -> List.of(Type.getArgumentTypes(target.desc)).equals(wanted));
    }

    /**
     * The first of the handler's @Local parameters that the targets lack, by name, among their parameters or by
     * type, or null when none is found lacking.
     */
    static MissingLocal missingLocal(MethodNode handler, AnnotationNode injector, List<MethodNode> targets,
            ClassNode owner, int require, PreflightClasses classes, Context ctx) {
        Type[] params = Type.getArgumentTypes(handler.desc);
        // Each @Local on each handler parameter is judged in parameter order, and the first one
        // found lacking is returned.
        for (int i = 0; i < params.length; i++) {
            for (AnnotationNode annotation : Annotations.ofParameter(handler, i)) {
                if (!annotation.desc.equals("Lcom/llamalad7/mixinextras/sugar/Local;")) {
                    continue;
                }
                // A non-empty name list is judged against the tables alone: it is lacking when
                // some target has a table and none lists any of the names, and the first name is
                // reported.
                if (Annotations.value(annotation, "name") instanceof List<?> names && !names.isEmpty()) {
                    if (!judgedMissing(targets,
                            local -> names.contains(local.name))) {
                        continue;
                    }
                    return new MissingLocal(String.valueOf(names.get(0)), "does not declare");
                }
                Type type = params[i];
                // An explicit index, or a parameter whose type is in the sugar ref package, is not
                // judged here.
                if (Annotations.value(annotation, "index") != null
                        || type.getDescriptor().startsWith("Lcom/llamalad7/mixinextras/sugar/ref/")) {
                    continue;
                }
                // With argsOnly the local is lacking only when no target has a parameter of
                // exactly that type.
                if (Boolean.TRUE.equals(Annotations.value(annotation, "argsOnly"))) {
                    if (targets.stream().noneMatch(m -> List.of(Type.getArgumentTypes(m.desc)).contains(type))) {
                        return new MissingLocal("of type " + type.getClassName() + " among its parameters",
                                "does not declare");
                    }
                    continue;
                }
                // By type, the local goes on to be judged only when the tables prove it missing; a
                // target without a table proves nothing.
                if (!judgedMissing(targets,
                        local -> local.desc.equals(type.getDescriptor()))) {
                    continue;
                }
                // A reference type without an ordinal may still sit in slots the table does not
                // describe, so the @At points decide; primitives and ordinal lookups are reported
                // as undeclared outright.
                String lack = Annotations.value(annotation, "ordinal") == null
                        && (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY)
                                ? lackedAtPoints(handler, type, injector, targets, owner, require, classes, ctx)
                                : "does not declare";
                // lackedAtPoints gives null when enough points resolve, and then the search goes
                // on to the next annotation.
                if (lack != null) {
                    return new MissingLocal("of type " + type.getClassName(), lack);
                }
            }
        }
        return null;
    }

    /**
     * How a local of the type is lacking at the injector's @At points: the method does not declare it, it holds
     * at too few of its points, or it holds with the other locals its handler takes at fewer points than required.
     * Null when the handler's locals resolve at enough points.
     */
    private static String lackedAtPoints(MethodNode handler, Type type, AnnotationNode injector,
            List<MethodNode> targets, ClassNode owner, int require, PreflightClasses classes, Context ctx) {
        List<AnnotationNode> slices = Annotations.list(Annotations.value(injector, "slice"));
        Type[] params = Type.getArgumentTypes(handler.desc);
        int found = 0;
        int held = 0;
        int points = 0;
        // told stays true only while every answer could be decided; one unpicked @At or
        // undecidable point turns a shortfall into the plain "does not declare".
        boolean told = true;
        boolean several = false;
        for (MethodNode target : targets) {
            // withFrames may give null, in which case no @At is picked for that target and told
            // becomes false.
            MethodNode m = classes.withFrames(owner.name, target);
            // The TreeSet merges the indices of every @At, drops duplicates and visits them in
            // order.
            Set<Integer> picked = new TreeSet<>();
            for (AnnotationNode at : Annotations.list(Annotations.value(injector, "at"))) {
                List<Integer> atPoint = m == null ? null : pickedAt(at, slices, m, ctx);
                if (atPoint == null) {
                    told = false;
                    continue;
                }
                picked.addAll(atPoint);
            }
            if (picked.isEmpty()) {
                continue;
            }
            GeneratedLocals generated = new GeneratedLocals(owner, m, classes::info);
            for (int index : picked) {
                points++;
                // count is the number of slots of the type at the point: exactly one is counted as
                // held, more than one feeds the "more than one" report.
                int count = localsOfTypeAt(type, index, generated);
                if (count == 1) {
                    held++;
                }
                several |= count > 1;
                boolean dropped = false;
                boolean untold = false;
                // Every @Local of the handler must resolve at the point, and the parameter scan
                // stops once one is known not to.
                for (int p = 0; p < params.length && !dropped; p++) {
                    for (AnnotationNode local : Annotations.ofParameter(handler, p)) {
                        if (!local.desc.equals("Lcom/llamalad7/mixinextras/sugar/Local;")) {
                            continue;
                        }
                        int resolved = resolvesAt(local, params[p], index, generated, classes.keepsLocalsPastScope);
                        dropped |= resolved == 0;
                        untold |= resolved < 0;
                    }
                }
                // A point is found only when no local is dropped and none is undecidable.
                if (!dropped && !untold) {
                    found++;
                }
                // A point whose only trouble is an undecidable local leaves the outcome untold,
                // while a known drop keeps it told.
                told &= dropped || !untold;
            }
        }
        // At least one point is needed even when require is 0; e.g. require 2 with found 1 falls
        // through to describe the lack.
        if (found >= Math.max(require, 1)) {
            return null;
        }
        if (!told || points == 0) {
            return "does not declare";
        }
        // Some point held the type alone, so the shortfall comes from the handler's other locals.
        if (held > 0) {
            return "holds, with the other locals its handler takes, at fewer of its @At points than the injector "
                    + "requires";
        }
        return several ? "has more than one of where its @At points are" : "doesn't hold where its @At points are";
    }

    /**
     * Whether one @Local parameter resolves at a point: 1 when it does, 0 when it does not, -1 when it cannot be
     * told.
     */
    private static int resolvesAt(AnnotationNode local, Type param, int point, GeneratedLocals generated, boolean kept) {
        MethodNode m = generated.method;
        // Primitive and sugar ref parameter types are not judged.
        if (param.getSort() != Type.OBJECT && param.getSort() != Type.ARRAY
                || param.getDescriptor().startsWith("Lcom/llamalad7/mixinextras/sugar/ref/")) {
            return -1;
        }
        String desc = param.getDescriptor();
        // An absent or negative ordinal or index counts as unset, -1.
        int ordinal = Annotations.value(local, "ordinal") instanceof Integer o && o >= 0 ? o : -1;
        boolean named = Annotations.value(local, "name") instanceof List<?> names && !names.isEmpty();
        int slot = Annotations.value(local, "index") instanceof Integer index && index >= 0 ? index : -1;
        if (Boolean.TRUE.equals(Annotations.value(local, "argsOnly"))) {
            // With argsOnly only a bare type or an ordinal is judged, by counting the target's
            // parameters of the type: e.g. (String, int, String) counts 2, so ordinal 1 resolves
            // and a bare type does not.
            if (!named && (slot < 0 || ordinal >= 0)) {
                long count = List.of(Type.getArgumentTypes(m.desc)).stream().filter(param::equals).count();
                return (ordinal >= 0 ? count > ordinal : count == 1L) ? 1 : 0;
            }
            return -1;
        }
        // base keeps slot 0, this, out of non-static lookups.
        int base = (m.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        if (ordinal < 0 && (named || slot >= 0)) {
            // A name or an index is looked up in the table's locals in scope at the point
            for (LocalVariableNode lv : m.localVariables) {
                if (lv.index >= base && lv.desc.equals(desc) && m.instructions.indexOf(lv.start) <= point
                        && point < m.instructions.indexOf(lv.end)
                        && (named ? ((List<?>) Annotations.value(local, "name")).contains(lv.name)
                                : lv.index == slot)) {
                    return 1;
                }
            }
            // An unmatched name does not resolve, while an unmatched index may still be held by a
            // slot outside the table, so it is untold.
            return named ? 0 : -1;
        }
        // With no table entry of the type at all, only an ordinal-free lookup is decided, by slot
        // count: one resolves, several do not, a negative count is untold.
        if (m.localVariables.stream().noneMatch(lv -> lv.desc.equals(desc))) {
            if (ordinal >= 0) {
                return -1;
            }
            int count = localsOfTypeAt(param, point, generated);
            return count < 0 ? -1 : count == 1 ? 1 : 0;
        }
        return tableLocalAt(param, ordinal, point, kept, generated);
    }

    /**
     * Whether a local of the type resolves at the point, by its ordinal or, without one, as the only slot holding
     * the type there: 1 when it does, 0 when it does not, -1 when it cannot be told.
     */
    static int tableLocalAt(Type type, int ordinal, int point, boolean kept, GeneratedLocals generated) {
        MethodNode m = generated.method;
        String desc = type.getDescriptor();
        int base = (m.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        // given are slots known to hold the type at the point; slots gathers every candidate,
        // given ones included.
        Set<Integer> given = givenAt(desc, m, point);
        // Every slot holding the type at the point: the table's, the given ones and the parameters of the type
        Set<Integer> slots = tableLocalsAt(desc, m, point, generated.owner, kept);
        // tableLocalsAt returns a new set, so adding to it here is fine.
        slots.addAll(given);
        // Parameters of the type join whether or not they are stored to, unlike in givenAt.
        int parameter = base;
        for (Type arg : Type.getArgumentTypes(m.desc)) {
            if (arg.equals(type)) {
                slots.add(parameter);
            }
            parameter += arg.getSize();
        }
        // The target's own slots that hold the type at the point
        for (int s = base; s < m.maxLocals; s++) {
            if (heldAt(type, s, point, generated)) {
                slots.add(s);
            }
        }
        if (ordinal >= 0) {
            // With an ordinal, enough given slots prove it resolves and too few candidates prove
            // it does not; e.g. ordinal 1: given {2, 3} gives 1, slots {2} gives 0, given {2} with
            // slots {2, 4} gives -1.
            return given.size() > ordinal ? 1 : slots.size() <= ordinal ? 0 : -1;
        }
        // Without an ordinal, no candidate or several candidates do not resolve.
        if (slots.size() != 1) {
            return 0;
        }
        // The single slot resolves only when it is a given one and no other slot holds the type
        return given.equals(slots) && absentAt(type, m, point, generated.owner,
                slot -> slot < base || slots.contains(slot), generated) ? 1 : -1;
    }

    /**
     * The slots holding a value of the descriptor at the point: parameters of that type the method never stores
     * to, and slots whose latest load or store since the preceding frame covers that type.
     */
    static Set<Integer> givenAt(String desc, MethodNode m, int point) {
        Set<Integer> given = new HashSet<>();
        int base = (m.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        int parameter = base;
        // A parameter of the type is given only when no instruction stores to its slot, so it
        // holds its value everywhere.
        for (Type arg : Type.getArgumentTypes(m.desc)) {
            int slot = parameter;
            parameter += arg.getSize();
            if (arg.getDescriptor().equals(desc)) {
                boolean stored = false;
                for (AbstractInsnNode insn : m.instructions) {
                    stored |= storesTo(insn, slot);
                }
                if (!stored) {
                    given.add(slot);
                }
            }
        }
        // Walking back to the preceding frame, the latest load or store of each slot decides its type
        Set<Integer> seen = new HashSet<>();
        // The walk starts at the point, clamped to the last instruction, and stops before the
        // nearest frame, where other paths may join; seen keeps only each slot's latest access.
        for (int i = Math.min(point, m.instructions.size() - 1); i >= 0
                && !(m.instructions.get(i) instanceof FrameNode); i--) {
            // Slot this and RET's return-address slot are left out.
            if (m.instructions.get(i) instanceof VarInsnNode var && var.var >= base
                    && var.getOpcode() != Opcodes.RET) {
                boolean load = var.getOpcode() >= Opcodes.ILOAD && var.getOpcode() <= Opcodes.ALOAD;
                if (!load && i == point) {
                    // A store at the point itself is not counted
                } else {
                    // A long or double store fills the next slot too, so that slot is marked seen
                    // and older accesses to it cannot claim it.
                    if (!load && (var.getOpcode() == Opcodes.LSTORE || var.getOpcode() == Opcodes.DSTORE)) {
                        seen.add(var.var + 1);
                    }
                    // A load is typed at the load itself and a store after it has run, at i + 1.
                    if (seen.add(var.var) && desc.equals(coveringType(m, load ? i : i + 1, var.var))) {
                        given.add(var.var);
                    }
                }
            }
        }
        return given;
    }

    /**
     * The slots of the descriptor that the table covers at the point, and, when locals are kept past their
     * scope, those the kept local types give there.
     */
    static Set<Integer> tableLocalsAt(String desc, MethodNode m, int point, String owner, boolean kept) {
        int base = (m.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        // A new mutable set is returned each call, which tableLocalAt relies on when adding to it.
        Set<Integer> found = new HashSet<>();
        for (LocalVariableNode lv : m.localVariables) {
            // Entries count when their [start, end) instruction range contains the point, with
            // this excluded by base.
            if (lv.index >= base && lv.desc.equals(desc) && m.instructions.indexOf(lv.start) <= point
                    && point < m.instructions.indexOf(lv.end)) {
                found.add(lv.index);
            }
        }
        if (kept) {
            // When locals are kept past their scope, keptLocalTypes gives one descriptor per slot
            // at the point, read from base up.
            String[] types = keptLocalTypes(m, owner, point);
            for (int slot = base; slot < types.length; slot++) {
                if (desc.equals(types[slot])) {
                    found.add(slot);
                }
            }
        }
        return found;
    }

    private Ambiguity ambiguousLocal(ClassNode mixin, MethodNode handler, AnnotationNode injector,
            List<MethodNode> targets, String owner, Context ctx) {
        List<AnnotationNode> ats = Annotations.list(Annotations.value(injector, "at"));
        if (ats.size() != 1) {
            // Only a single @At point is judged
            return null;
        }
        AnnotationNode at = ats.get(0);
        // The @At value is compared case-insensitively; a non-String value matches none of the
        // accepted points.
        String point = Annotations.value(at, "value") instanceof String text
                ? text.toUpperCase(Locale.ROOT) : "";
        // Only INVOKE, INVOKE_ASSIGN, FIELD and NEW with a String target are judged: a different
        // point or a missing target both return null.
        if (!point.equals("INVOKE") && !point.equals("INVOKE_ASSIGN") && !point.equals("FIELD")
                && !point.equals("NEW")
                || !(Annotations.value(at, "target") instanceof String raw)) {
            return null;
        }
        MemberRef ref = MemberRef.parse(ctx.resolve(raw));
        if (ref.fuzzy()) {
            // A fuzzy target may match more than one member
            return null;
        }
        // Only @Local parameters with no name, index, ordinal or argsOnly, and not of a sugar ref
        // type, are looked up by type.
        List<Type> byType = new ArrayList<>();
        Type[] params = Type.getArgumentTypes(handler.desc);
        for (int p = 0; p < params.length; p++) {
            for (AnnotationNode local : Annotations.ofParameter(handler, p)) {
                if (local.desc.equals("Lcom/llamalad7/mixinextras/sugar/Local;")
                        && Annotations.value(local, "name") == null
                        && Annotations.value(local, "index") == null
                        && Annotations.value(local, "ordinal") == null
                        && !Boolean.TRUE.equals(Annotations.value(local, "argsOnly"))
                        && !params[p].getDescriptor().startsWith("Lcom/llamalad7/mixinextras/sugar/ref/")) {
                    byType.add(params[p]);
                }
            }
        }
        // When the injector modifies a local by type and the mixin does not overwrite the targets,
        // the handler's return type is looked up by type too, appended last so its index tells it
        // apart.
        boolean modifiesByType = LocalRepairs.modifiesByType(injector, targets)
                && !PreflightAsm.overwrites(mixin, targets);
        if (modifiesByType) {
            byType.add(Type.getReturnType(handler.desc));
        }
        for (int t = 0; t < byType.size(); t++) {
            String type = byType.get(t).getDescriptor();
            boolean ambiguous = false;
            boolean ambiguousInScope = false;
            for (MethodNode target : targets) {
                if (target.localVariables == null || target.localVariables.isEmpty()) {
                    // Without the table nothing is known about what is in scope at the point
                    return null;
                }
                // With locals kept past scope the framed copy is read when withFrames gives one,
                // and otherwise the target itself.
                MethodNode framed = keepsLocalsPastScope ? classes.withFrames(owner, target) : null;
                MethodNode m = framed != null ? framed : target;
                List<Integer> points = LocalRepairs.mixinPoints(injector, m, ctx);
                // A target whose points cannot be picked abandons the whole judgement.
                if (points == null) {
                    return null;
                }
                for (int i : points) {
                    // One count uses the table alone and the other also kept locals when a framed
                    // copy is read; a count above 1 at any point of any target marks ambiguity.
                    ambiguousInScope |= tableLocalsAt(type, m, i, owner, false).size() > 1;
                    ambiguous |= tableLocalsAt(type, m, i, owner, framed != null).size() > 1;
                }
            }
            if (ambiguous) {
                // kept is true when the table alone was never ambiguous, so only kept locals make
                // it so; modified is true for the appended return type.
                return new Ambiguity(byType.get(t).getClassName(), !ambiguousInScope,
                        modifiesByType && t == byType.size() - 1);
            }
        }
        return null;
    }

    /**
     * Whether some target has a local variable table and no target's table holds a wanted local. False when no
     * target has a table.
     */
    private static boolean judgedMissing(List<MethodNode> targets, Predicate<LocalVariableNode> wanted) {
        boolean judged = false;
        for (MethodNode m : targets) {
            if (m.localVariables == null || m.localVariables.isEmpty()) {
                // Without the table nothing is known about its locals
                continue;
            }
            // At least one table exists, so a verdict of missing becomes possible.
            judged = true;
            for (LocalVariableNode local : m.localVariables) {
                if (wanted.test(local)) {
                    // Any table holding a wanted local settles that it is not missing.
                    return false;
                }
            }
        }
        return judged;
    }
}

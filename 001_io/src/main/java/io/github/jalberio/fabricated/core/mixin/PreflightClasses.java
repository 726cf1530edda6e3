/*
 * Holds the environment shared by MixinPreflight's checks: the class sources (game index,
 * installed mods, the mod's own classes, untransformable libraries, vanilla bytes), option flags
 * fixed at construction, and per-run caches. Most lookups go through computeIfAbsent maps that
 * wrap results in Optional, so a class that can't be read is cached as empty and never re-read; a
 * plain null would not be stored by computeIfAbsent. The call-graph helpers declaration, leadsTo,
 * callLeadingTo and makesCall walk method bytecode across classes read through codeOf or the game
 * index. installedTarget also records which installed classes a target rests on, and assigning
 * decidedSeams short-circuits keptSeams.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.bytecode.ClassIndex;
import io.github.jalberio.fabricated.core.bytecode.InstalledClasses;
import io.github.jalberio.fabricated.core.bytecode.SeamConflicts;
import io.github.jalberio.fabricated.core.bytecode.VanillaSeams;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The class access {@link MixinPreflight}'s checks share, bundled into one environment instead
 * of threaded through a call chain as arguments: the class sources, the option flags and the
 * caches.
 */
final class PreflightClasses {
    /** The game's class index. */
    final ClassIndex game;
    /** Game classes read by {@link #codeOf}. */
    final Map<String, Optional<ClassNode>> codeCache = new HashMap<>();
    /** Targets read by {@link #gameTarget} and {@link #installedTarget}. */
    final Map<String, Optional<ClassNode>> targetCache = new HashMap<>();
    /** Game classes read with their frames, by {@link #withFrames}. */
    final Map<String, Optional<ClassNode>> framedCache = new HashMap<>();
    /** The classes the installed mods provide. */
    final InstalledClasses installed;
    /**
     * Consulted only by found, after the game and untransformable classes miss.
     */
    final ClassBytesSource modClasses;
    /**
     * Backs both the lazily built libraries index used by info and the direct reads in
     * isUntransformable.
     */
    final ClassBytesSource untransformable;
    final boolean clientSide;
    final boolean missingTargetsFatal;
    final boolean interfaceInjectors;
    final MixinPreflight.ConstructorInjects constructorInjects;
    final boolean argumentNames;
    final boolean exactStaticInjects;
    final boolean enumMixins;
    final boolean readsLocalTypes;
    final boolean seesMixinFields;
    final boolean handsOffConstructorArguments;
    final boolean overlapsWideArguments;
    final boolean keepsLocalsPastScope;
    final boolean restrictsInitialisers;
    /** The vanilla class bytes read by {@link #vanillaClass}. */
    final ClassBytesSource vanilla;
    final String loader;
    /**
     * Holds vanillaClass results as Optional so classes that are absent stay cached.
     */
    final Map<String, Optional<ClassNode>> vanillaCache = new HashMap<>();
    /** Memoized {@link PreflightClasses#found}. */
    final Map<String, Boolean> foundCache = new HashMap<>();
    /** Per mixin, the result of {@code independentHandlers}; identity, as the nodes are
     * distinct. */
    final Map<ClassNode, Set<String>> independent = new IdentityHashMap<>();
    /** Per mixin, the result of {@code stateGroups}; identity, as the nodes are distinct. */
    final Map<ClassNode, Map<String, MixinPreflight.StateGroup>> stateGroups = new IdentityHashMap<>();
    /** The installed classes {@link #installedTarget} has visited, with their fingerprints,
     * sorted by name. */
    final Map<String, String> installedRead = new TreeMap<>();
    final Set<String> widened = new TreeSet<>();

    /** Index over the untransformable classes, built on first use by {@link #info}. */
    ClassIndex libraries;

    /** When set, the seam conflicts {@link #keptSeams} returns instead of computing them. */
    Map<String, SeamConflicts.Conflict> decidedSeams;

    /**
     * Every cache starts empty; libraries is built on first use and decidedSeams stays null until
     * a caller assigns it.
     */
    PreflightClasses(ClassIndex game, InstalledClasses installed, ClassBytesSource modClasses, ClassBytesSource untransformable,
                   boolean clientSide, boolean missingTargetsFatal, ClassBytesSource vanilla, String loader,
                   boolean interfaceInjectors, MixinPreflight.ConstructorInjects constructorInjects,
                   boolean argumentNames, boolean exactStaticInjects, boolean enumMixins,
                   boolean readsLocalTypes, boolean seesMixinFields,
                   boolean handsOffConstructorArguments, boolean overlapsWideArguments,
                   boolean keepsLocalsPastScope, boolean restrictsInitialisers) {
        this.handsOffConstructorArguments = handsOffConstructorArguments;
        this.restrictsInitialisers = restrictsInitialisers;
        this.overlapsWideArguments = overlapsWideArguments;
        this.keepsLocalsPastScope = keepsLocalsPastScope;
        this.enumMixins = enumMixins;
        this.readsLocalTypes = readsLocalTypes;
        this.seesMixinFields = seesMixinFields;
        this.interfaceInjectors = interfaceInjectors;
        this.constructorInjects = constructorInjects;
        this.argumentNames = argumentNames;
        this.exactStaticInjects = exactStaticInjects;
        this.game = game;
        this.installed = installed;
        this.modClasses = modClasses;
        this.untransformable = untransformable;
        this.clientSide = clientSide;
        this.missingTargetsFatal = missingTargetsFatal;
        this.vanilla = vanilla;
        this.loader = loader;
    }

    /**
     * Breadth-first over superclasses and interfaces, using info, which consults the game index
     * and then the untransformable classes. A type equals itself, so isSubtype(A, A) is true.
     * Classes neither index knows are skipped rather than failing the search.
     */
    boolean isSubtype(String type, String supertype) {
        Set<String> seen = new HashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>(List.of(type));
        while (!queue.isEmpty()) {
            String name = queue.poll();
            if (name.equals(supertype)) {
                return true;
            }
            // The seen set stops revisits through interfaces reachable along several paths.
            if (!seen.add(name)) {
                continue;
            }
            ClassIndex.ClassInfo info = info(name);
            if (info == null) {
                continue;
            }
            if (info.superName() != null) {
                queue.add(info.superName());
            }
            queue.addAll(info.interfaces());
        }
        return false;
    }

    /** A class's info from the game index, else from the untransformable classes. */
    ClassIndex.ClassInfo info(String internalName) {
        // Built only when first needed, so runs that never leave the game index do not scan the
        // untransformable classes.
        if (libraries == null) {
            libraries = new ClassIndex(untransformable);
        }
        // The game index wins when both know a class; otherwise the library index answers,
        // possibly with null.
        return game.contains(internalName) ? game.get(internalName) : libraries.get(internalName);
    }

    /** A vanilla class's bytes, read once and cached. */
    ClassNode vanillaClass(String internalName) {
        // Reads with flags 0 and caches misses as empty Optionals, so a missing vanilla class is
        // looked up only once.
        return vanillaCache.computeIfAbsent(internalName, key -> Optional.ofNullable(vanilla.readNode(key, 0))).orElse(null);
    }

    /**
     * The single call, anywhere in {@code methods}, into platform code that leads to
     * {@code owner.name desc} within two hops — or {@code null} when there isn't exactly one
     * such distinct call.
     */
    MethodInsnNode callLeadingTo(List<MethodNode> methods, String owner, String name, String desc) {
        MethodInsnNode found = null;
        for (MethodNode method : methods) {
            for (AbstractInsnNode insn : method.instructions) {
                // A call with the same owner, name and descriptor as the one already found is
                // skipped, so repeats of one call are not counted as a second match.
                if (insn instanceof MethodInsnNode call && (found == null || !found.owner.equals(call.owner)
                        || !found.name.equals(call.name) || !found.desc.equals(call.desc))) {
                    Code code = declaration(call.owner, call.name, call.desc);
                    // Only calls whose resolved declaration is platform code are followed. A depth
                    // of 2 checks that declaration's own calls and one more level of platform
                    // calls.
                    if (code != null && MixinNames.isPlatformCode(code.owner()) && leadsTo(code, owner, name, desc, 2)) {
                        // A second, different qualifying call makes the answer ambiguous, and the
                        // method returns null at once.
                        if (found != null) {
                            return null;
                        }
                        found = call;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Whether {@code code} calls {@code owner.name desc}, directly or through platform code,
     * within {@code depth} levels of calls.
     */
    boolean leadsTo(Code code, String owner, String name, String desc, int depth) {
        for (AbstractInsnNode insn : code.method().instructions) {
            if (insn instanceof MethodInsnNode call) {
                if (call.owner.equals(owner) && call.name.equals(name) && call.desc.equals(desc)) {
                    return true;
                }
                // At depth 1 only direct calls in this body are compared. For example
                // leadsTo(code, o, n, d, 2) also looks inside platform methods called from code.
                if (depth <= 1) {
                    continue;
                }
                Code next = declaration(call.owner, call.name, call.desc);
                // The search descends only into callees with code whose declaring class is
                // platform code, one level less each time.
                if (next != null && MixinNames.isPlatformCode(next.owner())
                        && leadsTo(next, owner, name, desc, depth - 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A game class read once and cached; {@code null} when it can't be read. */
    ClassNode codeOf(String internalName) {
        // Uses the default read of the game index, unlike withFrames and vanillaClass, which pass
        // 0; the caches are separate for that reason.
        return codeCache.computeIfAbsent(internalName, key -> Optional.ofNullable(game.readNode(key))).orElse(null);
    }

    /** A method with code, together with the class declaring it. */
    record Code(String owner, MethodNode method) {}

    /** The declaration of a member, walking up from {@code owner} through its superclasses and
     * then their interfaces — or {@code null} when none is found or the superclass declaration
     * found has no code. */
    Code declaration(String owner, String name, String desc) {
        List<String> interfaces = new ArrayList<>();
        // Walks the superclass chain until a class can't be read or superName is null, collecting
        // each class's interfaces along the way.
        for (String c = owner; c != null; ) {
            ClassNode node = codeOf(c);
            if (node == null) {
                break;
            }
            MethodNode m = PreflightAsm.declared(node, name, desc);
            if (m != null) {
                // The first class in the chain that declares the member decides: if that
                // declaration is abstract or native, the result is null and interfaces are never
                // searched.
                return m.instructions != null && m.instructions.size() > 0 ? new Code(c, m) : null;
            }
            interfaces.addAll(node.interfaces);
            c = node.superName;
        }
        // Interfaces are searched breadth-first; only a declaration with code counts
        Set<String> seen = new HashSet<>();
        // The list grows while it is iterated, which makes this a breadth-first search over
        // superinterfaces in the order they were collected.
        for (int i = 0; i < interfaces.size(); i++) {
            String itf = interfaces.get(i);
            if (!seen.add(itf)) {
                continue;
            }
            ClassNode node = codeOf(itf);
            if (node == null) {
                continue;
            }
            MethodNode m = PreflightAsm.declared(node, name, desc);
            // An interface method without code, such as an abstract one, is passed over and the
            // search continues to further interfaces.
            if (m != null && m.instructions != null && m.instructions.size() > 0) {
                return new Code(itf, m);
            }
            interfaces.addAll(node.interfaces);
        }
        return null;
    }

    /**
     * Whether the static hook {@code hookOwner.hookName hookDesc} calls {@code owner name desc},
     * directly or through static calls within its own class, within {@code depth} steps.
     */
    boolean makesCall(String hookOwner, String hookName, String hookDesc,
                      String owner, String name, String desc, int depth) {
        // Reads the hook's class straight from the game index on every call, bypassing codeCache,
        // including on each recursive step.
        ClassNode hookClass = game.readNode(hookOwner);
        MethodNode hook = hookClass == null ? null : PreflightAsm.declared(hookClass, hookName, hookDesc);
        // Non-static hooks and hooks without instructions never match.
        if (hook == null || (hook.access & Opcodes.ACC_STATIC) == 0 || hook.instructions == null) {
            return false;
        }
        for (AbstractInsnNode insn : hook.instructions) {
            if (insn instanceof MethodInsnNode call) {
                if (call.owner.equals(owner) && call.name.equals(name) && call.desc.equals(desc)) {
                    return true;
                }
                // Recursion follows only INVOKESTATIC calls into the same class as the hook, one
                // level less each time, so calls into other classes are compared but never
                // entered.
                if (depth > 1 && call.getOpcode() == Opcodes.INVOKESTATIC && call.owner.equals(hookOwner)
                        && makesCall(hookOwner, call.name, call.desc, owner, name, desc, depth - 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether {@code owner.name desc} is declared static in the game. */
    boolean isStaticCall(String owner, String name, String desc) {
        // Reads the class uncached from the game index; a missing class or method counts as
        // non-static.
        ClassNode node = game.readNode(owner);
        MethodNode method = node == null ? null : PreflightAsm.declared(node, name, desc);
        return method != null && (method.access & Opcodes.ACC_STATIC) != 0;
    }

    /**
     * Caches SeamConflicts.find per target name, with Optional so a "no conflict" result is also
     * kept.
     */
    private final Map<String, Optional<SeamConflicts.Conflict>> keptSeams = new HashMap<>();

    /** The seam conflict of a target whose vanilla seams are not restored, or {@code null};
     * see {@link SeamConflicts}. */
    SeamConflicts.Conflict keptSeams(ClassNode target) {
        // Only targets that VanillaSeams.names accepts and whose vanilla seams are not restored
        // are considered; all others give null before any cache or override is used.
        if (!VanillaSeams.names(target.name) || !VanillaSeams.restoredIn(target).isEmpty()) {
            return null;
        }
        // When decidedSeams is set it answers alone, even with null for a missing name, and the
        // cache is not consulted.
        if (decidedSeams != null) {
            return decidedSeams.get(target.name);
        }
        return keptSeams.computeIfAbsent(target.name,
                key -> Optional.ofNullable(SeamConflicts.find(target, installed))).orElse(null);
    }

    /** A target read once and cached; {@code null} when it isn't a game class. */
    ClassNode gameTarget(String internalName) {
        // Shares targetCache with installedTarget, so either method can fill it for the other.
        return PreflightAsm.isGameClass(internalName)
                ? targetCache.computeIfAbsent(internalName, key -> Optional.ofNullable(game.readNode(key))).orElse(null)
                : null;
    }

    /**
     * The game's declaration of {@code method}'s name and descriptor in {@code owner}, read
     * with its frames intact; {@code null} when the class can't be read or doesn't declare it.
     */
    MethodNode withFrames(String owner, MethodNode method) {
        // Reads the owner with flags 0 into framedCache, separate from codeCache, then looks up
        // the method's name and descriptor there.
        ClassNode node = framedCache.computeIfAbsent(owner, key -> Optional.ofNullable(game.readNode(key, 0))).orElse(null);
        return node == null ? null : PreflightAsm.declared(node, method.name, method.desc);
    }

    /**
     * A target read once and cached, recording in {@link #installedRead} the fingerprint of
     * every installed class among it and its supertypes.
     */
    ClassNode installedTarget(String internalName) {
        Deque<String> queue = new ArrayDeque<>(List.of(internalName));
        while (!queue.isEmpty()) {
            String name = queue.poll();
            // installedRead doubles as the visited set across calls, so a class already
            // fingerprinted is not walked again.
            if (installedRead.containsKey(name)) {
                continue;
            }
            // A class no installed mod owns ends that branch: its supertypes are not queued, even
            // if an installed class sits above it.
            if (installed.owner(name) == null) {
                continue;
            }
            String fingerprint;
            try {
                fingerprint = installed.fingerprint(name);
            } catch (IOException readFailure) {
                // A failed fingerprint read still records the class, so it is marked visited and
                // not retried.
                fingerprint = "";
            }
            installedRead.put(name, fingerprint);
            // Supertypes come from the game index; a class it doesn't know ends the walk at that
            // point.
            ClassIndex.ClassInfo info = game.get(name);
            if (info == null) {
                continue;
            }
            if (info.superName() != null) {
                queue.add(info.superName());
            }
            queue.addAll(info.interfaces());
        }
        // The walk above only records fingerprints; the returned node is read from the game index
        // and cached in targetCache.
        return targetCache.computeIfAbsent(internalName, key -> Optional.ofNullable(game.readNode(key))).orElse(null);
    }

    /** The mixin's independent handlers, computed once per mixin. */
    Set<String> independentOf(ClassNode mixin) {
        // Keyed by node identity, so two distinct nodes for the same mixin are computed
        // separately.
        return independent.computeIfAbsent(mixin, MixinPreflight::independentHandlers);
    }

    /** The mixin's state groups, computed once per mixin. */
    Map<String, MixinPreflight.StateGroup> stateGroupsOf(ClassNode mixin) {
        return stateGroups.computeIfAbsent(mixin, MixinPreflight::stateGroups);
    }

    /** Whether the class exists in the game, the untransformable classes or the mod's own. */
    boolean found(String internalName) {
        // Game index or untransformable hits count as present without reading the mod's own
        // classes. Each answer, including "true" after a read failure, is memoized in foundCache.
        return foundCache.computeIfAbsent(internalName, key -> {
            if (game.contains(key) || isUntransformable(key)) {
                return true;
            }
            try {
                return modClasses.read(key) != null;
            } catch (IOException e) {
                // unreadable: assume it exists
                return true;
            }
        });
    }

    /** Whether {@code target} is among the untransformable classes. */
    boolean isUntransformable(String target) {
        try {
            // A read failure counts as absent here, the opposite of how found treats the mod's own
            // classes; unlike found, the result is not cached.
            return untransformable.read(target) != null;
        } catch (IOException noJar) {
            return false;
        }
    }

}

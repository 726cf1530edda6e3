/*
 * Holds the per-class bytecode passes driven by FabricatedState's tables, each keyed by internal
 * class name: environment classes, injected interfaces, overridable methods, instance handlers,
 * restored seams and default bridges. beforeMixin applies the first five in a fixed order and
 * reports whether the node changed. declareDefaultBridges adds bridge methods, and
 * removeDefaultBridges takes them out again. transformsBeforeMixin and classesBeforeMixin answer
 * from the same tables, so they must name the same tables beforeMixin reads.
 */
package io.github.jalberio.fabricated.loader;

import io.github.jalberio.fabricated.core.bytecode.EnvironmentStripper;
import io.github.jalberio.fabricated.core.bytecode.VanillaSeams;
import io.github.jalberio.fabricated.core.mixin.NativeModMixins;
import io.github.jalberio.fabricated.core.translate.DefaultBridge;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transformations Fabricated applies to game classes before Mixin reads them.
 */
public final class FabricClassTransforms {

    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    private FabricClassTransforms() {
    }

    /** True when {@link #beforeMixin} has anything to do for the class. */
    public static boolean transformsBeforeMixin(FabricatedState state, String internalName) {
        return state.environmentClasses().contains(internalName)
                || state.injectedInterfaces().containsKey(internalName)
                || state.overridableMethods().containsKey(internalName)
                || state.instanceHandlers().containsKey(internalName)
                || state.restoredSeams().contains(internalName);
    }

    /** The classes {@link #transformsBeforeMixin} answers yes to, sorted. */
    public static Set<String> classesBeforeMixin(FabricatedState state) {
        // The TreeSet sorts the names and drops a class that appears in several tables.
        var classes = new TreeSet<>(state.environmentClasses());
        classes.addAll(state.injectedInterfaces().keySet());
        classes.addAll(state.overridableMethods().keySet());
        classes.addAll(state.instanceHandlers().keySet());
        classes.addAll(state.restoredSeams());
        return classes;
    }

    /** True when the class has default bridges to declare. */
    public static boolean declaresDefaultBridges(FabricatedState state, String internalName) {
        return state.defaultBridges().containsKey(internalName);
    }

    /**
     * The pre-mixin bytecode pass: environment stripping, injected interfaces, overridable
     * methods, instance handlers and restored vanilla seams. Returns whether it changed anything.
     */
    public static boolean beforeMixin(FabricatedState state, ClassNode node, BiConsumer<String, String> audit) {
        boolean changed = false;

        // strip runs only for listed classes, and the step counts as a change only when strip
        // returns true.
        if (state.environmentClasses().contains(node.name)
                && EnvironmentStripper.strip(node, state.runtime().getEnvironmentType())) {
            audit.accept("fabricated:environment_strip", node.name);
            changed = true;
        }

        for (var injection : state.injectedInterfaces().getOrDefault(node.name, List.of())) {
            // An interface the class already lists is skipped, so running the pass again adds
            // nothing.
            if (node.interfaces.contains(injection.interfaceName())) {
                continue;
            }
            // a generic interface needs a class signature; build one from the raw supertypes
            if (node.signature == null && injection.genericSignature().indexOf('<') >= 0) {
                // The built signature names the superclass and every current interface, because a
                // class signature stands in for the raw supertypes. Example: super
                // java/lang/Object with interface a/B gives Ljava/lang/Object;La/B;.
                var signature = new StringBuilder("L").append(node.superName).append(';');
                for (var itf : node.interfaces) signature.append('L').append(itf).append(';');
                node.signature = signature.toString();
            }
            node.interfaces.add(injection.interfaceName());
            // Only an existing or just-built signature is extended, and genericSignature is
            // wrapped in L and ;, so a/C<Lb/D;> is appended as La/C<Lb/D;>;. A class with no
            // signature and a non-generic interface keeps none.
            if (node.signature != null) {
                node.signature = node.signature + "L" + injection.genericSignature() + ";";
            }

            audit.accept("fabricated:inject_interface", injection.interfaceName());
            changed = true;
        }

        // drops ACC_FINAL from the methods mods may override
        var overridable = state.overridableMethods().getOrDefault(node.name, Set.of());
        for (var method : node.methods) {
            // Matches on name plus descriptor, such as tick()V, so only that overload loses
            // ACC_FINAL; a method that is already non-final is neither changed nor audited.
            if ((method.access & Opcodes.ACC_FINAL) != 0 && overridable.contains(method.name + method.desc)) {
                method.access &= ~Opcodes.ACC_FINAL;
                audit.accept("fabricated:overridable", method.name);
                changed = true;
            }
        }

        var handlers = state.instanceHandlers().getOrDefault(node.name, Set.of());
        // applyInstanceHandlers runs only when the class has handlers, and its return decides
        // whether the step counts as a change.
        if (!handlers.isEmpty()
                && NativeModMixins.applyInstanceHandlers(node, handlers)) {
            audit.accept("fabricated:instance_handler", String.join(", ", handlers));
            changed = true;
        }

        if (state.restoredSeams().contains(node.name)) {
            // a class that can't be put back loads as the platform has it, and the failure is logged
            var seams = VanillaSeams.restoreWhole(node);
            // A failure adds no change from this step; the message says calls or methods depending
            // on putsBackCalls.
            if (seams.failure() != null) {
                LOGGER.error("Fabricated couldn't put vanilla's {} back in {} ({}): the class loads as the platform has it, so Fabric mods' hooks of them find nothing there",
                        VanillaSeams.putsBackCalls(node.name) ? "calls" : "methods",
                        node.name.replace('/', '.'),
                        VanillaSeams.findings(node.name), seams.failure());
            } else if (!seams.restored().isEmpty()) {
                audit.accept("fabricated:vanilla_seam", String.join(", ", seams.restored()));
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Declares the class's default bridges. A bridge the class already declares, by name and
     * descriptor, is left where it is. Returns whether it added anything.
     */
    public static boolean declareDefaultBridges(FabricatedState state, ClassNode node,
            BiConsumer<String, String> audit) {
        boolean changed = false;
        for (var bridge : state.defaultBridges().getOrDefault(node.name, List.of())) {
            boolean declared = node.methods.stream()
                    .anyMatch(m -> m.name.equals(bridge.name()) && m.desc.equals(bridge.descriptor()));
            if (declared) {
                continue;
            }
            // The flag passed to bridge.method is true only when the bridge's owner is not the
            // direct superclass. Example: owner a/Base with superName a/Base passes false.
            node.methods.add(bridge.method(!bridge.owner().equals(node.superName)));
            audit.accept("fabricated:default_bridge", bridge.owner() + "." + bridge.name());
            changed = true;
        }
        return changed;
    }

    /**
     * Removes the class's default bridges again. Returns whether it removed anything.
     */
    public static boolean removeDefaultBridges(FabricatedState state, ClassNode node) {
        // A class with no bridges returns false without scanning its methods.
        var bridges = state.defaultBridges().getOrDefault(node.name, List.of());
        if (bridges.isEmpty()) {
            return false;
        }
        // Only methods DefaultBridge.isBridge accepts are removed, so a method the class declared
        // itself under the same name and descriptor stays. removeIf's result is the return value.
        return node.methods.removeIf(method -> DefaultBridge.isBridge(method) && bridges.stream()
                .anyMatch(b -> b.name().equals(method.name) && b.descriptor().equals(method.desc)));
    }
}

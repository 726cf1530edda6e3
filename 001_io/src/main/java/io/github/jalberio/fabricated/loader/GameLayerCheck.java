/*
 * Checks interface injections against the module graph and only logs what it finds; nothing is
 * thrown. run indexes every package of every module in the game layer and all its ancestor layers,
 * and turns the injection map into a map from each interface to its target classes. Each
 * interface, in sorted order, must have exactly one module owning its package, and that module
 * must have the class file. Any other case is logged as a warning naming the targets and modules,
 * and a debug line reports the totals.
 */
package io.github.jalberio.fabricated.loader;

import io.github.jalberio.fabricated.core.accesswidener.AccessWidenerFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Warns about each interface that Fabric mods inject unless exactly one module
 * of the game's layers has its package and that module has the interface.
 */
final class GameLayerCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    private GameLayerCheck() {
    }

    static void run(final ModuleLayer game, final Map<String, List<AccessWidenerFile.InjectedInterface>> injected) {
        final var owners = new HashMap<String, List<Module>>();
        for (final var layer : withParents(game)) {
            for (final var module : layer.modules()) {
                for (final var pkg : module.getPackages()) {
                    // A package present in several modules gets several entries, which the check
                    // below counts as a problem.
                    owners.computeIfAbsent(pkg, key -> new ArrayList<>()).add(module);
                }
            }
        }
        // Each injected interface and the classes it is injected into.
        final var targets = new HashMap<String, Set<String>>();
        injected.forEach((target, list) -> list.forEach(i ->
                targets.computeIfAbsent(i.interfaceName(), key -> new TreeSet<>()).add(target)));
        var problems = 0;
        // Sorting by interface name keeps the warnings in a stable order.
        for (final var entry : new TreeMap<>(targets).entrySet()) {
            final var itf = entry.getKey();
            final int slash = itf.lastIndexOf('/');
            // Turns an internal name into a package name: net/x/Y gives net.x, and a name without
            // a slash gives the empty package.
            final var pkg = slash < 0 ? "" : itf.substring(0, slash).replace('/', '.');
            final var modules = owners.getOrDefault(pkg, List.of());
            final var described = new ArrayList<String>();
            int withClass = 0;
            for (final var module : modules) {
                final var has = hasClass(module, itf);
                if (has) {
                    withClass++;
                }
                described.add(module.getName() + (has ? "" : " (without it)"));
            }
            // Two modules with the package are still a problem, even when only one of them has the
            // class.
            if (modules.size() == 1 && withClass == 1) {
                continue; // the only module with the package has the interface
            }
            problems++;
            LOGGER.warn("Fabricated injects {} into {}, but {}: loading those classes will fail",
                    itf.replace('/', '.'), String.join(", ", entry.getValue())
                            .replace('/', '.'),
                    modules.isEmpty()
                            ? "no module of the game's layers has its package"
                            : "the modules with its package are " + String.join(", ", described));
        }
        LOGGER.debug("Checked the {} interface(s) Fabric mods inject against the game's layers: {} problem(s)",
                targets.size(), problems);
    }

    private static boolean hasClass(final Module module, final String internalName) {
        // Looks up the class file in that module; a null stream means it is absent.
        try (final InputStream in = module.getResourceAsStream(internalName + ".class")) {
            return in != null;
        } catch (final IOException | RuntimeException e) {
            // A class that cannot be read counts as missing.
            return false;
        }
    }

    private static Set<ModuleLayer> withParents(final ModuleLayer layer) {
        final var layers = new LinkedHashSet<ModuleLayer>();
        // Pops from the head and appends parents at the tail, so layers are visited breadth-first;
        // the visited set keeps an ancestor reached through several parents from being walked
        // twice.
        final Deque<ModuleLayer> pending = new ArrayDeque<>(List.of(layer));
        while (!pending.isEmpty()) {
            final var next = pending.pop();
            if (layers.add(next)) {
                pending.addAll(next.parents());
            }
        }
        return layers;
    }
}

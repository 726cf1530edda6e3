/*
 * Decides which candidate mods can load by checking each one's required and breaking dependencies
 * against the providers that remain, then puts the survivors in load order. Callers first register
 * built-ins, the other loader's mods and other-side versions through the chained builder methods,
 * and every resolve call shares those registrations. resolve runs repeated passes and rebuilds the
 * provider map from the still-active mods each time, so dropping one mod can cascade to the mods
 * that needed it. A final pass over the survivors collects warnings and cross-loader links, and
 * order then produces the load order.
 */
package io.github.jalberio.fabricated.core.resolve;

import io.github.jalberio.fabricated.core.metadata.ModDependencyImpl;
import io.github.jalberio.fabricated.core.metadata.ModIds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModDependency;

/** Resolves inter-mod dependencies, dropping mods until every remaining one is satisfied. */
public final class DependencyResolver {
    /** A thing that can satisfy dependencies: a candidate mod, a built-in, or a mod of the other loader. */
    public record Provider(String id, Version version, String description, boolean crossLoader) {}

    /** A mod that was dropped because of a dependency problem. */
    public record Disabled(Candidate candidate, String reason, String suggestion) {}

    /**
     * The outcome of resolution.
     *
     * @param ordered mods that survived, in dependency-first load order
     * @param disabled mods dropped for dependency reasons
     * @param warnings non-fatal dependency findings
     * @param crossLoaderLinks Fabric mod id → ids of the other loader's mods it depends on
     */
    public record Result(List<Candidate> ordered, List<Disabled> disabled,
            List<String> warnings, Map<String, List<String>> crossLoaderLinks) {}

    /**
     * These fixed providers are copied into every provider map. A candidate with the same id
     * replaces one, because candidates are put after the copy.
     */
    private final Map<String, Provider> builtins = new HashMap<>();
    /**
     * find consults these only after the active providers and the fabric fallback miss, so a
     * candidate or built-in with the same id always wins.
     */
    private final Map<String, Provider> neoForgeMods = new HashMap<>();
    /**
     * An id may have several versions recorded. resolve checks them only when find returns no
     * provider, so a provider whose version does not match is still reported as a mismatch.
     */
    private final Map<String, List<Version>> otherSide = new HashMap<>();
    /**
     * This loader name appears in provider descriptions and in install suggestions. The
     * no-argument constructor sets it to NeoForge.
     */
    private final String loader;

    public DependencyResolver() {
        this("NeoForge");
    }

    public DependencyResolver(String loader) {
        this.loader = loader;
    }

    public DependencyResolver builtin(String id, Version version, String description) {
        builtins.put(id, new Provider(id, version, description, false));
        return this;
    }

    /** Register a mod of the other loader that a dependency may be satisfied by. */
    public DependencyResolver neoForgeMod(String id, Version version, String displayName) {
        // The provider is marked crossLoader, so a dependency it satisfies is recorded as a link
        // rather than passed over silently.
        neoForgeMods.put(id, new Provider(id, version, displayName + " (" + loader + " mod)", true));
        return this;
    }

    /**
     * Note that {@code id} is present elsewhere at this version, so a required dependency
     * that no provider satisfies but this version matches is not reported as missing.
     */
    public DependencyResolver otherSide(String id, Version version) {
        // The list grows with each call for the same id, and a dependency passes if any one
        // recorded version matches it.
        otherSide.computeIfAbsent(id, k -> new ArrayList<>()).add(version);
        return this;
    }

    /**
     * @param aliases mod id → additional ids it responds to
     * @param missingHints human-written advice keyed by mod id
     * @param unavailable mod id → why that mod is not in {@code candidates}, though it is
     *            installed
     */
    public Result resolve(List<Candidate> candidates, Map<String, List<String>> aliases,
            Map<String, String> missingHints, Map<String, String> unavailable) {
        // Entries are kept in insertion order by id. A later candidate with a duplicate id
        // replaces the earlier one but keeps its slot.
        Map<String, Candidate> active = new LinkedHashMap<>();
        for (Candidate candidate : candidates) {
            active.put(candidate.id(), candidate);
        }
        List<Disabled> disabled = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        Map<String, List<String>> crossLoader = new LinkedHashMap<>();
        // This is a copy, so the caller's map is never changed while dropped mods add their own
        // reasons for dependents to quote.
        Map<String, String> notLoaded = new HashMap<>(unavailable);

        // Passes repeat until one removes nothing. Providers are built once per pass, so a mod
        // dropped mid-pass still satisfies later candidates until the next pass rebuilds the map.
        boolean changed = true;
        while (changed) {
            changed = false;
            Map<String, Provider> providers = providersFor(active, aliases);
            // Iterates over a copy because the body removes entries from active.
            for (Candidate candidate : new ArrayList<>(active.values())) {
                String reason = null;
                String suggestion = null;
                // Only the first failing dependency is reported: every passing case continues, and
                // a failing one reaches the break at the end of the body.
                for (ModDependency dep : candidate.metadata().getDependencies()) {
                    if (dep.getKind() == ModDependency.Kind.DEPENDS) {
                        Provider provider = find(providers, dep.getModId());
                        // Other-side versions rescue only a dependency that has no provider at
                        // all.
                        if (provider == null
                                && otherSide.getOrDefault(dep.getModId(), List.of())
                                        .stream().anyMatch(dep::matches)) {
                            continue; // satisfied elsewhere
                        }
                        if (provider == null) {
                            // notLoaded holds the mods passed in as unavailable and the mods
                            // already dropped in this call, so a chain reads through. For example,
                            // if B lacks C and A requires B, A's reason quotes B's reason.
                            String why = notLoaded.get(dep.getModId());
                            if (why != null) {
                                // installed but not loaded: name the cause
                                if (why.length() > 200) {
                                    why = why.substring(0, 197) + "...";
                                }
                                reason = "requires " + describe(dep)
                                        + ", which is installed but was not loaded: " + why;
                                suggestion = "See " + dep.getModId() + " in this report; "
                                        + candidate.id() + " can load once it does.";
                            } else {
                                reason = "requires " + describe(dep) + ", which is not installed";
                                // A hint keyed by the missing id replaces the generic install
                                // advice.
                                suggestion = missingHints.getOrDefault(dep.getModId(),
                                        "Install " + dep.getModId() + " (a Fabric or " + loader
                                        + " build) or remove " + candidate.id() + ".");
                            }
                        } else if (!dep.matches(provider.version())) {
                            reason = "requires " + describe(dep) + ", but " + provider.description()
                                    + " " + provider.version().getFriendlyString() + " is installed";
                            suggestion = "Install a matching version of " + dep.getModId()
                                    + ", or a version of " + candidate.id()
                                    + " made for it.";
                        } else {
                            // Met, by this loader's mods or the other loader's; the other loader's
                            // are linked below, from the survivors alone.
                            continue;
                        }
                    } else if (dep.getKind() == ModDependency.Kind.BREAKS) {
                        Provider provider = find(providers, dep.getModId());
                        // A mod never counts as breaking itself. This case arises when its own id,
                        // a provided id or an alias resolves back to it.
                        if (provider != null && dep.matches(provider.version())
                                && !provider.id().equals(candidate.id())) {
                            reason = "is incompatible with " + provider.description()
                                    + " " + provider.version().getFriendlyString();
                            suggestion = "Remove one of " + candidate.id() + " or " + dep.getModId() + ".";
                        } else {
                            continue;
                        }
                    } else {
                        // Other dependency kinds never disable a mod here; recommends and
                        // conflicts become warnings after the loop.
                        continue;
                    }
                    // Reached only when reason is set. The mod is dropped, and its id and provided
                    // ids get its reason without overwriting a reason already recorded.
                    active.remove(candidate.id());
                    disabled.add(new Disabled(candidate, reason, suggestion));
                    notLoaded.putIfAbsent(candidate.id(), candidate.id() + " " + reason);
                    for (String provided : candidate.metadata().getProvides()) {
                        notLoaded.putIfAbsent(provided, candidate.id() + " " + reason);
                    }
                    // Forces another pass so that mods depending on this one are rechecked against
                    // the smaller provider map.
                    changed = true;
                    break;
                }
            }
        }

        // Rebuilt from the final survivors, so warnings judge only the providers that stay loaded.
        Map<String, Provider> providers = providersFor(active, aliases);
        for (Candidate candidate : active.values()) {
            for (ModDependency dep : candidate.metadata().getDependencies()) {
                Provider provider = find(providers, dep.getModId());
                if (dep.getKind() == ModDependency.Kind.DEPENDS && provider != null
                        && provider.crossLoader()) {
                    // Several dependencies may resolve to the same provider, so only ids not yet
                    // listed are added.
                    List<String> links = crossLoader.computeIfAbsent(candidate.id(), k -> new ArrayList<>());
                    if (!links.contains(provider.id())) {
                        links.add(provider.id());
                    }
                } else if (dep.getKind() == ModDependency.Kind.RECOMMENDS
                        && (provider == null || !dep.matches(provider.version()))) {
                    // A recommendation is unmet when nothing provides it or when the provider's
                    // version does not match.
                    warnings.add(candidate.id() + " recommends " + describe(dep));
                } else if (dep.getKind() == ModDependency.Kind.CONFLICTS && provider != null
                        && dep.matches(provider.version())) {
                    // Conflicts only produce a warning, unlike breaks, which drop the mod.
                    warnings.add(candidate.id() + " conflicts with " + provider.description()
                            + "; it may not work correctly");
                }
            }
        }

        // Disabled mods and warnings stay in the order they were found.
        return new Result(order(active, aliases), disabled, warnings, crossLoader);
    }

    /**
     * Maps each id to whatever satisfies it, starting with the built-ins. Each active mod's own id
     * overrides any earlier entry, while its provided ids and aliases never replace an entry
     * already present.
     */
    private Map<String, Provider> providersFor(Map<String, Candidate> active,
            Map<String, List<String>> aliases) {
        Map<String, Provider> providers = new HashMap<>(builtins);
        for (Candidate candidate : active.values()) {
            Provider provider = new Provider(candidate.id(), candidate.metadata().getVersion(),
                    candidate.metadata().getName(), false);
            providers.put(candidate.id(), provider);
            for (String provided : candidate.metadata().getProvides()) {
                providers.putIfAbsent(provided, provider);
            }
            for (String alias : aliases.getOrDefault(candidate.id(), List.of())) {
                providers.putIfAbsent(alias, provider);
            }
        }
        return providers;
    }

    /**
     * Lookup order: the provider map, then fabric-api for the id fabric, then the other loader's
     * mods by the given id, and finally by ModIds.toNeoForgeId of that id.
     */
    private Provider find(Map<String, Provider> providers, String id) {
        Provider direct = providers.get(id);
        if (direct != null) {
            return direct;
        }
        // "fabric" is satisfied by fabric-api
        if (id.equals("fabric")) {
            Provider fabric = providers.get("fabric-api");
            if (fabric != null) {
                return fabric;
            }
        }
        // a dependency may name a mod of the other loader, directly or under its converted id
        Provider neo = neoForgeMods.get(id);
        if (neo != null) {
            return neo;
        }
        return neoForgeMods.get(ModIds.toNeoForgeId(id));
    }

    private static String describe(ModDependency dep) {
        // Uses the implementation's own requirement text when the dependency has one, and
        // otherwise the toString of its version requirements.
        String requirement = dep instanceof ModDependencyImpl impl
                ? impl.requirementString() : dep.getVersionRequirements().toString();
        return dep.getModId() + " " + requirement;
    }

    /** Dependency-first topological order, ties broken by mod id for determinism. */
    static List<Candidate> order(Map<String, Candidate> active, Map<String, List<String>> aliases) {
        Map<String, Integer> indegree = new HashMap<>();
        Map<String, List<String>> dependents = new HashMap<>();
        // Real ids are entered first, so a provided id or alias never shadows them.
        Map<String, String> providerOf = new HashMap<>();
        for (Candidate candidate : active.values()) {
            providerOf.put(candidate.id(), candidate.id());
        }
        for (Candidate candidate : active.values()) {
            for (String provided : candidate.metadata().getProvides()) {
                providerOf.putIfAbsent(provided, candidate.id());
            }
            for (String alias : aliases.getOrDefault(candidate.id(), List.of())) {
                providerOf.putIfAbsent(alias, candidate.id());
            }
        }
        for (Candidate candidate : active.values()) {
            // A set makes two dependencies on the same target count once. The indegree and the
            // dependents list must agree, or the count would never reach zero.
            Set<String> after = new TreeSet<>();
            for (ModDependency dep : candidate.metadata().getDependencies()) {
                if (dep.getKind() == ModDependency.Kind.DEPENDS || dep.getKind() == ModDependency.Kind.RECOMMENDS
                        || dep.getKind() == ModDependency.Kind.SUGGESTS) {
                    String target = providerOf.get(dep.getModId());
                    // Self-references are skipped because they would block the mod forever.
                    if (target != null && !target.equals(candidate.id())) {
                        after.add(target);
                    }
                }
            }
            indegree.put(candidate.id(), after.size());
            for (String target : after) {
                dependents.computeIfAbsent(target, k -> new ArrayList<>()).add(candidate.id());
            }
        }
        // Example: A depends on B, while B and C depend on nothing. ready starts with B and C; B
        // is taken first, which frees A; A sorts before C, so the order is B, A, C.
        PriorityQueue<String> ready = new PriorityQueue<>(Comparator.naturalOrder());
        indegree.forEach((id, degree) -> {
            if (degree == 0) {
                ready.add(id);
            }
        });
        List<Candidate> ordered = new ArrayList<>();
        while (!ready.isEmpty()) {
            String id = ready.poll();
            ordered.add(active.get(id));
            for (String next : dependents.getOrDefault(id, List.of())) {
                int degree = indegree.merge(next, -1, Integer::sum);
                if (degree == 0) {
                    ready.add(next);
                }
            }
        }
        // Mods in a cycle, and any mods that depend on them, never reach zero. They go last in id
        // order, with no dependency sorting among themselves.
        if (ordered.size() < active.size()) {
            // a dependency cycle: append the rest in id order rather than dropping mods
            Set<String> remaining = new TreeSet<>(active.keySet());
            for (Candidate candidate : ordered) {
                remaining.remove(candidate.id());
            }
            for (String id : remaining) {
                ordered.add(active.get(id));
            }
        }
        return ordered;
    }
}

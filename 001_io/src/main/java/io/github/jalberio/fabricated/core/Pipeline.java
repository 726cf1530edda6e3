/*
 * Turns a list of Fabric mod jars into a Fabric Loader runtime and a launch report. The static run
 * builds one Pipeline from the caller's Input; the constructor settles duplicate platform mods and
 * works out the built-in mods. The instance's run then scans and filters the jars, loads mappings
 * when needed, and layers the game classes. Rounds repeats dependency resolution, translation, the
 * package guard and the linkage check until a round changes nothing, and assemble registers the
 * surviving mods, built-ins and platform mods in the runtime. The report, the builtins list, the
 * platform-mod maps and the phase timings are shared by every step, and each phase is timed as it
 * ends.
 */
package io.github.jalberio.fabricated.core;

import io.github.jalberio.fabricated.core.accesswidener.AccessWidenerFile;
import io.github.jalberio.fabricated.core.archive.ArchiveException;
import io.github.jalberio.fabricated.core.archive.Hashing;
import io.github.jalberio.fabricated.core.archive.SafeArchive;
import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.bytecode.ClassIndex;
import io.github.jalberio.fabricated.core.bytecode.InstalledClasses;
import io.github.jalberio.fabricated.core.bytecode.SeamConflicts;
import io.github.jalberio.fabricated.core.bytecode.VanillaSeams;
import io.github.jalberio.fabricated.core.cache.TranslationCache;
import io.github.jalberio.fabricated.core.config.FabricatedConfig;
import io.github.jalberio.fabricated.core.json.JsonException;
import io.github.jalberio.fabricated.core.metadata.CompatHints;
import io.github.jalberio.fabricated.core.metadata.CustomValueImpl;
import io.github.jalberio.fabricated.core.metadata.FabricModMetadata;
import io.github.jalberio.fabricated.core.metadata.ModIds;
import io.github.jalberio.fabricated.core.mixin.MixinConfigFile;
import io.github.jalberio.fabricated.core.mixin.MixinFailures;
import io.github.jalberio.fabricated.core.mixin.NativeModMixins;
import io.github.jalberio.fabricated.core.mixin.PlatformCoremods;
import io.github.jalberio.fabricated.core.mixin.PreflightFinding;
import io.github.jalberio.fabricated.core.mixin.RestoredFields;
import io.github.jalberio.fabricated.core.remap.JarRemapper;
import io.github.jalberio.fabricated.core.remap.LazyMappingTable;
import io.github.jalberio.fabricated.core.remap.MappingException;
import io.github.jalberio.fabricated.core.remap.MappingTable;
import io.github.jalberio.fabricated.core.remap.Supertypes;
import io.github.jalberio.fabricated.core.report.KnownLimits;
import io.github.jalberio.fabricated.core.report.LaunchPhases;
import io.github.jalberio.fabricated.core.report.Report;
import io.github.jalberio.fabricated.core.resolve.Candidate;
import io.github.jalberio.fabricated.core.resolve.CandidateScanner;
import io.github.jalberio.fabricated.core.resolve.CompatPlan;
import io.github.jalberio.fabricated.core.resolve.DependencyResolver;
import io.github.jalberio.fabricated.core.resolve.DownloadedMods;
import io.github.jalberio.fabricated.core.resolve.FabricApiPlan;
import io.github.jalberio.fabricated.core.resolve.LoadOrderings;
import io.github.jalberio.fabricated.core.runtime.FabricLoaderRuntime;
import io.github.jalberio.fabricated.core.runtime.MappingResolvers;
import io.github.jalberio.fabricated.core.runtime.ModContainerImpl;
import io.github.jalberio.fabricated.core.translate.DefaultBridge;
import io.github.jalberio.fabricated.core.translate.Interop;
import io.github.jalberio.fabricated.core.translate.JarClassSource;
import io.github.jalberio.fabricated.core.translate.LinkageAnalysis;
import io.github.jalberio.fabricated.core.translate.MixinCompat;
import io.github.jalberio.fabricated.core.translate.ModTranslator;
import io.github.jalberio.fabricated.core.translate.PackageGuard;
import io.github.jalberio.fabricated.core.translate.PlatformDescriptor;
import io.github.jalberio.fabricated.core.translate.TranslatedMod;
import io.github.jalberio.fabricated.core.translate.TranslationEnvironment;
import io.github.jalberio.fabricated.core.translate.TranslationException;
import io.github.jalberio.fabricated.fabricloader.version.SemanticVersionImpl;
import io.github.jalberio.fabricated.fabricloader.version.VersionParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModOrigin;

/**
 * The Fabric mod loading pipeline: discover the jars, filter them, resolve
 * dependencies, translate the mods and assemble the Fabric Loader runtime.
 */
public final class Pipeline {

    /** The fabric-loader version whose API Fabricated provides. */
    public static final String FABRIC_LOADER_COMPAT_VERSION = "0.20.1";

    /** A mod of the platform loader, with its properties and files. */
    public record NeoForgeMod(
            String id, String version, String displayName, Map<String, Object> properties,
            List<Path> files) {

        /**
         * The property key that provides() reads. Its value is expected to be a list of strings,
         * and entries of any other type are skipped.
         */
        public static final String PROVIDES = "fabric:provides";

        /**
         * The compact constructor copies both collections, so later changes to the caller's map or
         * list never reach the record. Properties keep their insertion order and are exposed
         * read-only.
         */
        public NeoForgeMod {
            properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
            files = List.copyOf(files);
        }

        /** Ids this mod provides for Fabric mods ({@code fabric:provides}). */
        public List<String> provides() {
            // Example: properties {"fabric:provides": ["a", 3, "b"]} give ["a", "b"]. A missing
            // key or a non-list value gives an empty list.
            return properties.get(PROVIDES) instanceof List<?> list
                    ? list.stream().filter(String.class::isInstance).map(String.class::cast).toList()
                    : List.of();
        }
    }

    /** The installed mappings, plus their hash. */
    @FunctionalInterface
    public interface MappingSupplier {
        /**
         * Called at most once per run, only when the namespace is intermediary and some mod is
         * eligible. Either exception marks every eligible mod as disabled, with the message in the
         * report.
         */
        Mappings get(TranslationCache cache, String configuredPath) throws MappingException, IOException;
    }

    /**
     * The hash is passed into the TranslationEnvironment alongside the table. When no mappings are
     * read, the pipeline uses "none" in its place.
     */
    public record Mappings(LazyMappingTable.Loader table, String hash) {}

    /** Everything the pipeline needs, gathered by the caller. */
    public record Input(
            Path gameDir,
            Path configDir,
            FabricatedConfig config,
            TranslationCache cache,
            List<Path> fabricJars,
            String minecraftVersion,
            String neoForgeVersion,
            boolean clientSide,
            TranslationEnvironment.Namespace namespace,
            String runtimeMixinVersion,
            /** The MixinExtras version, or null when absent. */
            String mixinExtrasVersion,
            String lowestMixinBehavior,
            String fabricatedVersion,
            String fabricatedBuild,
            boolean development,
            ClassBytesSource gameClasses,
            List<Path> gameFiles,
            /** The game's unmodified code; {@link VanillaGame#NONE} when not looked for. */
            VanillaGame vanillaGame,
            /** Fabricated's own files. */
            List<Path> fabricatedFiles,
            ClassBytesSource untransformableClasses,
            Set<String> platformPackages,
            FabricApiPlan fabricApiPlan,
            ClassBytesSource nativeApiClasses,
            Supplier<Map<String, List<String>>> nativeApiInterfaces,
            List<NeoForgeMod> neoForgeMods,
            InstalledClasses installedClasses,
            MappingSupplier mappings,
            String[] launchArguments,
            PlatformDescriptor descriptor
    ) {}

    /** The game's unmodified code and where it was found. */
    public record VanillaGame(ClassBytesSource classes, String location) {
        /**
         * Used when the game's code wasn't searched for: an empty class source, whose location
         * text appears in the report's environment section.
         */
        public static final VanillaGame NONE = new VanillaGame(ClassBytesSource.EMPTY, "not looked for");
    }

    /** A translated mod, with its package decision and plugin annotations. */
    public record LoadedMod(
            TranslatedMod translated,
            PackageGuard.Decision packages,
            List<Interop.Annotation> pluginAnnotations
    ) {}

    /** The pipeline's outcome. */
    public record Result(
            FabricatedConfig config,
            /** The translated mods in load order. */
            List<LoadedMod> mods,
            /** Injected interfaces, by target class. */
            Map<String, List<AccessWidenerFile.InjectedInterface>> injectedInterfaces,
            /** Default bridges, by target class. */
            Map<String, List<DefaultBridge>> defaultBridges,
            Set<String> environmentClasses,
            /** Per owner class, the methods the mods may override. */
            Map<String, Set<String>> overridableMethods,
            FabricLoaderRuntime runtime,
            Map<String, ModContainerImpl> containers,
            Report report,
            /** Fabric ids of mods dropped for a dependency that failed. */
            Set<String> dependencyFailures,
            /** Fabric API module ids other mods provide. */
            Set<String> providedElsewhere,
            Map<String, Set<String>> instanceHandlers,
            Set<String> restoredSeams
    ) {
        /**
         * The constructor that run, assemble and without use. It copies the mod list and derives
         * every per-target view from it: injected interfaces, default bridges, environment
         * classes, overridable methods and the union of restored seams. Because of this, those
         * views always agree with the mods.
         */
        Result(
                FabricatedConfig config, List<LoadedMod> mods,
                FabricLoaderRuntime runtime,
                Map<String, ModContainerImpl> containers,
                Report report,
                Set<String> dependencyFailures,
                Set<String> providedElsewhere,
                Map<String, Set<String>> instanceHandlers
        ) {
            // The restored seams are flattened from every mod into one unmodifiable set, so a seam
            // two mods restore appears once.
            this(
                    config, List.copyOf(mods), injectedInterfacesOf(mods), defaultBridgesOf(mods),
                    environmentClassesOf(mods), overridableMethodsOf(mods),
                    runtime, containers, report, dependencyFailures, Set.copyOf(providedElsewhere),
                    Map.copyOf(instanceHandlers),
                    mods.stream().flatMap(m -> m.translated().restoredSeams().stream())
                            .collect(Collectors.toUnmodifiableSet()));
        }

        /** The result with further modules marked as provided by other mods. */
        public Result alsoProvidedElsewhere(Collection<String> modules) {
            // Returns this same instance when nothing is new, so a caller can compare identity to
            // learn whether anything was added.
            if (providedElsewhere.containsAll(modules)) {
                return this;
            }
            // Keeps the earlier order and appends the new ids after it; ids already present
            // collapse in the set.
            Set<String> all = new LinkedHashSet<>(providedElsewhere);
            all.addAll(modules);
            return new Result(
                    config, mods, injectedInterfaces, defaultBridges,
                    environmentClasses, overridableMethods, runtime, containers, report,
                    dependencyFailures, Set.copyOf(all), instanceHandlers, restoredSeams);
        }

        /** The result with the mods of {@code fabricIds} left out. */
        public Result without(Set<String> fabricIds) {
            // Filters by Fabric id and rebuilds the derived maps from the kept mods through the
            // shorter constructor. Runtime, containers, report, dependency failures and instance
            // handlers carry over unchanged.
            List<LoadedMod> kept = mods.stream()
                    .filter(m -> !fabricIds.contains(m.translated().candidate().id())).toList();
            return new Result(
                    config, kept, runtime, containers, report,
                    dependencyFailures, providedElsewhere, instanceHandlers);
        }

        /**
         * Groups every mod's injected interfaces by target class, in mod order. Duplicates are
         * kept, unlike in defaultBridgesOf.
         */
        private static Map<String, List<AccessWidenerFile.InjectedInterface>> injectedInterfacesOf(
                List<LoadedMod> mods) {
            Map<String, List<AccessWidenerFile.InjectedInterface>> injections = new HashMap<>();
            for (LoadedMod mod : mods) {
                for (AccessWidenerFile.InjectedInterface ii : mod.translated().injectedInterfaces()) {
                    injections.computeIfAbsent(ii.target(), k -> new ArrayList<>()).add(ii);
                }
            }
            // Each list, and then the map itself, is made unmodifiable before it is handed back.
            injections.replaceAll((target, list) -> List.copyOf(list));
            return Map.copyOf(injections);
        }

        /**
         * Groups the bridges by target class, as injectedInterfacesOf does, but a bridge equal to
         * one already listed for its target is added only once.
         */
        private static Map<String, List<DefaultBridge>> defaultBridgesOf(List<LoadedMod> mods) {
            Map<String, List<DefaultBridge>> bridges = new HashMap<>();
            for (LoadedMod mod : mods) {
                for (DefaultBridge bridge : mod.translated().defaultBridges()) {
                    List<DefaultBridge> list = bridges.computeIfAbsent(bridge.target(), k -> new ArrayList<>());
                    if (!list.contains(bridge)) { list.add(bridge); }
                }
            }
            bridges.replaceAll((target, list) -> List.copyOf(list));
            return Map.copyOf(bridges);
        }

        private static Set<String> environmentClassesOf(List<LoadedMod> mods) {
            // Union of every mod's environment classes; a name listed by several mods appears
            // once.
            Set<String> classes = new HashSet<>();
            for (LoadedMod mod : mods) { classes.addAll(mod.translated().environmentClasses()); }
            return Set.copyOf(classes);
        }

        /**
         * Each entry has the form "owner member" and is split at its first space. For example,
         * "a/B foo()V" gives owner "a/B" with member "foo()V". Every entry must contain a space.
         */
        private static Map<String, Set<String>> overridableMethodsOf(List<LoadedMod> mods) {
            Map<String, Set<String>> methods = new HashMap<>();
            for (LoadedMod mod : mods) {
                for (String entry : mod.translated().overridableMethods()) {
                    int space = entry.indexOf(' ');
                    methods.computeIfAbsent(entry.substring(0, space), k -> new HashSet<>())
                            .add(entry.substring(space + 1));
                }
            }
            methods.replaceAll((owner, set) -> Set.copyOf(set));
            return Map.copyOf(methods);
        }
    }

    /** The built-in compatibility catalogue. */
    private static final CompatPlan COMPAT = CompatPlan.builtin();
    /** The report section for mixins left out because a Fabric mod they need isn't loading. */
    private static final String NEEDING_UNLOADED = "Mixins left out (they need a Fabric mod that isn't loading)";
    /** The report section for mixins left out because they failed as Mixin applied them in the last launch. */
    static final String FAILED_LAST_LAUNCH =
            "Mixins left out (they failed as Mixin applied them in the last launch)";

    private final Input in;
    /** The game's classes, memoised. */
    private final ClassBytesSource gameClassFiles;
    private final FabricatedConfig config;
    private final FabricApiPlan plan;
    private final Report report;
    /**
     * The side used for every environment check: client when the input says client side, otherwise
     * server.
     */
    private final EnvType side;
    /** The platform mods, the newest one per id. */
    private final List<NeoForgeMod> neoForgeMods;
    /**
     * The platform mods by id, plus every id their fabric:provides names, in platform-id form. It
     * is filled once in the constructor and then read by filter, resolver, notWithNeoForge,
     * loadAfter and builtinFiles.
     */
    private final Map<String, NeoForgeMod> neoMods = new LinkedHashMap<>();
    /** The Fabric API modules other platform mods provide, by module id. */
    private final Map<String, NeoForgeMod> providedElsewhere;
    /** The mods Fabricated provides itself. */
    private final List<Builtin> builtins;
    /** Mods left out for being for the other side. */
    private final List<Candidate> otherSide = new ArrayList<>();
    /** Patches already warned about, so each warns once. */
    private final Set<String> ignoredPatches = new HashSet<>();
    /** Mixins that failed as Mixin applied them in the last launch, per mod id: mixin to reason. */
    private final Map<String, Map<String, String>> failedLastLaunch = new HashMap<>();
    /** The timings of the launch phases. */
    private final LaunchPhases phases = new LaunchPhases();
    /** The report section for mixins their configs' plugins leave out. */
    static final String LEFT_OUT_BY_PLUGINS = "Mixins their configs' plugins leave out (as on Fabric)";

    /**
     * The order of these steps matters. newestById settles duplicate ids before neoMods and
     * providedElsewhere are built, and builtins needs providedElsewhere's keys. builtins is kept
     * as a mutable list because filter adds the mods the platform replaces.
     */
    private Pipeline(Input in) {
        this.in = in;
        // Memoised once here, so the linkage check, which reads through this field every round,
        // doesn't fetch a class twice.
        this.gameClassFiles = in.gameClasses().memoised();
        this.config = in.config();
        this.plan = in.fabricApiPlan();
        this.report = new Report(in.fabricatedVersion());
        this.side = in.clientSide() ? EnvType.CLIENT : EnvType.SERVER;
        Map<String, NeoForgeMod> byId = newestById(in.neoForgeMods());
        this.neoForgeMods = List.copyOf(byId.values());
        this.neoMods.putAll(withProvides(byId));
        this.providedElsewhere = providedElsewhere(plan, neoForgeMods);
        this.builtins = new ArrayList<>(builtins(in, providedElsewhere.keySet()));
    }

    /** Which Fabric API modules the platform mods provide, by module id. */
    public static Map<String, NeoForgeMod> providedElsewhere(FabricApiPlan plan, List<NeoForgeMod> neoForgeMods) {
        // The same lookup with no extra module ids, so only the plan's own modules are checked.
        return providedElsewhere(plan, List.of(), neoForgeMods);
    }

    /** As {@link #providedElsewhere(FabricApiPlan, List)}, also checking the module ids in {@code more}. */
    public static Map<String, NeoForgeMod> providedElsewhere(
            FabricApiPlan plan, Collection<String> more, List<NeoForgeMod> neoForgeMods) {
        // Duplicate ids resolve to the newest mod, and then aliases are added. Each module id is
        // looked up in its platform-id form, so a module counts as provided when a platform mod
        // has that id or names it in fabric:provides.
        Map<String, NeoForgeMod> byNeoId = withProvides(newestById(neoForgeMods));
        Set<String> modules = new LinkedHashSet<>();
        for (FabricApiPlan.Module module : plan.modules().values()) { modules.add(module.id()); }
        // Extra ids are checked just like plan modules. The result keeps the plan's order first,
        // then the order of more, and an id in both is checked once.
        modules.addAll(more);
        Map<String, NeoForgeMod> provided = new LinkedHashMap<>();
        for (String module : modules) {
            NeoForgeMod provider = byNeoId.get(ModIds.toNeoForgeId(module));
            if (provider != null) { provided.put(module, provider); }
        }
        return provided;
    }

    /** One mod per id: the newest version wins. */
    private static Map<String, NeoForgeMod> newestById(List<NeoForgeMod> mods) {
        // Example: "a" 1.0 followed by "a" 1.2 keeps 1.2. With equal versions the earlier mod
        // stays, since b replaces a only when it is strictly newer. An unparseable version makes
        // parseVersion throw IllegalArgumentException.
        Map<String, NeoForgeMod> byId = new LinkedHashMap<>();
        for (NeoForgeMod m : mods) {
            byId.merge(m.id(), m, (a, b) ->
                    parseVersion(b.version()).compareTo(parseVersion(a.version())) > 0 ? b : a);
        }
        return byId;
    }

    /** Adds the ids each mod provides, without replacing any mod's own id. */
    private static Map<String, NeoForgeMod> withProvides(Map<String, NeoForgeMod> byId) {
        // Because of putIfAbsent, a mod's real id always beats another mod's alias for the same
        // id, and among aliases the first mod in map order wins.
        Map<String, NeoForgeMod> all = new LinkedHashMap<>(byId);
        for (NeoForgeMod m : byId.values()) {
            for (String alias : m.provides()) {
                all.putIfAbsent(ModIds.toNeoForgeId(alias), m);
            }
        }
        return all;
    }

    public static Result run(Input in) {
        // A fresh instance per call, so no report, builtins or failure state is shared between
        // runs.
        return new Pipeline(in).run();
    }

    /** The Mixin failure log for these inputs. */
    public static MixinFailures.Log mixinFailures(Input in) {
        // The log file sits under the game directory. The launch is identified by Fabricated's
        // version and build and by the Minecraft and platform versions.
        return new MixinFailures.Log(
                MixinFailures.file(in.gameDir()),
                new MixinFailures.Launch(
                        in.fabricatedVersion(), in.fabricatedBuild(),
                        in.minecraftVersion(), in.neoForgeVersion()));
    }

    /**
     * The aliases are registered as further ids, both in the resolver and in the runtime's
     * containers.
     */
    private record Builtin(String id, String version, String name, List<String> aliases) {}

    /** A disabled mod, with the reason and suggestion the report gives. */
    private record Drop(String reason, String suggestion, Candidate candidate) {}

    /** Supplies a remapper. */
    @FunctionalInterface
    private interface RemapperSource { JarRemapper get() throws MappingException; }

    /**
     * The mods Fabricated provides: Minecraft, Java, Fabric Loader, Fabricated,
     * MixinExtras when present, and the native Fabric API modules no other mod provides.
     */
    private static List<Builtin> builtins(Input in, Set<String> providedElsewhere) {
        List<Builtin> list = new ArrayList<>();
        // The built-ins are added in a fixed order, which is also the order the resolver and
        // assemble register them. filter later appends the mods the platform replaces.
        list.add(new Builtin("minecraft", in.minecraftVersion(), "Minecraft", List.of()));
        // Java's id and version are the feature release number; on a Java 21.0.2 runtime, for
        // example, both are "21".
        list.add(new Builtin("java", Integer.toString(Runtime.version().feature()),
                "Java " + Runtime.version().feature(), List.of()));
        list.add(new Builtin("fabricloader", FABRIC_LOADER_COMPAT_VERSION,
                "Fabric Loader (provided by Fabricated)", List.of("fabric-loader")));
        list.add(new Builtin("fabricated", in.fabricatedVersion(), "Fabricated", List.of()));
        if (in.mixinExtrasVersion() != null) {
            list.add(new Builtin("mixinextras", in.mixinExtrasVersion(),
                    "MixinExtras (provided by " + in.descriptor().loaderName() + ")", List.of("mixin_extras")));
        }
        for (FabricApiPlan.Module m : in.fabricApiPlan().modules().values()) {
            // A native module that a platform mod provides is left to that mod, so only one copy
            // of it registers.
            if (m.plan() == FabricApiPlan.Plan.NATIVE && !providedElsewhere.contains(m.id())) {
                list.add(new Builtin(m.id(), m.version(), m.id() + " (provided by Fabricated)", List.of()));
            }
        }
        return List.copyOf(list);
    }

    private Result run() {
        // The environment lines are written first, so they describe the launch even when no Fabric
        // mod ends up loading.
        report.environment("Minecraft", in.minecraftVersion())
                .environment(in.descriptor().loaderName(), in.neoForgeVersion())
                .environment("Side", in.clientSide() ? "client" : "dedicated server")
                .environment("Fabric mod namespace", in.namespace() == TranslationEnvironment.Namespace.INTERMEDIARY
                        ? "intermediary (remapped to Mojang names)" : "Mojang names (no remapping)")
                .environment("Mixin", in.runtimeMixinVersion())
                .environment("MixinExtras", in.mixinExtrasVersion() != null
                        ? in.mixinExtrasVersion() : "not found")
                .environment("Vanilla game code", in.vanillaGame().location())
                .environment("Fabricated build", in.fabricatedBuild().isEmpty() ? "unknown" : in.fabricatedBuild())
                .environment("Java", Runtime.version().toString())
                .environment("Fabric API plan", plan.fabricApiVersion())
                .environment("Fabric Loader API", FABRIC_LOADER_COMPAT_VERSION);
        for (String warning : config.warnings()) {
            report.line("Configuration warnings", warning);
        }

        // discovery and filtering
        CandidateScanner scanner = new CandidateScanner(in.cache(), config.limits(), in.descriptor().loaderName());
        // The first scan. Its candidate ids decide which earlier downloads are picked up.
        CandidateScanner.Result scan = scanner.scan(in.fabricJars());
        // jars other mods downloaded in an earlier launch load as Fabric mods too
        java.util.List<DownloadedMods.Download> downloads =
                DownloadedMods.of(scan.candidates().stream().map(Candidate::id).filter(this::mayLoad).toList(),
                        in.gameDir(), in.minecraftVersion());
        if (!downloads.isEmpty()) {
            java.util.List<Path> jars = new java.util.ArrayList<>(in.fabricJars());
            // Taken once, so every download's age is measured against the same moment.
            Instant now = Instant.now();
            for (DownloadedMods.Download d : downloads) {
                jars.add(d.jar());
                report.line("Mods other mods downloaded in an earlier launch (DOWNLOAD-1)",
                        d.name() + ": " + d.jar().getFileName() + ", which " + d.loader()
                                + " downloaded, loads as a Fabric mod; " + d.loader() + " leaves it to load so, without"
                                + " applying its automatic updates");
                if (d.stale(now)) {
                    report.line("Downloaded mods their loader doesn't update here", d.name() + "'s jar " + d.jar()
                            + " is " + Duration.between(d.modified(), now).toDays() + " days old, and " + d.loader()
                            + " doesn't update it while Fabricated loads it. To update it, delete that file: the next"
                            + " launch downloads the current one, and the launch after that loads it.");
                }
            }
            // Rescans the full list with the downloaded jars appended and replaces the first
            // result. The rejected rows and notes below come from this second scan only.
            scan = scanner.scan(jars);
        }
        for (var r : scan.rejected()) {
            report.mod(new Report.ModRow(r.origin(), "", "", Report.Status.REJECTED, r.reason(),
                    "Make sure this is an unmodified Fabric mod jar for this Minecraft version."));
        }
        for (String note : scan.notes()) {
            report.line("Discovery notes", note);
        }

        // Filtering runs first. The orphaned-download check then sees only mods that passed
        // filter, and scans all candidates to find top-level jars.
        List<Candidate> eligible = withoutOrphanedDownloads(
                filter(scan.candidates()), downloads, scan.candidates());
        phases.end("scan");
        // Must run before the rounds: failedLastLaunch supplies the mixins each translation leaves
        // out.
        loadMixinFailures(scan.candidates());
        // the Fabric API modules other mods provide, and those Fabricated provides natively
        for (FabricApiPlan.Module m : plan.modules().values()) {
            // A platform mod providing the module takes precedence over the plan. Only native
            // modules get the note that Fabricated's copy stands down.
            NeoForgeMod provider = providedElsewhere.get(m.id());
            if (provider != null) {
                report.mod(new Report.ModRow(m.id(), provider.version(), provider.displayName(),
                        Report.Status.PROVIDED_BY_MOD,
                        m.plan() == FabricApiPlan.Plan.NATIVE
                                ? "Fabricated's own copy of this module stands down: only one copy of its"
                                + " packages can load" : "",
                        ""));
                continue;
            }
            if (m.plan() == FabricApiPlan.Plan.NATIVE) {
                report.mod(new Report.ModRow(m.id(), m.version(), "Fabricated",
                        Report.Status.PROVIDED_NATIVELY, "", ""));
            }
        }
        for (Candidate c : scan.candidates()) {
            // A mod nested inside a Fabric API module, with no plan entry of its own, gets a
            // provided row only when a platform mod answers to its id.
            if (plan.module(c.id()) == null && c.parentId() != null && plan.isFabricApiModule(c.parentId())) {
                // a mod nested in a Fabric API module that the plan has no entry for
                NeoForgeMod provider = neoMods.get(ModIds.toNeoForgeId(c.id()));
                if (provider != null) {
                    report.mod(new Report.ModRow(c.id(), provider.version(), provider.displayName(),
                            Report.Status.PROVIDED_BY_MOD, "", ""));
                }
            }
        }

        // the mapping table itself loads lazily, when first needed
        LazyMappingTable mappingTable = null;
        String mappingsHash = "none";
        // Mappings are read only when mods use intermediary names and at least one mod is
        // eligible. With Mojang names, no table is made and the runtime resolves names by
        // identity.
        if (in.namespace() == TranslationEnvironment.Namespace.INTERMEDIARY && !eligible.isEmpty()) {
            try {
                Mappings m = in.mappings().get(in.cache(), config.mojangMappingsPath());
                mappingTable = new LazyMappingTable(m.table());
                mappingsHash = m.hash();
            } catch (MappingException | IOException e) {
                for (Candidate c : eligible) {
                    report.mod(new Report.ModRow(c.id(), c.version(), c.origin(), Report.Status.DISABLED,
                            "Minecraft's official mapping file is unavailable: " + e.getMessage(),
                            "Reinstall " + in.descriptor().loaderName()
                                    + " with its installer (it leaves the mapping files among the libraries), "
                                    + "or set \"mojangMappingsPath\" in config/fabricated.json."));
                }
                // Emptying the list sends the launch down the early return below, with only
                // built-ins and platform mods.
                eligible = List.of();
            }
        }

        // The launch arguments are supplied through a method reference, so they are read only when
        // the runtime asks for them.
        FabricLoaderRuntime runtime = new FabricLoaderRuntime(
                side, in.gameDir(), in.configDir(),
                in.minecraftVersion(), in.development(),
                mappingTable != null ? MappingResolvers.intermediary(mappingTable) : MappingResolvers.identity(),
                in::launchArguments
        );

        phases.end("mappings");
        // With nothing to translate, an empty Rounds makes assemble register only the built-ins
        // and platform mods. The "game classes" and "translation" phases are not ended on this
        // path.
        if (eligible.isEmpty()) {
            return timed(assemble(runtime, new Rounds()));
        }

        // pre-flight reads the game as the platform's code transformers leave it
        PlatformCoremods coremods = in.descriptor().coremods(in.minecraftVersion());
        if (!coremods.isEmpty()) {
            report.environment(in.descriptor().loaderName() + "'s code transformers",
                    "pre-flight reads the game as they leave it (the spawn calls of "
                            + coremods.redirectedClasses() + " classes through " + in.descriptor().loaderName()
                            + "'s event hook, fields read through its getters)");
        }
        RestoredFields restored = RestoredFields.of(in.fabricatedFiles());
        // The platform's transformers are applied over the memoised game classes. Both the seam
        // conflict check and pre-flight then see the game as the platform leaves it.
        ClassBytesSource platformGame = coremods.over(gameClassFiles);
        // vanilla code that can't be put back, as it conflicts with installed classes
        Map<String, SeamConflicts.Conflict> keptSeams = SeamConflicts.of(
                platformGame, in.installedClasses(), in.cache(), String.join("|",
                        in.fabricatedVersion(), in.fabricatedBuild(), in.minecraftVersion(),
                        in.neoForgeVersion(), in.clientSide() ? "client" : "server"));
        keptSeams.forEach((owner, conflict) -> {
            // Seams that put back calls are reported as calls, the others as methods, and the
            // short class name is taken after the last '/'.
            boolean calls = VanillaSeams.putsBackCalls(owner);
            report.environment("Vanilla's " + (calls ? "calls" : "methods") + " not put back in "
                            + owner.substring(owner.lastIndexOf('/') + 1),
                    conflict.describe(in.descriptor().loaderName(), calls ? "vanilla's calls" : "vanilla's method")
                            + "; Fabric mods' hooks of them find nothing there ("
                            + VanillaSeams.findings(owner) + ")");
        });

        // seams that fail to be put back as a class is read, reported after translation
        Map<String, String> seamFailures = new ConcurrentSkipListMap<>();
        // The layers, from the bottom up: the platform-transformed game, then vanilla seams put
        // back except those that conflict, then restored fields, all memoised once.
        ClassBytesSource gameClasses = restored
                .over(VanillaSeams.over(platformGame, keptSeams.keySet(), (owner, failure) ->
                        seamFailures.putIfAbsent(owner, String.valueOf(failure))))
                .memoised();
        ClassIndex game = new ClassIndex(gameClasses);
        List<SafeArchive> opened = new ArrayList<>();
        // An effectively final copy of mappingTable for the lambda below; it is null when mods use
        // Mojang names.
        LazyMappingTable table = mappingTable;
        // The Fabric jars are added to the installed classes. With no mapping table, no remapper
        // is supplied and jar classes are served unchanged.
        InstalledClasses installed = in.installedClasses().with(fabricJars(eligible, opened, table == null
                ? null : () -> {
                    // made only when a jar class first needs remapping
                    MappingTable loadedTable = table.table();
                    return new JarRemapper(loadedTable, Supertypes.ofRuntime(game::supertypes, loadedTable));
                }));
        // The index over game and installed classes together is built only when something is
        // installed; otherwise the game index is reused.
        TranslationEnvironment env = new TranslationEnvironment(
                in.minecraftVersion(), in.neoForgeVersion(), in.clientSide(),
                in.namespace(), in.runtimeMixinVersion(), in.mixinExtrasVersion(),
                in.lowestMixinBehavior(), in.fabricatedVersion() + " " + in.fabricatedBuild(),
                mappingTable, mappingsHash, game,
                in.untransformableClasses(), in.vanillaGame().classes(), installed,
                installed.isEmpty() ? game : new ClassIndex(gameClasses.or(installed)),
                unsupportedPackages(scan.candidates()), in.descriptor(), restored.bridgedFields(), keptSeams);
        phases.end("game classes");
        Rounds rounds = new Rounds();
        // The try/finally ensures the lazily opened jar archives close even when a round throws.
        try {
            rounds.run(scan.candidates(), eligible,
                    resolver(), new ModTranslator(env, in.cache(), config.limits()));
            // Instance handlers are collected only when the running Mixin version is one that
            // MixinCompat reports as handling static injects exactly.
            if (MixinCompat.exactStaticInjects(in.runtimeMixinVersion())) {
                rounds.instanceHandlers = NativeModMixins.instanceHandlers(
                        installed, line -> report.line("Other mods' mixins into Fabric mods", line));
            }
        } finally {
            // the jar archives stay open during translation and close here
            synchronized (opened) {
                for (SafeArchive s : opened) {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                        // best effort
                    }
                }
            }
        }
        // Reported only after translation, since these failures arise only as pre-flight reads the
        // classes.
        seamFailures.forEach((owner, failure) -> {
            boolean calls = VanillaSeams.putsBackCalls(owner);
            report.environment("Vanilla's " + (calls ? "calls" : "methods") + " not put back in "
                    + owner.substring(owner.lastIndexOf('/') + 1),
                    "putting " + (calls ? "vanilla's calls" : "vanilla's method") + " back failed as pre-flight"
                            + " read the class (" + failure + "), so it is read, and loads, as "
                            + in.descriptor().loaderName() + " has it; Fabric mods' hooks of them find nothing "
                            + "there (" + VanillaSeams.findings(owner) + ")");
        });
        if (mappingTable != null) {
            // loaded() is null when no mod needed the table, meaning every translation came from
            // the cache and the file was never read.
            MappingTable loaded = mappingTable.loaded();
            report.environment("Mappings", loaded != null
                    ? loaded.classCount() + " classes, " + loaded.memberCount() + " members"
                    : "not read: every Fabric mod's translation came from the cache "
                            + "(read when a mod first maps a name)");
        }
        phases.end("translation");
        return timed(assemble(runtime, rounds));
    }

    /** Ends the assembly phase, reports the launch timings and hands back the result. */
    private Result timed(Result result) {
        // Ends the last phase before the timings line is written, so "assembly" appears in it.
        phases.end("assembly");
        report.line("Launch timings", "Fabric mods: " + phases + " (" + phases.totals() + ")");
        return result;
    }

    /** A remapper made at most once and kept. */
    private static RemapperSource once(RemapperSource source) {
        // The method is synchronized, so parallel translations that first ask at the same time
        // still get one shared remapper and call source.get() only once.
        return new RemapperSource() {
            private JarRemapper made;

            @Override
            public synchronized JarRemapper get() throws MappingException {
                if (made == null) { made = source.get(); }
                return made;
            }
        };
    }

    /**
     * The Fabric jars as installed classes, each archive opened on first use.
     * Archives opened are added to {@code opened} for the caller to close.
     */
    private List<InstalledClasses.Jar> fabricJars(
            List<Candidate> candidates, List<SafeArchive> opened, RemapperSource remapper) {
        // The base remapper is shared by all jars and built once, only on the first class that
        // needs remapping.
        RemapperSource base = remapper == null ? null : once(remapper);
        List<InstalledClasses.Jar> jars = new ArrayList<>();
        for (Candidate c : candidates) {
            // Opens the archive at most once. The tried flag keeps a failed open as null without
            // retrying it, and each archive that opens is recorded in opened for run to close.
            Supplier<SafeArchive> open = new Supplier<SafeArchive>() {
                private boolean tried;
                private SafeArchive archive;

                @Override
                public synchronized SafeArchive get() {
                    if (!tried) {
                        tried = true;
                        try {
                            archive = SafeArchive.open(c.path(), config.limits());
                            synchronized (opened) { opened.add(archive); }
                        } catch (ArchiveException e) {
                            archive = null;
                        }
                    }
                    return archive;
                }
            };
            // each jar's remapper also knows the supertypes of the jar's own classes
            RemapperSource own = base == null ? null : once(() -> base.get().with(
                    Supertypes.ofClassFiles(name -> {
                        SafeArchive archive = open.get();
                        try {
                            return archive == null ? null : archive.read(name + ".class");
                        } catch (ArchiveException e) {
                            return null;
                        }
                    })));
            jars.add(new InstalledClasses.Jar(c.metadata().getName(),
                    name -> {
                        // a jar supplies only the classes its packages cover
                        int slash = name.lastIndexOf('/');
                        if (!c.packages().contains(slash < 0 ? "" : name.substring(0, slash))) {
                            return false;
                        }
                        SafeArchive archive = open.get();
                        return archive != null && archive.contains(name + ".class");
                    },
                    name -> {
                        SafeArchive archive = open.get();
                        byte[] data = archive == null ? null : archive.read(name + ".class");
                        // Remapping failures, including StackOverflowError and OutOfMemoryError,
                        // give null, so a class that can't be remapped is not supplied rather than
                        // failing the caller.
                        if (data != null && own != null) {
                            try {
                                return own.get().remapClass(data, name);
                            } catch (MappingException | RuntimeException
                                     | StackOverflowError | OutOfMemoryError e) {
                                return null;
                            }
                        }
                        return data;
                    },
                    // the mixin names are listed only when asked for
                    () -> mixinClasses(c, open.get()), true));
        }
        return jars;
    }

    /** The names of the mixin classes a jar's matching mixin configs declare. */
    private List<String> mixinClasses(Candidate c, SafeArchive archive) {
        if (archive == null) {
            return List.of();
        }
        EnvType side = in.clientSide() ? EnvType.CLIENT : EnvType.SERVER;
        List<String> mixins = new ArrayList<>();
        // Entries whose environment doesn't match this side are skipped, and then only the mixins
        // the config lists for this side are named.
        for (FabricModMetadata.MixinEntry entry : c.metadata().compatHints().mixinsOr(c.metadata().mixins())) {
            if (!entry.environment().matches(side)) {
                continue;
            }
            try {
                byte[] data = archive.read(entry.config());
                if (data == null) {
                    continue;
                }
                // The config is decoded as UTF-8. A config that can't be read or parsed is
                // skipped, and the remaining configs are still listed.
                MixinConfigFile config = MixinConfigFile.parse(new String(data, StandardCharsets.UTF_8));
                for (String mixin : config.mixinsFor(in.clientSide())) {
                    mixins.add(config.internalName(mixin));
                }
            } catch (ArchiveException | JsonException e) {
                // an unreadable config is skipped here
            }
        }
        return mixins;
    }

    /**
     * Packages only unsupported Fabric API modules provide, to the module's id;
     * packages another mod also has stay out.
     */
    private Map<String, String> unsupportedPackages(List<Candidate> candidates) {
        // Packages found only in unsupported Fabric API modules map to the first such module that
        // lists them.
        Map<String, String> unsupported = new HashMap<>();
        Set<String> elsewhere = new HashSet<>();
        for (Candidate c : candidates) {
            FabricApiPlan.Module module = plan.module(c.id());
            if (module != null && module.plan() == FabricApiPlan.Plan.UNSUPPORTED) {
                c.packages().forEach(p -> unsupported.putIfAbsent(p, c.id()));
            } else {
                elsewhere.addAll(c.packages());
            }
        }
        // Example: unsupported module m has packages p and q, and another mod also has p. The
        // result is only q mapped to m, so a package shared with a loadable mod is never blamed on
        // m.
        unsupported.keySet().removeAll(elsewhere);
        return unsupported;
    }

    /**
     * Each candidate passes its checks in a fixed order, and the first that applies decides its
     * report row. The checks are: config or side or plan skips, a platform replacement, a platform
     * build with the same id, a platform mod providing it, a catalogue refusal, a forbidden
     * platform pairing, and a platform-id clash with an earlier Fabric mod.
     */
    private List<Candidate> filter(List<Candidate> candidates) {
        String loader = in.descriptor().loaderName();
        Map<String, String> builtinNames = new HashMap<>();
        for (Builtin b : builtins) { builtinNames.put(b.id(), b.name()); }

        List<Candidate> eligible = new ArrayList<>();
        Map<String, Candidate> byNeoId = new HashMap<>();
        for (Candidate c : candidates) {
            String skipped = skipReason(c, builtinNames);
            // Recorded even when the mod is skipped for other reasons, so the resolver can still
            // tell dependants that the mod exists for the other side.
            if (!c.metadata().getEnvironment().matches(side)) {
                otherSide.add(c);
            }
            if (skipped != null) {
                report.mod(new Report.ModRow(c.id(), c.version(), c.origin(),
                        Report.Status.SKIPPED, skipped, ""));
                continue;
            }
            // a mod the platform replaces counts as built in
            String replacement = in.descriptor().replacedMods().get(c.id());
            if (replacement != null) {
                // Added as a built-in, so the resolver counts dependencies on it as met and
                // assemble registers it with the platform's name.
                builtins.add(new Builtin(c.id(), c.version(), replacement, List.of()));
                report.mod(new Report.ModRow(c.id(), c.version(), c.origin(),
                        Report.Status.SKIPPED, replacement, ""));
                continue;
            }
            String neoId = ModIds.toNeoForgeId(c.id());
            NeoForgeMod neo = neoMods.get(neoId);
            // a platform build of this very mod
            if (neo != null && neo.id().equals(neoId)) {
                report.mod(new Report.ModRow(c.id(), c.version(), c.origin(),
                        Report.Status.SKIPPED, "a " + loader + " build of this mod is installed ("
                        + neo.displayName() + " " + neo.version() + "); using it instead",
                        "Remove the " + loader + " build to use the Fabric one."));
                continue;
            }
            if (neo != null) {
                report.mod(new Report.ModRow(c.id(), c.version(), c.origin(),
                        Report.Status.SKIPPED,
                        loader + " mod " + neo.displayName() + " " + neo.version() + " provides it", ""));
                continue;
            }
            CompatPlan.Entry known = COMPAT.entry(c.id());
            String refusal = known.refusal(loader);
            // A refusal is ignored only when the config asks to load unsupported mods. The pairing
            // check below applies even then.
            if (refusal != null && !config.override(c.id()).loadUnsupported()) {
                report.mod(new Report.ModRow(c.id(), c.version(), c.origin(),
                        Report.Status.DISABLED,
                        "its Fabric build isn't supported on " + loader + ": " + refusal,
                        known.suggestion() != null ? known.suggestion()
                        : "Install " + c.metadata().getName() + " for " + loader + " instead (from the same download page)."));
                continue;
            }
            String pairing = notWithNeoForge(known);
            if (pairing != null) {
                report.mod(new Report.ModRow(c.id(), c.version(), c.origin(),
                        Report.Status.DISABLED,
                        "its Fabric build can't run next to " + pairing,
                        "Use the " + loader + " builds of both, or the Fabric builds of both."));
                continue;
            }
            // A refusal here means loadUnsupported was set, since refused mods without it were
            // dropped above.
            if (refusal != null) {
                // loaded on the user's request, but still reported
                report.line("Unsupported mods loaded on request (loadUnsupported)",
                        c.id() + ": " + refusal);
            }
            FabricatedConfig.ModOverride override = config.override(c.id());
            // Clearing the hints first means none of the hint warnings, patches or mixin skips
            // below come from this mod.
            if (override.ignoreHints() && !c.metadata().compatHints().isEmpty()) {
                c = c.withMetadata(c.metadata().withCompatHints(CompatHints.NONE));
            }
            FabricApiPlan.Module module = plan.module(c.id());
            if (module != null && !module.dropDependencies().isEmpty()) {
                // the plan loads this module without these dependencies
                c = c.withMetadata(c.metadata().withoutDependencies(module.dropDependencies()));
                report.line("Fabric API modules loaded without a dependency",
                        c.id() + " without " + String.join(", ", module.dropDependencies())
                                + ": " + module.reason());
            }
            CompatHints hints = c.metadata().compatHints();
            for (String w : hints.warnings()) {
                report.line("Compatibility hint warnings", c.id() + ": " + w);
            }
            if (!hints.isEmpty()) {
                report.line("Compatibility hints (from the mod's fabric.mod.json)",
                        c.id() + " " + hints.describe());
            }
            // two Fabric ids mapping to one platform id can't both load
            Candidate clash = byNeoId.putIfAbsent(neoId, c);
            if (clash != null) {
                report.mod(new Report.ModRow(c.id(), c.version(), c.origin(),
                        Report.Status.DISABLED,
                        "its " + loader + " mod id '" + neoId + "' is also the id of Fabric mod "
                        + clash.id() + " (" + clash.origin() + "), and " + loader
                        + " cannot load both", "Remove one of the two mods."));
                continue;
            }
            eligible.add(c);
        }
        return eligible;
    }

    /** Removes the eligible mods that a Fabric mod which isn't loading downloaded. */
    private List<Candidate> withoutOrphanedDownloads(List<Candidate> eligible,
            List<DownloadedMods.Download> downloads, List<Candidate> scanned) {
        // With no downloads, there is nothing to orphan and the list comes back unchanged.
        if (downloads.isEmpty()) {
            return eligible;
        }
        Set<String> loading = eligible.stream().map(Candidate::id).collect(Collectors.toSet());
        List<String> orphanedOrigins = new ArrayList<>();
        for (DownloadedMods.Download d : downloads) {
            // A download whose loader is itself eligible keeps its jar.
            if (loading.contains(d.loader())) {
                continue;
            }
            for (Candidate c : scanned) {
                // Only top-level scanned jars (depth 0) match a download's path. Mods nested in
                // them are caught by the origin prefix below.
                if (c.depth() == 0 && c.path().equals(d.jar())) {
                    orphanedOrigins.add(c.origin());
                }
            }
        }
        if (orphanedOrigins.isEmpty()) {
            return eligible;
        }
        List<Candidate> kept = new ArrayList<>();
        for (Candidate c : eligible) {
            // a candidate is orphaned by its top-level origin or anything nested in it
            String origin = orphanedOrigins.stream()
                    .filter(o -> c.origin().equals(o) || c.origin().startsWith(o + "!/"))
                    .findFirst().orElse(null);
            if (origin == null) {
                kept.add(c);
                continue;
            }
            report.mod(new Report.ModRow(c.id(), c.version(), c.origin(), Report.Status.SKIPPED,
                    "downloaded by a Fabric mod's loader that isn't loading, and loads only with it", ""));
        }
        return kept;
    }

    /** Whether a mod may load: not disabled, and not refused unless loading it was requested. */
    private boolean mayLoad(String id) {
        // Used only to pick which mods' downloads are taken in, before filter applies the same
        // checks with report rows.
        FabricatedConfig.ModOverride override = config.override(id);
        return !override.disabled()
                && (COMPAT.entry(id).refusal(in.descriptor().loaderName()) == null
                        || override.loadUnsupported());
    }

    /** Names the conflicting platform mod when the catalogue forbids this pairing. */
    private String notWithNeoForge(CompatPlan.Entry known) {
        // The first pairing whose mod is installed on the platform decides the text, following the
        // catalogue map's iteration order.
        for (Map.Entry<String, String> pair : known.notWithNeoForge().entrySet()) {
            NeoForgeMod neo = neoMods.get(ModIds.toNeoForgeId(pair.getKey()));
            if (neo != null) {
                return "the " + in.descriptor().loaderName() + " mod " + neo.displayName()
                        + " " + neo.version() + ": " + pair.getValue();
            }
        }
        return null;
    }

    /** Why a well-formed candidate is left out, or null to keep it. */
    private String skipReason(Candidate c, Map<String, String> builtinNames) {
        // The order of these checks decides the reason shown: a config disable wins over a side
        // mismatch, which wins over the plan.
        if (config.override(c.id()).disabled()) {
            return "disabled in config/fabricated.json";
        }
        if (!c.metadata().getEnvironment().matches(side)) {
            return "only for the " + c.metadata().getEnvironment().name().toLowerCase(Locale.ROOT) + " side";
        }
        FabricApiPlan.Module module = plan.module(c.id());
        if (module != null && module.plan() == FabricApiPlan.Plan.UNSUPPORTED) {
            return "Fabric API module not supported on " + in.descriptor().loaderName() + ": " + module.reason();
        }
        // A native module is skipped here only when no platform mod provides it. When one does,
        // filter sends it on to the platform-mod checks instead.
        if (module != null && module.plan() == FabricApiPlan.Plan.NATIVE
                && !providedElsewhere.containsKey(c.id())) {
            return "replaced by Fabricated's native implementation";
        }
        if (builtinNames.containsKey(c.id())) {
            return "already provided by " + builtinNames.get(c.id());
        }
        return null;
    }

    private DependencyResolver resolver() {
        DependencyResolver resolver = new DependencyResolver(in.descriptor().loaderName());
        // Each built-in is registered under its id and under every alias with the same version.
        // This includes the replaced mods filter added, since resolver() runs after filter.
        for (Builtin b : builtins) {
            resolver.builtin(b.id(), parseVersion(b.version()), b.name());
            for (String alias : b.aliases()) {
                resolver.builtin(alias, parseVersion(b.version()), b.name());
            }
        }
        // Every neoMods entry is registered, aliases included, so a Fabric dependency on an id
        // that a platform mod provides is met.
        neoMods.forEach((id, m) -> resolver.neoForgeMod(id, parseVersion(m.version()), m.displayName()));
        for (Candidate c : otherSide) {
            // Candidates for the other side are registered with their ids and versions; each was
            // recorded in filter whether or not it was skipped.
            resolver.otherSide(c.id(), c.metadata().getVersion());
        }
        return resolver;
    }

    /** Loads the mixins that failed as Mixin applied them in the last launch. */
    private void loadMixinFailures(List<Candidate> scanned) {
        Map<String, String> jars = new HashMap<>();
        // Maps each scanned mod's id to its jar's SHA-256. A later candidate with the same id
        // overwrites an earlier one.
        for (Candidate c : scanned) { jars.put(c.id(), c.sha256()); }
        List<String> notes = new ArrayList<>();
        for (MixinFailures.Failure f : mixinFailures(in).load(jars, notes)) {
            // Failures are grouped per mod in a TreeMap, so each mod's failed mixins are listed
            // sorted by name.
            failedLastLaunch.computeIfAbsent(f.mod(), k -> new TreeMap<>()).put(f.mixin(), f.reason());
        }
        notes.forEach(n -> report.line(FAILED_LAST_LAUNCH, n));
    }

    private Map<String, String> missingHints() {
        Map<String, String> hints = new HashMap<>();
        String loader = in.descriptor().loaderName();
        // "fabric-api" and "fabric" share this hint, and so does every planned module that is
        // neither unsupported nor native.
        String fapiHint = "Install Fabric API " + plan.fabricApiVersion()
                + " (the official Fabric jar) in the mods folder; Fabricated loads the parts that work on "
                + loader + ".";
        hints.put("fabric-api", fapiHint);
        hints.put("fabric", fapiHint);
        for (FabricApiPlan.Module m : plan.modules().values()) {
            // Unsupported modules get a hint that the mod can't be used. Native modules get none,
            // since they are always present.
            if (m.plan() == FabricApiPlan.Plan.UNSUPPORTED) {
                hints.put(m.id(),
                        "The Fabric API module " + m.id() + " cannot run on " + loader + " ("
                                + m.reason() + "); this mod cannot be used with Fabricated.");
            } else if (m.plan() != FabricApiPlan.Plan.NATIVE) {
                // natively provided modules need no hint
                hints.put(m.id(), fapiHint);
            }
        }
        return hints;
    }

    /**
     * Dependency resolution, translation and the package and linkage checks,
     * repeated until a round drops no further mod.
     */
    private final class Rounds {

        /**
         * Ids persist across rounds, so a mod dropped in one round stays out of every later round.
         * Insertion order is the order assemble reports them.
         */
        final Map<String, Drop> dropped = new LinkedHashMap<>();
        /** Pre-flight findings of mods that failed translation. */
        final Map<String, List<PreflightFinding>> failedFindings = new HashMap<>();
        /** Mod id to translation time in ms, for mods not taken from the cache. */
        final Map<String, Long> translatedThisLaunch = new HashMap<>();
        /**
         * Every id the resolver disabled in any round, sorted for the report and the result.
         */
        final Set<String> dependencyFailures = new TreeSet<>();
        /** Mixins the linkage check left out, per mod: mixin to issue. */
        final Map<String, Map<String, String>> leftOutMixins = new TreeMap<>();
        /**
         * Set only by a round that changed nothing, and read by assemble. They stay empty when no
         * round settles.
         */
        List<TranslatedMod> translated = List.of();
        Map<String, PackageGuard.Decision> decisions = Map.of();
        Map<String, List<String>> linkage = Map.of();
        Map<String, List<AppliedPatch>> patches = Map.of();
        List<LoadOrderings.LeftOut> orderingsLeftOut = List.of();
        /**
         * The last round's resolution. It stays null when the rounds never ran, and assemble then
         * skips the dependency and ordering lines.
         */
        DependencyResolver.Result resolution;
        Map<String, Set<String>> instanceHandlers = Map.of();
        private List<Candidate> scanned = List.of();

        void run(List<Candidate> scanned, List<Candidate> eligible, DependencyResolver resolver,
                ModTranslator translator) {
            this.scanned = scanned;
            Map<String, List<String>> aliases = new HashMap<>();
            // Aliases come from the config's per-mod overrides only.
            config.overrides().forEach((id, o) -> aliases.put(id, o.aliases()));
            Map<String, String> hints = missingHints();
            // one package guard for every round
            PackageGuard packageGuard = new PackageGuard(config.limits(), in.descriptor().providedPackages());
            // The loop runs at most eligible.size() + 2 rounds. A round ends the loop only when it
            // changes nothing and the linkage check adds no left-out mixin or drop.
            for (int round = 0; round <= eligible.size() + 1; round++) {
                List<Candidate> active = eligible.stream()
                        .filter(c -> !dropped.containsKey(c.id())).toList();
                Map<String, String> unavailable = new HashMap<>();
                // Every dropped mod is passed to the resolver with its reason, so dependants are
                // disabled with that reason.
                dropped.forEach((id, drop) -> unavailable.put(id, drop.reason()));
                resolution = resolver.resolve(active, aliases, hints, unavailable);
                boolean changed = !resolution.disabled().isEmpty();
                for (DependencyResolver.Disabled d : resolution.disabled()) {
                    dropped.put(d.candidate().id(),
                            new Drop(d.reason(), d.suggestion(), d.candidate()));
                    dependencyFailures.add(d.candidate().id());
                }
                List<TranslatedMod> ordered = translate(resolution.ordered(), translator, aliases);
                // a mod that cannot translate drops out like a failed dependency
                changed |= ordered.size() != resolution.ordered().size();
                PackageGuard.Result guard = packageGuard.check(
                        ordered, in.platformPackages(), in.untransformableClasses());
                for (PackageGuard.Conflict conflict : guard.conflicts()) {
                    // A package conflict drops the mod and forces another round, so its dependants
                    // are resolved again without it.
                    dropped.put(conflict.mod().candidate().id(),
                            new Drop(conflict.reason(), conflict.suggestion(), conflict.mod().candidate()));
                    changed = true;
                }
                // Only a round with no drops goes on to the linkage check. The linkage check may
                // then leave out mixins or drop mods and ask for another round.
                if (!changed) {
                    translated = ordered;
                    decisions = guard.decisions();
                    if (!analyseLinkage(ordered)) {
                        return;
                    }
                }
            }
        }

        private List<TranslatedMod> translate(
                List<Candidate> mods, ModTranslator translator,
                Map<String, List<String>> aliases) {
            // The id each dependency names maps to the loading mod that provides it, for the
            // orderings and for loadAfter.
            Map<String, String> providerOf = providerOf(mods, aliases);
            // Dependency cycles are broken here. The orderings that were left out are kept for the
            // report's load-order lines.
            LoadOrderings.Result orderings = LoadOrderings.withoutCycles(
                    fabricOrderings(mods, providerOf));
            orderingsLeftOut = orderings.leftOut();
            // Patches are worked out again each round from the mods still active, and a local copy
            // is captured for the parallel lambda.
            patches = patchesFor(mods);
            Map<String, List<AppliedPatch>> applied = patches;
            Map<String, TranslatedMod> results = new ConcurrentHashMap<>();
            Map<Candidate, TranslationException> failures = new ConcurrentHashMap<>();
            // Mods translate in parallel, so results and failures go into concurrent maps keyed by
            // mod and are turned into drops afterwards.
            mods.parallelStream().forEach(c -> {
                    try {
                        FabricApiPlan.Module module = plan.module(c.id());
                        // mixins the linkage check left out, and those that failed in the last launch
                        Set<String> leftOut = new TreeSet<>(leftOutMixins.getOrDefault(c.id(), Map.of()).keySet());
                        leftOut.addAll(failedLastLaunch.getOrDefault(c.id(), Map.of()).keySet());
                        // planned also holds the plan's own mixin skips and is passed separately
                        // from the override. Example: leftOut {A} and a module skipping {B} give a
                        // skip set with A and planned {A, B}.
                        Set<String> planned = new TreeSet<>(leftOut);
                        if (module != null) {
                            planned.addAll(module.skipMixins());
                        }
                        results.put(c.id(), translator.translate(c,
                                withSkips(effectiveOverride(config, plan, c, applied.getOrDefault(c.id(), List.of())), leftOut),
                                Set.copyOf(planned),
                                loadAfter(c, providerOf, orderings.after().get(c.id()))));
                    } catch (TranslationException e) {
                        failures.put(c, e);
                    } catch (StackOverflowError e) {
                        failures.put(c, new TranslationException(
                                "The jar is unsafe or corrupt: a class is nested too deeply to read",
                                "Remove " + c.id() + " or get it from a trusted source.", List.of(), e));
                    } catch (OutOfMemoryError e) {
                        failures.put(c, new TranslationException(
                                "The jar is unsafe or corrupt, or needs more memory than the game has to translate: " + e,
                                "Remove " + c.id() + " or get it from a trusted source; a very large mod may need"
                                        + " more memory for the game.", List.of(), e));
                    } catch (RuntimeException e) {
                        failures.put(c, new TranslationException("Unexpected error: " + e,
                                "Report this to Fabricated with logs/fabric-bridge-report.txt (it has the stack trace).",
                                List.of(), e));
                    }
                });
            // Applied on this thread after the parallel stream ends. Each failure drops its mod,
            // keeps its pre-flight findings, and adds the cause chain to the report.
            failures.forEach((c, e) -> {
                dropped.put(c.id(), new Drop(e.getMessage(), e.suggestion(), c));
                failedFindings.put(c.id(), e.findings());
                if (e.getCause() != null) {
                    for (String line : causeLines(c.id(), e.getCause())) {
                        report.line("Translation errors", line);
                    }
                }
            });
            // the translated mods, in resolution order
            List<TranslatedMod> ordered = new ArrayList<>();
            // The result map has no order, so the list is rebuilt in resolution order. Failed mods
            // are absent from it.
            for (Candidate c : mods) {
                TranslatedMod t = results.get(c.id());
                if (t == null) {
                    continue;
                }
                ordered.add(t);
                // Only mods translated afresh record a time; cached mods show "cached" in the
                // report.
                if (!t.cacheHit()) {
                    translatedThisLaunch.put(c.id(), t.millis());
                }
            }
            return ordered;
        }

        /** Identifies a mod's translated jar and overlay, for the linkage fingerprint. */
        private String translatedClasses(TranslatedMod t) {
            // Example: "mod@" followed by the jar's hash, "+", and the overlay's hash, or nothing
            // after "+" when there is no overlay. If hashing fails, the source jar's hash is used
            // instead.
            try {
                return t.candidate().id() + "@" + in.cache().sha256(t.jar()) + "+"
                        + (t.overlay() == null ? "" : in.cache().sha256(t.overlay()));
            } catch (IOException e) {
                return t.candidate().id() + "@" + t.candidate().sha256();
            }
        }

        /** Returns true when mixins were left out or mods dropped, so another round is needed. */
        private boolean analyseLinkage(List<TranslatedMod> ordered) {
            LinkageAnalysis analysis = new LinkageAnalysis(
                    in.cache(), config.limits(), in.clientSide());
            Map<String, String> unloaded = unloadedPackages(ordered);
            // The ids are sorted before hashing, so mod order doesn't change the fingerprint. A
            // change to any translated jar, version, unloaded package or platform mod gives a new
            // fingerprint.
            String fingerprint = Hashing.sha256(ordered.stream()
                    .map(this::translatedClasses)
                    .sorted().collect(Collectors.joining(",")) + "|" + in.minecraftVersion()
                    + "|" + in.neoForgeVersion() + "|" + plan.fabricApiVersion()
                    + "|" + in.fabricatedVersion() + "|" + in.fabricatedBuild()
                    + "|" + String.join(",", new TreeSet<>(unloaded.keySet()))
                    + "|" + in.neoForgeMods().stream().map(m -> m.id() + "@" + m.version())
                    .sorted().collect(Collectors.joining(",")));
            // The translated jars are opened only for the analysis and closed when it ends.
            try (JarClassSource jars = new JarClassSource(ordered, config.limits())) {
                linkage = analysis.analyse(ordered, gameClassFiles.or(in.nativeApiClasses()).or(jars)
                        .or(in.installedClasses()), in.nativeApiInterfaces(), fingerprint, unloaded,
                        name -> in.installedClasses().owner(name) != null);
            }
            // This local flag means another round is needed. this.dropped below is the Rounds map
            // of dropped mods.
            boolean dropped = false;
            for (TranslatedMod t : ordered) {
                List<String> issues = linkage.get(t.neoForgeId());
                if (issues == null) {
                    continue;
                }
                // mixins the check says to leave out are left out in the next round
                Map<String, String> leaveOut = new TreeMap<>();
                // Issues naming a mixin to leave out are collected per mixin, and the issue text
                // is kept as the reason for the report.
                for (String issue : issues) {
                    String skip = LinkageAnalysis.leftOutMixin(issue);
                    if (skip != null) {
                        leaveOut.put(skip, issue);
                    }
                }
                Map<String, String> already = leftOutMixins
                        .computeIfAbsent(t.candidate().id(), k -> new TreeMap<>());
                // New mixins to leave out trigger a retranslation first. The other checks for this
                // mod wait until a round in which no new mixin is named.
                if (!already.keySet().containsAll(leaveOut.keySet())) {
                    already.putAll(leaveOut);
                    dropped = true;
                    continue;
                }
                // a mod that uses a mod which isn't loading drops
                String unloadedUse = issues.stream()
                        .filter(LinkageAnalysis::isUnloadedUse).findFirst().orElse(null);
                // A nested use means a class needs a mod it nests. Otherwise a mixin uses a mod
                // that isn't loading. Either way the mod drops until that mod loads.
                if (unloadedUse != null) {
                    String what = LinkageAnalysis.isNestedUse(unloadedUse)
                            ? "a class of it needs a mod it nests, which isn't loading: "
                            : "a mixin uses a mod that isn't loading: ";
                    this.dropped.put(t.candidate().id(),
                            new Drop(what + unloadedUse,
                            "See why that mod isn't loading in this report; this one can load once it does.",
                            t.candidate()));
                    dropped = true;
                    continue;
                }
                FabricApiPlan.Module module = plan.module(t.candidate().id());
                boolean fapiModule = module != null;
                // a reference into Fabric API that isn't a loader issue
                boolean fabricApiReference = issues.stream().anyMatch(
                        i -> i.contains("net.fabricmc.fabric.") && !LinkageAnalysis.isLoaderIssue(i));
                // a module the plan loads without some dependencies is not dropped over them
                boolean plannedWithout = fapiModule && !module.dropDependencies().isEmpty();
                // strict linkage drops any mod with issues; otherwise only Fabric API modules referencing
                // missing Fabric API code drop
                if (config.strictLinkage() || (fapiModule && fabricApiReference && !plannedWithout)) {
                    this.dropped.put(t.candidate().id(),
                            new Drop("references code that does not exist at runtime: " + issues.get(0),
                            fapiModule
                            ? "This Fabric API module depends on internals that Fabricated implements differently;" +
                            " mods needing it cannot run yet."
                            : "Update the mod, or set \"strictLinkage\": false to load it anyway.",
                            t.candidate()));
                    dropped = true;
                }
            }
            return dropped;
        }

        /** Packages of this side's scanned mods that neither a loading mod nor the platform provides. */
        private Map<String, String> unloadedPackages(List<TranslatedMod> ordered) {
            Set<String> loading = new HashSet<>();
            // Packages provided by the mods loading this round.
            for (TranslatedMod t : ordered) { loading.addAll(t.candidate().packages()); }
            Map<String, String> unloaded = new HashMap<>();
            Set<String> loadingIds = ordered.stream()
                    .map(mod -> mod.candidate().id()).collect(Collectors.toSet());
            for (Candidate c : scanned) {
                // Loading mods and other-side mods are skipped. Each remaining package that
                // neither a loading mod nor the platform has maps to the first scanned mod with
                // it.
                if (loadingIds.contains(c.id()) || !c.metadata().getEnvironment().matches(side)) {
                    continue;
                }
                for (String p : c.packages()) {
                    if (!loading.contains(p) && !in.platformPackages().contains(p)) {
                        unloaded.putIfAbsent(p, c.id());
                    }
                }
            }
            return unloaded;
        }
    }

    private record AppliedPatch(String patchId, CompatHints.Patch patch) {}

    /**
     * The patches mods' hints apply to other loading mods, by target. A patch for a
     * mod its contributor doesn't depend on is ignored, with one warning.
     */
    private Map<String, List<AppliedPatch>> patchesFor(List<Candidate> mods) {
        // Patch targets must be mods active in this round.
        Set<String> ids = mods.stream().map(Candidate::id).collect(Collectors.toSet());
        Map<String, List<AppliedPatch>> byTarget = new HashMap<>();
        for (Candidate c : mods) {
            for (CompatHints.Patch patch : c.metadata().compatHints().patches()) {
                String target = patch.target();
                boolean depends = c.metadata().getDependencies().stream().anyMatch(d -> d.getKind()
                        == ModDependency.Kind.DEPENDS
                        && d.getModId().equals(target));
                // Patches a mod makes to itself, to a mod not loading, or to a mod whose override
                // ignores hints are skipped without a warning.
                if (target.equals(c.id()) || !ids.contains(target) || config.override(target).ignoreHints()) {
                    continue;
                }
                if (depends) {
                    byTarget.computeIfAbsent(target, k -> new ArrayList<>()).add(new AppliedPatch(c.id(), patch));
                } else if (ignoredPatches.add(c.id() + " " + target)) {
                    report.line("Compatibility hint warnings",
                            c.id() + ": the patch for " + target + " is ignored, as "
                            + c.id() + " does not depend on it");
                }
            }
        }
        return byTarget;
    }

    private static Map<String, String> providerOf(
            List<Candidate> mods, Map<String, List<String>> aliases) {
        // The first claimant wins. If an earlier mod provides "x" and a later mod's own id is "x",
        // dependencies on "x" order after the earlier mod.
        Map<String, String> providerOf = new HashMap<>();
        for (Candidate c : mods) {
            providerOf.putIfAbsent(c.id(), c.id());
            for (String id : c.metadata().getProvides()) {
                providerOf.putIfAbsent(id, c.id());
            }
            for (String id : aliases.getOrDefault(c.id(), List.of())) {
                providerOf.putIfAbsent(id, c.id());
            }
        }
        return providerOf;
    }

    /**
     * Only DEPENDS and RECOMMENDS order loading; other dependency kinds never add an ordering.
     */
    private static boolean ordersAfter(ModDependency dep) {
        // depends and recommends both order
        return dep.getKind() == ModDependency.Kind.DEPENDS
                || dep.getKind() == ModDependency.Kind.RECOMMENDS;
    }

    /**
     * Per mod, the loading mods it depends on or recommends; dependencies no
     * loading mod provides order nothing here.
     */
    private static java.util.Map<String, java.util.List<String>> fabricOrderings(
            List<Candidate> mods, Map<String, String> providerOf) {
        // Each mod lists the loading mods it must follow, by Fabric id. Dependencies no loading
        // mod provides, and those the mod provides itself, add nothing.
        Map<String, List<String>> after = new java.util.LinkedHashMap<>();
        for (Candidate c : mods) {
            List<String> ids = new ArrayList<>();
            for (ModDependency dep : c.metadata().getDependencies()) {
                String provider = ordersAfter(dep) ? providerOf.get(dep.getModId()) : null;
                if (provider != null && !provider.equals(c.id())) {
                    ids.add(provider);
                }
            }
            after.put(c.id(), ids);
        }
        return after;
    }

    /** The platform mod ids a Fabric mod loads after: its Fabric orderings, plus the platform mods it depends on. */
    private List<String> loadAfter(Candidate c,
            Map<String, String> providerOf, java.util.List<String> fabricAfter) {
        List<String> after = new ArrayList<>();
        // The Fabric orderings are converted to platform ids, which is how the translated mod
        // names what it loads after.
        for (String id : fabricAfter) {
            after.add(ModIds.toNeoForgeId(id));
        }
        for (ModDependency dep : c.metadata().getDependencies()) {
            // Dependencies a loading Fabric mod provides are already covered by fabricAfter, so
            // only the rest are looked up among platform mods.
            if (!ordersAfter(dep) || providerOf.containsKey(dep.getModId())) {
                continue;
            }
            String id = dep.getModId();
            // Tries the dependency id as written first, then its platform-id form, so both
            // spellings find the platform mod.
            NeoForgeMod neo = neoMods.getOrDefault(id, neoMods.get(ModIds.toNeoForgeId(id)));
            if (neo != null) {
                after.add(neo.id());
            }
        }
        return after;
    }

    private Result assemble(FabricLoaderRuntime runtime, Rounds rounds) {
        // Dropped mods are reported first, in drop order, each followed by its pre-flight findings
        // and any known limit.
        for (Map.Entry<String, Drop> d : rounds.dropped.entrySet()) {
            Candidate c = d.getValue().candidate();
            report.mod(new Report.ModRow(d.getKey(), c.version(), c.origin(),
                    Report.Status.DISABLED, d.getValue().reason(), d.getValue().suggestion()));
            for (PreflightFinding f : rounds.failedFindings.getOrDefault(d.getKey(), List.of())) {
                String limit = KnownLimits.ofFinding(in.descriptor().loaderName(), f);
                report.line("Mixin pre-flight failures",
                        d.getKey() + ": " + f + (limit == null ? "" : " - " + limit));
            }
        }
        if (rounds.resolution != null) {
            rounds.resolution.warnings().forEach(w -> report.line("Dependency warnings", w));
            for (LoadOrderings.LeftOut o : rounds.orderingsLeftOut) {
                report.line("Load order", o.mod() + " doesn't load after " + o.after()
                        + ", which it depends on: they depend on each other, directly or through other mods,"
                        + " which Fabric allows and " + in.descriptor().loaderName()
                        + " refuses (ORDER-1)");
            }
            rounds.resolution.crossLoaderLinks().forEach(
                    (id, targets) -> report.line("Cross-loader dependencies",
                            id + " uses " + in.descriptor().loaderName() + " build(s) of "
                                    + targets + "; this usually works for multi-loader libraries but is not guaranteed"));
        }
        // Built-ins are registered before any Fabric mod container.
        for (Builtin b : builtins) {
            addBuiltin(runtime, b.id(), b.version(), b.name(), b.aliases(), Map.of(), builtinFiles(b.id()));
        }

        List<LoadedMod> loaded = new ArrayList<>();
        Map<String, ModContainerImpl> containers = new LinkedHashMap<>();
        // the mods that load: translated and not dropped
        Set<String> finalIds = rounds.translated.stream()
                .map(mod -> mod.candidate().id())
                .filter(id -> !rounds.dropped.containsKey(id))
                .collect(Collectors.toSet());
        for (TranslatedMod translated : rounds.translated) {
            Candidate c = translated.candidate();
            if (!finalIds.contains(c.id())) {
                continue;
            }
            TranslatedMod t = withKnownLimits(translated);
            PackageGuard.Decision decision = rounds.decisions.get(t.neoForgeId());
            reportLoaded(t, rounds.translatedThisLaunch.get(c.id()),
                    decision, rounds.linkage.get(t.neoForgeId()), rounds.leftOutMixins.getOrDefault(c.id(), Map.of()));

            // A top-level mod's origin is its jar path. A nested mod's origin is its parent id
            // plus the path after the last "!/" of its origin.
            ModOrigin origin = c.parentId() == null
                    ? new ModContainerImpl.Origin(ModOrigin.Kind.PATH, List.of(c.path()), null, null)
                    : new ModContainerImpl.Origin(ModOrigin.Kind.NESTED, List.of(), c.parentId(),
                    c.origin().substring(c.origin().lastIndexOf("!/") + 2));
            // only loading parents and children are linked
            ModContainerImpl container = new ModContainerImpl(c.metadata(), List.of(t.jar()), origin,
                    finalIds.contains(c.parentId()) ? c.parentId() : null,
                    c.nestedChildren().stream().filter(finalIds::contains).toList(),
                    runtime, t.overlay());

            FabricatedConfig.ModOverride override = config.override(c.id());
            // The container answers to its provides, the config's aliases, and its platform id.
            java.util.List<String> extraIds = new java.util.ArrayList<>(c.metadata().getProvides());
            extraIds.addAll(override.aliases());
            // the mod answers to its platform id too
            extraIds.add(t.neoForgeId());
            runtime.addMod(container, extraIds);
            java.util.Set<String> skipEntrypoints = new java.util.HashSet<>(override.skipEntrypoints());
            // Entrypoints skipped by the config and by patches applied to this mod are combined,
            // and each applied patch gets a report line.
            for (AppliedPatch p : rounds.patches.getOrDefault(c.id(), List.of())) {
                skipEntrypoints.addAll(p.patch().skipEntrypoints());
                report.line("Compatibility patches",
                        c.id() + " <- " + p.patchId() + ": skips mixins "
                        + p.patch().skipMixins() + ", entrypoints " + p.patch().skipEntrypoints());
            }
            java.util.Map<String, java.util.List<FabricModMetadata.EntrypointSpec>> entrypoints =
                    new java.util.LinkedHashMap<>(c.metadata().compatHints()
                            .entrypointsOf(c.metadata().entrypoints()));
            // Removing keys drops whole entrypoint kinds, for example every "main" entrypoint when
            // "main" is skipped.
            entrypoints.keySet().removeAll(skipEntrypoints);
            runtime.addEntrypoints(container, entrypoints);
            // plugins the mod's entrypoints declare for other mods
            java.util.List<String> pluginNotes = new java.util.ArrayList<>();
            java.util.List<Interop.Annotation> plugins = Interop.annotations(entrypoints, pluginNotes);
            plugins.forEach(plugin -> report.line("Plugins for other mods",
                    c.id() + ": " + plugin.host() + " plugin " + plugin.className()));
            pluginNotes.forEach(n -> report.line("Plugins for other mods", c.id() + ": " + n));
            // A mod with no package decision gets Decision.NONE.
            loaded.add(new LoadedMod(t, decision != null ? decision : PackageGuard.Decision.NONE, plugins));
            runtime.addLanguageAdapters(container, c.metadata().languageAdapters());
            containers.put(c.id(), container);
        }

        // platform mods appear to Fabric mods as built-in mods
        for (NeoForgeMod m : neoForgeMods) {
            Map<String, CustomValue> customValues = new LinkedHashMap<>();
            m.properties().forEach((key, value) -> customValues.put(key, CustomValueImpl.fromJson(value)));
            addBuiltin(runtime, m.id(), m.version(), m.displayName(), m.provides(), customValues, m.files());
        }

        in.cache().notes().forEach(n -> report.line("Cache", n));
        // providedElsewhere's keys are passed as they are; the Result constructor copies them.
        return new Result(config, loaded, runtime, containers, report,
                Set.copyOf(rounds.dependencyFailures), providedElsewhere.keySet(),
                rounds.instanceHandlers);
    }

    /** A failure's cause chain for the report: up to five causes, the first twelve frames of each. */
    static List<String> causeLines(String modId, Throwable cause) {
        // The first line names the mod, and each cause after the first is prefixed "Caused by:".
        List<String> lines = new ArrayList<>();
        lines.add(modId + ":");
        int depth = 0;
        // At most five causes are listed. A throwable that is its own cause ends the chain instead
        // of repeating.
        for (Throwable t = cause; t != null && depth < 5; t = t.getCause() == t ? null : t.getCause(), depth++) {
            lines.add((depth == 0 ? "  " : "  Caused by: ") + t);
            StackTraceElement[] frames = t.getStackTrace();
            for (int i = 0; i < Math.min(frames.length, 12); i++) {
                lines.add("    at " + frames[i]);
            }
            // Example: 20 frames give the first 12 "at" lines and then "... 8 more".
            if (frames.length > 12) {
                lines.add("    ... " + (frames.length - 12) + " more");
            }
        }
        return lines;
    }

    /** The report section for mixins left out where the loader's code differs. */
    static String leftOutSection(String loader) {
        return "Mixins left out (" + loader + "'s code differs where they hook in)";
    }

    /** One pre-flight finding's report line. */
    private static String findingLine(String id, PreflightFinding f) {
        return id + ": " + f + (f.suggestion().isEmpty() ? "" : " - " + f.suggestion());
    }

    /** The mod detail's suffix counting the mixins left out. */
    private static String leftOutCount(long count, String section) {
        return ", " + count + " mixin(s) left out in whole or in part, so the features they hook in for"
                + " don't work (see " + section + ")";
    }

    /**
     * Moves the left-out mixins that config plugins reject from their pre-flight
     * lines to their own section, and updates each mod's left-out count.
     */
    public static void leftOutByPlugins(Report report, List<LoadedMod> mods, Set<String> rejected) {
        // With no rejected mixins there is nothing to move, and the report is left unchanged.
        if (rejected.isEmpty()) {
            return;
        }
        // A finding counts as turned down only when it names a mixin that the plugins rejected.
        Predicate<PreflightFinding> turnedDown = f ->
                f.mixin() != null && rejected.contains(f.mixin());
        for (LoadedMod mod : mods) {
            String id = mod.translated().candidate().id();
            List<PreflightFinding> leftOut = mod.translated().findings().stream()
                    .filter(f -> f.severity() == PreflightFinding.Severity.LEFT_OUT).toList();
            Map<String, Set<String>> byConfig = new TreeMap<>();
            String section = null;
            for (PreflightFinding f : leftOut) {
                // withdraw removes the matching line and returns the section it came from, or null
                // when no such line is found.
                String from = turnedDown.test(f) ? report.withdraw(findingLine(id, f)) : null;
                if (from == null) {
                    continue;
                }
                section = from;
                byConfig.computeIfAbsent(f.config(), k -> new TreeSet<>()).add(f.mixin());
            }
            if (section == null) {
                continue;
            }
            // Rejected mixins are grouped by config, sorted, and listed one line per config.
            byConfig.forEach((config, mixins) -> report.line(
                    LEFT_OUT_BY_PLUGINS,
                    id + ": " + config + "'s plugin leaves out " + mixins.size()
                            + " mixin(s): " + String.join(", ", mixins)));
            // recount what is still left out without the plugins
            long left = leftOut.stream()
                    .filter(turnedDown.negate())
                    .map(f -> f.config() + " " + f.mixin()).distinct().count();
            // leftOutCount(0, ...) starts ", 0 mixin(s)...", and substring(3) removes ", 0". The
            // pattern is therefore ", " then digits then the rest of the suffix, which matches any
            // count.
            String counted = Pattern.quote(", ") + "\\d+"
                    + Pattern.quote(leftOutCount(0, section).substring(3));
            // An empty replacement removes the suffix when every left-out mixin was a plugin's
            // choice. Otherwise the count is rewritten, for example ", 2 mixin(s) left out...".
            String now = left == 0 ? "" : leftOutCount(left, section);
            report.detail(id, detail -> detail.replaceFirst(counted, Matcher.quoteReplacement(now)));
        }
    }

    private TranslatedMod withKnownLimits(TranslatedMod t) {
        String loader = in.descriptor().loaderName();
        // Findings that have a known limit get it appended to their suggestion, or get it as the
        // suggestion when they had none.
        List<PreflightFinding> findings = t.findings().stream().map(f -> {
            String limit = KnownLimits.ofFinding(loader, f);
            return limit == null ? f : new PreflightFinding(f.severity(), f.config(),
                    f.mixin(), f.message(), f.suggestion().isEmpty() ? limit
                            : f.suggestion() + " " + limit, f.handler());
        }).toList();
        // The same instance is returned when no finding changed; otherwise every other field is
        // copied into a new TranslatedMod.
        return findings.equals(t.findings()) ? t
                : new TranslatedMod(t.candidate(), t.neoForgeId(), t.jar(), t.overlay(), findings,
                t.accessTransformers(), t.notes(), t.injectedInterfaces(), t.defaultBridges(),
                t.environmentClasses(), t.overridableMethods(), t.restoredSeams(), t.cacheHit(), t.millis());
    }

    private void reportLoaded(TranslatedMod t, Long millis, PackageGuard.Decision decision,
            List<String> linkageIssues, Map<String, String> leftOutMixins) {
        Candidate c = t.candidate();
        String loader = in.descriptor().loaderName();
        Map<String, String> failed = failedLastLaunch.getOrDefault(c.id(), Map.of());
        // each mixin counts once, however many findings it has
        long leftOut = t.findings().stream()
                .filter(f -> f.severity() == PreflightFinding.Severity.LEFT_OUT)
                .map(f -> f.config() + " " + f.mixin()).distinct().count();
        // The detail lists, in order, translation time or "cached", access transformers, injected
        // interfaces and the three kinds of left-out mixin, each only when non-zero.
        // leftOutByPlugins later rewrites the pre-flight count by matching its text.
        String detail = (millis == null ? "cached"
                : "translated in " + millis + " ms")
                + (t.accessTransformers() > 0 ? ", " + t.accessTransformers() + " access transformer(s)" : "")
                + (t.injectedInterfaces().isEmpty() ? ""
                : ", " + t.injectedInterfaces().size() + " injected interface(s)")
                + (leftOut == 0 ? ""
                : leftOutCount(leftOut, leftOutSection(loader)))
                + (leftOutMixins.isEmpty() ? ""
                : ", " + leftOutMixins.size() + " mixin(s) left out that need a Fabric mod that isn't loading"
                        + " (see " + NEEDING_UNLOADED + ")")
                + (failed.isEmpty() ? ""
                : ", " + failed.size() + " mixin(s) left out that failed as Mixin applied them in the last launch"
                        + " (see " + FAILED_LAST_LAUNCH + ")");
        report.mod(new Report.ModRow(c.id(), c.version(), c.origin(),
                Report.Status.LOADED, detail, ""));
        for (PreflightFinding f : t.findings()) {
            // Left-out findings go to the loader's left-out section and all others to the warnings
            // section. leftOutByPlugins relies on this line text to withdraw them.
            report.line(f.severity() == PreflightFinding.Severity.LEFT_OUT
                    ? leftOutSection(loader) : "Mixin pre-flight warnings", findingLine(c.id(), f));
        }
        leftOutMixins.values().forEach(issue -> report.line(NEEDING_UNLOADED,
                c.id() + ": " + issue.substring(issue.indexOf("] ") + 2)));
        failed.forEach((mixin, why) -> report.line(FAILED_LAST_LAUNCH, c.id() + ": " + mixin
                + " failed as Mixin applied it in the last launch (" + why + ")."
                + " It is left out until this mod's jar, Fabricated, Minecraft or " + loader
                + " changes; delete .fabricated/mixin-failures.json to try it again, and report it to Fabricated"
                + " with this report."));
        for (String n : t.notes()) {
            report.line("Translation notes", c.id() + ": " + n);
        }
        FabricApiPlan.Module planned = plan.module(c.id());
        // The plan's own mixin skips for this module are reported with its reason, when the reason
        // is non-empty.
        if (planned != null && !planned.skipMixins().isEmpty()) {
            report.line("Fabric API mixins skipped (conflict with " + loader + ")",
                    c.id() + ": " + planned.skipMixins()
                            + (planned.reason().isEmpty() ? "" : " - " + planned.reason()));
        }
        if (decision != null) {
            decision.notes().forEach(note -> report.line("Package guard", c.id() + " " + note));
        }
        if (linkageIssues != null) {
            linkageIssues.forEach(i -> report.line(
                    "Linkage warnings (code that will fail if it runs)",
                    c.id() + ": " + i));
        }
    }

    /** The user's override with the plan's, the hints' and the patches' mixin skips added. */
    static FabricatedConfig.ModOverride effectiveOverride(
            FabricatedConfig config, FabricApiPlan plan, Candidate c, List<AppliedPatch> patches) {
        // The skips are the union of the user's, the plan's, the mod's hints' and every applied
        // patch's, sorted in a TreeSet.
        FabricatedConfig.ModOverride user = config.override(c.id());
        FabricApiPlan.Module module = plan.module(c.id());
        Set<String> skip = new TreeSet<>(user.skipMixins());
        if (module != null) {
            skip.addAll(module.skipMixins());
        }
        skip.addAll(c.metadata().compatHints().skipMixins());
        for (AppliedPatch p : patches) {
            skip.addAll(p.patch().skipMixins());
        }
        // When nothing new was added, the user's override itself is returned, so the translator
        // sees the same object.
        if (skip.equals(user.skipMixins())) {
            return user;
        }
        return new FabricatedConfig.ModOverride(user.disabled(), Set.copyOf(skip),
                user.skipEntrypoints(), user.aliases(), user.ignorePreflight(), user.ignoreHints(),
                user.loadUnsupported());
    }

    /** The same override with these mixins skipped too, unless it already skips them all. */
    private static FabricatedConfig.ModOverride withSkips(
            FabricatedConfig.ModOverride o, Set<String> skips) {
        // Returns the same override when it already skips every given mixin, for example when the
        // set is empty.
        if (o.skipMixins().containsAll(skips)) {
            return o;
        }
        Set<String> all = new TreeSet<>(o.skipMixins());
        all.addAll(skips);
        // Only skipMixins changes; every other override field is copied.
        return new FabricatedConfig.ModOverride(o.disabled(), Set.copyOf(all),
                o.skipEntrypoints(), o.aliases(), o.ignorePreflight(), o.ignoreHints(),
                o.loadUnsupported());
    }

    /** The files a built-in mod's container points at. */
    private List<Path> builtinFiles(String id) {
        // Minecraft points at the game files and Java at java.home. MixinExtras points at the
        // "neoforge" platform mod's files when that id is installed, and all others at
        // Fabricated's files.
        return switch (id) {
            case "minecraft" -> in.gameFiles();
            case "java" -> List.of(Path.of(System.getProperty("java.home")));
            case "mixinextras" -> neoMods.containsKey("neoforge")
                    ? neoMods.get("neoforge").files() : in.fabricatedFiles();
            default -> in.fabricatedFiles();
        };
    }

    private static void addBuiltin(
            FabricLoaderRuntime runtime, String id, String version, String name, List<String> aliases,
            Map<String, CustomValue> customValues, List<Path> files) {
        // Built-in metadata uses the parsed version. An empty file list gives an UNKNOWN origin,
        // otherwise a PATH origin.
        FabricModMetadata md = FabricModMetadata.builtin(
                id, parseVersion(version), name, "", customValues);
        ModOrigin origin = new ModContainerImpl.Origin(
                files.isEmpty() ? ModOrigin.Kind.UNKNOWN : ModOrigin.Kind.PATH, files, null, null);
        runtime.addMod(new ModContainerImpl(md, files, origin, null, List.of(), runtime, null), aliases);
    }

    static Version parseVersion(String s) {
        // A null or empty version is treated as "0".
        String text = (s == null || s.isEmpty()) ? "0" : s;
        try {
            Version parsed = VersionParser.parse(text, false);
            // a version that isn't semantic as a whole but is before its '+': the rest is build metadata
            int plus = text.indexOf('+');
            // The '+' must not be the first character, and if the part before it isn't semantic
            // either, the first parse's result stands.
            if (!(parsed instanceof SemanticVersion) && plus > 0) {
                SemanticVersion head;
                try {
                    head = VersionParser.parseSemantic(text.substring(0, plus));
                } catch (VersionParsingException innerFailure) {
                    return parsed;
                }
                int[] components = new int[head.getVersionComponentCount()];
                for (int i = 0; i < components.length; i++) {
                    components[i] = head.getVersionComponent(i);
                }
                return new SemanticVersionImpl(components, head.getPrereleaseKey().orElse(null),
                        text.substring(plus + 1));
            }
            return parsed;
        } catch (VersionParsingException e) {
            // An unparseable version throws IllegalArgumentException naming the original text,
            // including from newestById's comparisons and from resolver().
            throw new IllegalArgumentException("Unparseable version " + s, e);
        }
    }
}

/*
 * Translates the Fabric jars in mods/ during Forge's dependency-location step and hands the
 * results to Forge as mod files. First it collects what the Forge stack already provides: the
 * Minecraft and Forge jars, the platform's packages, Fabric API providers and MixinExtras
 * versions. It passes all of this, with the Fabric jars, into Pipeline.run, then builds a Forge
 * mod file for each translated mod by layering its overlay over its source jar. scanMods checks
 * FabricatedState before doing anything, and run publishes that state before any mod is handed
 * over, so a repeated call returns nothing. If run fails after that point, scanMods still returns
 * the mods built so far. The in-game mod's archive stays open while the pipeline runs; skipped
 * mods, partial mods and cache notes are then logged and written to the report.
 */
package io.github.jalberio.fabricated.loader;

import cpw.mods.jarhandling.SecureJar;

import io.github.jalberio.fabricated.api.internal.ApiHolder;
import io.github.jalberio.fabricated.core.Pipeline;
import io.github.jalberio.fabricated.core.api.FabricatedApiImpl;
import io.github.jalberio.fabricated.core.archive.ArchiveException;
import io.github.jalberio.fabricated.core.archive.ArchiveLimits;
import io.github.jalberio.fabricated.core.archive.SafeArchive;
import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.bytecode.InstalledClasses;
import io.github.jalberio.fabricated.core.cache.TranslationCache;
import io.github.jalberio.fabricated.core.config.FabricatedConfig;
import io.github.jalberio.fabricated.core.json.JsonException;
import io.github.jalberio.fabricated.core.mixin.MixinConfigFile;
import io.github.jalberio.fabricated.core.mixin.MixinFailures;
import io.github.jalberio.fabricated.core.mixin.PreflightFinding;
import io.github.jalberio.fabricated.core.report.LaunchPhases;
import io.github.jalberio.fabricated.core.report.Report;
import io.github.jalberio.fabricated.core.resolve.FabricApiPlan;
import io.github.jalberio.fabricated.core.resolve.NativeModules;
import io.github.jalberio.fabricated.core.resolve.PlatformLibraries;
import io.github.jalberio.fabricated.core.runtime.PlatformProperties;
import io.github.jalberio.fabricated.core.translate.LinkageAnalysis;
import io.github.jalberio.fabricated.core.translate.PackageGuard;
import io.github.jalberio.fabricated.core.translate.TranslatedMod;
import io.github.jalberio.fabricated.fabricloader.version.VersionParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.module.ModuleDescriptor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.VersionParsingException;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.ModFileParser;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IDependencyLocator;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.forgespi.locating.IModLocator;
import net.minecraftforge.forgespi.locating.ModFileFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Forge dependency locator that translates the Fabric mods in mods/ and hands the
 * translated mods, and Fabricated's in-game mod, to Forge.
 */
public final class FabricDependencyLocator extends ForgeModProvider implements IDependencyLocator {

    /**
     * A fixed logger name rather than the class name puts every message of this locator under
     * Fabricated in the log.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    /** The most bytes read from Forge's jar-in-jar options. */
    private static final int MAX_OPTIONS_BYTES = 1048576;

    @Override
    public String name() {
        return "fabricated";
    }

    @Override
    public List<IModFile> scanMods(Iterable<IModFile> loadedMods) {
        // Only the first call translates; once the state is set, later calls hand
        // nothing so Forge does not see the same mods twice.
        if (FabricatedState.get() != null) return List.of();
        // run fills this list as it goes, so after a late failure the mod files already built can
        // still be returned.
        List<IModFile> handed = new ArrayList<>();
        // run ends a named phase after each major step; the totals are logged here and also
        // written to the report at the end of run.
        LaunchPhases phases = new LaunchPhases();
        try {
            run(loadedMods, handed, phases);
            LOGGER.info("Fabricated discovery finished in {} ({})", phases.totals(), phases);
        } catch (Throwable t) {
            // Never let the bridge take Forge down: log and let Forge go on. A
            // VirtualMachineError other than a StackOverflowError is not recoverable
            // and is re-raised.
            if (t instanceof VirtualMachineError && !(t instanceof StackOverflowError)) throw (VirtualMachineError) t;
            // Once the state is set, Forge may already rely on translated mods: hand
            // over everything produced so far instead of nothing.
            if (FabricatedState.get() != null) {
                LOGGER.error("Fabricated failed after handing Fabric mods to Forge; some may not work this launch", t);
                // Returning the partial list keeps Forge's view consistent with the state already
                // published.
                return handed;
            }
            LOGGER.error("Fabricated failed during discovery; Fabric mods will not be loaded this launch", t);
            // Before the state is set nothing has been handed over, so an empty list leaves Forge
            // exactly as it was.
            return List.of();
        }
        return handed;
    }

    /**
     * Translates the Fabric mods and hands them to Forge; every Fabric mod left out
     * lands in the report with its reason.
     */
    private void run(Iterable<IModFile> loadedMods, List<IModFile> handed, LaunchPhases phases)
            throws IOException, JsonException {
        // A conflicting copy of this bridge in mods/ makes this one stand down.
        if (ConflictingMods.refusal(FMLPaths.MODSDIR.get()) != null) return;

        // info carries the build's target Minecraft version, its namespace, its Mixin bounds and
        // its own version, all used below.
        FabricatedInfo info = FabricatedInfo.get();
        String mcVersion = FMLLoader.versionInfo().mcVersion();
        String forgeVersion = FMLLoader.versionInfo().forgeVersion();
        // On a version mismatch run returns before setting any state, so scanMods hands Forge
        // nothing and a later call tries again.
        if (!info.supports(mcVersion)) {
            LOGGER.warn("This Fabricated build is for Minecraft {} but the game is {}. Fabric mods are not loaded; install the matching Fabricated build.",
                    info.minecraftVersion(), mcVersion);
            return;
        }

        Path gameDir = FMLPaths.GAMEDIR.get();
        Path logsDir = gameDir.resolve("logs");
        // The dist decides whether client or server classes, mappings and vanilla jars are used
        // throughout.
        boolean client = FMLLoader.getDist().isClient();

        // The Fabric jars in mods/.
        List<Path> fabricJars = FabricJars.in(FMLPaths.MODSDIR.get());

        // The in-game mod is needed whenever there are Fabric jars or loader copies
        // were left out.
        List<String> loaderCopiesLeftOut = ConflictingMods.loaderCopiesLeftOut();
        // For example, with no Fabric jars but one loader copy left out, the in-game mod is still
        // needed so that it can report that copy.
        boolean inGameMod = !fabricJars.isEmpty() || !loaderCopiesLeftOut.isEmpty();

        // Without the minecraft mod file nothing can be translated; the exception reaches scanMods
        // before any state exists, so Forge gets an empty list.
        IModFile minecraft = find(loadedMods, "minecraft")
                .orElseThrow(() -> new IllegalStateException("Forge did not provide the minecraft mod file"));
        SecureJar mcJar = minecraft.getSecureJar();
        // When a single file carries both the minecraft and forge ids, the filter leaves forgeJar
        // null, and game classes then come from that one jar only.
        SecureJar forgeJar = find(loadedMods, "forge").filter(file -> file != minecraft)
                .map(IModFile::getSecureJar).orElse(null);
        // Game classes come from the Minecraft jar, else from Forge's.
        ClassBytesSource gameClasses = className -> {
            // Class names arrive slash-separated without the suffix; for example
            // net/minecraft/world/World becomes the entry net/minecraft/world/World.class.
            byte[] data = ForgeMods.read(mcJar, className + ".class");
            // The Forge jar is consulted only on a miss; null is returned when neither jar has the
            // class or when there is no Forge jar.
            return data != null || forgeJar == null ? data : ForgeMods.read(forgeJar, className + ".class");
        };

        // The run config lives in the game's config folder; the cache follows it.
        FabricatedConfig config = FabricatedConfig.load(FMLPaths.CONFIGDIR.get());
        // Whether the cache is used and whether its entries are checked both come from the config
        // loaded just above.
        TranslationCache cache = new TranslationCache(gameDir, config.cacheEnabled(), config.verifyIntegrity());

        // Keep the language provider in the cache; a missing one is not fatal.
        try {
            // Failing to extract is only logged at debug level, so a build without this nested jar
            // still launches.
            NestedJars.extract("lang-provider.jar", cache);
        } catch (IOException e) {
            LOGGER.debug("No language provider to keep in the cache: {}", e.getMessage());
        }

        // Our in-game mod: a dev copy Forge already found, or one extracted from this
        // jar when it is needed.
        Optional<IModFile> devGameMod = find(loadedMods, "fabricated");
        // Extraction happens only when no development copy was found and the in-game mod is
        // needed; in a workspace this stays null.
        Path gameModJar = !devGameMod.isPresent() && inGameMod
                ? NestedJars.extract("game-mod.jar", cache) : null;
        // The pipeline sees exactly one in-game mod path: the extracted copy, else the development
        // copy, else none.
        List<Path> fabricatedFiles = gameModJar != null ? List.of(gameModJar)
                : devGameMod.map(file -> List.of(file.getFilePath())).orElse(List.of());
        phases.end("in-game mod");

        // This class's loader is the one that reaches the platform classes outside the Minecraft
        // jar.
        ClassLoader platformLoader = FabricDependencyLocator.class.getClassLoader();
        // Platform classes outside the Minecraft jar.
        ClassBytesSource untransformable = className -> {
            // Classes in the Minecraft jar are left to gameClasses; any other class is read from
            // the platform loader, and null means it is absent.
            if (ForgeMods.contains(mcJar, className + ".class")) return null;
            try (InputStream stream = platformLoader.getResourceAsStream(className + ".class")) {
                return stream == null ? null : stream.readAllBytes();
            }
        };
        // Collected only when there are Fabric jars, because only translation uses it; every entry
        // uses the slash form, such as a/b instead of a.b.
        Set<String> platformPackages = new HashSet<>();
        if (!fabricJars.isEmpty()) {
            // Packages the platform already owns, slash-separated: those of every
            // loaded mod file and of every module in the stack's layers.
            for (IModFile file : loadedMods)
                for (String pkg : file.getSecureJar().getPackages()) platformPackages.add(pkg.replace('.', '/'));
            // Covers this class's layer and all its ancestors, so packages of modules loaded
            // outside the mod files count too.
            for (ModuleLayer layer : layersOf(FabricDependencyLocator.class))
                for (Module module : layer.modules()) {
                    ModuleDescriptor d = module.getDescriptor();
                    // An unnamed module has no descriptor and contributes nothing here.
                    if (d != null) d.packages().forEach(p -> platformPackages.add(p.replace('.', '/')));
                }
        }
        // Every phases.end call closes the step that began at the previous call, so the order of
        // these calls sets each reported duration.
        phases.end("platform packages");

        // What the in-game mod provides as Fabric API, less the packages that stand
        // down because other mods provide their modules.
        ClassBytesSource nativeApi = ClassBytesSource.EMPTY;
        // Defaults for a launch with neither an extracted nor a development in-game mod: no Fabric
        // API classes, no interfaces and nothing standing down.
        List<InstalledClasses.Jar> fabricApi = List.of();
        Supplier<Map<String, List<String>>> nativeApiInterfaces = Map::of;
        Set<String> standingDown = new HashSet<>();
        // Set only on the extracted-archive path; it stays null in a development workspace or
        // without an in-game mod.
        NativeModules.StandDown standDown = null;
        Set<String> providedModules = Set.of();
        // Starts as the extracted jar and is replaced by a repackaged copy only when some packages
        // stand down.
        Path handedGameMod = gameModJar;
        // ForgeStack.vanillaGame adds the archives it opens here; the finally block closes them
        // whether or not the pipeline succeeds.
        List<SafeArchive> vanillaJars = new ArrayList<>();
        // Both are assigned inside the try block and used after it; any failure inside leaves run
        // through the exception instead.
        FabricApiPlan plan;
        Pipeline.Result result;
        MixinFailures.Log mixinFailures;
        // The in-game mod stays open until the pipeline has run; the vanilla jars
        // are closed along with it.
        try (SafeArchive archive = gameModJar == null ? null : SafeArchive.open(gameModJar, ArchiveLimits.DEFAULTS)) {
            // The newest MixinExtras among the loaded mods, the in-game mod and
            // Forge's jar-in-jar options.
            String mixinExtras = newest(newest(mixinExtrasVersion(loadedMods),
                    archive == null ? null : nestedMixinExtras(archive)), offeredMixinExtras());
            // The lambdas below capture the open archive and the standingDown set, which is filled
            // further down.
            if (archive != null) {
                // The interfaces the in-game mod's mixins add, computed on demand.
                nativeApiInterfaces = () -> {
                    Map<String, List<String>> interfaces = new HashMap<>();
                    try {
                        for (String name : archive.classEntryNames()) {
                            if (!name.contains("/mixin/")) continue;
                            byte[] data = archive.read(name);
                            if (data != null) LinkageAnalysis.mixinAdditions(data, interfaces);
                        }
                    } catch (IOException e) {
                        // On a read failure the interfaces found so far are still returned.
                        LOGGER.warn("Could not read Fabricated's own mixins: {}", e.getMessage());
                    }
                    return interfaces;
                };
                // Classes in packages that stand down are not there.
                nativeApi = name -> standingDown.contains(packageOf(name)) ? null : archive.read(name + ".class");
                // The predicate reads standingDown at call time, so packages added to it later are
                // hidden here too.
                fabricApi = List.of(new InstalledClasses.Jar("Fabric API",
                        name -> !standingDown.contains(packageOf(name)) && archive.contains(name + ".class"),
                        nativeApi));
            } else if (devGameMod.isPresent()) {
                // A development workspace: read the classes from the dev copy.
                SecureJar devJar = devGameMod.get().getSecureJar();
                // A development copy cannot stand down packages, so its classes are read as they
                // are.
                nativeApi = name -> ForgeMods.read(devJar, name + ".class");
                fabricApi = List.of(new InstalledClasses.Jar("Fabric API",
                        name -> ForgeMods.contains(devJar, name + ".class"), nativeApi));
            }
            // The Fabric API classes are passed in so that this step can compare Forge mods
            // against them.
            ForgeMods.Found forgeMods = ForgeMods.of(loadedMods, inGameMod, client, fabricApi);
            phases.end("Forge mods");

            // A build missing its plan is refused rather than translating blind.
            byte[] planJson = FabricatedInfo.readOptional("fabric-api-plan.json");
            // Checked before any translation, so a build missing its plan fails before the
            // pipeline runs.
            if (planJson == null)
                throw new IllegalStateException("This Fabricated build is missing its fabric-api-plan.json");
            plan = FabricApiPlan.parse(new String(planJson, StandardCharsets.UTF_8));

            List<String> providerNotes = new ArrayList<>();
            // Starts as the Forge mods as found; the archive path may replace it with the list
            // adjusted for providers.
            List<Pipeline.NeoForgeMod> mods = forgeMods.mods();
            if (archive != null) {
                // The native modules index, with the in-game mod's mixin-to-module map
                // when it carries one.
                byte[] index = FabricatedInfo.readOptional("native-modules.json");
                // A missing index gives NONE; the mixin-to-module map is passed only when the
                // archive has that entry, else null.
                NativeModules nativeModules = index == null ? NativeModules.NONE
                        : NativeModules.parse(new String(index, StandardCharsets.UTF_8),
                        archive.contains("META-INF/fabricated/mixin-modules.json")
                                ? archive.readText("META-INF/fabricated/mixin-modules.json") : null);
                // Notes explaining provider decisions are collected in providerNotes and reach the
                // report after the pipeline runs.
                mods = nativeModules.providingByPackages(forgeMods.mods(), forgeMods.providers(), providerNotes);
                // Maps each Fabric API module that another mod provides to that mod; its keys
                // decide what stands down.
                Map<String, Pipeline.NeoForgeMod> provided =
                        Pipeline.providedElsewhere(plan, nativeModules.modules(), mods);
                providedModules = provided.keySet();
                // The in-game mod's root mixin configs.
                Map<String, MixinConfigFile> configs = new LinkedHashMap<>();
                for (String name : archive.entryNames())
                    if (name.indexOf('/') < 0 && name.endsWith(".mixins.json"))
                        configs.put(name, MixinConfigFile.parse(archive.readText(name)));
                // The stand-down is worked out from the provided modules and the root mixin
                // configs together.
                standDown = nativeModules.standDown(provided.keySet(), configs);
                // Filling the shared set here changes what nativeApi and the Fabric API jar expose
                // from now on.
                standingDown.addAll(standDown.packages());
                standDown.unmapped().forEach(m -> providerNotes.add("Fabricated's mixin " + m
                        + " says no module it serves; it stays"));
                // If nothing stands down, the extracted jar is handed over unchanged.
                if (!standDown.isEmpty())
                    // Repackaged only when something stands down.
                    handedGameMod = NestedJars.withoutStandingDown(archive, standDown, configs, cache);
                // The in-game mod's remaining packages belong to the platform.
                for (String name : archive.classEntryNames()) {
                    // Root classes have an empty package and are skipped, as are packages that
                    // stand down, so only what the in-game mod still carries counts as platform.
                    String pkg = packageOf(name);
                    if (!pkg.isEmpty() && !standingDown.contains(pkg)) platformPackages.add(pkg);
                }
            } else if (devGameMod.isPresent()) {
                // A development workspace can't leave its own copies out; only note it.
                if (!Pipeline.providedElsewhere(plan, mods).isEmpty())
                    providerNotes.add("Other mods provide Fabric API modules, but the in-game mod of "
                            + "a development workspace can't leave its own copies out");
            }

            // The packages of Fabric API providers and of libraries belong to the
            // platform too.
            if (!fabricJars.isEmpty()) {
                // Like the platform packages above, these matter only when there are Fabric jars
                // to translate.
                forgeMods.providers().forEach(p -> platformPackages.addAll(p.packages()));
                platformPackages.addAll(forgeMods.libraryPackages());
            }
            phases.end("providers");

            // The vanilla game, needed only when there are Fabric jars to translate.
            Pipeline.VanillaGame vanilla = fabricJars.isEmpty() ? Pipeline.VanillaGame.NONE
                    : ForgeStack.vanillaGame(minecraft.getFilePath(), mcVersion, client,
                    info.namespace(), config.mojangMappingsPath(), cache, vanillaJars);
            phases.end("vanilla game");

            // The intermediary mappings are passed as a function of the mappings cache and the
            // Mojang mappings path, so the pipeline decides when to load them.
            Pipeline.Input input = new Pipeline.Input(gameDir,
                    FMLPaths.CONFIGDIR.get(), config, cache,
                    fabricJars, mcVersion, forgeVersion, client, info.namespace(),
                    runtimeMixinVersion(info), mixinExtras, info.mixinLowest(),
                    info.fabricatedVersion(), info.build(), !FMLLoader.isProduction(), gameClasses,
                    ForgeStack.gameFiles(minecraft.getFilePath()),
                    vanilla, fabricatedFiles, untransformable, platformPackages,
                    plan, nativeApi, nativeApiInterfaces,
                    mods, forgeMods.classes(), (mappingsCache, mojangPath) -> IntermediaryMappings.load(mappingsCache,
                    mcVersion, client, mojangPath, minecraft.getFilePath()),
                    new String[0],
                    ForgeStack.descriptor(mcVersion));

            // Modules provided by other mods are added to the result so they are not mistaken for
            // modules the translation skipped.
            result = Pipeline.run(input).alsoProvidedElsewhere(providedModules);
            // Where the mixins that fail as Mixin applies them are recorded, for the next launch.
            mixinFailures = Pipeline.mixinFailures(input);
            // Provider notes are added only now because the report exists only once the pipeline
            // has run.
            loaderCopiesLeftOut.forEach(n -> result.report().line("Fabric API providers", n));
            providerNotes.forEach(n -> result.report().line("Fabric API providers", n));
            // The stand-down summary gives the count of packages left out, plus the names of the
            // mixin configs and mixins.
            if (standDown != null && !standDown.isEmpty())
                result.report().line("Fabric API providers",
                        "Fabricated's in-game mod leaves out " + standDown.packages().size()
                        + " package(s) of the modules other mods provide, the mixin configs "
                        + standDown.mixinConfigs() + " and the mixins " + standDown.mixins());
            phases.end("pipeline");
        } finally {
            // Only the vanilla jars are closed here; the in-game mod archive is closed by the
            // try-with-resources header.
            closeAll(vanillaJars);
        }

        // The runtime is installed before the state and the API are published, so both refer to a
        // runtime that is already in place.
        result.runtime().install();
        boolean addGameMod = gameModJar != null; // extracted copy; Forge already found the dev copy
        // Entrypoints run whenever an in-game mod is present, whether a development copy or an
        // extracted one.
        boolean entrypointsRun = devGameMod.isPresent() || addGameMod;
        FabricatedApiImpl api = new FabricatedApiImpl(info.fabricatedVersion(), plan,
                result.report(), result.runtime(), entrypointsRun);
        // Published before any mod is handed over.
        FabricatedState state = new FabricatedState(result, logsDir, api, mixinFailures);
        // From here on scanMods returns the handed list instead of an empty one if anything fails.
        FabricatedState.set(state);
        ApiHolder.install(api);
        // Injection points register only when there are translated mods to use them.
        if (!result.mods().isEmpty()) ForgeStack.registerInjectionPoints();
        // A mixin of theirs that fails as Mixin applies it is recorded through this handler.
        if (!result.mods().isEmpty()) Mixins.registerErrorHandlerClass(MixinHooks.class.getName());
        // Used only when entrypoints will run, since that is when there are main entrypoints to
        // wait for.
        if (entrypointsRun) EarlyFreeze.holdUntilMainEntrypoints();
        // FML sets an empty log marker property that nothing reads; it is dropped.
        if (entrypointsRun && PlatformProperties.dropEmptyLogMarker())
            result.report().line("Launch", "Removed the system property forge.logging.marker., "
                    + "which FML sets for an empty log marker and nothing reads; a Fabric mod "
                    + "reading every system property as a dotted path stops on it");

        // Hand over every translated mod; the ones Forge refuses are withdrawn and
        // reported.
        Set<String> refused = new HashSet<>();
        // Mods are handed over in the order the pipeline produced them.
        for (Pipeline.LoadedMod mod : result.mods()) {
            TranslatedMod translated = mod.translated();
            String id = translated.candidate().id();
            try {
                // modFile can fail with an IOException or with the IllegalStateException for a
                // mods.toml that declares no mod; both count as a refusal.
                handed.add(modFile(translated, mod.packages()));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Forge did not accept the translated Fabric mod {}", id, e);
                refused.add(id);
                // The runtime already claimed the id; that claim must not outlive the
                // refusal.
                result.runtime().removeMod(id);
                // The report marks the mod disabled and points the user to Forge's own reason in
                // the log.
                result.report().disable(id, "Forge did not accept the translated mod: " + e.getMessage(),
                        "See logs/latest.log for Forge's reason.");
            }
        }
        // For example, with five translated mods and one refused, the new state names only the
        // four Forge actually has.
        if (!refused.isEmpty()) {
            // The holder must not keep naming a mod Forge does not have.
            state = new FabricatedState(result.without(refused), logsDir, api, mixinFailures);
            FabricatedState.set(state);
        }

        // Only the extracted copy is added here; Forge already holds the development copy among
        // its loaded mods.
        if (addGameMod) {
            // Best-effort: a refused in-game mod costs this launch its entrypoints,
            // not the whole launch.
            IModLocator.ModFileOrException gameMod = createMod(handedGameMod);
            // handedGameMod may be the repackaged copy without the packages that stand down.
            if (gameMod.file() != null) handed.add(gameMod.file());
            else LOGGER.error("Forge refused Fabricated's in-game mod; Fabric entrypoints will not run this launch",
                    gameMod.ex());
        }

        // Fabric API modules that were skipped are summed up in one line; every other
        // mod left out is logged on its own.
        int quietFabricApi = 0;
        // The mods that were not loaded, in full.
        List<String> notLoaded = new ArrayList<>();
        // Rows in the report, rather than the result's mods, are used so that mods rejected before
        // translation are included.
        for (Report.ModRow row : result.report().mods()) {
            // Only disabled and rejected rows count as not loaded.
            if (row.status() != Report.Status.DISABLED && row.status() != Report.Status.REJECTED) continue;
            // Fabric API modules are only counted, so many skipped modules produce a single line.
            if (plan.isFabricApiModule(row.id())) { quietFabricApi++; continue; }
            // The version and the suggestion are added only when they are not empty; for example,
            // foo with version 1.2 reads Fabric mod foo 1.2 was not loaded, followed by the
            // detail.
            String text = "Fabric mod " + row.id() + (row.version().isEmpty() ? "" : " " + row.version())
                    + " was not loaded: " + row.detail()
                    + (row.suggestion().isEmpty() ? "" : " Fix: " + row.suggestion());
            LOGGER.warn("{}", text);
            notLoaded.add(text);
        }
        // The full list goes to the loader hooks even when it is empty.
        ForgeLoaderHooks.notLoaded(notLoaded);
        if (quietFabricApi > 0)
            LOGGER.info("{} Fabric API module(s) can't run on Forge yet and were skipped; see logs/{}",
                    quietFabricApi, "fabric-bridge-report.txt");

        // Loaded mods that run without some of their mixins; Fabric API modules are
        // left out of this warning.
        List<String> partial = new ArrayList<>();
        for (Pipeline.LoadedMod mod : result.mods()) {
            String id = mod.translated().candidate().id();
            if (plan.isFabricApiModule(id)) continue;
            // A single finding of severity LEFT_OUT is enough to mark the mod as partial.
            if (mod.translated().findings().stream()
                    .anyMatch(f -> f.severity() == PreflightFinding.Severity.LEFT_OUT)) partial.add(id);
        }
        if (!partial.isEmpty())
            LOGGER.warn("{} Fabric mod(s) loaded without some of their mixins, as Forge's code differs where they "
                            + "hook in, so the features those hook in for don't work: {}. See logs/{}",
                    partial.size(), String.join(", ", partial), "fabric-bridge-report.txt");

        // Refused mods are subtracted: five translated with one refused logs four.
        LOGGER.info("Fabricated handed Forge {} translated Fabric mod(s){}",
                result.mods().size() - refused.size(), addGameMod ? " and its in-game mod" : "");
        // The cache finishes once the hand-over has extracted everything; the notes
        // that adds go into the report.
        int reported = cache.notes().size();
        // The notes were counted first, so only the ones finish adds from index reported onward
        // become Cache lines; for example, two notes before and three after adds just the third.
        cache.finish(config.maxUnusedLaunches());
        for (String note : cache.notes().subList(reported, cache.notes().size()))
            result.report().line("Cache", note);

        // The hand-over phase ends before the timings line is written, so the report includes it.
        phases.end("hand-over");
        result.report().line("Launch timings", "Discovery: " + phases + " (" + phases.totals() + ")");
        // Written last, after every line above has been added to the report.
        state.writeReport();
    }

    /**
     * A mod file of the overlay holding the transformed classes, over the source jar
     * and any borrowed jars.
     */
    private IModFile modFile(TranslatedMod translated, PackageGuard.Decision packages) throws IOException {
        // Made absolute and normalized so that its base name matches the form the filter compares
        // against.
        Path overlay = translated.overlay().toAbsolutePath().normalize();
        Set<String> overlaid = new HashSet<>();
        try (SafeArchive classes = SafeArchive.open(overlay, ArchiveLimits.DEFAULTS.forTranslatedJars())) {
            overlaid.addAll(classes.classEntryNames());
        }
        // Every jar's base name is formed by baseName, so the filter can tell the overlay and
        // borrowed jars apart by their names.
        String overlayBase = baseName(overlay);
        // The list holds the borrowed jars first, then the source jar, then the overlay last.
        List<Path> paths = new ArrayList<>();
        // A borrowed jar contributes only the files listed for it.
        Map<String, Set<String>> borrowed = new HashMap<>();
        // Each borrowed jar's allowed files are keyed by its base name, which is the base the
        // filter receives.
        packages.borrowed().forEach((borrowedJar, borrowedFiles) -> {
            Path path = borrowedJar.toAbsolutePath().normalize();
            paths.add(path);
            borrowed.put(baseName(path), borrowedFiles);
        });
        paths.add(translated.jar().toAbsolutePath().normalize());
        paths.add(overlay);
        // Decides from which jar each entry is visible.
        BiPredicate<String, String> filter = (path, base) -> {
            // Entries hidden from Forge are dropped in every jar, before any other rule applies.
            if (FabricJars.hiddenFromForge(path)) return false;
            // The overlay shows everything except what the package guard hides.
            if (base.equals(overlayBase)) return !packages.hides(path);
            // A class in the overlay hides its copies in the other jars.
            if (!path.endsWith("/") && overlaid.contains(path)) return false;
            Set<String> allowed = borrowed.get(base);
            // A borrowed jar shows every directory but only the files listed for it.
            if (allowed != null) return path.endsWith("/") || allowed.contains(path);
            // The source jar shows whatever the package guard does not hide.
            return !packages.hides(path);
        };
        String id = translated.neoForgeId();
        // The friendly string of the Fabric version is what the generated metadata carries.
        String version = translated.candidate().metadata().getVersion().getFriendlyString();
        // The metadata factory gives each mod file its id and version, and the filter decides per
        // entry which jar's copy is visible.
        SecureJar jar = SecureJar.from(secureJar -> new FabricJarMetadata(id, version, secureJar),
                filter, paths.toArray(Path[]::new));
        // Built as a regular mods.toml mod file with this locator as its source.
        IModFile file = ModFileFactory.FACTORY.build(jar, this, ModFileParser::modsTomlParser);
        // A mods.toml that declares no mod counts as a refusal.
        if (ForgeMods.modInfos(file).isEmpty())
            throw new IllegalStateException("its generated mods.toml declares no mod");
        // A file whose mods.toml declares no mod has already thrown above, so a returned file
        // always declares at least one.
        return file;
    }

    /** The slash package of an entry name, or "" for a root entry. */
    private static String packageOf(String name) {
        // For example, a/b/C.class gives a/b and C.class gives the empty string.
        int slash = name.lastIndexOf('/');
        return slash > 0 ? name.substring(0, slash) : "";
    }

    /** The path with forward slashes and without its leading slash. */
    private static String baseName(Path jar) {
        // On Windows C:\mods\a.jar becomes C:/mods/a.jar; on Unix /mods/a.jar becomes mods/a.jar,
        // and a lone slash stays as it is.
        String name = jar.toString().replace('\\', '/');
        return name.length() > 1 && name.startsWith("/") ? name.substring(1) : name;
    }

    /** The module layer of a class, or the boot layer, with all its parent layers. */
    private static Set<ModuleLayer> layersOf(Class<?> cls) {
        // A class outside any named layer falls back to the boot layer.
        ModuleLayer own = cls.getModule().getLayer();
        Set<ModuleLayer> layers = new LinkedHashSet<>();
        Deque<ModuleLayer> pending = new ArrayDeque<>(List.of(own == null ? ModuleLayer.boot() : own));
        // The set skips layers already seen, so a parent shared by several layers is visited once,
        // and the result keeps the order of discovery.
        while (!pending.isEmpty()) {
            ModuleLayer layer = pending.pop();
            if (layers.add(layer)) pending.addAll(layer.parents());
        }
        return layers;
    }

    /** The file carrying a mod id. */
    private static Optional<IModFile> find(Iterable<IModFile> files, String modId) {
        // The first file that declares the id in any of its mod infos wins.
        for (IModFile file : files) {
            for (IModInfo info : ForgeMods.modInfos(file))
                if (info.getModId().equals(modId)) return Optional.of(file);
        }
        return Optional.empty();
    }

    /** Closes every archive, ignoring failures. */
    private static void closeAll(List<SafeArchive> archives) {
        // Every archive is tried even if one fails, so a failed close never leaves the rest open.
        for (SafeArchive archive : archives)
            try { archive.close(); } catch (IOException ignored) {}
    }

    // --- the runtime's Mixin version ----------------------------------------------------------

    /** The Mixin version the runtime carries, else this build's fallback. */
    static String runtimeMixinVersion(FabricatedInfo info) {
        // Mixin's bootstrap class stands for the whole library; the build's fallback is used when
        // it is missing or declares no version.
        String version = classVersion("org.spongepowered.asm.launch.MixinBootstrap");
        return version != null ? version : info.mixinFallback();
    }

    /** A runtime library's declared version: its module's, else its package's. */
    private static String classVersion(String className) {
        try {
            Class<?> cls = Class.forName(className);
            // The module's version comes first, else the package's Implementation-Version, which
            // may itself be null.
            return Optional.ofNullable(cls.getModule().getDescriptor())
                    .flatMap(ModuleDescriptor::version)
                    .map(ModuleDescriptor.Version::toString)
                    .orElse(cls.getPackage().getImplementationVersion());
        } catch (ClassNotFoundException | LinkageError e) {
            // Both a missing class and a failure to link count as an unknown version.
            LOGGER.debug("Could not determine the version of {}", className, e);
            return null;
        }
    }

    // --- the MixinExtras version ---------------------------------------------------------------

    /** The MixinExtras version Forge's jar-in-jar options offer, read from the FML loader module. */
    private static String offeredMixinExtras() {
        // The first layer carrying Forge's loader module decides; layers without that module are
        // skipped.
        for (ModuleLayer layer : layersOf(FabricDependencyLocator.class)) {
            Optional<Module> loader = layer.findModule("net.minecraftforge.fmlloader");
            if (loader.isEmpty()) continue; // this layer does not carry Forge's loader
            try (InputStream options = loader.get().getResourceAsStream("/jarjar_options.json")) {
                // At most MAX_OPTIONS_BYTES bytes are read, so anything past that is never seen by
                // the parser.
                String offered = options == null ? null
                        : PlatformLibraries.offeredMixinExtras(new String(options.readNBytes(MAX_OPTIONS_BYTES),
                        StandardCharsets.UTF_8));
                LOGGER.debug("Forge's jar-in-jar options offer MixinExtras {}", offered);
                return offered;
            } catch (IOException | JsonException e) {
                LOGGER.debug("Could not read Forge's jar-in-jar options", e);
                // A read or parse failure returns null at once, without trying further layers.
                return null;
            }
        }
        return null;
    }

    /** The newest MixinExtras any loaded mod nests or carries, else the runtime's. */
    static String mixinExtrasVersion(Iterable<IModFile> files) {
        // Each file gives at most one version, and the newest across all files is kept.
        String newest = null;
        for (IModFile file : files) {
            SecureJar jar = file.getSecureJar();
            String version = null;
            // The nested jars' metadata first; an unreadable one is only logged.
            try {
                // The nested-jar metadata is checked first; a failure is logged and the file may
                // still qualify through its bootstrap class.
                byte[] jarJar = ForgeMods.read(jar, "META-INF/jarjar/metadata.json");
                if (jarJar != null)
                    version = PlatformLibraries.nestedMixinExtras(new String(jarJar, StandardCharsets.UTF_8));
            } catch (IOException | JsonException e) {
                LOGGER.debug("Could not read the nested jars of {}", file.getFileName(), e);
            }
            // Else a jar carrying MixinExtras' bootstrap class is MixinExtras itself.
            if (version == null
                    && ForgeMods.contains(jar, "com/llamalad7/mixinextras/MixinExtrasBootstrap.class"))
                version = ownVersion(file);
            // For example, files giving 0.3.5 and then 0.4.1 leave 0.4.1; a version that fails to
            // parse never replaces the current one.
            if (version != null && (newest == null || newer(version, newest))) newest = version;
        }

        // When no loaded file gives a version, the runtime's own bootstrap class is asked instead.
        return newest != null ? newest : classVersion("com.llamalad7.mixinextras.MixinExtrasBootstrap");
    }

    /** The MixinExtras version the in-game mod nests, if any. */
    private static String nestedMixinExtras(SafeArchive jar) {
        try {
            // An archive or JSON failure gives null, so the in-game mod then simply offers no
            // MixinExtras.
            byte[] jarJar = jar.read("META-INF/jarjar/metadata.json");
            return jarJar == null ? null
                    : PlatformLibraries.nestedMixinExtras(new String(jarJar, StandardCharsets.UTF_8));
        } catch (ArchiveException | JsonException e) {
            LOGGER.debug("Could not read the in-game mod's nested jars", e);
            return null;
        }
    }

    /** The newer of two versions; an unparseable one never outranks a known one. */
    private static String newest(String a, String b) {
        // With a missing, b is returned; for example, newest(null, "0.4.1") gives 0.4.1 and
        // newest("0.3.5", "0.4.1") gives 0.4.1.
        if (a == null) return b;
        // When either version fails to parse, newer returns false and a is kept.
        return b != null && newer(b, a) ? b : a;
    }

    /** A version in a file name. */
    private static final Pattern VERSION_IN_NAME = Pattern.compile("\\d+\\.\\d+\\.\\d+");

    /** MixinExtras' own version: its mod's, else the manifest's, else the file name's. */
    private static String ownVersion(IModFile file) {
        // A mod id beginning with mixinextras gives its declared version before the manifest is
        // consulted.
        for (IModInfo mod : ForgeMods.modInfos(file))
            if (mod.getModId().startsWith("mixinextras")) return mod.getVersion().toString();
        // The manifest's Implementation-Version is used when no such mod id is found.
        String fromManifest = file.getSecureJar().moduleDataProvider().getManifest()
                .getMainAttributes().getValue("Implementation-Version");
        if (fromManifest != null) return fromManifest;
        // The first three-part number in the file name is the last resort;
        // mixinextras-forge-0.3.5.jar gives 0.3.5.
        Matcher fromName = VERSION_IN_NAME.matcher(file.getFileName());
        return fromName.find() ? fromName.group() : null;
    }

    private static boolean newer(String a, String b) {
        try {
            // Only a strictly greater version counts as newer, so equal versions keep the earlier
            // one.
            return VersionParser.parse(a, false).compareTo(VersionParser.parse(b, false)) > 0;
        } catch (VersionParsingException e) {
            // A parse failure of either side answers false, so neither version replaces the other.
            return false;
        }
    }

    @Override
    public String toString() {
        return "fabricated";
    }
}

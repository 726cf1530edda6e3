/*
 * Stand-in for ModLauncher's Launcher, the entry of the stand-in host: main starts a game folder
 * with launch, which does Forge's part of a launch up to the game layer, in Forge's order. It sets
 * the game folder and versions FML reports and lays out what Forge's installer would (the game
 * and its mappings under libraries/, named by the libraryDirectory property); finds the service
 * jars in mods/ and loads them with one class loader (the host's as its parent); loads their
 * transformation services, calls onLoad on each, then initialize; runs mod discovery (the
 * locators, then the dependency locators); publishes the LoadingModList; loads the language
 * providers and scans each mod file; asks each transformation service for completeScan and for
 * transformers; and builds the game layer from the game's module (the game and Forge in one, see
 * MinecraftLocator.gameModule), the mod files that are not the platform's nor
 * language providers, and the jars completeScan adds. One TransformingClassLoader, over the
 * service jars' loader, loads every module of the layer, through the transformers offered and
 * Mixin. Before the layer's first class, with that loader as the context class loader, Mixin
 * starts on the stand-in Mixin service, once a JVM: MixinBootstrap, the mixin configs each mod
 * file of the layer names in its manifest's MixinConfigs (each name once a JVM, with the mod
 * named after the file's module), Mixin's
 * transformer in its default phase, then MixinExtras. main then has loadMods do Forge's part of
 * loading the mods: with the game layer's class loader as the context class loader, it builds
 * each mod's container through the language loader its file's scan left, lists them in ModList,
 * constructs the javafml mods, has the game post RegisterEvent for each registry on their mod
 * buses (GameData), logs the loading warnings and has the game register its commands
 * (ServerConsole). Then the game's console reads commands from standard input, as a dedicated
 * server's console does. The host reaches the game's classes only through the game layer, as FML
 * does. Each launch starts the host's state afresh: the game folder, versions, libraryDirectory,
 * found service jars, LoadingModList and INSTANCE, which holds the launch's layer manager; the
 * state of Forge's stand-ins that loadMods fills (event buses, ModList, warnings) and Mixin's are
 * not, so loadMods runs once a JVM. An exception out of a locator stops the launch, as FML's
 * early-loading errors do, and so does a mod that fails to load; main prints it and exits with 1.
 */
package cpw.mods.modlauncher;

import cpw.mods.jarhandling.SecureJar;
import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.IModuleLayerManager;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.NamedPath;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModLoadingWarning;
import net.minecraftforge.fml.javafmlmod.FMLModContainer;
import net.minecraftforge.fml.loading.EarlyLoadingException;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LanguageLoadingProvider;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.ModDirTransformerDiscoverer;
import net.minecraftforge.fml.loading.VersionInfo;
import net.minecraftforge.fml.loading.moddiscovery.MinecraftLocator;
import net.minecraftforge.fml.loading.moddiscovery.ModDiscoverer;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.language.IModLanguageProvider;
import net.minecraftforge.forgespi.language.ModFileScanData;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.installer.Installation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.modlauncher.StandInMixinService;

public class Launcher {
    /** The running launcher; null until the host assigns it. */
    public static Launcher INSTANCE;

    /** The game this host runs. */
    public static final String MINECRAFT_VERSION = "1.21.11";
    /** The Forge this host stands in for: the stand-in's own version. */
    public static final String FORGE_VERSION = "1.0.0";

    private static final Logger LOGGER = LoggerFactory.getLogger("ModLauncher");

    /** The mixin configs Mixin was given in this JVM, by name. */
    private static final Set<String> MIXIN_CONFIGS = new HashSet<>();

    private final IModuleLayerManager layerManager;

    private ClassLoader services;
    private List<IModFile> modFiles = List.of();
    private Map<IModFile, ModFileScanData> scans = Map.of();
    @SuppressWarnings("rawtypes")
    private List<ITransformer> transformers = List.of();

    public Launcher(IModuleLayerManager layerManager) {
        this.layerManager = layerManager;
    }

    /** The manager of the launch's module layers, when the host gave one. */
    public Optional<IModuleLayerManager> findLayerManager() {
        return Optional.ofNullable(layerManager);
    }

    /** {@code <gameDir> [--client]}: launches the game folder as a dedicated server, or as a client. */
    public static void main(String[] args) {
        if (args.length < 1 || args.length > 2 || (args.length == 2 && !args[1].equals("--client"))) {
            System.err.println("usage: java -jar stubs-host-<version>.jar <gameDir> [--client]");
            System.exit(2);
        }
        Launcher launcher;
        CommandDispatcher<?> commands;
        try {
            launcher = launch(Path.of(args[0]), args.length == 2 ? Dist.CLIENT : Dist.DEDICATED_SERVER);
            commands = launcher.loadMods();
        } catch (IOException | RuntimeException e) {
            System.err.println("The launch stops: " + e.getMessage());
            if (e instanceof EarlyLoadingException early) {
                early.getAllData().forEach(data -> System.err.println("  " + data));
            }
            System.exit(1);
            return;
        }
        launcher.printTranslatedMods();
        launcher.game("net.minecraftforge.server.ServerConsole", "run", CommandDispatcher.class, commands);
    }

    /** Launches {@code gameDir} as {@code dist}, up to the game layer. */
    @SuppressWarnings("rawtypes")
    public static Launcher launch(Path gameDir, Dist dist) throws IOException {
        FMLPaths.setRoot(gameDir);
        FMLLoader.setup(new VersionInfo(FORGE_VERSION, MINECRAFT_VERSION, null), dist, true);
        Path libraries = FMLPaths.GAMEDIR.get().resolve("libraries");
        System.setProperty("libraryDirectory", libraries.toString());
        Installation.lay(libraries, MinecraftLocator.gameJar(), MINECRAFT_VERSION, dist.isClient());
        LOGGER.info("Launching Minecraft {} ({}) on Forge {} in {}", MINECRAFT_VERSION,
                dist.isClient() ? "client" : "dedicated server", FORGE_VERSION, FMLPaths.GAMEDIR.get());

        ModuleLayerHandler layers = new ModuleLayerHandler();
        layers.setLayer(IModuleLayerManager.Layer.BOOT, ModuleLayer.boot());
        Launcher launcher = new Launcher(layers);
        INSTANCE = launcher;
        IEnvironment environment = () -> Optional.of(layers);

        List<NamedPath> serviceJars = ModDirTransformerDiscoverer.discover(FMLPaths.MODSDIR.get());
        List<URL> urls = new ArrayList<>();
        for (NamedPath jar : serviceJars) {
            LOGGER.info("Found service jar {}", jar.name());
            for (Path path : jar.paths()) {
                urls.add(url(path));
            }
        }
        launcher.services = new URLClassLoader("SERVICE", urls.toArray(URL[]::new), Launcher.class.getClassLoader());

        List<ITransformationService> transformationServices =
                ModDiscoverer.providers(ITransformationService.class, launcher.services);
        Set<String> names = transformationServices.stream().map(ITransformationService::name)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        LOGGER.info("Found transformation services {}", names);
        for (ITransformationService service : transformationServices) {
            Set<String> others = new HashSet<>(names);
            others.remove(service.name());
            service.onLoad(environment, others);
        }
        for (ITransformationService service : transformationServices) {
            service.initialize(environment);
        }

        ModDiscoverer.Result discovery = ModDiscoverer.discover(launcher.services);
        launcher.modFiles = discovery.modFiles();
        LoadingModList.of(discovery.modFiles(), discovery.errors());

        LanguageLoadingProvider languages =
                new LanguageLoadingProvider(discovery.modFiles(), Launcher.class.getClassLoader());
        Map<IModFile, ModFileScanData> scans = new LinkedHashMap<>();
        for (IModFile file : discovery.modFiles()) {
            scans.put(file, languages.scan(file));
            log(file, scans.get(file));
        }
        launcher.scans = scans;

        List<SecureJar> gameJars = new ArrayList<>(List.of(MinecraftLocator.gameModule()));
        for (IModFile file : discovery.modFiles()) {
            if (!discovery.platformFiles().contains(file) && !LanguageLoadingProvider.LANGPROVIDER.equals(file.getType())) {
                gameJars.add(file.getSecureJar());
            }
        }
        for (ITransformationService service : transformationServices) {
            for (ITransformationService.Resource resource : service.completeScan(layers)) {
                if (resource.target() == IModuleLayerManager.Layer.GAME) {
                    gameJars.addAll(resource.resources());
                }
            }
        }
        List<ITransformer> transformers = new ArrayList<>();
        for (ITransformationService service : transformationServices) {
            List<ITransformer> offered = service.transformers();
            LOGGER.info("Transformation service {} offers {} transformer(s)", service.name(), offered.size());
            transformers.addAll(offered);
        }
        launcher.transformers = List.copyOf(transformers);

        TransformingClassLoader loader = new TransformingClassLoader(gameJars, launcher.services, transformers);
        Thread.currentThread().setContextClassLoader(loader);
        startMixin(gameJars);
        ModuleLayer game = layers.buildLayer(IModuleLayerManager.Layer.GAME, gameJars, loader);
        LOGGER.info("Built the game layer: {}", game.modules().stream().map(Module::getName).sorted().toList());
        return launcher;
    }

    /**
     * Starts Mixin on the stand-in Mixin service, once a JVM, with the launch's side (FML's), and
     * gives it the mixin configs the jars' manifests name that it doesn't have yet; then makes
     * Mixin's transformer, in its default phase, and starts MixinExtras, which registers its
     * injectors with that transformer. Mixin reads the configs through the context class loader.
     */
    private static synchronized void startMixin(List<SecureJar> jars) {
        MixinBootstrap.init();
        for (SecureJar jar : jars) {
            String configs = jar.moduleDataProvider().getManifest().getMainAttributes().getValue("MixinConfigs");
            for (String listed : configs == null ? new String[0] : configs.split(",")) {
                String config = listed.strip();
                if (!config.isEmpty() && MIXIN_CONFIGS.add(config)) {
                    Mixins.addConfiguration(config);
                    // As FML, names the mod of the config, which Mixin's messages give.
                    Mixins.getConfigs().stream().filter(added -> added.getName().equals(config))
                            .forEach(added -> added.getConfig().decorate(FabricUtil.KEY_MOD_ID, jar.name()));
                }
            }
        }
        ((StandInMixinService) MixinService.getService()).transformer();
        MixinExtrasBootstrap.init();
    }

    /**
     * Forge's part of loading the mods, after the game layer: sets the game layer's class loader as
     * the thread's context class loader; builds the container of each mod a language loader was
     * left for (the game and Forge have none) and lists them in ModList; constructs the javafml
     * mods; has the game post RegisterEvent for each registry on each javafml mod's bus group; logs
     * the loading warnings the mods posted; and has the game make its command dispatcher and post
     * RegisterCommandsEvent with it, and returns the dispatcher. A mod that fails to load or
     * construct stops the loading.
     */
    public CommandDispatcher<?> loadMods() {
        ModuleLayer game = layerManager.getLayer(IModuleLayerManager.Layer.GAME).orElseThrow();
        Thread.currentThread().setContextClassLoader(
                game.modules().stream().findFirst().map(Module::getClassLoader).orElse(services));

        List<ModContainer> containers = new ArrayList<>();
        for (IModFile file : modFiles) {
            Map<String, IModLanguageProvider.IModLanguageLoader> loaders = scans.get(file).getLanguageLoaders();
            for (IModInfo mod : file.getModInfos()) {
                IModLanguageProvider.IModLanguageLoader loader = loaders.get(mod.getModId());
                if (loader != null) {
                    ModContainer container = loader.loadMod(mod, scans.get(file), game);
                    LOGGER.info("Loaded mod {} as {}", mod.getModId(), container.getClass().getSimpleName());
                    containers.add(container);
                }
            }
        }
        ModList.get().setLoadedMods(containers);
        List<BusGroup> modBuses = new ArrayList<>();
        for (ModContainer container : containers) {
            if (container instanceof FMLModContainer javaMod) {
                javaMod.constructMod();
                modBuses.add(javaMod.getModBusGroup());
            }
        }

        game("net.minecraftforge.registries.GameData", "postRegisterEvents", List.class, modBuses);
        for (ModLoadingWarning warning : ModLoader.getWarnings()) {
            LOGGER.warn("Mod loading warning: {}", warning.formatToString());
        }
        return (CommandDispatcher<?>) game("net.minecraftforge.server.ServerConsole", "registerCommands", null, null);
    }

    /**
     * Calls the static method of a class of the game layer, with one argument of the type given or
     * none; an exception it throws comes out as it is.
     */
    private Object game(String className, String method, Class<?> parameter, Object argument) {
        ModuleLayer game = layerManager.getLayer(IModuleLayerManager.Layer.GAME).orElseThrow();
        try {
            Class<?> type = Class.forName(className, true, game.findLoader("minecraft"));
            return parameter == null ? type.getMethod(method).invoke(null)
                    : type.getMethod(method, parameter).invoke(null, argument);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(className + "." + method + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The game layer has no " + className + "." + method, e);
        }
    }

    private static URL url(Path path) {
        try {
            return path.toUri().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Not a file: " + path, e);
        }
    }

    /** Logs a mod file, its mods and the language loaders its scan left. */
    private static void log(IModFile file, ModFileScanData scan) {
        String mods = file.getModInfos().stream().map(mod -> mod.getModId() + " " + mod.getVersion())
                .collect(Collectors.joining(", "));
        if (file.getModFileInfo() == null) {
            LOGGER.info("Found {} file {}", file.getType(), file.getFileName());
            return;
        }
        String modLoader = file.getModFileInfo().getModLoader();
        LOGGER.info("Found {} file {} with mods [{}], modLoader {}: {}", file.getType(), file.getFileName(), mods,
                modLoader, scan.getLanguageLoaders().isEmpty() ? "no language provider of this host builds them"
                        : "language provider " + modLoader + " builds " + scan.getLanguageLoaders().keySet());
    }

    /** The class loader of the service jars found in mods/. */
    public ClassLoader serviceClassLoader() {
        return services;
    }

    /** The mod files of the launch, in discovery order. */
    public List<IModFile> modFiles() {
        return modFiles;
    }

    /** The scan data of a mod file of the launch, with the language loaders left in it. */
    public ModFileScanData scanData(IModFile file) {
        return scans.get(file);
    }

    /** The transformers the transformation services offered. */
    @SuppressWarnings("rawtypes")
    public List<ITransformer> transformers() {
        return transformers;
    }

    /**
     * Not Forge's part: prints the Fabric mods Fabricated's API lists, read through the service
     * jars' class loader.
     */
    private void printTranslatedMods() {
        try {
            Class<?> fabricated = Class.forName("io.github.jalberio.fabricated.api.Fabricated", true, services);
            Optional<?> api = (Optional<?>) fabricated.getMethod("get").invoke(null);
            if (api.isEmpty()) {
                System.out.println("Fabricated translated no Fabric mod this launch.");
                return;
            }
            Class<?> apiType = Class.forName("io.github.jalberio.fabricated.api.FabricatedApi", true, services);
            List<?> mods = (List<?>) apiType.getMethod("fabricMods").invoke(api.get());
            System.out.println("Fabric mods (" + mods.size() + "), as Fabricated lists them:");
            for (Object mod : mods) {
                String reason = String.valueOf(component(mod, "reason"));
                System.out.println("  " + component(mod, "id") + " " + component(mod, "version") + ": "
                        + component(mod, "status") + (reason.isEmpty() ? "" : " (" + reason + ")"));
            }
            System.out.println("Report: " + FMLPaths.GAMEDIR.get().resolve("logs").resolve("fabric-bridge-report.txt"));
        } catch (ClassNotFoundException e) {
            System.out.println("No Fabricated among the service jars in mods/.");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not read Fabricated's API", e instanceof InvocationTargetException
                    ? e.getCause() : e);
        }
    }

    private static Object component(Object record, String name) throws ReflectiveOperationException {
        return record.getClass().getMethod(name).invoke(record);
    }
}

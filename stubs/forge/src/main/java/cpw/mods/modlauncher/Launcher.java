/*
 * Stand-in for ModLauncher's Launcher, the entry of the stand-in host: main starts a game folder
 * with launch, which does Forge's part of a launch up to the game layer, in Forge's order. It sets
 * the game folder and versions FML reports and lays out what Forge's installer would (the game
 * and its mappings under libraries/, named by the libraryDirectory property); finds the service
 * jars in mods/ and loads them with one class loader (the host's as its parent); loads their
 * transformation services, calls onLoad on each, then initialize; runs mod discovery (the
 * locators, then the dependency locators); publishes the LoadingModList; loads the language
 * providers and scans each mod file; asks each transformation service for completeScan and for
 * transformers; and builds the game layer from the mod files whose classes the host doesn't
 * carry itself (the game and Forge are on its class path; the language providers have their own
 * loader) and the jars completeScan adds, with the service jars' loader as its parent. main then
 * has loadMods do Forge's part of loading the mods: with the game layer's class loader as the
 * context class loader, it builds each mod's container through the language loader its file's
 * scan left, lists them in ModList, constructs the javafml mods, posts RegisterEvent for each
 * registry on their mod buses, logs the loading warnings and posts RegisterCommandsEvent. Then
 * console reads commands from standard input, as a dedicated server's console does. The host
 * applies no mixins and runs no transformer. Each launch starts the host's state afresh: the game
 * folder, versions, libraryDirectory, found service jars, LoadingModList and INSTANCE, which
 * holds the launch's layer manager; the state of the game's and Forge's stand-ins that loadMods
 * fills (event buses, registries, ModList, warnings) is not, so loadMods runs once a JVM. An
 * exception out of a locator stops the launch, as FML's early-loading errors do, and so does a
 * mod that fails to load; main prints it and exits with 1.
 */
package cpw.mods.modlauncher;

import cpw.mods.jarhandling.SecureJar;
import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.IModuleLayerManager;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.NamedPath;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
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

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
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
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher {
    /** The running launcher; null until the host assigns it. */
    public static Launcher INSTANCE;

    /** The game this host runs. */
    public static final String MINECRAFT_VERSION = "1.21.11";
    /** The Forge this host stands in for: the stand-in's own version. */
    public static final String FORGE_VERSION = "1.0.0";

    private static final Logger LOGGER = LoggerFactory.getLogger("ModLauncher");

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
        CommandDispatcher<CommandSourceStack> commands;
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
        console(commands);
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

        List<SecureJar> gameJars = new ArrayList<>();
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

        ModuleLayer game = layers.buildLayer(IModuleLayerManager.Layer.GAME, gameJars, launcher.services);
        LOGGER.info("Built the game layer: {}", game.modules().stream().map(Module::getName).sorted().toList());
        return launcher;
    }

    /**
     * Forge's part of loading the mods, after the game layer: sets the game layer's class loader as
     * the thread's context class loader; builds the container of each mod a language loader was
     * left for (the host carries the game and Forge itself, so they have none) and lists them in
     * ModList; constructs the javafml mods; posts RegisterEvent for each registry, in the order of
     * {@link #registries()}, on each javafml mod's bus group, the registry open only while its
     * event runs; logs the loading warnings the mods posted; and posts RegisterCommandsEvent with a
     * new dispatcher, which it returns. A mod that fails to load or construct stops the loading.
     */
    public CommandDispatcher<CommandSourceStack> loadMods() {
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
        List<FMLModContainer> javaMods = new ArrayList<>();
        for (ModContainer container : containers) {
            if (container instanceof FMLModContainer javaMod) {
                javaMod.constructMod();
                javaMods.add(javaMod);
            }
        }

        for (ForgeRegistry<?> registry : registries()) {
            RegisterEvent event = new RegisterEvent(registry.getRegistryKey(), registry);
            registry.unfreeze();
            for (FMLModContainer javaMod : javaMods) {
                RegisterEvent.getBus(javaMod.getModBusGroup()).post(event);
            }
            registry.freeze();
        }
        for (ModLoadingWarning warning : ModLoader.getWarnings()) {
            LOGGER.warn("Mod loading warning: {}", warning.formatToString());
        }

        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(dispatcher));
        return dispatcher;
    }

    /**
     * The registries Forge manages, made frozen (or the ones already made), in the order Forge
     * posts their events: the game's, in the order the game made them, with the attributes' among
     * them (after the others when the game has none), then Forge's own fluid types.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<ForgeRegistry<?>> registries() {
        List<ResourceKey<? extends Registry<?>>> vanilla = new ArrayList<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            vanilla.add(registry.key());
        }
        if (!vanilla.contains(ForgeRegistries.Keys.ATTRIBUTES)) {
            vanilla.add(ForgeRegistries.Keys.ATTRIBUTES);
        }
        List<ForgeRegistry<?>> registries = new ArrayList<>();
        for (ResourceKey<? extends Registry<?>> key : vanilla) {
            registries.add(RegistryManager.ACTIVE.createRegistry((ResourceKey) key, true));
        }
        registries.add(RegistryManager.ACTIVE.createRegistry(ForgeRegistries.Keys.FLUID_TYPES, false));
        registries.forEach(ForgeRegistry::freeze);
        return registries;
    }

    /**
     * Not Forge's part, the dedicated server's: reads commands from standard input, one a line (the
     * leading / may be left out), and runs each through the dispatcher for the console, whose
     * replies print to standard output, as does why a command does not parse. Stops at stop or at
     * the end of input.
     */
    private static void console(CommandDispatcher<CommandSourceStack> dispatcher) {
        CommandSourceStack console = new CommandSourceStack(message -> System.out.println(message.getString()), null);
        System.out.println("Ready: type a command, such as /fabricated, or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String command = line.strip();
                command = command.startsWith("/") ? command.substring(1) : command;
                if (command.equals("stop")) {
                    break;
                }
                if (command.isEmpty()) {
                    continue;
                }
                try {
                    dispatcher.execute(command, console);
                } catch (CommandSyntaxException e) {
                    System.out.println(e.getMessage());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the console", e);
        }
        System.out.println("Stopping the server");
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

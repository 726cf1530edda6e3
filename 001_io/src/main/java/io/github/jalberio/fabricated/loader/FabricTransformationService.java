/*
 * Works as a ModLauncher transformation service with two jobs. In completeScan it may add an
 * automatic module owning Mixin's synthetic packages to the game layer. That happens only when
 * Fabricated state exists and neither Mixin's own service nor a Forge mod file already supplies
 * those packages. In transformers it returns one transformer for the classes that must change
 * before Mixin runs, unless Forge reports loading errors. Forge's LoadingModList is reached
 * reflectively throughout, and any failure of that reflection falls back to a fixed answer rather
 * than stopping the launch.
 */
package io.github.jalberio.fabricated.loader;

import cpw.mods.jarhandling.JarMetadata;
import cpw.mods.jarhandling.SecureJar;
import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.IModuleLayerManager;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;

import java.io.IOException;
import java.lang.module.ModuleDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.forgespi.locating.IModFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Fabricated's transformation service: the module for Mixin's generated classes and the early class transforms. */
public final class FabricTransformationService implements ITransformationService {

    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    /** The packages Mixin defines the classes it generates in. */
    static final Set<String> MIXIN_SYNTHETIC_PACKAGES =
            Set.of("org.spongepowered.asm.synthetic", "org.spongepowered.asm.synthetic.args");

    /** The name of our module for Mixin's generated classes. */
    private static final String MIXIN_SYNTHETIC_MODULE = "fabricated.mixin.synthetic";

    /** The environment ModLauncher initialized this service with; {@code null} before that. */
    private volatile IEnvironment environment;

    @Override
    public String name() {
        return "fabricated";
    }

    @Override
    public void initialize(IEnvironment environment) {
        // Kept for gameLayer, which the transformer calls later; the field is volatile so that
        // later read sees this write.
        this.environment = environment;
    }

    @Override
    public void onLoad(IEnvironment env, Set<String> otherServices) {
    }

    /** How many loading errors Forge holds against the launch; 0 when they can't be read. */
    private static int loadingErrors() {
        try {
            // Anything but a List, including null when there is no instance, counts as no errors.
            return ofModList("getErrors") instanceof List<?> errors ? errors.size() : 0;
        } catch(ReflectiveOperationException | RuntimeException e)
        {
            LOGGER.debug("Could not read Forge's loading errors", e);
            return 0;
        }
    }

    /** Calls a getter of Forge's {@link LoadingModList} reflectively, static or on its instance. */
    private static Object ofModList(String getter) throws ReflectiveOperationException {
        // Looked up by name so the getter works whether it is declared static or on the instance.
        Method method = LoadingModList.class.getMethod(getter);
        Object list = Modifier.isStatic(method.getModifiers()) ? null :
                LoadingModList.class.getMethod("get").invoke(null);

        // An instance getter with no instance from get() yields null instead of being invoked on
        // null.
        return list == null && !Modifier.isStatic(method.getModifiers()) ? null :
                method.invoke(list);
    }

    /**
     * Returns nothing when no launch state exists, when Mixin's service adds the module itself, or
     * when a mod file already holds either synthetic package.
     */
    @Override
    public List<Resource> completeScan(IModuleLayerManager layerManager) {
        // Only needed when neither Mixin nor a mod file already provides these packages.
        if(FabricatedState.get() == null || mixinAddsSyntheticModule() || modFileHolds(MIXIN_SYNTHETIC_PACKAGES))
            return List.of();

        try
        {
            // An otherwise empty jar whose descriptor declares the packages.
            Path root = Files.createDirectories(FMLPaths.GAMEDIR.get().resolve(".fabricated")
                    .resolve("mixin-synthetic"));
            // The folder under the game directory only gives the jar a root; the filter admits
            // only paths ending in a slash, so the module's packages come from the descriptor
            // alone.
            SecureJar jar = SecureJar.from(j -> new SyntheticPackages(),
                    (path, base) -> path.endsWith("/"), root);

            LOGGER.info("Fabricated adds the module {} to the game layer for the classes Mixin generates " +
                    "({}), which this Mixin puts in no module", MIXIN_SYNTHETIC_MODULE,
                    String.join(", ", new TreeSet<>(MIXIN_SYNTHETIC_PACKAGES)));

            // A single resource on the GAME layer holding just this jar.
            return List.of(new Resource(IModuleLayerManager.Layer.GAME, List.of(jar)));
        } catch(IOException | RuntimeException e)
        {
            LOGGER.warn("Fabricated could not add a module for the classes Mixin generates; a mod's " +
                    "@ModifyArgs fails as its target class loads", e);
            // The launch continues without the module.
            return List.of();
        }
    }

    /**
     * Metadata for the empty jar: named by MIXIN_SYNTHETIC_MODULE, without a version, and with an
     * automatic-module descriptor listing exactly MIXIN_SYNTHETIC_PACKAGES, so the module owns
     * those packages though it holds no classes.
     */
    private static final class SyntheticPackages implements JarMetadata {

        @Override
        public String name() {
            return MIXIN_SYNTHETIC_MODULE;
        }

        @Override
        public String version() {
            return null;
        }

        @Override
        public ModuleDescriptor descriptor() {
            return ModuleDescriptor.newAutomaticModule(MIXIN_SYNTHETIC_MODULE)
                    .packages(MIXIN_SYNTHETIC_PACKAGES).build();
        }
    }

    /**
     * Whether Mixin's own transformation service has a {@code completeScan}, and so adds the module
     * itself. Assumed so when that can't be told.
     */
    private static boolean mixinAddsSyntheticModule() {
        try
        {
            // getDeclaredMethod sees only methods declared on that class itself, so an inherited
            // completeScan does not count.
            Class.forName("org.spongepowered.asm.launch.MixinTransformationService")
                    .getDeclaredMethod("completeScan", IModuleLayerManager.class);

            return true;
        } catch(NoSuchMethodException e)
        {
            return false;
        } catch(ClassNotFoundException | LinkageError | RuntimeException e)
        {
            LOGGER.debug("Could not tell whether Mixin adds a module for the classes it generates", e);
            // When it can't be told, answering yes means completeScan adds nothing.
            return true;
        }
    }

    /** Whether one of Forge's mod files holds any of {@code packages}. */
    private static boolean modFileHolds(Set<String> packages) {
        try
        {
            if(!(ofModList("getModFiles") instanceof List<?> infos)) return false;

            for(Object info : infos)
            {
                // getFile is called reflectively on each entry; entries whose result isn't an
                // IModFile are passed over.
                if(info.getClass().getMethod("getFile").invoke(info) instanceof IModFile file &&
                        !Collections.disjoint(file.getSecureJar().getPackages(), packages))
                {
                    LOGGER.info("{} holds a package Mixin generates classes into, so Fabricated adds no " +
                            "module for them", file.getFileName());

                    return true;
                }
            }

            return false;
        } catch(ReflectiveOperationException | RuntimeException e)
        {
            LOGGER.debug("Could not read Forge's mod files", e);

            // Unreadable mod files count as not holding the packages, so the module is still
            // added.
            return false;
        }
    }

    /** The game's module layer, or empty when it isn't available. */
    private Optional<ModuleLayer> gameLayer() {
        IEnvironment env = environment;

        // Empty before initialize, when no layer manager is found, or when the manager has no game
        // layer.
        return env == null ? Optional.empty() : env.findModuleLayerManager()
                .flatMap(m -> m.getLayer(IModuleLayerManager.Layer.GAME));
    }

    @Override
    public List<ITransformer> transformers() {
        FabricatedState state = FabricatedState.get();

        if(state == null) return List.of();

        // With loading errors Forge loads only Minecraft and Forge to show them, so nothing is transformed.
        int errors = loadingErrors();

        // Any positive count is enough to return no transformers at all.
        if(errors > 0)
        {
            LOGGER.warn("Forge reports {} loading error(s) and loads only Minecraft and Forge to show " +
                    "them, so Fabricated leaves the game's classes alone; see Forge's errors above", errors);

            return List.of();
        }

        // The sorted set merges classes transformed before Mixin with those needing default
        // bridges, so a class in both is transformed and counted once.
        Set<String> classes = new TreeSet<>(FabricClassTransforms.classesBeforeMixin(state));
        classes.addAll(state.defaultBridges().keySet());

        if(classes.isEmpty()) return List.of();

        LOGGER.info("Fabricated transforms {} class(es) for Fabric mods before Mixin", classes.size());

        // The transformer gets the gameLayer method rather than a layer, so the layer is looked up
        // only when it is needed.
        return List.of(new FabricClassTransformer(classes, this::gameLayer));
    }
}

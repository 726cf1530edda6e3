/*
 * Stand-in for ModLauncher's ModuleLayerHandler: the launch's module layers, each recorded once
 * the host has built it. buildLayer makes a layer from SecureJars: a JDK ModuleFinder over the jars
 * (each a module named and described by its JarMetadata, its entries read through the jar, so an
 * overlay shows over the jar beneath it), resolved over the boot layer and defined to the one class
 * loader given, which loads every module of the layer.
 */
package cpw.mods.modlauncher;

import cpw.mods.jarhandling.SecureJar;
import cpw.mods.modlauncher.api.IModuleLayerManager;

import java.io.InputStream;
import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReader;
import java.lang.module.ModuleReference;
import java.net.URI;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public final class ModuleLayerHandler implements IModuleLayerManager {

    private final Map<Layer, ModuleLayer> layers = new EnumMap<>(Layer.class);

    @Override
    public synchronized Optional<ModuleLayer> getLayer(Layer layer) {
        return Optional.ofNullable(layers.get(layer));
    }

    /** Records a layer the host has built. */
    public synchronized void setLayer(Layer layer, ModuleLayer built) {
        layers.put(layer, built);
    }

    /** Builds and records {@code layer} from {@code jars}, one module each, all defined to {@code loader}. */
    public ModuleLayer buildLayer(Layer layer, List<SecureJar> jars, ClassLoader loader) {
        Map<String, ModuleReference> modules = new LinkedHashMap<>();
        for (SecureJar jar : jars) {
            ModuleReference reference = new JarModule(jar);
            modules.put(reference.descriptor().name(), reference);
        }
        ModuleFinder finder = new ModuleFinder() {
            @Override
            public Optional<ModuleReference> find(String name) {
                return Optional.ofNullable(modules.get(name));
            }

            @Override
            public Set<ModuleReference> findAll() {
                return Set.copyOf(modules.values());
            }
        };
        Configuration configuration = ModuleLayer.boot().configuration()
                .resolve(finder, ModuleFinder.of(), modules.keySet());
        ModuleLayer built = ModuleLayer.defineModules(configuration, List.of(ModuleLayer.boot()), module -> loader)
                .layer();
        setLayer(layer, built);
        return built;
    }

    /** A jar as a module: its descriptor, and its entries as the jar shows them. */
    private static final class JarModule extends ModuleReference {

        private final SecureJar jar;

        JarModule(SecureJar jar) {
            super(jar.moduleDataProvider().descriptor(), jar.getPrimaryPath().toUri());
            this.jar = jar;
        }

        @Override
        public ModuleReader open() {
            return new ModuleReader() {
                @Override
                public Optional<URI> find(String name) {
                    return jar.moduleDataProvider().findFile(name);
                }

                @Override
                public Optional<InputStream> open(String name) {
                    return jar.moduleDataProvider().open(name);
                }

                /** The class loader only looks entries up by name, so none are listed. */
                @Override
                public Stream<String> list() {
                    return Stream.empty();
                }

                @Override
                public void close() {
                }
            };
        }
    }
}

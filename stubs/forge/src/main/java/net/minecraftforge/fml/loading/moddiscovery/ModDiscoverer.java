/*
 * Stand-in for FML's ModDiscoverer: finds the launch's mod files. The mod locators go first: those
 * the service jars provide, then the mods-folder locator, then the platform's own files
 * (MinecraftLocator). A mod file a locator could not build becomes a loading error; an exception a
 * locator throws stops the launch, as FML's early-loading errors do. Then the dependency locators
 * the service jars provide are handed every file found so far and add theirs. Services are taken
 * only from the service jars' own class loader: a provider the host's class path declares (Mixin's)
 * is not one of this launch's services.
 */
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Spliterator;

import net.minecraftforge.fml.loading.EarlyLoadingException;
import net.minecraftforge.forgespi.locating.IDependencyLocator;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.forgespi.locating.IModLocator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModDiscoverer {

    private static final Logger LOGGER = LoggerFactory.getLogger("FML");

    /** The mod files found, with the platform's own among them, and the errors met on the way. */
    public record Result(List<IModFile> modFiles, List<IModFile> platformFiles, List<EarlyLoadingException> errors) {
    }

    private ModDiscoverer() {
    }

    /** Runs the locators and dependency locators the jars of {@code services} provide. */
    public static Result discover(ClassLoader services) {
        List<IModFile> files = new ArrayList<>();
        List<EarlyLoadingException> errors = new ArrayList<>();
        List<IModLocator> locators = new ArrayList<>(providers(IModLocator.class, services));
        locators.add(new ModsFolderLocator());
        MinecraftLocator platform = new MinecraftLocator();
        locators.add(platform);
        List<IModFile> platformFiles = new ArrayList<>();
        for (IModLocator locator : locators) {
            for (IModLocator.ModFileOrException found : locator.scanMods()) {
                if (found.file() == null) {
                    LOGGER.error("Locator {} could not build a mod file", locator.name(), found.ex());
                    errors.add(new EarlyLoadingException(String.valueOf(found.ex().getMessage()), found.ex(),
                            List.of(new EarlyLoadingException.ExceptionData("fml.modloading.brokenfile", locator.name()))));
                    continue;
                }
                LOGGER.debug("Locator {} found {}", locator.name(), found.file().getFileName());
                files.add(found.file());
                if (locator == platform) {
                    platformFiles.add(found.file());
                }
            }
        }
        for (IDependencyLocator locator : providers(IDependencyLocator.class, services)) {
            List<IModFile> added = locator.scanMods(List.copyOf(files));
            LOGGER.debug("Dependency locator {} added {} mod file(s)", locator.name(), added.size());
            files.addAll(added);
        }
        return new Result(List.copyOf(files), List.copyOf(platformFiles), List.copyOf(errors));
    }

    /**
     * The providers of {@code service} whose classes {@code loader} itself defines. ServiceLoader
     * also sees the host's class path, where a provider may not load here (Mixin's needs
     * ModLauncher's options library); it is passed over and the search goes on.
     */
    public static <S> List<S> providers(Class<S> service, ClassLoader loader) {
        List<S> found = new ArrayList<>();
        Spliterator<ServiceLoader.Provider<S>> providers = ServiceLoader.load(service, loader).stream().spliterator();
        while (true) {
            try {
                if (!providers.tryAdvance(provider -> {
                    if (provider.type().getClassLoader() == loader) {
                        found.add(provider.get());
                    }
                })) {
                    return found;
                }
            } catch (ServiceConfigurationError e) {
                LOGGER.debug("Passed over a provider of {} that does not load: {}", service.getName(), e.getMessage());
            }
        }
    }
}

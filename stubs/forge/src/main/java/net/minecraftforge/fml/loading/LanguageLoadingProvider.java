/*
 * Stand-in for FML's LanguageLoadingProvider: loads the language providers from the mod files of
 * type LANGPROVIDER (one class loader over their jars, the host's as its parent, asked with
 * ServiceLoader), by the modLoader name each serves, and scans the mod files: each file with
 * metadata gets its scan data, which the provider its modLoader names visits and leaves its
 * language loaders in.
 */
package net.minecraftforge.fml.loading;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.loading.moddiscovery.ModDiscoverer;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModLanguageProvider;
import net.minecraftforge.forgespi.language.ModFileScanData;
import net.minecraftforge.forgespi.locating.IModFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LanguageLoadingProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger("FML");

    /** The mod file type of a jar holding language providers. */
    public static final String LANGPROVIDER = "LANGPROVIDER";

    private final ClassLoader loader;
    private final Map<String, IModLanguageProvider> providers = new LinkedHashMap<>();

    /** The language providers of the LANGPROVIDER files among {@code files}. */
    public LanguageLoadingProvider(List<IModFile> files, ClassLoader parent) {
        URL[] jars = files.stream().filter(file -> LANGPROVIDER.equals(file.getType()))
                .map(LanguageLoadingProvider::url).toArray(URL[]::new);
        this.loader = new URLClassLoader("PLUGIN", jars, parent);
        for (IModLanguageProvider provider : ModDiscoverer.providers(IModLanguageProvider.class, loader)) {
            LOGGER.info("Found language provider {}", provider.name());
            providers.put(provider.name(), provider);
        }
    }

    private static URL url(IModFile file) {
        try {
            return file.getFilePath().toUri().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Not a file: " + file.getFilePath(), e);
        }
    }

    /** The class loader of the language providers. */
    public ClassLoader loader() {
        return loader;
    }

    /** The provider serving {@code modLoader}, or null. */
    public IModLanguageProvider provider(String modLoader) {
        return providers.get(modLoader);
    }

    /**
     * The scan data of {@code file}: its metadata, visited by the provider its modLoader names,
     * when there is one.
     */
    public ModFileScanData scan(IModFile file) {
        ModFileScanData scan = new ModFileScanData();
        IModFileInfo info = file.getModFileInfo();
        if (info == null) {
            return scan;
        }
        scan.addModFileInfo(info);
        IModLanguageProvider provider = provider(info.getModLoader());
        if (provider != null) {
            provider.getFileVisitor().accept(scan);
        }
        return scan;
    }
}

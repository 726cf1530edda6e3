/*
 * Stand-in for FML's ModDirTransformerDiscoverer: finds the jars in mods/ that carry launch
 * services (transformation services, mod locators, dependency locators), which the host loads as
 * services rather than as mods, and keeps them in found. The host's mods-folder locator leaves out
 * every path of allExcluded(). Fabricated adds jars to found by reflection, so found stays a
 * mutable list under that name. found holds one launch's jars: discover starts it afresh.
 */
package net.minecraftforge.fml.loading;

import cpw.mods.modlauncher.api.NamedPath;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

public final class ModDirTransformerDiscoverer {

    private static final Set<String> SERVICES = Set.of(
            "META-INF/services/cpw.mods.modlauncher.api.ITransformationService",
            "META-INF/services/net.minecraftforge.forgespi.locating.IModLocator",
            "META-INF/services/net.minecraftforge.forgespi.locating.IDependencyLocator");

    private static List<NamedPath> found = new ArrayList<>();

    private ModDirTransformerDiscoverer() {
    }

    /**
     * For the host, at the start of a launch: puts in found, and returns, each jar directly in
     * {@code modsDir} that provides a launch service, named by its file name. An unreadable jar is
     * passed over.
     */
    public static List<NamedPath> discover(Path modsDir) throws IOException {
        found.clear();
        List<NamedPath> services = new ArrayList<>();
        if (!Files.isDirectory(modsDir)) {
            return services;
        }
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (Path jar : jars) {
                if (Files.isRegularFile(jar) && providesService(jar)) {
                    services.add(new NamedPath(jar.getFileName().toString(), jar));
                }
            }
        }
        services.sort((a, b) -> a.name().compareTo(b.name()));
        found.addAll(services);
        return services;
    }

    private static boolean providesService(Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            return SERVICES.stream().anyMatch(name -> zip.getEntry(name) != null);
        } catch (IOException e) {
            return false;
        }
    }

    /** Every path of the jars in found. */
    public static List<Path> allExcluded() {
        return found.stream().flatMap(named -> Stream.of(named.paths())).toList();
    }
}

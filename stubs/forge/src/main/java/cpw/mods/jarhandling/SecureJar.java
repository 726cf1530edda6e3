/*
 * Stand-in for securemodules' SecureJar: one jar made of one or more jars or directories. An entry
 * is looked up from the last path to the first, so a later path overlays the earlier ones, and a
 * path shows an entry only when the filter admits it for that path. Packages, class entries and
 * service providers are read from the visible entries; the module name and descriptor come from
 * the JarMetadata the factory builds for the jar.
 */
package cpw.mods.jarhandling;

import java.io.InputStream;
import java.lang.module.ModuleDescriptor;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.jar.Manifest;

public interface SecureJar {

    /**
     * A jar made of {@code paths}, jars or directories, searched last path first. An entry is
     * visible in a path when {@code filter} is null or {@code filter.test(entry, base)} holds: the
     * entry with {@code /} separators and no leading {@code /}, directories ending in {@code /};
     * the base the path's string with {@code /} separators and its leading {@code /} dropped.
     * {@code metadata} is applied once, to the new jar.
     *
     * @throws java.io.UncheckedIOException when a path is neither a directory nor a readable jar
     */
    static SecureJar from(Function<SecureJar, JarMetadata> metadata, BiPredicate<String, String> filter,
                          Path... paths) {
        return new UnionJar(metadata, filter, paths);
    }

    /** The module name, from the metadata. */
    String name();

    /** The path searched first: the last one given. */
    Path getPrimaryPath();

    /** The dotted packages of the visible .class files outside META-INF. */
    Set<String> getPackages();

    /** The entry names of the visible .class files outside META-INF. */
    Set<String> getClassEntries();

    /** The services the visible META-INF/services files provide. */
    List<Provider> getProviders();

    ModuleDataProvider moduleDataProvider();

    /** Reads the jar's entries. */
    interface ModuleDataProvider {

        /** The module descriptor, from the metadata. */
        ModuleDescriptor descriptor();

        /** Where the visible entry lies. */
        Optional<URI> findFile(String name);

        /** The visible entry's content, opened. */
        Optional<InputStream> open(String name);

        /** The visible META-INF/MANIFEST.MF, or an empty manifest; never null. */
        Manifest getManifest();
    }

    /** A service and the class names the jar provides it with. */
    record Provider(String serviceName, List<String> providers) {
    }
}

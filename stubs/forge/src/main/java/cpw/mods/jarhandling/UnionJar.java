/*
 * Stand-in for securemodules' SecureJar implementation: a jar path is opened once as a zip file
 * system and kept open for the jar's lifetime, a directory is read in place. Lookups go from the
 * last path to the first and take the first path that holds the entry and whose filter admits it.
 * Packages, class entries, providers and the manifest are read on first request and kept.
 */
package cpw.mods.jarhandling;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.module.ModuleDescriptor;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.jar.Manifest;
import java.util.stream.Stream;

final class UnionJar implements SecureJar, SecureJar.ModuleDataProvider {

    private static final String SERVICES = "META-INF/services/";

    private final Path[] paths;
    /** The root each path is read from: the directory itself, or the jar's zip root. */
    private final Path[] roots;
    /** Each path's string as the filter receives it. */
    private final String[] bases;
    private final BiPredicate<String, String> filter;
    private final JarMetadata metadata;

    private Set<String> packages;
    private Set<String> classEntries;
    private List<Provider> providers;
    private Manifest manifest;

    UnionJar(Function<SecureJar, JarMetadata> metadata, BiPredicate<String, String> filter, Path... paths) {
        this.paths = paths.clone();
        this.roots = new Path[paths.length];
        this.bases = new String[paths.length];
        this.filter = filter;
        for (int i = 0; i < paths.length; i++) {
            roots[i] = root(paths[i]);
            String base = paths[i].toString().replace('\\', '/');
            bases[i] = base.length() > 1 && base.startsWith("/") ? base.substring(1) : base;
        }
        this.metadata = metadata.apply(this);
    }

    private static Path root(Path path) {
        if (Files.isDirectory(path)) {
            return path;
        }
        try {
            return FileSystems.newFileSystem(path, (ClassLoader) null).getPath("/");
        } catch (IOException e) {
            throw new UncheckedIOException("Could not open " + path, e);
        }
    }

    private boolean visible(String name, int index) {
        return filter == null || filter.test(name, bases[index]);
    }

    /** The entry as found in the first path, from the last, that shows it. */
    private Optional<Path> find(String name) {
        boolean directory = name.endsWith("/");
        // Entries under META-INF/versions/ are never consulted, so a multi-release jar shows only
        // its base entries; securemodules serves the newest versioned entry that the running Java
        // supports.
        for (int i = paths.length - 1; i >= 0; i--) {
            if (!visible(name, i)) {
                continue;
            }
            Path entry = roots[i].resolve(name);
            if (directory ? Files.isDirectory(entry) : Files.isRegularFile(entry)) {
                return Optional.of(entry);
            }
        }
        return Optional.empty();
    }

    /** The visible file entries of one path, as entry names. */
    private List<String> files(int index) {
        Path root = roots[index];
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile)
                    .map(p -> root.relativize(p).toString().replace('\\', '/'))
                    .filter(name -> visible(name, index))
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + paths[index], e);
        }
    }

    @Override
    public String name() {
        return metadata.name();
    }

    @Override
    public Path getPrimaryPath() {
        return paths[paths.length - 1];
    }

    @Override
    public synchronized Set<String> getPackages() {
        if (packages == null) {
            Set<String> found = new TreeSet<>();
            for (int i = 0; i < paths.length; i++) {
                for (String name : files(i)) {
                    int slash = name.lastIndexOf('/');
                    if (name.endsWith(".class") && slash > 0 && !name.startsWith("META-INF/")) {
                        found.add(name.substring(0, slash).replace('/', '.'));
                    }
                }
            }
            packages = Collections.unmodifiableSet(found);
        }
        return packages;
    }

    @Override
    public synchronized Set<String> getClassEntries() {
        if (classEntries == null) {
            Set<String> found = new TreeSet<>();
            for (int i = 0; i < paths.length; i++) {
                for (String name : files(i)) {
                    if (name.endsWith(".class") && !name.startsWith("META-INF/")) {
                        found.add(name);
                    }
                }
            }
            classEntries = Collections.unmodifiableSet(found);
        }
        return classEntries;
    }

    @Override
    public synchronized List<Provider> getProviders() {
        if (providers == null) {
            // The service files of every path, each then read from the path that shows it first.
            Set<String> services = new TreeSet<>();
            for (int i = 0; i < paths.length; i++) {
                for (String name : files(i)) {
                    if (name.startsWith(SERVICES) && name.indexOf('/', SERVICES.length()) < 0
                            && name.length() > SERVICES.length()) {
                        services.add(name);
                    }
                }
            }
            Map<String, List<String>> found = new LinkedHashMap<>();
            for (String name : services) {
                Optional<Path> file = find(name);
                if (file.isEmpty()) {
                    continue;
                }
                List<String> classes = new ArrayList<>();
                try {
                    for (String line : Files.readAllLines(file.get(), StandardCharsets.UTF_8)) {
                        int comment = line.indexOf('#');
                        String impl = (comment < 0 ? line : line.substring(0, comment)).trim();
                        if (!impl.isEmpty()) {
                            classes.add(impl);
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException("Could not read " + name + " of " + getPrimaryPath(), e);
                }
                found.put(name.substring(SERVICES.length()), List.copyOf(classes));
            }
            List<Provider> list = new ArrayList<>();
            found.forEach((service, classes) -> list.add(new Provider(service, classes)));
            providers = List.copyOf(list);
        }
        return providers;
    }

    @Override
    public ModuleDataProvider moduleDataProvider() {
        return this;
    }

    @Override
    public ModuleDescriptor descriptor() {
        return metadata.descriptor();
    }

    @Override
    public Optional<URI> findFile(String name) {
        return find(name).map(Path::toUri);
    }

    @Override
    public Optional<InputStream> open(String name) {
        return find(name).map(entry -> {
            try {
                return Files.newInputStream(entry);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not open " + name + " of " + getPrimaryPath(), e);
            }
        });
    }

    @Override
    public synchronized Manifest getManifest() {
        if (manifest == null) {
            Optional<InputStream> data = open("META-INF/MANIFEST.MF");
            if (data.isEmpty()) {
                manifest = new Manifest();
            } else {
                try (InputStream stream = data.get()) {
                    manifest = new Manifest(stream);
                } catch (IOException e) {
                    throw new UncheckedIOException("Could not read the manifest of " + getPrimaryPath(), e);
                }
            }
        }
        return manifest;
    }

    @Override
    public String toString() {
        return "SecureJar[" + String.join(", ", Stream.of(paths).map(Path::toString).toList()) + "]";
    }
}

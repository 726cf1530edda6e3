/*
 * Answers Fabric API queries about one mod from values fixed at construction, opening its resource
 * locations only on demand. The root paths and the overlay jar root are each opened on first use
 * and cached under the instance lock, so repeated calls return the same paths and never reopen a
 * jar. Parent and child mods are stored as ids and looked up through the runtime on every call, so
 * the answers reflect whatever containers the runtime holds at that moment. The nested Origin
 * record describes where a mod came from and throws from any accessor that does not fit its kind.
 */
package io.github.jalberio.fabricated.core.runtime;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.spi.FileSystemProvider;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

/**
 * Fabricated's own {@link net.fabricmc.loader.api.ModContainer}: a subclass of the Fabric loader's
 * implementation that serves its metadata, root paths, origin and parent/child mods from the fields
 * it is given.
 */
public final class ModContainerImpl extends net.fabricmc.loader.impl.ModContainerImpl {

    private final ModMetadata metadata;
    private final List<Path> sources;
    private final ModOrigin origin;
    /**
     * Null for a mod that sits inside no other mod; getContainingMod then returns empty.
     */
    private final String parentId;
    /**
     * Stored as ids rather than containers, so children are looked up on each call and can be
     * registered after this container is built.
     */
    private final List<String> childIds;
    private final FabricLoaderRuntime runtime;
    private final Path overlay;
    /**
     * Null until getRootPaths first runs; after that it holds the cached immutable list.
     */
    private List<Path> roots;
    /**
     * Set only after a successful open; a failed open leaves it null, so the next call tries
     * again.
     */
    private Path overlayRoot;

    /**
     * @param sources the on-disk locations of this mod's resources, directories or jars
     * @param overlayJar a jar holding this mod's resource overlays, or {@code null}
     */
    public ModContainerImpl(
            ModMetadata metadata,
            List<Path> sources,
            ModOrigin origin,
            String parentId,
            List<String> childIds,
            FabricLoaderRuntime runtime,
            Path overlayJar) {
        this.metadata = metadata;
        // List.copyOf rejects null elements, and later changes to the caller's lists do not reach
        // this container.
        this.sources = List.copyOf(sources);
        this.origin = origin;
        this.parentId = parentId;
        this.childIds = List.copyOf(childIds);
        this.runtime = runtime;
        this.overlay = overlayJar;
    }

    /**
     * The directory {@code directory} inside the overlay jar, where there is such a jar and it holds
     * that directory.
     */
    public synchronized Optional<Path> overlayDirectory(String directory) {
        if (overlay == null) {
            return Optional.empty();
        }
        if (overlayRoot == null) {
            try {
                // The root of a zip file system is its single root directory.
                overlayRoot = openZip(overlay).getRootDirectories().iterator().next();
            } catch (IOException | RuntimeException e) {
                return Optional.empty();
            }
        }
        Path path = overlayRoot.resolve(directory);
        // Example: overlayDirectory("v2") on a jar containing the directory /v2 returns that path
        // inside the jar; a missing entry or a plain file returns empty.
        return Files.isDirectory(path) ? Optional.of(path) : Optional.empty();
    }

    @Override
    public ModMetadata getMetadata() {
        return metadata;
    }

    /**
     * The sources, opened once: directories as they are, regular files as zip file systems.
     */
    @Override
    public synchronized List<Path> getRootPaths() {
        if (roots == null) {
            List<Path> opened = new ArrayList<>();
            for (Path source : sources) {
                // A source that is neither a directory nor a regular file, such as a path that
                // does not exist, is skipped without error.
                if (Files.isDirectory(source)) {
                    opened.add(source);
                } else if (Files.isRegularFile(source)) {
                    try {
                        FileSystem fs = openZip(source);
                        opened.add(fs.getRootDirectories().iterator().next());
                    } catch (IOException | RuntimeException e) {
                        // A source that can't be opened contributes nothing; the rest are kept.
                    }
                }
            }
            // Cached even when empty, so a mod whose sources all failed stays without roots and
            // getRootPath throws on every call.
            roots = List.copyOf(opened);
        }
        return roots;
    }

    /**
     * Opens {@code jar} with the installed {@code jar} file system provider, or through
     * {@link FileSystems} where there is none.
     */
    private static FileSystem openZip(Path jar) throws IOException {
        // The first installed provider whose scheme is jar, compared ignoring case, is used; with
        // an empty environment map an existing archive is opened rather than created.
        for (FileSystemProvider provider : FileSystemProvider.installedProviders()) {
            if ("jar".equalsIgnoreCase(provider.getScheme())) {
                return provider.newFileSystem(jar, Map.of());
            }
        }
        // With a null class loader, only the installed providers are searched for one that accepts
        // the file.
        return FileSystems.newFileSystem(jar, (ClassLoader) null);
    }

    @Override
    public ModOrigin getOrigin() {
        return origin;
    }

    @Override
    public Optional<ModContainer> getContainingMod() {
        // Empty both when there is no parent and when the runtime has no container for the parent
        // id.
        return parentId == null ? Optional.empty() : runtime.getModContainer(parentId);
    }

    @Override
    public Collection<ModContainer> getContainedMods() {
        List<ModContainer> ret = new ArrayList<>();

        for (String id : childIds) {
            // Child ids the runtime does not know are skipped, so the result can be shorter than
            // childIds; a new mutable list is built on each call.
            runtime.getModContainer(id).ifPresent(ret::add);
        }

        return ret;
    }

    @Override
    @Deprecated
    public Path getRootPath() {
        // Only the first root is returned, because this single-path method can't express several
        // roots.
        List<Path> r = getRootPaths();
        if (r.isEmpty()) {
            throw new IllegalStateException("Mod " + metadata.getId() + " has no root path");
        }
        return r.get(0);
    }

    @Override
    @Deprecated
    public Path getPath(String file) {
        // The fallback below converts forward slashes to the root file system's separator, so on a
        // Windows directory root "a/b.json" becomes "a\b.json"; with no roots it throws
        // IllegalStateException from getRootPath.
        Optional<Path> found = findPath(file);
        // Where the file isn't found, the path it would have under the first root.
        return found.orElseGet(() -> getRootPath().resolve(file.replace("/", getRootPath().getFileSystem().getSeparator())));
    }

    @Override
    public String toString() {
        // Example: id "foo" with friendly version "1.2" prints "foo 1.2".
        return metadata.getId() + " " + metadata.getVersion().getFriendlyString();
    }

    /**
     * Fabricated's own {@link ModOrigin}.
     */
    public record Origin(Kind kind, List<Path> paths, String parentModId, String parentSubLocation)
            implements ModOrigin {
        @Override
        public Kind getKind() {
            return kind;
        }

        @Override
        public List<Path> getPaths() {
            // Only PATH origins expose their paths; any other kind throws instead of returning the
            // stored list.
            if (kind != Kind.PATH) {
                throw new UnsupportedOperationException("kind " + kind + " doesn't have paths");
            }
            return paths;
        }

        @Override
        public String getParentModId() {
            // The parent id and the sub-location are exposed only by NESTED origins.
            if (kind != Kind.NESTED) {
                throw new UnsupportedOperationException("kind " + kind + " doesn't have a parent mod");
            }
            return parentModId;
        }

        @Override
        public String getParentSubLocation() {
            if (kind != Kind.NESTED) {
                throw new UnsupportedOperationException("kind " + kind + " doesn't have a parent sub-location");
            }
            return parentSubLocation;
        }

        @Override
        public String toString() {
            // Example: a NESTED origin with parent "foo" and sub-location "META-INF/jars/bar.jar"
            // prints "foo!/META-INF/jars/bar.jar"; any other kind prints its path list.
            return kind == Kind.NESTED ? parentModId + "!/" + parentSubLocation : String.valueOf(paths);
        }
    }
}

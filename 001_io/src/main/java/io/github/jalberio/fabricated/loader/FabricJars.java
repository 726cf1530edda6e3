/*
 * Sorts mods-folder jars by their metadata. A jar without fabric.mod.json, or with an FMLModType
 * manifest attribute, is left to Forge; fabric.mod.json alone makes a Fabric mod; fabric.mod.json
 * beside mods.toml makes a jar with both kinds of metadata. Those jars count as Fabric mods only
 * after claimPlaceholders adds them to the shared CLAIMED set, so isFabricOnly and in can answer
 * differently before and after that call.
 */
package io.github.jalberio.fabricated.loader;

import cpw.mods.modlauncher.api.NamedPath;

import io.github.jalberio.fabricated.core.archive.ArchiveLimits;
import io.github.jalberio.fabricated.core.resolve.MultiLoaderJars;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;

import net.minecraftforge.fml.loading.ModDirTransformerDiscoverer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Fabric mod jars in the mods folder. */
final class FabricJars {

    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    /**
     * Jars carrying both Fabric and Forge metadata that Fabricated loads as Fabric mods, having
     * kept Forge's mods-folder locator from loading them.
     */
    private static final Set<Path> CLAIMED = ConcurrentHashMap.newKeySet();

    private FabricJars() {
    }

    /** The Fabric-only mod jars in the folder, sorted. */
    static List<Path> in(Path modsDir) {
        if (!Files.isDirectory(modsDir)) {
            return List.of();
        }

        var found = new ArrayList<Path>();
        // A listing failure returns the jars found up to that point.
        try (var stream = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (var jar : stream) {
                if (Files.isRegularFile(jar) && isFabricOnly(jar)) {
                    found.add(jar);
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Fabricated could not list {}: {}", modsDir, e.toString());
        }

        // Sorting by path makes the order independent of the directory listing.
        found.sort(null);
        LOGGER.info("Fabricated found {} Fabric mod jar(s) in {}", found.size(), modsDir);
        return found;
    }

    /** Whether the entry at {@code path} is hidden from Forge: its jar-in-jar metadata. */
    static boolean hiddenFromForge(String path) {
        // Only that exact entry name matches; other entries under META-INF/jarjar are not hidden.
        return path.equals("META-INF/jarjar/metadata.json");
    }

    /**
     * A jar counts as Fabric-only when its metadata is Fabric's alone, or when it also carries
     * Forge metadata but has been claimed by {@link #claimPlaceholders}.
     */
    static boolean isFabricOnly(Path jar) {
        return switch (kind(jar)) {
            case FABRIC -> true;
            case WITH_FORGE_METADATA -> CLAIMED.contains(jar);
            case OTHER -> false;
        };
    }

    private enum Kind { FABRIC, WITH_FORGE_METADATA, OTHER }

    private static Kind kind(Path jar) {
        // The jar is opened without verification, as the false argument asks; any read failure,
        // runtime ones included, classifies it as OTHER.
        try (var file = new JarFile(jar.toFile(), false)) {
            if (file.getEntry("fabric.mod.json") == null) {
                return Kind.OTHER;
            }
            // jars declaring a Forge mod type are left to Forge
            var manifest = file.getManifest();
            if (manifest != null && manifest.getMainAttributes().getValue("FMLModType") != null) {
                return Kind.OTHER;
            }
            return file.getEntry("META-INF/mods.toml") == null ? Kind.FABRIC : Kind.WITH_FORGE_METADATA;
        } catch (IOException | RuntimeException e) {
            return Kind.OTHER;
        }
    }

    /**
     * Claims the jars with both Fabric and Forge metadata that {@link MultiLoaderJars} gives a
     * reason to load as Fabric mods, once Forge's mods-folder locator has been made to leave
     * them out.
     */
    static void claimPlaceholders(Path modsDir) {
        // A missing folder claims nothing, so every jar with both kinds of metadata stays with
        // Forge.
        if (!Files.isDirectory(modsDir)) {
            return;
        }
        try (var stream = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (var jar : stream) {
                // Only jars with both kinds of metadata are considered, and each also needs a
                // reason from MultiLoaderJars.
                if (!Files.isRegularFile(jar) || kind(jar) != Kind.WITH_FORGE_METADATA) {
                    continue;
                }
                var reason = MultiLoaderJars.forgeFabricReason(jar, ArchiveLimits.DEFAULTS);
                if (reason == null) {
                    continue;
                }
                // claimed only when Forge will actually leave it out, or it would load twice
                if (leaveOutOfModsFolder(jar)) {
                    // CLAIMED is a concurrent set, and a jar once added stays claimed for the
                    // whole process.
                    CLAIMED.add(jar);
                    LOGGER.info("Fabricated loads {} as a Fabric mod: {}", jar.getFileName(), reason);
                } else {
                    LOGGER.warn("Fabricated can't keep Forge from loading {} as a Forge mod, though {}; Forge reports what it lacks",
                            jar.getFileName(), reason);
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Fabricated could not list {}: {}", modsDir, e.toString());
        }
    }

    /**
     * Adds the jar to the jars Forge's mods-folder locator leaves out, through the private
     * {@code found} list of {@link ModDirTransformerDiscoverer}. Returns whether the jar is now
     * among {@link ModDirTransformerDiscoverer#allExcluded()}.
     */
    private static boolean leaveOutOfModsFolder(Path jar) {
        try {
            // Reflection reaches the static found field and casts it to a list of NamedPath; a
            // different field name or type ends in the catch and returns false.
            var found = ModDirTransformerDiscoverer.class.getDeclaredField("found");
            found.setAccessible(true);
            @SuppressWarnings("unchecked")
            var excluded = (List<NamedPath>) found.get(null);
            // The entry is added under the name fabricated, and success is confirmed through
            // allExcluded rather than taken from the add.
            excluded.add(new NamedPath("fabricated", jar));
            return ModDirTransformerDiscoverer.allExcluded().contains(jar);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.debug("Could not add {} to the jars Forge's mods-folder locator leaves out", jar, e);
            // A false here makes claimPlaceholders warn and leave the jar to Forge.
            return false;
        }
    }

}

/*
 * Stand-in for FML's mods-folder locator: a mod file for each jar directly in mods/, in name order,
 * leaving out every jar ModDirTransformerDiscoverer excludes (the service jars, and the jars other
 * services asked it to leave). A jar with neither a mods.toml nor an FMLModType is no Forge mod
 * file and is passed over with a note, as FML does (a Fabric mod's jar among them).
 */
package net.minecraftforge.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.ModDirTransformerDiscoverer;
import net.minecraftforge.forgespi.locating.IModLocator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModsFolderLocator extends AbstractModProvider implements IModLocator {

    private static final Logger LOGGER = LoggerFactory.getLogger("FML");

    @Override
    public String name() {
        return "mods folder";
    }

    @Override
    public List<ModFileOrException> scanMods() {
        Path mods = FMLPaths.MODSDIR.get();
        if (!Files.isDirectory(mods)) {
            return List.of();
        }
        List<Path> excluded = ModDirTransformerDiscoverer.allExcluded();
        List<Path> jars;
        try (Stream<Path> list = Files.list(mods)) {
            jars = list.filter(jar -> jar.getFileName().toString().endsWith(".jar") && Files.isRegularFile(jar))
                    .filter(jar -> !excluded.contains(jar))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not list " + mods, e);
        }
        List<ModFileOrException> found = new ArrayList<>();
        for (Path jar : jars) {
            ModFileOrException mod = createMod(jar);
            if (mod.file() != null && mod.file().getModFileInfo() == null
                    && mod.file().getSecureJar().moduleDataProvider().getManifest().getMainAttributes()
                    .getValue("FMLModType") == null) {
                LOGGER.info("{} is not a Forge mod file (it has no META-INF/mods.toml); passed over", jar.getFileName());
                continue;
            }
            found.add(mod);
        }
        return found;
    }
}

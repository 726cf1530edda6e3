/*
 * Stand-in for FML's AbstractModProvider: the base of mod locators, which builds a mod file from a
 * jar: a SecureJar over the one path, described by ModJarMetadata, with its mods.toml read on
 * first request. A jar that can't be opened gives its exception instead of a file.
 */
package net.minecraftforge.fml.loading.moddiscovery;

import cpw.mods.jarhandling.SecureJar;

import java.nio.file.Path;

import net.minecraftforge.forgespi.locating.IModLocator;
import net.minecraftforge.forgespi.locating.IModProvider;
import net.minecraftforge.forgespi.locating.ModFileFactory;

public abstract class AbstractModProvider implements IModProvider {

    protected IModLocator.ModFileOrException createMod(Path path) {
        try {
            SecureJar jar = SecureJar.from(ModJarMetadata::new, null, path);
            return new IModLocator.ModFileOrException(
                    ModFileFactory.FACTORY.build(jar, this, ModFileParser::modsTomlParser), null);
        } catch (RuntimeException e) {
            return new IModLocator.ModFileOrException(null, e);
        }
    }
}

/*
 * Stand-in for the Forge SPI's ModFileFactory: builds a mod file over a jar; the parser reads the
 * file's metadata the first time it is asked for.
 */
package net.minecraftforge.forgespi.locating;

import cpw.mods.jarhandling.SecureJar;

import net.minecraftforge.fml.loading.moddiscovery.ModFile;
import net.minecraftforge.forgespi.language.IModFileInfo;

public interface ModFileFactory {

    ModFileFactory FACTORY = ModFile::new;

    IModFile build(SecureJar jar, IModProvider provider, ModFileInfoParser parser);

    /** Reads a mod file's metadata; null when it has none. */
    interface ModFileInfoParser {

        IModFileInfo build(IModFile file);
    }
}

/*
 * Stand-in for the Forge SPI's IModFileInfo: a mod file's metadata, the mods it declares, the
 * language loader its modLoader names, and the name of the module the file becomes.
 */
package net.minecraftforge.forgespi.language;

import java.util.List;

import net.minecraftforge.forgespi.locating.IModFile;

public interface IModFileInfo {

    List<IModInfo> getMods();

    /** The modLoader the metadata names, the language provider that builds its mods. */
    String getModLoader();

    /** The name of the file's module. */
    String moduleName();

    IModFile getFile();
}

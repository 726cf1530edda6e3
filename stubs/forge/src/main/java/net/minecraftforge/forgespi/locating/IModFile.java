/*
 * Stand-in for the Forge SPI's IModFile: a mod file the host loads, its jar, where it lies, what
 * kind of file its manifest says it is, and the mods its metadata declares.
 */
package net.minecraftforge.forgespi.locating;

import cpw.mods.jarhandling.SecureJar;

import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public interface IModFile {

    SecureJar getSecureJar();

    /** The jar's primary path. */
    Path getFilePath();

    String getFileName();

    /** The manifest's FMLModType, MOD when it has none; a LANGPROVIDER file holds a language provider. */
    String getType();

    /** The file's parsed metadata, or null when it has none. */
    IModFileInfo getModFileInfo();

    /** The mods the metadata declares; none without metadata. */
    List<IModInfo> getModInfos();
}

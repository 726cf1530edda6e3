/*
 * Stand-in for the Forge SPI's IDependencyLocator: a service the host asks for more mod files once
 * the mod locators have run, handing it the mod files found so far.
 */
package net.minecraftforge.forgespi.locating;

import java.util.List;

public interface IDependencyLocator extends IModProvider {

    List<IModFile> scanMods(Iterable<IModFile> loadedMods);
}

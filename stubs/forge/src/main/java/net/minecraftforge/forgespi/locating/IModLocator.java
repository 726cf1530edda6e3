/*
 * Stand-in for the Forge SPI's IModLocator: a service the host asks for mod files before it asks
 * the dependency locators. Each result is a mod file or the exception that kept one from being
 * built.
 */
package net.minecraftforge.forgespi.locating;

import java.util.List;

public interface IModLocator extends IModProvider {

    List<ModFileOrException> scanMods();

    /** A mod file, or, with a null file, why it could not be built. */
    record ModFileOrException(IModFile file, RuntimeException ex) {
    }
}

/*
 * Stand-in for the Forge SPI's IModProvider: something that hands the host mod files, named for
 * the log.
 */
package net.minecraftforge.forgespi.locating;

public interface IModProvider {

    String name();
}

/*
 * Stand-in for the Forge SPI's IModInfo: one mod a mod file declares.
 */
package net.minecraftforge.forgespi.language;

import java.util.Map;

public interface IModInfo {

    String getModId();

    String getVersion();

    String getDisplayName();

    /** The mod's own modproperties table. */
    Map<String, Object> getModProperties();

    IModFileInfo getOwningFile();
}

/*
 * Stand-in for ModLauncher's IEnvironment: what the host hands its transformation services; they
 * find the launch's module layers through it.
 */
package cpw.mods.modlauncher.api;

import java.util.Optional;

public interface IEnvironment {

    Optional<IModuleLayerManager> findModuleLayerManager();
}

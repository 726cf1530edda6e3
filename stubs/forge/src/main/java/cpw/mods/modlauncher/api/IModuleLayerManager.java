/*
 * Stand-in for ModLauncher's IModuleLayerManager: the module layers of the launch, each present
 * once the host has built it.
 */
package cpw.mods.modlauncher.api;

import java.util.Optional;

public interface IModuleLayerManager {

    /** The layer, once the host has built it. */
    Optional<ModuleLayer> getLayer(Layer layer);

    /**
     * BOOT holds the launcher and its libraries, SERVICE the service jars found in mods/, PLUGIN
     * the language providers, GAME the game, Forge and the mods.
     */
    enum Layer {
        BOOT,
        SERVICE,
        PLUGIN,
        GAME
    }
}

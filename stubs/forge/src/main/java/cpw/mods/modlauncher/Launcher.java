/*
 * Stand-in for ModLauncher's Launcher: the one launcher of the process, published in INSTANCE by
 * the host once it has its module layers, and asked for its layer manager. INSTANCE stays null
 * until the host sets it; Fabricated's loader hooks tolerate that.
 */
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.api.IModuleLayerManager;

import java.util.Optional;

public class Launcher {
    /** The running launcher; null until the host assigns it. */
    public static Launcher INSTANCE;

    private final IModuleLayerManager layerManager;

    public Launcher(IModuleLayerManager layerManager) {
        this.layerManager = layerManager;
    }

    /** The manager of the launch's module layers, when the host gave one. */
    public Optional<IModuleLayerManager> findLayerManager() {
        return Optional.ofNullable(layerManager);
    }
}

/*
 * Keeps two pieces of loader-wide state in volatile static fields, the published not-loaded lines
 * and the warning sink, and answers the loader's per-module attach call. attach asks
 * FabricatedState whether the mod is a Fabric mod. If it is, and its module exists in the game
 * layer, attach points the mod's container at that module's class loader and installs the proposed
 * jars on it, with gameFallback choosing the fallback loader. Both fields start non-null, so reads
 * before anything is set see an empty list and a sink that drops lines.
 */
package io.github.jalberio.fabricated.loader;

import cpw.mods.modlauncher.Launcher;
import cpw.mods.modlauncher.api.IModuleLayerManager;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Hooks the Forge loader calls into: the list of mods that were not loaded,
 * where non-fatal warnings go, and attaching Fabric mods to the game layer.
 */
public final class ForgeLoaderHooks {

    private static volatile List<String> notLoaded = List.of();
    private static volatile Consumer<String> warnings = line -> {};

    private ForgeLoaderHooks() {
    }

    /** The lines last published as not loaded. */
    public static List<String> notLoaded() {
        return notLoaded;
    }

    static void notLoaded(List<String> lines) {
        // Stores an immutable copy, so later changes to the caller's list are not seen by readers;
        // List.copyOf rejects a null list or null elements.
        notLoaded = List.copyOf(lines);
    }

    /** Where non-fatal warnings go. */
    public static void warnings(Consumer<String> sink) {
        warnings = sink;
    }

    /**
     * The class loader of the named module of the game layer, when the mod is
     * a Fabric mod. The mod's container is pointed at that loader, and the
     * proposed jars are installed on it.
     */
    public static Optional<ClassLoader> attach(String modId, ModuleLayer gameLayer,
                                               String moduleName) {
        var state = FabricatedState.get();
        // With no state yet, or for a mod that is not a Fabric mod, the result is empty and the
        // game layer is not touched.
        if (state == null || !state.isFabricMod(modId)) {
            return Optional.empty();
        }
        // A module name the layer does not have also yields empty, and then nothing is pointed or
        // installed.
        var loader = gameLayer.findModule(moduleName).map(Module::getClassLoader);
        loader.ifPresent(target -> {
            state.fabricContainer(modId)
                    .ifPresent(container -> state.runtime().setClassLoader(container, target));
            // Reads the sink when a warning arrives, so a sink set later still gets it.
            ProposedJars.install(target, gameFallback(target),
                    FMLPaths.GAMEDIR.get(), line -> warnings.accept(line));
        });
        return loader;
    }

    /**
     * The class loader of the BOOT layer's first module, as ModLauncher reports
     * it; the game loader's parent when there is no launcher or no such module.
     */
    private static ClassLoader gameFallback(ClassLoader game) {
        // Without a launcher instance, the parent of the game loader is the fallback.
        var launcher = Launcher.INSTANCE;
        if (launcher == null) {
            return game.getParent();
        }
        return launcher.findLayerManager()
                .flatMap(manager ->
                        manager.getLayer(IModuleLayerManager.Layer.BOOT))
                .flatMap(layer -> layer.modules().stream().findFirst())
                .map(Module::getClassLoader)
                .orElse(game.getParent());
    }
}

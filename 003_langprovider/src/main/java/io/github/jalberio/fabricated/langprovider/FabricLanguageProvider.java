/*
 * Registers a Forge language provider that claims every mod in each scanned mod file and builds
 * each mod by reflectively constructing a container class looked up by name. The file visitor maps
 * every mod id to one shared loader. Forge later calls that loader's loadMod, which loads the
 * container through the thread context class loader and turns reflection failures into
 * construct-stage mod loading errors.
 */
package io.github.jalberio.fabricated.langprovider;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraftforge.fml.ModLoadingException;
import net.minecraftforge.fml.ModLoadingStage;
import net.minecraftforge.forgespi.language.ILifecycleEvent;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.language.IModLanguageProvider;
import net.minecraftforge.forgespi.language.ModFileScanData;

public final class FabricLanguageProvider implements IModLanguageProvider {
    static final String NAME = "fabricated";
    /**
     * The container class is held as a string, so it is resolved only when a mod is loaded,
     * through the context class loader.
     */
    static final String CONTAINER = "io.github.jalberio.fabricated.forge.FabricModContainer";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public Consumer<ModFileScanData> getFileVisitor() {
        return scanData -> {
            // A mod id repeated across files just overwrites its entry, and nothing changes
            // because every value is the same loader.
            Map<String, Loader> values = new HashMap<>();
            for (IModFileInfo modFile : scanData.getIModInfoData()) {
                for (IModInfo info : modFile.getMods()) {
                    values.put(info.getModId(), Loader.INSTANCE);
                }
            }
            scanData.addLanguageLoader(values);
        };
    }

    @Override
    public <R extends ILifecycleEvent<R>> void consumeLifecycleEvent(Supplier<R> consumeEvent) {
        // no lifecycle events are handled
    }

    private enum Loader implements IModLanguageLoader {
        INSTANCE;

        @Override
        public <T> T loadMod(IModInfo info, ModFileScanData modFileScanResults, ModuleLayer gameLayer) {
            try {
                var cl = Thread.currentThread().getContextClassLoader();
                // Passing true runs the container's static initializers before the constructor
                // lookup.
                var clazz = Class.forName(CONTAINER, true, cl);
                var ctor = clazz.getConstructor(IModInfo.class, ModFileScanData.class, ModuleLayer.class);
                // The cast is unchecked, so a type mismatch shows up only where the caller uses
                // the result.
                return (T) ctor.newInstance(info, modFileScanResults, gameLayer);
            } catch (InvocationTargetException e) {
                // mod loading errors thrown by the container constructor are passed on unchanged
                if (e.getTargetException() instanceof ModLoadingException mle) {
                    throw mle;
                }
                // Any other constructor exception is wrapped with its real cause taken out of the
                // InvocationTargetException.
                throw new ModLoadingException(info, ModLoadingStage.CONSTRUCT, "fml.modloading.failedtoloadmodclass", e.getTargetException());
            } catch (ReflectiveOperationException |
                     LinkageError e) {
                // failed to load the container class or its constructor
                throw new ModLoadingException(info, ModLoadingStage.CONSTRUCT, "fml.modloading.failedtoloadmodclass", e);
            }
        }
    }
}

/*
 * ModContainer for a mod that declares this loader. Its constructor fails the mod's construction
 * when ForgeLoaderHooks cannot attach the mod's translated module from the game layer. It then
 * merges the plugin annotations that FabricatedState recorded for the mod into the file's scan
 * data, as TYPE-level entries. Config events go to FabricConfigEvents instead of a mod bus.
 */
package io.github.jalberio.fabricated.forge;

import io.github.jalberio.fabricated.loader.FabricatedState;
import io.github.jalberio.fabricated.loader.ForgeLoaderHooks;
import io.github.jalberio.fabricated.loader.PluginAnnotations;

import java.lang.annotation.ElementType;
import java.util.Map;

import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingException;
import net.minecraftforge.fml.ModLoadingStage;
import net.minecraftforge.fml.config.IConfigEvent;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.language.ModFileScanData;

/**
 * The ModContainer of a Fabric mod: attaches the translated mod's module from the game layer and
 * adds the mod's plugin annotations to its file's scan data. There is no mod object, so
 * {@code matches} and {@code getMod} answer nothing.
 */
public final class FabricModContainer extends ModContainer {

    public FabricModContainer(IModInfo info, ModFileScanData scan, ModuleLayer gameLayer) {
        super(info);
        // Fabric mods have no mod loading context extension.
        contextExtension = () -> null;
        // The module name comes from the owning mod file; an empty result from attach aborts
        // construction before any annotations are added.
        String module = info.getOwningFile().moduleName();
        if (ForgeLoaderHooks.attach(info.getModId(), gameLayer, module).isEmpty()) {
            // The mod's construction fails when its translated module can't be attached.
            throw new ModLoadingException(info, ModLoadingStage.CONSTRUCT, "fml.modloading.failedtoloadmodclass",
                    new IllegalStateException("Mod " + info.getModId()
                            + " declares the Fabricated loader but Fabricated didn't translate it, or its module "
                            + module + " isn't in the game layer"));
        }
        // The plugin annotations recorded at discovery join the mod file's scan data.
        PluginAnnotations.add(info.getModId(), FabricatedState.get().pluginAnnotations(info.getModId()),
                scan.getAnnotations(), ModFileScanData.AnnotationData::annotationType,
                ModFileScanData.AnnotationData::clazz, (type, clazz) -> new ModFileScanData.AnnotationData(
                        type, ElementType.TYPE, clazz, clazz.getClassName(), Map.of()));
    }

    /**
     * Always false, and getMod always null, since no mod instance exists.
     */
    public boolean matches(Object mod) {
        return false;
    }

    public Object getMod() {
        return null;
    }

    /** Hands config events to the Fabric mods' config event listener. */
    @Override
    public void dispatchConfigEvent(IConfigEvent event) {
        // getModId is this container's id, so the listener receives the Fabric mod's id with each
        // event.
        FabricConfigEvents.dispatch(getModId(), event);
    }
}

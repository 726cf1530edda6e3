/*
 * Stand-in for FML's FMLModContainer, the container of a javafml mod: it loads the mod's @Mod
 * class from the game layer's module of the mod's file; constructMod then builds the mod's
 * instance with a loading context of its own, whose bus group is the mod bus the host posts the
 * mod's events on. A class that doesn't load or construct fails the mod at CONSTRUCT.
 */
package net.minecraftforge.fml.javafmlmod;

import java.lang.reflect.InvocationTargetException;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingException;
import net.minecraftforge.fml.ModLoadingStage;
import net.minecraftforge.forgespi.language.IModInfo;

public final class FMLModContainer extends ModContainer {

    private final Class<?> modClass;
    private FMLJavaModLoadingContext context;
    private Object modInstance;

    public FMLModContainer(IModInfo info, String className, ModuleLayer gameLayer) {
        super(info);
        String module = info.getOwningFile().moduleName();
        try {
            ClassLoader loader = gameLayer.findModule(module).orElseThrow(() -> new ClassNotFoundException(
                    className + ": the game layer has no module " + module)).getClassLoader();
            modClass = Class.forName(className, true, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new ModLoadingException(info, ModLoadingStage.CONSTRUCT, "fml.modloading.failedtoloadmodclass", e);
        }
    }

    /** Builds the mod's instance with its loading context. */
    public void constructMod() {
        context = new FMLJavaModLoadingContext(this);
        try {
            modInstance = modClass.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
        } catch (InvocationTargetException e) {
            throw new ModLoadingException(getModInfo(), ModLoadingStage.CONSTRUCT, "fml.modloading.failedtoloadmod",
                    e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new ModLoadingException(getModInfo(), ModLoadingStage.CONSTRUCT, "fml.modloading.failedtoloadmod", e);
        }
    }

    /** The mod's bus group, once constructed. */
    public BusGroup getModBusGroup() {
        return context.getModBusGroup();
    }

    @Override
    public boolean matches(Object mod) {
        return mod == modInstance;
    }

    @Override
    public Object getMod() {
        return modInstance;
    }
}

/*
 * Stand-in for fmlcore's ModContainer: the host's handle on one loaded mod, built by the mod's
 * language loader. It knows the mod's metadata; a subclass may set a loading context extension
 * and takes the config events for its mod, which the base ignores.
 */
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.fml.config.IConfigEvent;
import net.minecraftforge.forgespi.language.IModInfo;

public abstract class ModContainer {

    private final IModInfo modInfo;
    /** What the mod's loading context carries for its language. */
    protected Supplier<?> contextExtension;

    protected ModContainer(IModInfo info) {
        this.modInfo = info;
    }

    public final String getModId() {
        return modInfo.getModId();
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    /** Whether the object is this mod's instance. */
    public abstract boolean matches(Object mod);

    /** The mod's instance. */
    public abstract Object getMod();

    /** Hands a config event of this mod to it; ignored here. */
    public void dispatchConfigEvent(IConfigEvent event) {
    }
}

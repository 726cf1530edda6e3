/*
 * Stand-in for fmlcore's ModContainer: the host's handle on one loaded mod, built by the mod's
 * language loader. It knows the mod's metadata; a subclass may set a loading context extension
 * and takes the config events for its mod, which the base ignores. The mod may offer the host
 * extensions by extension point, such as its config screen.
 */
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraftforge.fml.config.IConfigEvent;
import net.minecraftforge.forgespi.language.IModInfo;

public abstract class ModContainer {

    private final IModInfo modInfo;
    /** What the mod's loading context carries for its language. */
    protected Supplier<?> contextExtension;
    /** The extensions the mod offers the host, by extension point. */
    private final Map<Class<?>, Supplier<?>> extensionPoints = new ConcurrentHashMap<>();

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

    /** Offers the host an extension of the mod (such as its config screen), by extension point. */
    public <T> void registerExtensionPoint(Class<T> point, Supplier<? extends T> extension) {
        extensionPoints.put(point, extension);
    }

    /** For the host: the mod's extension for the point, when it offers one. */
    public <T> Optional<T> getCustomExtension(Class<T> point) {
        Supplier<?> extension = extensionPoints.get(point);
        return extension == null ? Optional.empty() : Optional.of(point.cast(extension.get()));
    }

    /** Hands a config event of this mod to it; ignored here. */
    public void dispatchConfigEvent(IConfigEvent event) {
    }
}

/*
 * Passes the game's selected resource-pack list through Fabric's default-pack storage and writes
 * the returned list back into the options. The storage class and its process method are reached
 * only by reflection, after the loader check, so nothing here links against the module when it is
 * absent. apply has no return value: success shows only as a replaced options.resourcePacks.
 */
package io.github.jalberio.fabricated.forge.resource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enables on Forge the built-in packs that Fabric mods enable by default.
 * When {@code fabric-resource-loader-v1} is loaded, Fabricated calls its
 * {@code process} method reflectively on the game's selected resource packs.
 * If the module is absent, the selection is left untouched; if it has an
 * unexpected shape or fails, the error is logged.
 */
public final class FabricDefaultPacks {

    public static final String MODULE = "fabric-resource-loader-v1";

    private static final String STORAGE =
            "net.fabricmc.fabric.impl.resource.client.DefaultResourcePackStorage";
    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    private FabricDefaultPacks() {
    }

    public static void apply() {
        if(!FabricLoader.getInstance().isModLoaded(MODULE)) {
            return;
        }
        Options options = Minecraft.getInstance().options;
        try {
            // Initializing the class with this class's loader lets the lookup see the module's
            // classes; getMethod finds only a public process whose single parameter is declared as
            // Collection.
            Method process = Class.forName(STORAGE, true, FabricDefaultPacks.class.getClassLoader())
                    .getMethod("process", Collection.class);
            @SuppressWarnings("unchecked")
            List<String> packs = (List<String>) process.invoke(null, options.resourcePacks);
            // The options list is replaced only after process returns normally, so any exception
            // caught below leaves the previous selection in place.
            options.resourcePacks = packs;
        } catch (InvocationTargetException e) {
            // The cause is logged rather than the reflective wrapper, so the stack trace points
            // into process itself.
            LOGGER.error("{} failed to process the game's resource packs", MODULE, e.getCause());
        } catch (ReflectiveOperationException e) {
            LOGGER.error("{} has an unexpected shape; Fabric mods' built-in packs that are enabled by default are not enabled", MODULE, e);
        }
    }
}

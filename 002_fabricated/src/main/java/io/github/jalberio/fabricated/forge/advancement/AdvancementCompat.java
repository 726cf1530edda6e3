/*
 * Looks up Fabric API's advancement helpers and holder-provider constructor by reflection, caches
 * them, and passes each loaded advancement through Fabric's modification step. To do this, modify
 * gets the cached handles, asks for the active reload provider, and wraps the registry lookup and
 * that provider in a holder provider. It then works out the resource's source and calls
 * modifyAdvancement on a bare Advancement or on the contents of an Optional. If the module's
 * classes or methods can't be found, the ABSENT sentinel makes every call hand its input back.
 * Exceptions thrown inside the reflected calls come back out unchecked.
 */
package io.github.jalberio.fabricated.forge.advancement;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs Fabric API's advancement modification through reflection, so this class loads whether or
 * not Fabric API's advancement module is present.
 */
public final class AdvancementCompat {

    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");
    /**
     * Classes are named by string and never imported, so nothing here links to Fabric API at load
     * time.
     */
    private static final String UTIL = "net.fabricmc.fabric.impl.advancement.AdvancementUtil";
    private static final String HOLDER_PROVIDER =
            "net.fabricmc.fabric.impl.advancement.AdvancementHolderProvider";
    private static final String SOURCE = "net.fabricmc.fabric.api.advancement.v1.AdvancementSource";

    /**
     * Every handle points at a static member, so the methods are invoked with a null receiver.
     */
    private record Upstream(Method activeReloadProvider, Method determineSource,
            Method modifyAdvancement, Constructor<?> holderProvider) {}

    /**
     * Sentinel compared by identity in modify, so its null handles are never invoked.
     */
    private static final Upstream ABSENT = new Upstream(null, null, null, null);

    /**
     * Null means the lookup hasn't run yet. The field is volatile so a result stored by one thread
     * is seen by others. Two threads racing may both run find, and whichever writes last wins.
     */
    private static volatile Upstream upstream;

    private AdvancementCompat() {}

    /**
     * Runs the modification on a loaded value, whether that is an {@link Advancement} or an
     * {@link Optional} of one, and hands the value back unchanged with the module absent or when
     * no reload provider is active.
     */
    public static Object modify(Object value, Identifier id, Resource resource,
            ResourceManager resourceManager, RegistryOps.RegistryInfoLookup lookup) {
        var api = upstream();
        if (api == ABSENT) {
            return value;
        }
        // A null provider means no reload is active for this manager, so the value goes back
        // untouched and no holder provider is built.
        var reloadRegistries = call(api.activeReloadProvider(), resourceManager);
        if (reloadRegistries == null) {
            return value;
        }
        // Built once and shared by both the Advancement and the Optional branches.
        var registries = create(api.holderProvider(), lookup, reloadRegistries);
        var source = call(api.determineSource(), resource);
        if (value instanceof Advancement advancement) {
            return call(api.modifyAdvancement(), id, advancement, source, registries);
        }
        if (value instanceof Optional<?> optional) {
            // An empty Optional stays empty, and a present element that isn't an Advancement is
            // returned as is.
            return optional.map(element -> {
                if (element instanceof Advancement advancement) {
                    return call(api.modifyAdvancement(), id, advancement, source, registries);
                }
                return element;
            });
        }
        return value;
    }

    private static Upstream upstream() {
        var api = upstream;
        if (api == null) {
            api = find();
            upstream = api;
        }
        return api;
    }

    private static Upstream find() {
        var loader = AdvancementCompat.class.getClassLoader();
        try {
            // Passing false only locates the classes and doesn't initialize them during the
            // lookup.
            var util = Class.forName(UTIL, false, loader);
            var source = Class.forName(SOURCE, false, loader);
            return new Upstream(
                    util.getMethod("getActiveReloadProvider", ResourceManager.class),
                    util.getMethod("determineSource", Resource.class),
                    util.getMethod("modifyAdvancement", Identifier.class, Advancement.class, source,
                            HolderLookup.Provider.class),
                    Class.forName(HOLDER_PROVIDER, false, loader).getConstructor(
                            RegistryOps.RegistryInfoLookup.class, HolderLookup.Provider.class));
        } catch (ClassNotFoundException e) {
            // A missing class means the module isn't installed, so the result is absent without
            // any log.
            return ABSENT;
        } catch (NoSuchMethodException e) {
            // The classes exist but a signature differs. Because the result is cached, this
            // warning is logged at most once per racing lookup.
            LOGGER.warn("Fabric API's advancement events won't run on Forge: its advancement module"
                    + " has no {}", e.getMessage());
            return ABSENT;
        }
    }

    private static Object call(Method method, Object... arguments) {
        try {
            return method.invoke(null, arguments);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Fabric API's advancement events can't run", e);
        } catch (InvocationTargetException e) {
            throw rethrown(e);
        }
    }

    private static Object create(Constructor<?> constructor, Object... arguments) {
        try {
            return constructor.newInstance(arguments);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Fabric API's advancement events can't run", e);
        } catch (InvocationTargetException e) {
            throw rethrown(e);
        }
    }

    /**
     * Unwraps the invoked code's own failure. A RuntimeException is returned for the caller to
     * throw, an Error is thrown right here, and anything else is wrapped. Callers write throw
     * rethrown(e) so the compiler sees the path end.
     */
    private static RuntimeException rethrown(InvocationTargetException e) {
        if (e.getCause() instanceof RuntimeException failure) {
            return failure;
        }
        if (e.getCause() instanceof Error error) {
            throw error;
        }
        return new IllegalStateException("Fabric API's advancement events failed", e.getCause());
    }
}

/*
 * Shows in Forge's mod list the config screens Fabric mods offer through Mod Menu's API; Mod Menu
 * itself is replaced, not loaded. register runs once, after the Fabric entrypoints, on the client.
 * For every "modmenu" entrypoint it builds the entrypoint's object and asks it for its screen
 * factory (getModConfigScreenFactory). When the mod's class gives one of its own, Forge's
 * config-screen extension is registered on the mod's Forge container, and opening it calls the
 * factory's create with the mod list as parent. No Mod Menu type is named here: both methods are
 * called by reflection. A mod whose entrypoint throws gets no config button; that is logged and
 * reported.
 */
package io.github.jalberio.fabricated.forge;

import io.github.jalberio.fabricated.core.metadata.ModIds;
import io.github.jalberio.fabricated.core.runtime.EntrypointRunner;
import io.github.jalberio.fabricated.loader.FabricatedState;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Fabric mods' Mod Menu config screens, as Forge config screens of their containers. */
final class ModMenuBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    /** The entrypoint key Mod Menu reads. */
    private static final String KEY = "modmenu";
    /** Mod Menu's API method that gives a mod's own screen factory, with a default giving none. */
    private static final String FACTORY = "getModConfigScreenFactory";
    /** The factory's method that builds the screen from its parent screen. */
    private static final String CREATE = "create";

    private ModMenuBridge() {}

    @SuppressWarnings("unchecked")
    static void register(FabricatedState state) {
        var runtime = state.runtime();
        var declared = runtime.declared(KEY);
        if (declared.isEmpty()) return;
        final MethodHandle containerById;
        try {
            containerById = ForgeModList.containerById();
        } catch (ReflectiveOperationException e) {
            LOGGER.warn("Forge's ModList has no public getModContainerById: Fabric mods' config screens"
                    + " aren't shown in the mod list ({})", e.toString());
            return;
        }
        // The same context class loader as around the other entrypoints.
        var hook = ModDirectoryClassLoader.contextHook(runtime);
        for (var entrypoint : declared) {
            String modId = entrypoint.mod().getMetadata().getId();
            hook.enter(modId);
            try {
                Object api = runtime.instantiate(entrypoint, Object.class);
                Object factory = ownFactory(api);
                if (factory == null) continue;
                Method create = interfaceMethod(factory, CREATE, 1);
                // A mod Forge refused has no container, and no button either.
                var container = (Optional<ModContainer>) containerById.invokeExact(ModIds.toNeoForgeId(modId));
                container.ifPresent(c -> c.registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                        () -> new ConfigScreenHandler.ConfigScreenFactory(
                                (minecraft, parent) -> open(create, factory, parent))));
            } catch (Throwable t) {
                VirtualMachineError fatal = EntrypointRunner.fatalCause(t);
                if (fatal != null) throw fatal;
                var text = modId + ": " + KEY + " entrypoint " + entrypoint.spec().value() + " threw " + t
                        + "; its config screen isn't shown in Forge's mod list";
                LOGGER.error("{}", text, t);
                state.report().line("Config screens", text);
            } finally {
                hook.exit();
            }
        }
    }

    /**
     * The entrypoint's screen factory, or null when its class keeps the API's default, which
     * offers no screen.
     */
    private static Object ownFactory(Object api) throws ReflectiveOperationException {
        if (api.getClass().getMethod(FACTORY).getDeclaringClass().isInterface()) return null;
        return interfaceMethod(api, FACTORY, 0).invoke(api);
    }

    /**
     * The method of that name and arity on an interface the object implements. Called through the
     * interface, since the object's own class may be one outside code can't call into, such as
     * the class of a lambda.
     */
    private static Method interfaceMethod(Object target, String name, int parameters) throws NoSuchMethodException {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> api : type.getInterfaces()) {
                for (Method method : api.getMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == parameters) return method;
                }
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    /** Builds the mod's screen; a factory that gives none leaves the mod list open. */
    private static Screen open(Method create, Object factory, Screen parent) {
        final Object screen;
        try {
            screen = create.invoke(factory, parent);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("A Fabric mod's config screen can't be opened", e);
        } catch (InvocationTargetException e) {
            // Unchecked failures pass on as they are; checked ones are wrapped.
            if (e.getCause() instanceof RuntimeException failure) throw failure;
            if (e.getCause() instanceof Error failure) throw failure;
            throw new IllegalStateException("A Fabric mod's config screen failed", e.getCause());
        }
        return screen != null ? (Screen) screen : parent;
    }
}

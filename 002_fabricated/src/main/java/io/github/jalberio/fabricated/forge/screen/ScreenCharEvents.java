/*
 * charTyped is the body of a wrap around a screen's character-typed call. When the module is
 * loaded it runs the allow, before and after events around the original call; otherwise it calls
 * the original straight through. The Fabric Screen API references live in Upstream, so that class
 * is loaded only when ENABLED is true.
 */
package io.github.jalberio.fabricated.forge.screen;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;

/**
 * Runs Fabric Screen API's character-typed screen hooks around the wrapped
 * character-typed handler on a Forge client, when
 * {@code fabric-screen-api-v1} is loaded.
 */
public final class ScreenCharEvents {

    /**
     * Computed once at class initialization and shared by every call.
     */
    private static final boolean ENABLED =
            FabricLoader.getInstance().isModLoaded("fabric-screen-api-v1");

    private ScreenCharEvents() {
    }

    public static boolean charTyped(Screen screen, CharacterEvent event, Operation<Boolean> charTyped) {
        return ENABLED
                ? Upstream.charTyped(screen, event, charTyped)
                : charTyped.call(screen, event);
    }

    /**
     * Touches Fabric Screen API classes only when the module is loaded.
     */
    private static final class Upstream {

        /**
         * A null screen skips all three events but still runs the wrapped handler; the handler's
         * own result is returned, since the after event is called only for its effect.
         */
        static boolean charTyped(Screen screen, CharacterEvent event, Operation<Boolean> charTyped) {
            if (screen != null) {
                // A denial consumes the input without running the handler
                if (!ScreenKeyboardEvents.allowCharType(screen)
                        .invoker()
                        .allowCharType(screen, event)) {
                    // True reports the character as handled to the caller.
                    return true;
                }
                ScreenKeyboardEvents.beforeCharType(screen)
                        .invoker()
                        .beforeCharType(screen, event);
            }

            // The handler runs between the before and after events, so listeners see the screen on
            // both sides of it.
            boolean value = charTyped.call(screen, event);

            if (screen != null) {
                ScreenKeyboardEvents.afterCharType(screen)
                        .invoker()
                        .afterCharType(screen, event);
            }
            return value;
        }
    }
}

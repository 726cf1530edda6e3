/*
 * Five static entry points, one per screen input handler, each forward either to the wrapped
 * Operation or, when the module is loaded, to the matching method in Upstream. Every Upstream
 * method follows the same order: the allow event, which may end the call by returning true; the
 * before event; the original handler; the after event. A null screen skips every event and runs
 * only the handler. Keeping the Fabric Screen API calls inside Upstream means those classes are
 * resolved only when ENABLED is true.
 */
package io.github.jalberio.fabricated.forge.screen;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Runs Fabric Screen API's keyboard and mouse hooks around the wrapped screen
 * input handlers on a Forge client, when {@code fabric-screen-api-v1} is
 * loaded.
 *
 * <p>A denial by an allow event consumes the input without running the
 * handler. For mouse input, the after event's result is combined with the
 * handler's.</p>
 */
public final class ScreenInputEvents {

    /**
     * Read once when the class initializes; every entry point branches on this same value.
     */
    private static final boolean ENABLED =
            FabricLoader.getInstance().isModLoaded("fabric-screen-api-v1");

    private ScreenInputEvents() {
    }

    public static boolean keyPressed(Screen screen, KeyEvent event, Operation<Boolean> keyPressed) {
        return ENABLED
                ? Upstream.keyPressed(screen, event, keyPressed)
                : keyPressed.call(screen, event);
    }

    public static boolean keyReleased(Screen screen, KeyEvent event, Operation<Boolean> keyReleased) {
        return ENABLED
                ? Upstream.keyReleased(screen, event, keyReleased)
                : keyReleased.call(screen, event);
    }

    /**
     * doubleClick reaches only the wrapped handler; the Fabric allow, before and after events
     * receive just the screen and the event.
     */
    public static boolean mouseClicked(
            Screen screen, MouseButtonEvent event, boolean doubleClick, Operation<Boolean> mouseClicked) {
        return ENABLED
                ? Upstream.mouseClicked(screen, event, doubleClick, mouseClicked)
                : mouseClicked.call(screen, event, doubleClick);
    }

    public static boolean mouseReleased(Screen screen, MouseButtonEvent event, Operation<Boolean> mouseReleased) {
        return ENABLED
                ? Upstream.mouseReleased(screen, event, mouseReleased)
                : mouseReleased.call(screen, event);
    }

    /**
     * dragX and dragY are passed unchanged to every stage, Fabric events included.
     */
    public static boolean mouseDragged(
            Screen screen,
            MouseButtonEvent event,
            double dragX,
            double dragY,
            Operation<Boolean> mouseDragged) {
        return ENABLED
                ? Upstream.mouseDragged(screen, event, dragX, dragY, mouseDragged)
                : mouseDragged.call(screen, event, dragX, dragY);
    }

    /**
     * Touches Fabric Screen API classes only when the module is loaded.
     */
    private static final class Upstream {

        /**
         * Key handlers return the wrapped handler's result unchanged, because the after event is
         * called only for its effect.
         */
        static boolean keyPressed(Screen screen, KeyEvent event, Operation<Boolean> keyPressed) {
            if (screen != null) {
                if (!ScreenKeyboardEvents.allowKeyPress(screen)
                        .invoker()
                        .allowKeyPress(screen, event)) {
                    // Returning true reports the key as handled, so the screen's own handler never
                    // sees it and no before or after event fires.
                    return true;
                }
                ScreenKeyboardEvents.beforeKeyPress(screen)
                        .invoker()
                        .beforeKeyPress(screen, event);
            }

            boolean value = keyPressed.call(screen, event);

            if (screen != null) {
                ScreenKeyboardEvents.afterKeyPress(screen)
                        .invoker()
                        .afterKeyPress(screen, event);
            }
            return value;
        }

        /**
         * Follows keyPressed with the release events; a denial also returns true without calling
         * the handler.
         */
        static boolean keyReleased(Screen screen, KeyEvent event, Operation<Boolean> keyReleased) {
            if (screen != null) {
                if (!ScreenKeyboardEvents.allowKeyRelease(screen)
                        .invoker()
                        .allowKeyRelease(screen, event)) {
                    return true;
                }
                ScreenKeyboardEvents.beforeKeyRelease(screen)
                        .invoker()
                        .beforeKeyRelease(screen, event);
            }

            boolean value = keyReleased.call(screen, event);

            if (screen != null) {
                ScreenKeyboardEvents.afterKeyRelease(screen)
                        .invoker()
                        .afterKeyRelease(screen, event);
            }
            return value;
        }

        static boolean mouseClicked(
                Screen screen, MouseButtonEvent event, boolean doubleClick, Operation<Boolean> mouseClicked) {
            if (screen != null) {
                if (!ScreenMouseEvents.allowMouseClick(screen)
                        .invoker()
                        .allowMouseClick(screen, event)) {
                    return true;
                }
                ScreenMouseEvents.beforeMouseClick(screen)
                        .invoker()
                        .beforeMouseClick(screen, event);
            }
            // The handler's result is passed to the after event, so listeners learn whether the
            // screen consumed the click.
            boolean value = mouseClicked.call(screen, event, doubleClick);

            if (screen != null) {
                // The OR lets listeners turn false into true but never true into false: handler
                // true stays true whatever they return, and handler false with a listener
                // returning true gives true.
                value |= ScreenMouseEvents.afterMouseClick(screen)
                        .invoker()
                        .afterMouseClick(screen, event, value);
            }
            return value;
        }

        /**
         * Uses the same allow, before, handler, after order as mouseClicked, and the same rule for
         * combining the after event with the handler's result.
         */
        static boolean mouseReleased(Screen screen, MouseButtonEvent event, Operation<Boolean> mouseReleased) {
            if (screen != null) {
                if (!ScreenMouseEvents.allowMouseRelease(screen)
                        .invoker()
                        .allowMouseRelease(screen, event)) {
                    return true;
                }
                ScreenMouseEvents.beforeMouseRelease(screen)
                        .invoker()
                        .beforeMouseRelease(screen, event);
            }
            boolean value = mouseReleased.call(screen, event);

            if (screen != null) {
                // As with clicks, handler false and after event true give true, while handler true
                // can't be reversed.
                value |= ScreenMouseEvents.afterMouseRelease(screen)
                        .invoker()
                        .afterMouseRelease(screen, event, value);
            }
            return value;
        }

        /**
         * Unlike the key handlers, a drag's final result can come from the after event as well as
         * from the handler.
         */
        static boolean mouseDragged(
                Screen screen,
                MouseButtonEvent event,
                double dragX,
                double dragY,
                Operation<Boolean> mouseDragged) {
            if (screen != null) {
                if (!ScreenMouseEvents.allowMouseDrag(screen)
                        .invoker()
                        .allowMouseDrag(screen, event, dragX, dragY)) {
                    return true;
                }
                ScreenMouseEvents.beforeMouseDrag(screen)
                        .invoker()
                        .beforeMouseDrag(screen, event, dragX, dragY);
            }
            boolean value = mouseDragged.call(screen, event, dragX, dragY);

            if (screen != null) {
                // The after event sees the handler's result and the same drag deltas; for example,
                // handler false and listener true return true.
                value |= ScreenMouseEvents.afterMouseDrag(screen)
                        .invoker()
                        .afterMouseDrag(screen, event, dragX, dragY, value);
            }
            return value;
        }
    }
}

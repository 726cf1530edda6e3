/*
 * Stand-in for the Fabric API's ScreenKeyboardEvents: keyboard input to one screen. For a key
 * press, a key release and a typed character, the allow event lets the input through only when
 * every listener answers true (the first false consumes it, and the rest are not asked); the before
 * and after events call every listener, around the screen's own handling.
 */
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.impl.client.screen.ScreenEventsImpl;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/**
 * Nine events per screen, three each for a key press, a key release and a typed character, all
 * built the same way: each method passes ScreenEventsImpl the screen, the listener interface as
 * the key, and a supplier that makes an array-backed event. The allow invokers return at the first
 * false, so with no listeners they answer true and let the input through. The before and after
 * invokers return nothing and call the listeners in array order.
 */
public final class ScreenKeyboardEvents {

    private ScreenKeyboardEvents() {
    }

    public static Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return ScreenEventsImpl.event(screen, AllowKeyPress.class, () -> EventFactory.createArrayBacked(AllowKeyPress.class,
                listeners -> (current, event) -> {
                    for (AllowKeyPress listener : listeners) {
                        if (!listener.allowKeyPress(current, event)) {
                            return false;
                        }
                    }
                    return true;
                }));
    }

    public static Event<BeforeKeyPress> beforeKeyPress(Screen screen) {
        return ScreenEventsImpl.event(screen, BeforeKeyPress.class, () -> EventFactory.createArrayBacked(BeforeKeyPress.class,
                listeners -> (current, event) -> {
                    for (BeforeKeyPress listener : listeners) {
                        listener.beforeKeyPress(current, event);
                    }
                }));
    }

    public static Event<AfterKeyPress> afterKeyPress(Screen screen) {
        return ScreenEventsImpl.event(screen, AfterKeyPress.class, () -> EventFactory.createArrayBacked(AfterKeyPress.class,
                listeners -> (current, event) -> {
                    for (AfterKeyPress listener : listeners) {
                        listener.afterKeyPress(current, event);
                    }
                }));
    }

    public static Event<AllowKeyRelease> allowKeyRelease(Screen screen) {
        return ScreenEventsImpl.event(screen, AllowKeyRelease.class, () -> EventFactory.createArrayBacked(AllowKeyRelease.class,
                listeners -> (current, event) -> {
                    for (AllowKeyRelease listener : listeners) {
                        if (!listener.allowKeyRelease(current, event)) {
                            return false;
                        }
                    }
                    return true;
                }));
    }

    public static Event<BeforeKeyRelease> beforeKeyRelease(Screen screen) {
        return ScreenEventsImpl.event(screen, BeforeKeyRelease.class, () -> EventFactory.createArrayBacked(BeforeKeyRelease.class,
                listeners -> (current, event) -> {
                    for (BeforeKeyRelease listener : listeners) {
                        listener.beforeKeyRelease(current, event);
                    }
                }));
    }

    public static Event<AfterKeyRelease> afterKeyRelease(Screen screen) {
        return ScreenEventsImpl.event(screen, AfterKeyRelease.class, () -> EventFactory.createArrayBacked(AfterKeyRelease.class,
                listeners -> (current, event) -> {
                    for (AfterKeyRelease listener : listeners) {
                        listener.afterKeyRelease(current, event);
                    }
                }));
    }

    public static Event<AllowCharType> allowCharType(Screen screen) {
        return ScreenEventsImpl.event(screen, AllowCharType.class, () -> EventFactory.createArrayBacked(AllowCharType.class,
                listeners -> (current, event) -> {
                    for (AllowCharType listener : listeners) {
                        if (!listener.allowCharType(current, event)) {
                            return false;
                        }
                    }
                    return true;
                }));
    }

    public static Event<BeforeCharType> beforeCharType(Screen screen) {
        return ScreenEventsImpl.event(screen, BeforeCharType.class, () -> EventFactory.createArrayBacked(BeforeCharType.class,
                listeners -> (current, event) -> {
                    for (BeforeCharType listener : listeners) {
                        listener.beforeCharType(current, event);
                    }
                }));
    }

    public static Event<AfterCharType> afterCharType(Screen screen) {
        return ScreenEventsImpl.event(screen, AfterCharType.class, () -> EventFactory.createArrayBacked(AfterCharType.class,
                listeners -> (current, event) -> {
                    for (AfterCharType listener : listeners) {
                        listener.afterCharType(current, event);
                    }
                }));
    }

    @FunctionalInterface
    public interface AllowKeyPress {

        boolean allowKeyPress(Screen screen, KeyEvent event);
    }

    @FunctionalInterface
    public interface BeforeKeyPress {

        void beforeKeyPress(Screen screen, KeyEvent event);
    }

    @FunctionalInterface
    public interface AfterKeyPress {

        void afterKeyPress(Screen screen, KeyEvent event);
    }

    @FunctionalInterface
    public interface AllowKeyRelease {

        boolean allowKeyRelease(Screen screen, KeyEvent event);
    }

    @FunctionalInterface
    public interface BeforeKeyRelease {

        void beforeKeyRelease(Screen screen, KeyEvent event);
    }

    @FunctionalInterface
    public interface AfterKeyRelease {

        void afterKeyRelease(Screen screen, KeyEvent event);
    }

    @FunctionalInterface
    public interface AllowCharType {

        boolean allowCharType(Screen screen, CharacterEvent event);
    }

    @FunctionalInterface
    public interface BeforeCharType {

        void beforeCharType(Screen screen, CharacterEvent event);
    }

    @FunctionalInterface
    public interface AfterCharType {

        void afterCharType(Screen screen, CharacterEvent event);
    }
}

/*
 * The open screen's input through the game's keyboard and mouse handlers, with the mod's mixins
 * applied and the Fabric Screen API loaded: Fabric's allow, before and after events run around the
 * screen's own key, character and mouse handlers (ScreenInputEvents, ScreenCharEvents), and an
 * allow listener's refusal keeps the input from the screen.
 */
package io.github.jalberio.fabricated.forge.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.jalberio.fabricated.forge.MixinGame;
import io.github.jalberio.fabricated.loader.PublishedLaunch;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.junit.jupiter.api.Test;

class ScreenInputHooksTest {

    @Test
    void fabricScreenEventsRunAroundTheScreensInputHandlers() throws Exception {
        MixinGame.run(Input.class);
    }

    static final class Input implements Callable<Void> {
        /**
         * Shared by the screen's handlers and the Fabric listeners, so one list records the order
         * in which they all run.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public Void call() throws Exception {
            try (var launch = PublishedLaunch.publish(MixinGame.logs(), Set.of(), "fabric-screen-api-v1")) {
                Screen screen = new Screen() {
                    @Override
                    public boolean keyPressed(KeyEvent event) {
                        // ArrayList.add returns true, so each of these handlers both records its
                        // call and reports the input as handled.
                        return calls.add("keyPressed");
                    }

                    @Override
                    public boolean keyReleased(KeyEvent event) {
                        return calls.add("keyReleased");
                    }

                    @Override
                    public boolean charTyped(CharacterEvent event) {
                        return calls.add("charTyped");
                    }

                    @Override
                    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
                        calls.add("mouseClicked");
                        // Reports the click as unhandled, so the after-click listener receives
                        // false for consumed.
                        return false;
                    }

                    @Override
                    public boolean mouseReleased(MouseButtonEvent event) {
                        return calls.add("mouseReleased");
                    }

                    @Override
                    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
                        return calls.add("mouseDragged " + dragX + "," + dragY);
                    }
                };
                // The handlers route input to the game's open screen; the finally block clears it
                // so later tests start with none.
                Minecraft.getInstance().screen = screen;
                ScreenKeyboardEvents.beforeKeyPress(screen).register((s, e) -> calls.add("beforeKeyPress"));
                ScreenKeyboardEvents.afterKeyPress(screen).register((s, e) -> calls.add("afterKeyPress"));
                // The listener records its call and then returns false, refusing the release;
                // keyReleased therefore never appears in the expected list.
                ScreenKeyboardEvents.allowKeyRelease(screen).register((s, e) -> !calls.add("allowKeyRelease"));
                ScreenKeyboardEvents.beforeCharType(screen).register((s, e) -> calls.add("beforeCharType"));
                ScreenMouseEvents.afterMouseClick(screen).register((s, e, consumed) -> calls.add("afterMouseClick " + consumed));
                ScreenMouseEvents.beforeMouseRelease(screen).register((s, e) -> calls.add("beforeMouseRelease"));
                ScreenMouseEvents.beforeMouseDrag(screen).register((s, e, x, y) -> calls.add("beforeMouseDrag " + x + "," + y));

                var keyboard = new KeyboardHandler(Minecraft.getInstance());
                var mouse = new MouseHandler(Minecraft.getInstance());
                var button = new MouseButtonEvent();
                // The second argument picks the action: 1 presses and 0 releases, as the expected
                // order of press and release events shows.
                keyboard.keyPress(0, 1, new KeyEvent());
                keyboard.keyPress(0, 0, new KeyEvent());
                keyboard.charTyped(0, new CharacterEvent());
                // A press then a release of the same button; no before-click listener is
                // registered, so the click is followed only by its after event.
                mouse.onButton(0, button, 1);
                mouse.onButton(0, button, 0);
                // Drag deltas 2 and 3 reach both the before-drag listener and the screen, printed
                // as the doubles 2.0 and 3.0.
                mouse.onDrag(0, button, 2, 3);

                // No after-release, after-char or after-drag listener is registered, so those
                // steps end at the screen's own handler.
                assertEquals(List.of("beforeKeyPress", "keyPressed", "afterKeyPress", "allowKeyRelease",
                        "beforeCharType", "charTyped", "mouseClicked", "afterMouseClick false",
                        "beforeMouseRelease", "mouseReleased", "beforeMouseDrag 2.0,3.0", "mouseDragged 2.0,3.0"), calls);
            } finally {
                Minecraft.getInstance().screen = null;
            }
            return null;
        }
    }
}

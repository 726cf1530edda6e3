/*
 * Stand-in for Minecraft's KeyboardHandler: hands the window's key events and typed characters to
 * the open screen, when one is open.
 */
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key event of the window: action 0 is a release, 1 a press and 2 a held key repeating. */
    public void keyPress(long window, int action, KeyEvent event) {
        Screen screen = minecraft.screen;
        if (screen != null) {
            if (action == 0) {
                screen.keyReleased(event);
            } else {
                screen.keyPressed(event);
            }
        }
    }

    public void charTyped(long window, CharacterEvent event) {
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.charTyped(event);
        }
    }
}

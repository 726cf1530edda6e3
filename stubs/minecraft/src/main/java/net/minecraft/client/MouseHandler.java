/*
 * Stand-in for Minecraft's MouseHandler: hands the window's mouse button presses, releases and
 * drags to the open screen, when one is open. A press within 250 ms of the one before is a double
 * click.
 */
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public class MouseHandler {
    private final Minecraft minecraft;
    private long lastClickTime;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A button event of the window: action 1 is a press, 0 a release. */
    public void onButton(long window, MouseButtonEvent event, int action) {
        Screen screen = minecraft.screen;
        if (screen == null) {
            return;
        }
        if (action == 1) {
            long now = System.currentTimeMillis();
            boolean doubleClick = now - lastClickTime < 250;
            lastClickTime = now;
            screen.mouseClicked(event, doubleClick);
        } else {
            screen.mouseReleased(event);
        }
    }

    /** The pointer moved by (dragX, dragY) with the event's button held. */
    public void onDrag(long window, MouseButtonEvent event, double dragX, double dragY) {
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.mouseDragged(event, dragX, dragY);
        }
    }
}

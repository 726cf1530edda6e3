/*
 * Stand-in for the Fabric API's ScreenEvents: events of one screen's frame, here the ones around
 * its drawing. Each screen has its own events; every listener of a screen's event is called with
 * the screen, the graphics, the mouse position and the partial tick.
 */
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.impl.client.screen.ScreenEventsImpl;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {

    private ScreenEvents() {
    }

    /** Before the screen draws. */
    public static Event<BeforeExtract> beforeExtract(Screen screen) {
        return ScreenEventsImpl.event(screen, BeforeExtract.class, () -> EventFactory.createArrayBacked(BeforeExtract.class,
                listeners -> (current, graphics, mouseX, mouseY, tickDelta) -> {
                    for (BeforeExtract listener : listeners) {
                        listener.beforeExtract(current, graphics, mouseX, mouseY, tickDelta);
                    }
                }));
    }

    /** After the screen drew. */
    public static Event<AfterExtract> afterExtract(Screen screen) {
        return ScreenEventsImpl.event(screen, AfterExtract.class, () -> EventFactory.createArrayBacked(AfterExtract.class,
                listeners -> (current, graphics, mouseX, mouseY, tickDelta) -> {
                    for (AfterExtract listener : listeners) {
                        listener.afterExtract(current, graphics, mouseX, mouseY, tickDelta);
                    }
                }));
    }

    @FunctionalInterface
    public interface BeforeExtract {

        void beforeExtract(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterExtract {

        void afterExtract(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float tickDelta);
    }
}

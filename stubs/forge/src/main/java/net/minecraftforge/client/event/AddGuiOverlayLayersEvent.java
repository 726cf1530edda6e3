/*
 * Stand-in for Forge's AddGuiOverlayLayersEvent: posted once the client has built the HUD's layer
 * tree, so mods can add, find and replace layers before it is drawn.
 */
package net.minecraftforge.client.event;

import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class AddGuiOverlayLayersEvent {

    public static final EventBus<AddGuiOverlayLayersEvent> BUS = EventBus.create(AddGuiOverlayLayersEvent.class);

    private final ForgeLayeredDraw layeredDraw;

    public AddGuiOverlayLayersEvent(ForgeLayeredDraw layeredDraw) {
        this.layeredDraw = layeredDraw;
    }

    /** The root of the HUD's layer tree. */
    public ForgeLayeredDraw getLayeredDraw() {
        return layeredDraw;
    }
}

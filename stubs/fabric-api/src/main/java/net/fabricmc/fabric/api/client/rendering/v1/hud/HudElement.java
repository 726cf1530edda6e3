/*
 * Stand-in for the Fabric API's HudElement: one element of the in-game HUD, drawn each frame with
 * the frame's graphics and timing.
 */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface HudElement {

    void render(GuiGraphics graphics, DeltaTracker deltaTracker);
}

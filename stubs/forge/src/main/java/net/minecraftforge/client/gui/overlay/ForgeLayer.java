/*
 * Stand-in for Forge's ForgeLayer: one layer of the in-game HUD, drawn each frame with the frame's
 * graphics and timing.
 */
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface ForgeLayer {

    void render(GuiGraphics graphics, DeltaTracker deltaTracker);
}

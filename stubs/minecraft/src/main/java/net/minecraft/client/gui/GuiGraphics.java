/*
 * Stand-in for Minecraft's GuiGraphics: what screens and HUD layers draw with; passed along, never
 * read.
 */
package net.minecraft.client.gui;

public class GuiGraphics {
}

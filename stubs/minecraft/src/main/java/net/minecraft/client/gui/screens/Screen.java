/*
 * Stand-in for Minecraft's Screen: a client screen; passed along to screen events, never read.
 */
package net.minecraft.client.gui.screens;

public abstract class Screen {
}

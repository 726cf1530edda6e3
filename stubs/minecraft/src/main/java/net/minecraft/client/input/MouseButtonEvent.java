/*
 * Stand-in for Minecraft's MouseButtonEvent: a mouse button press or release handed to a screen; passed along, never read.
 */
package net.minecraft.client.input;

public final class MouseButtonEvent {
}

/*
 * Stand-in for Minecraft's KeyEvent: a key press or release handed to a screen; passed along, never read.
 */
package net.minecraft.client.input;

public final class KeyEvent {
}

/*
 * Stand-in for Minecraft's CharacterEvent: a typed character handed to a screen; passed along, never read.
 */
package net.minecraft.client.input;

public final class CharacterEvent {
}

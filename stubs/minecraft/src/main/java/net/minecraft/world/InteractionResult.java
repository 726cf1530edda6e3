/*
 * Stand-in for Minecraft's InteractionResult: how an interaction went; PASS lets the next handler
 * act.
 */
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    FAIL,
    PASS
}

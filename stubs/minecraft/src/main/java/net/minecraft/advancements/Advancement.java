/*
 * Stand-in for Minecraft's Advancement: only tested with instanceof and named as a class literal.
 */
package net.minecraft.advancements;

public final class Advancement {
}

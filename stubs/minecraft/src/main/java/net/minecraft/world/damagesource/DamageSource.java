/*
 * Stand-in for Minecraft's DamageSource: what dealt some damage; passed along, never read.
 */
package net.minecraft.world.damagesource;

public class DamageSource {
}

/*
 * Stand-in for Minecraft's PoiType: a kind of point of interest; named only as a type.
 */
package net.minecraft.world.entity.ai.village.poi;

public class PoiType {
}

/*
 * Stand-in for Minecraft's PoiTypes: a mixin target whose injected method is named only by string,
 * so the stand-in is empty.
 */
package net.minecraft.world.entity.ai.village.poi;

public class PoiTypes {
    private PoiTypes() {
    }
}

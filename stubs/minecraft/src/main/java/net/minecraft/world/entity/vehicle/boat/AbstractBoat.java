/*
 * Stand-in for Minecraft's AbstractBoat: named only as a parameter type of FluidType.supportsBoating.
 */
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class AbstractBoat extends Entity {
    protected AbstractBoat(Level level) {
        super(level);
    }
}

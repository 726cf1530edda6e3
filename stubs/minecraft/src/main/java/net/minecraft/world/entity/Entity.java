/*
 * Stand-in for Minecraft's Entity: something in a level with a position and a motion.
 */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final Level level;
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public net.minecraft.core.BlockPos blockPosition() {
        return new net.minecraft.core.BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    /** How much the entity falls each tick; none for an entity that does not fall. */
    public double getGravity() {
        return 0.0;
    }

    public boolean isSpectator() {
        return false;
    }

    /** The stand-in tracks no fluid contact. */
    public boolean isInWater() {
        return false;
    }

    public boolean isInLava() {
        return false;
    }
}

/*
 * Stand-in for Minecraft's LivingEntity: an entity with health that can die and sleep in a bed.
 */
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 1.0F;
    private BlockPos sleepingPos;

    protected LivingEntity(Level level) {
        super(level);
    }

    public void setHealth(float health) {
        this.health = health;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    /** The bed the entity sleeps in, empty while it is awake. */
    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    public void setSleepingPos(BlockPos pos) {
        this.sleepingPos = pos;
    }

    public void clearSleepingPos() {
        this.sleepingPos = null;
    }
}

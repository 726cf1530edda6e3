/*
 * Stand-in for Minecraft's Player: a living entity with experience levels and a reach for blocks.
 */
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private static final double BLOCK_INTERACTION_RANGE = 4.5;

    public int experienceLevel;

    protected Player(Level level) {
        super(level);
    }

    /**
     * Whether the block's centre lies within the player's reach plus {@code buffer}, measured from
     * the player's position.
     */
    public boolean isWithinBlockInteractionRange(BlockPos pos, double buffer) {
        double range = BLOCK_INTERACTION_RANGE + buffer;
        double dx = pos.getX() + 0.5 - getX();
        double dy = pos.getY() + 0.5 - getY();
        double dz = pos.getZ() + 0.5 - getZ();
        return dx * dx + dy * dy + dz * dz < range * range;
    }
}

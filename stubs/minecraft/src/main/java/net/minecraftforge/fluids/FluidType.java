/*
 * Stand-in for Forge's FluidType: what a fluid is like to entities and items in it. It lives in the
 * Minecraft stand-in because Forge's patched Fluid returns it from getFluidType. The stand-in's
 * plain type has no sounds, and items in it drift up slowly.
 */
package net.minecraftforge.fluids;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraftforge.common.SoundAction;

public class FluidType {
    private static final double ITEM_RISE = 5.0E-4;

    private final Properties properties;

    public FluidType(Properties properties) {
        this.properties = properties;
    }

    /** The sound made for the action, or null for none. */
    public SoundEvent getSound(SoundAction action) {
        return null;
    }

    /** Moves an item entity that is in this fluid. */
    public void setItemMovement(ItemEntity entity) {
        entity.setDeltaMovement(entity.getDeltaMovement().add(0, ITEM_RISE, 0));
    }

    public static final class Properties {
        private PathType pathType;
        private PathType adjacentPathType;

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        /** How pathfinding treats the fluid's blocks; null to treat them like any block. */
        public Properties pathType(PathType pathType) {
            this.pathType = pathType;
            return this;
        }

        /** How pathfinding treats blocks next to the fluid; null to treat them like any block. */
        public Properties adjacentPathType(PathType adjacentPathType) {
            this.adjacentPathType = adjacentPathType;
            return this;
        }
    }
}

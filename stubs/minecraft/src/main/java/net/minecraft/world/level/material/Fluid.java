/*
 * Stand-in for Minecraft's Fluid, in Forge's shape (getFluidType added): a kind of fluid with one
 * default state. Forge answers getFluidType for vanilla fluids from a lookup the stand-in does not
 * have; every fluid that does not override it gets one shared plain type.
 */
package net.minecraft.world.level.material;

import java.util.Optional;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fluids.FluidType;

public abstract class Fluid {
    private static final FluidType VANILLA_TYPE = new FluidType(FluidType.Properties.create());

    private final FluidState defaultFluidState = new FluidState(this);

    public final FluidState defaultFluidState() {
        return defaultFluidState;
    }

    public abstract boolean isSource(FluidState state);

    /** The sound of picking the fluid up with a bucket; none by default. */
    public Optional<SoundEvent> getPickupSound() {
        return Optional.empty();
    }

    /** The block the fluid stands as when placed; air by default. */
    protected BlockState createLegacyBlock(FluidState state) {
        return Blocks.AIR.defaultBlockState();
    }

    public FluidType getFluidType() {
        return VANILLA_TYPE;
    }
}

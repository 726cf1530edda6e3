/*
 * Stand-in for Minecraft's FluidState: the fluid in one place; the stand-in has one state a fluid.
 * Tags are read from the fluid's holder in the fluid registry.
 */
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid owner;

    FluidState(Fluid owner) {
        this.owner = owner;
    }

    public Fluid getType() {
        return owner;
    }

    public boolean isEmpty() {
        return owner == Fluids.EMPTY;
    }

    public boolean isSource() {
        return owner.isSource(this);
    }

    public BlockState createLegacyBlock() {
        return owner.createLegacyBlock(this);
    }

    public boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.wrapAsHolder(owner).is(tag);
    }
}

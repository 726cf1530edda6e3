/*
 * Stand-in for Forge's FluidStack: an amount of a fluid in millibuckets, with an optional tag of
 * extra data (a stack made from another keeps the other's tag). A stack of the empty fluid or of
 * no amount is empty; EMPTY is the shared empty stack.
 */
package net.minecraftforge.fluids;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class FluidStack {

    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

    private final Fluid fluid;
    private final int amount;
    private final CompoundTag tag;

    public FluidStack(Fluid fluid, int amount) {
        this(fluid, amount, null);
    }

    public FluidStack(Fluid fluid, int amount, CompoundTag tag) {
        this.fluid = fluid;
        this.amount = amount;
        this.tag = tag;
    }

    /** The same fluid and tag in another amount. */
    public FluidStack(FluidStack stack, int amount) {
        this(stack.getFluid(), amount, stack.tag);
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY || amount <= 0;
    }

    /** The fluid; the empty fluid for an empty stack. */
    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    /** The extra data, or null when the stack has none. */
    public CompoundTag getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return getAmount() + " mB of " + getFluid();
    }
}

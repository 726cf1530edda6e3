/*
 * Stand-in for Forge's IFluidHandler: fluid tanks seen from outside, amounts in millibuckets.
 * fill answers how much went in, drain what came out; with FluidAction.SIMULATE nothing changes.
 */
package net.minecraftforge.fluids.capability;

import net.minecraftforge.fluids.FluidStack;

public interface IFluidHandler {

    enum FluidAction {
        EXECUTE,
        SIMULATE;

        public boolean execute() {
            return this == EXECUTE;
        }

        public boolean simulate() {
            return this == SIMULATE;
        }
    }

    int getTanks();

    /** The fluid in the tank, not to be changed by the caller. */
    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    boolean isFluidValid(int tank, FluidStack stack);

    /** How much of the resource went in. */
    int fill(FluidStack resource, FluidAction action);

    /** What came out: at most the resource's amount of that fluid, or the empty stack. */
    FluidStack drain(FluidStack resource, FluidAction action);

    /** What came out: at most {@code maxDrain} of whatever fluid the handler gives first. */
    FluidStack drain(int maxDrain, FluidAction action);
}

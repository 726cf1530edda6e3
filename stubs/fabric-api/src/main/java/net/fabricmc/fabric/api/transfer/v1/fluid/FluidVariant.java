/*
 * Stand-in for the Fabric API's FluidVariant: a fluid with the component changes that set it
 * apart, without an amount. Two variants are equal when their fluids are the same and their
 * components are equal. The blank variant is the empty fluid.
 */
package net.fabricmc.fabric.api.transfer.v1.fluid;

import net.fabricmc.fabric.api.transfer.v1.storage.TransferVariant;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidVariant implements TransferVariant<Fluid> {

    private static final FluidVariant BLANK = new FluidVariant(Fluids.EMPTY, DataComponentPatch.EMPTY);

    private final Fluid fluid;
    private final DataComponentPatch components;

    private FluidVariant(Fluid fluid, DataComponentPatch components) {
        this.fluid = fluid;
        this.components = components;
    }

    public static FluidVariant blank() {
        return BLANK;
    }

    public static FluidVariant of(Fluid fluid) {
        return of(fluid, DataComponentPatch.EMPTY);
    }

    public static FluidVariant of(Fluid fluid, DataComponentPatch components) {
        return fluid == Fluids.EMPTY ? BLANK : new FluidVariant(fluid, components);
    }

    @Override
    public boolean isBlank() {
        return fluid == Fluids.EMPTY;
    }

    @Override
    public Fluid getObject() {
        return fluid;
    }

    public Fluid getFluid() {
        return fluid;
    }

    @Override
    public DataComponentPatch getComponents() {
        return components;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FluidVariant variant && variant.fluid == fluid
                && (variant.components == components || variant.components.entrySet().equals(components.entrySet()));
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(fluid) + components.entrySet().hashCode();
    }

    @Override
    public String toString() {
        return "FluidVariant[" + fluid + (components.isEmpty() ? "" : ", " + components.entrySet()) + "]";
    }
}

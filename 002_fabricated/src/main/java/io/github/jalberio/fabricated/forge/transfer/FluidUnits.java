/*
 * Converts fluid amounts and stacks between Forge and Fabric. Amounts are 81 droplets to the
 * millibucket and always round down to whole millibuckets. A Forge fluid becomes a Fabric variant
 * with flowing fluids mapped to their sources. The crosses checks decide which stacks and variants
 * can be converted without dropping attached data.
 */
package io.github.jalberio.fabricated.forge.transfer;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;

/**
 * Conversion between Forge's millibuckets and Fabric's droplets, 81 droplets to the millibucket.
 */
final class FluidUnits {
	static final long DROPLETS = 81L;

	private FluidUnits() {}

	/**
	 * The whole millibuckets in an amount of droplets, capped at {@link Integer#MAX_VALUE}.
	 */
	static int millibuckets(long droplets) {
		// For example, 200 droplets is 2 mB, and the 38 left over are dropped. Amounts past the
		// int range are capped.
		return (int) Math.min(droplets / FluidUnits.DROPLETS, Integer.MAX_VALUE);
	}

	/**
	 * The Fabric variant of a Forge stack, with a flowing fluid mapped to its source.
	 */
	static FluidVariant variant(FluidStack stack) {
		if (stack.isEmpty()) return FluidVariant.blank();
		Fluid fluid = stack.getFluid();
		// A flowing fluid becomes its source fluid, so a Fabric storage is always asked for the
		// source variant.
		if (fluid instanceof FlowingFluid flowing && !fluid.isSource(fluid.defaultFluidState())) fluid = flowing.getSource();
		return FluidVariant.of(fluid);
	}

	static FluidStack stack(FluidVariant variant, int millibuckets) {
		// A blank variant, or an amount of zero or less, gives the empty stack rather than a stack
		// holding nothing.
		return variant.isBlank() || millibuckets <= 0 ? FluidStack.EMPTY : new FluidStack(variant.getFluid(), millibuckets);
	}

	/**
	 * Whether a Forge stack can cross to Fabric: only stacks without a tag do.
	 */
	static boolean crosses(FluidStack stack) {
		// A stack whose tag is present but empty also crosses, since nothing would be lost.
		return stack.getTag() == null || stack.getTag().isEmpty();
	}

	/**
	 * Whether a Fabric variant can cross to Forge: only variants without components do.
	 */
	static boolean crosses(FluidVariant variant) {
		return !variant.hasComponents();
	}
}

/*
 * Stand-in for Forge's IFluidHandlerItem: the fluid handler of an item stack, whose container can
 * become another item as it fills or drains (a bucket turning into a water bucket).
 */
package net.minecraftforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {

    /** The container as it is after the handler's executed fills and drains. */
    ItemStack getContainer();
}

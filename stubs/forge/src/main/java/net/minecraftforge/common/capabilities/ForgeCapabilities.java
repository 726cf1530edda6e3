/*
 * Stand-in for Forge's ForgeCapabilities: the capabilities Forge itself declares, the item handler
 * of a block entity or item, and the fluid handlers of a block entity and of an item.
 */
package net.minecraftforge.common.capabilities;

import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.items.IItemHandler;

public final class ForgeCapabilities {

    public static final Capability<IItemHandler> ITEM_HANDLER = new Capability<>("IItemHandler");
    public static final Capability<IFluidHandler> FLUID_HANDLER = new Capability<>("IFluidHandler");
    public static final Capability<IFluidHandlerItem> FLUID_HANDLER_ITEM = new Capability<>("IFluidHandlerItem");

    private ForgeCapabilities() {
    }
}

/*
 * Stand-in for Forge's EmptyHandler: the item handler of an inventory with no slots; it takes and
 * gives nothing.
 */
package net.minecraftforge.items.wrapper;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/**
 * A slotless inventory: inserting hands back the whole stack, and reading or extracting gives the
 * empty stack.
 */
public class EmptyHandler implements IItemHandler {

    public static final IItemHandler INSTANCE = new EmptyHandler();

    protected EmptyHandler() {
    }

    @Override
    public int getSlots() {
        return 0;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        return stack;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return ItemStack.EMPTY;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 0;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return false;
    }
}

/*
 * Stand-in for Forge's IItemHandler: an inventory seen as numbered slots. insertItem answers the
 * part of the stack that did not fit and extractItem what came out; with simulate true nothing
 * changes. The caller's stack is never changed.
 */
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {

    int getSlots();

    /** The stack in the slot, not to be changed by the caller. */
    ItemStack getStackInSlot(int slot);

    /** The remainder: the empty stack when everything fit. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** What was taken, at most {@code amount}; the empty stack when nothing was. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}

/*
 * Stand-in for the Fabric API's ItemVariant: an item with the component changes a stack of it
 * makes, without a count. Two variants are equal when their items are the same and their
 * components are equal. The blank variant is air.
 */
package net.fabricmc.fabric.api.transfer.v1.item;

import net.fabricmc.fabric.api.transfer.v1.storage.TransferVariant;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ItemVariant implements TransferVariant<Item> {

    private static final ItemVariant BLANK = new ItemVariant(Items.AIR, DataComponentPatch.EMPTY);

    private final Item item;
    private final DataComponentPatch components;

    private ItemVariant(Item item, DataComponentPatch components) {
        this.item = item;
        this.components = components;
    }

    public static ItemVariant blank() {
        return BLANK;
    }

    /** The stack's item and components; blank for the empty stack. */
    public static ItemVariant of(ItemStack stack) {
        return stack.isEmpty() ? BLANK : new ItemVariant(stack.getItem(), stack.getComponentsPatch());
    }

    @Override
    public boolean isBlank() {
        return item == Items.AIR;
    }

    @Override
    public Item getObject() {
        return item;
    }

    @Override
    public DataComponentPatch getComponents() {
        return components;
    }

    /** Whether the stack is of this item with these components, whatever its count. */
    public boolean matches(ItemStack stack) {
        return stack.getItem() == item && sameComponents(stack.getComponentsPatch(), components);
    }

    /** A new stack of the variant in the count; the empty stack for the blank variant. */
    public ItemStack toStack(int count) {
        if (isBlank() || count <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(item, count);
        stack.applyComponents(components);
        return stack;
    }

    private static boolean sameComponents(DataComponentPatch first, DataComponentPatch second) {
        return first == second || first.entrySet().equals(second.entrySet());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemVariant variant && variant.item == item && sameComponents(variant.components, components);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(item) + components.entrySet().hashCode();
    }

    @Override
    public String toString() {
        return "ItemVariant[" + item + (components.isEmpty() ? "" : ", " + components.entrySet()) + "]";
    }
}

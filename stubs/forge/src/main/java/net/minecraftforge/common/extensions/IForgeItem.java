/*
 * Stand-in for Forge's IForgeItem: what Forge adds to the game's Item, here the questions the
 * mod's item mixins answer: whether the enchanting table offers an enchantment for a stack, the
 * equipment slot a stack goes to, and the mod that made the item.
 */
package net.minecraftforge.common.extensions;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public interface IForgeItem {

    private Item self() {
        return (Item) this;
    }

    /** Whether the table offers the enchantment for the stack: when the item is one of its primary items. */
    default boolean canApplyAtEnchantingTable(ItemStack stack, Holder<Enchantment> enchantment) {
        return enchantment.value().isPrimaryItem(stack);
    }

    /** The slot the stack is worn in, or null to let the game decide from the item. */
    default EquipmentSlot getEquipmentSlot(ItemStack stack) {
        return null;
    }

    /** The mod that made the item: the namespace of its registry key. */
    default String getCreatorModId(ItemStack itemStack) {
        return BuiltInRegistries.ITEM.getKey(self()).getNamespace();
    }
}

/*
 * Stand-in for the Fabric API's FabricItem: what the item API adds to the game's Item, here the
 * namespace of the mod that made an item (the item's registry namespace unless the item says
 * otherwise), and whether an enchantment may go on a stack of it in a context.
 */
package net.fabricmc.fabric.api.item.v1;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public interface FabricItem {

    default String getCreatorNamespace(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey((Item) this).getNamespace();
    }

    /** At the table the enchantment's primary items, elsewhere every item it supports. */
    default boolean canBeEnchantedWith(ItemStack stack, Holder<Enchantment> enchantment, EnchantingContext context) {
        return context == EnchantingContext.PRIMARY
                ? enchantment.value().isPrimaryItem(stack)
                : enchantment.value().canEnchant(stack);
    }
}

/*
 * Stand-in for Minecraft's Enchantment: the type of enchantment holders, with the item checks the
 * Fabric API's item hooks ask. The stand-in game names no items an enchantment applies to.
 */
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ItemStack;

public class Enchantment {
    public boolean isPrimaryItem(ItemStack stack) {
        return false;
    }

    public boolean canEnchant(ItemStack stack) {
        return false;
    }
}

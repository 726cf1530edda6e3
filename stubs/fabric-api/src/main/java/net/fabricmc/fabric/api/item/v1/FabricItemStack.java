/*
 * Stand-in for the Fabric API's FabricItemStack: what the item API adds to the game's ItemStack,
 * here whether an enchantment may go on the stack, which its item answers.
 */
package net.fabricmc.fabric.api.item.v1;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public interface FabricItemStack {

    default boolean canBeEnchantedWith(Holder<Enchantment> enchantment, EnchantingContext context) {
        ItemStack stack = (ItemStack) (Object) this;
        return ((FabricItem) stack.getItem()).canBeEnchantedWith(stack, enchantment, context);
    }
}

/*
 * Merges into Item and overrides Forge's enchanting-table check. When fabric-item-api-v1 is loaded
 * it defers to the stack's Fabric check, and otherwise to the IForgeItem default.
 */
package io.github.jalberio.fabricated.forge.item.mixin;

import io.github.jalberio.fabricated.forge.item.ItemHooks;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.common.extensions.IForgeItem;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Routes Forge's {@code canApplyAtEnchantingTable} to fabric-item-api-v1 when
 * the module is loaded, and to {@code IForgeItem}'s default otherwise.
 */
@Mixin(Item.class)
abstract class ItemEnchantingHookMixin implements IForgeItem {

	/**
	 * The ENABLED test here is needed because ItemHooks.canApplyAtEnchantingTable does not check
	 * it, and it would reach the Fabric types without it.
	 */
	@Override
	public boolean canApplyAtEnchantingTable(ItemStack stack, Holder<Enchantment> enchantment) {
		return ItemHooks.ENABLED
				? ItemHooks.canApplyAtEnchantingTable(stack, enchantment)
				: IForgeItem.super.canApplyAtEnchantingTable(stack, enchantment);
	}
}

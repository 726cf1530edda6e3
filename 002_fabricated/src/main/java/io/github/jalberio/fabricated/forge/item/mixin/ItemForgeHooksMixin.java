/*
 * Merges two IForgeItem methods into Item that take their answers from ItemHooks. The equipment
 * slot is returned as ItemHooks gives it, with no fallback in this method. The creator mod id
 * falls back to Forge's default whenever ItemHooks returns null.
 */
package io.github.jalberio.fabricated.forge.item.mixin;

import io.github.jalberio.fabricated.forge.item.ItemHooks;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.extensions.IForgeItem;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Implements two {@code IForgeItem} methods on top of fabric-item-api-v1:
 *
 * <ul>
 *   <li>the equipment slot, from the item's {@code EquipmentSlotProvider};</li>
 *   <li>the creator mod id, from {@code FabricItem#getCreatorNamespace}, falling
 *       back to Forge's default.</li>
 * </ul>
 *
 * Enchantability is handled by {@link ItemEnchantingHookMixin}.
 */
@Mixin(Item.class)
abstract class ItemForgeHooksMixin implements IForgeItem {

	/**
	 * A null result covers a missing module, a missing provider and a provider with no slot alike.
	 */
	public @Nullable EquipmentSlot getEquipmentSlot(ItemStack stack) {
		// Casting through Object is needed because the mixin type is unrelated to Item at compile
		// time. At runtime this class is merged into Item.
		return ItemHooks.equipmentSlot((Item) (Object) this, stack);
	}

	@Override
	public @Nullable String getCreatorModId(ItemStack itemStack) {
		String namespace = ItemHooks.creatorNamespace((Item) (Object) this, itemStack);
		// Only a non-null namespace replaces Forge's answer, so items that do not override
		// getCreatorNamespace keep the default mod id.
		return namespace != null ? namespace : IForgeItem.super.getCreatorModId(itemStack);
	}
}

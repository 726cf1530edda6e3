/*
 * Asks an EquipmentSlotProvider for a stack's slot. ItemHooks calls it only after it has found a
 * provider, and the slot it returns may be null.
 */
package io.github.jalberio.fabricated.forge.item;

import net.fabricmc.fabric.api.item.v1.EquipmentSlotProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Compiled against the raw {@link EquipmentSlotProvider}. Called only when
 * upstream's item API is present.
 */
final class ItemCompat {

    private ItemCompat() {}

    static @Nullable EquipmentSlot equipmentSlot(EquipmentSlotProvider provider, ItemStack stack) {
        // No entity is in scope here, so the entity argument is always null.
        return provider.getEquipmentSlotForItem(null, stack);
    }
}

/*
 * Stand-in for the Fabric API's EquipmentSlotProvider: what a mod gives an item to say which
 * equipment slot its stacks go to.
 */
package net.fabricmc.fabric.api.item.v1;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface EquipmentSlotProvider {

    /** The slot the stack goes to for the entity (null when there is none to ask about), or null for none. */
    EquipmentSlot getEquipmentSlotForItem(LivingEntity entity, ItemStack stack);
}

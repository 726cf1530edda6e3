/*
 * Stand-in for the Fabric API's ItemExtensions: what the item API keeps on each Item, here the
 * equipment slot provider its mod gave it, or null.
 */
package net.fabricmc.fabric.impl.item;

import net.fabricmc.fabric.api.item.v1.EquipmentSlotProvider;

public interface ItemExtensions {

    EquipmentSlotProvider fabric_getEquipmentSlotProvider();
}

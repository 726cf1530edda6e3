/*
 * Stand-in for the Fabric API's FabricLootTable: what the loot API keeps on each LootTable, here
 * the registry holder of the table once the tables are loaded.
 */
package net.fabricmc.fabric.impl.loot;

import net.minecraft.core.Holder;
import net.minecraft.world.level.storage.loot.LootTable;

public interface FabricLootTable {

    void fabric$setHolder(Holder<LootTable> holder);
}

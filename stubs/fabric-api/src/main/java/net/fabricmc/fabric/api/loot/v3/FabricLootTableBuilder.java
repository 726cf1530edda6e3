/*
 * Stand-in for the Fabric API's FabricLootTableBuilder: what the loot API adds to the game's loot
 * table builder, here a builder that starts as a copy of a table, for MODIFY listeners to add to
 * without touching the original.
 */
package net.fabricmc.fabric.api.loot.v3;

import net.minecraft.world.level.storage.loot.LootTable;

public interface FabricLootTableBuilder {

    /** A builder holding what the table holds; the game's stand-in table holds no pools to copy. */
    static LootTable.Builder copyOf(LootTable table) {
        return LootTable.lootTable();
    }
}

/*
 * Stand-in for Minecraft's LootTable, in Forge's shape (the table's id added): Forge names a table
 * once, after loading it, and refuses to rename it. The stand-in's tables hold no pools.
 */
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.Identifier;

public class LootTable {
    private Identifier lootTableId;

    private LootTable() {
    }

    public static Builder lootTable() {
        return new Builder();
    }

    /** The table's id, or null before it is named. */
    public Identifier getLootTableId() {
        return lootTableId;
    }

    public void setLootTableId(Identifier id) {
        if (lootTableId != null) {
            throw new IllegalStateException("Attempted to rename loot table from '" + lootTableId + "' to '" + id
                    + "': this is not supported");
        }
        lootTableId = id;
    }

    public static class Builder {
        public LootTable build() {
            return new LootTable();
        }
    }
}

/*
 * Stand-in for the Fabric API's LootTableSource: where a loot table being loaded came from: the
 * game's own data, a mod's built-in data, a data pack, or a REPLACE listener that swapped it.
 */
package net.fabricmc.fabric.api.loot.v3;

public enum LootTableSource {
    VANILLA,
    MOD,
    DATA_PACK,
    REPLACED
}

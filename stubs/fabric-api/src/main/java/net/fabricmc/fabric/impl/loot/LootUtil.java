/*
 * Stand-in for the Fabric API's LootUtil: where a loot table's resource came from, told by the pack
 * it was read from: the game's own pack, a mod's pack ("mod:<id>"), or any other data pack. A
 * table with no resource counts as a data pack's.
 */
package net.fabricmc.fabric.impl.loot;

import net.fabricmc.fabric.api.loot.v3.LootTableSource;
import net.minecraft.server.packs.resources.Resource;

public final class LootUtil {

    private LootUtil() {
    }

    public static LootTableSource determineSource(Resource resource) {
        if (resource == null) {
            return LootTableSource.DATA_PACK;
        }
        String pack = resource.sourcePackId();
        if (pack.equals("vanilla")) {
            return LootTableSource.VANILLA;
        }
        return pack.startsWith("mod:") ? LootTableSource.MOD : LootTableSource.DATA_PACK;
    }
}

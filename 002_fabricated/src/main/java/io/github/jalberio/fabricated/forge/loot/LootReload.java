/*
 * Pulls the loot-table registry out of a finished reload result that callers hold only as Object,
 * so they need not name the reload types.
 */
package io.github.jalberio.fabricated.forge.loot;

import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.world.level.storage.loot.LootTable;

final class LootReload {

	private LootReload() {}

	/** Reads the loot-table registry from the reloadable layer of a completed reload. */
	static Registry<LootTable> lootTables(Object loadResult) {
		LayeredRegistryAccess<RegistryLayer> result = ((ReloadableServerRegistries.LoadResult) loadResult).layers();

		// lookupOrThrow throws if the reloadable layer has no loot-table registry.
		return result.getLayer(RegistryLayer.RELOADABLE).lookupOrThrow(Registries.LOOT_TABLE);
	}
}

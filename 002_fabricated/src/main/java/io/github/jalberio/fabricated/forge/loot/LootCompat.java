/*
 * Runs LootBridge's REPLACE and MODIFY pipeline on values typed as Object. It accepts a bare
 * LootTable or an Optional holding one and returns the same shape. register puts LootBridge on
 * Forge's loot-table-load event. setHolder gives LootBridge a way to attach a registry holder to a
 * table.
 */
package io.github.jalberio.fabricated.forge.loot;

import java.util.Optional;

import net.fabricmc.fabric.api.loot.v3.LootTableSource;
import net.fabricmc.fabric.impl.loot.FabricLootTable;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.event.LootTableLoadEvent;

/**
 * Loot-table compat seam. Modification and replacement are also fed by Forge's
 * loot-table-load event ({@link LootBridge#onTableLoaded}).
 */
public final class LootCompat {

	private LootCompat() {}

	/**
	 * Registers {@link LootBridge#onTableLoaded} on Forge's loot-table-load event, so REPLACE and
	 * MODIFY run for each table Forge loads.
	 */
	public static void register() {
		LootTableLoadEvent.BUS.addListener(LootBridge::onTableLoaded);
	}

	/**
	 * The cast assumes every LootTable implements FabricLootTable at runtime.
	 */
	static void setHolder(LootTable table, Holder<LootTable> holder) {
		((FabricLootTable) table).fabric$setHolder(holder);
	}

	/**
	 * Runs upstream's replace/modify handlers on a single {@link LootTable} or an
	 * {@link Optional} of one; any other value passes through unchanged.
	 */
	public static Object modify(Object value, ResourceKey<LootTable> key, LootTableSource source, HolderLookup.Provider registries) {
		if (value instanceof LootTable table) {
			return LootBridge.modify(key, table, source, registries);
		} else if (value instanceof Optional<?> optional) {
			// An empty Optional stays empty, and a non-table value inside it is returned unchanged
			// in a new Optional from map.
			return optional.map(object ->
					object instanceof LootTable table
							? LootBridge.modify(key, table, source, registries)
							: object
			);
		}

		// Anything that is neither a table nor an Optional comes back as the same object.
		return value;
	}
}

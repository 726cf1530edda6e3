/*
 * Carries the state of one loot reload between Forge's hooks and Fabric's loot-table events.
 * startReload records the resource manager and loadingRegistries records the registry lookup. Each
 * Forge table-load event then passes through onTableLoaded and modify. Last, allLoaded fires
 * ALL_LOADED, attaches holders and clears the registries. Both pieces of state are static volatile
 * fields shared by every caller, and the REPLACE and MODIFY calls are serialized on one lock.
 */
package io.github.jalberio.fabricated.forge.loot;

import java.lang.ref.WeakReference;

import net.fabricmc.fabric.api.loot.v3.FabricLootTableBuilder;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableSource;
import net.fabricmc.fabric.impl.loot.LootUtil;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.event.LootTableLoadEvent;

/**
 * Forge-side bridge to Fabric's loot-table API: feeds Forge's loot-reload hooks
 * into Fabric's table lifecycle.
 */
public final class LootBridge {

	/**
	 * Converts a table id into its JSON resource path under the loot-table directory, so source
	 * can find the file a table came from.
	 */
	private static final FileToIdConverter LOOT_TABLES = FileToIdConverter.json(Registries.elementsDirPath(Registries.LOOT_TABLE));

	private LootBridge() {}

	// Weakly held so the reload's ResourceManager is not retained after it ends.
	private static volatile WeakReference<ResourceManager> reloadingManager = new WeakReference<>(null);

	/**
	 * Null outside a load; allLoaded resets it, and loadingRegistriesOrEmpty stands in
	 * RegistryAccess.EMPTY meanwhile.
	 */
	private static volatile HolderLookup.Provider loadingRegistries;

	// Serializes the REPLACE/MODIFY handler calls.
	private static final Object HANDLERS = new Object();

	public static void startReload(ResourceManager resourceManager) {
		reloadingManager = new WeakReference<>(resourceManager);
	}

	/** The manager of the in-flight reload, or {@code null} if none is held. */
	public static ResourceManager reloadingManager() {
		return reloadingManager.get();
	}

	public static void loadingRegistries(HolderLookup.Provider registries) {
		loadingRegistries = registries;
	}

	/** Empty when no registries are set for the current load. */
	public static HolderLookup.Provider loadingRegistriesOrEmpty() {
		HolderLookup.Provider registries = loadingRegistries;
		return registries != null ? registries : RegistryAccess.EMPTY;
	}

	public static void allLoaded(ResourceManager resourceManager, Object loadResult) {
		// loadResult is typed Object here; LootReload casts it to the reload's LoadResult and
		// throws if it is anything else.
		Registry<LootTable> lootTables = LootReload.lootTables(loadResult);

		LootTableEvents.ALL_LOADED.invoker().onLootTablesLoaded(resourceManager, lootTables);

		// Holders are attached after the ALL_LOADED listeners run, each wrapped from the same
		// registry they were given.
		for (LootTable value : lootTables) {
			LootCompat.setHolder(value, lootTables.wrapAsHolder(value));
		}

		// Only the registries are cleared; the manager reference is left for the next startReload
		// to replace.
		loadingRegistries = null;
	}

	static LootTable modify(ResourceKey<LootTable> key, LootTable table, LootTableSource source, HolderLookup.Provider registries) {
		synchronized (HANDLERS) {
			LootTable replaced = LootTableEvents.REPLACE.invoker().replaceLootTable(key, table, source, registries);

			// A replacement swaps the table and marks the source REPLACED, so MODIFY listeners see
			// that it no longer comes from its pack.
			if (replaced != null) {
				table = replaced;
				source = LootTableSource.REPLACED;
			}

			// MODIFY listeners edit a builder copy, and the built table is what gets returned.
			LootTable.Builder builder = FabricLootTableBuilder.copyOf(table);

			LootTableEvents.MODIFY.invoker().modifyLootTable(key, builder, source, registries);

			return builder.build();
		}
	}

	/**
	 * {@link net.minecraftforge.event.LootTableLoadEvent} dispatch into upstream's
	 * {@code LootTableEvents.REPLACE/MODIFY}: a replacement swaps the table (its
	 * source becomes {@code REPLACED}), modification applies to a copy, and the
	 * result's id is set to the event's name if it differs. A {@code null} table
	 * is left untouched.
	 */
	static void onTableLoaded(LootTableLoadEvent event) {
		LootTable table = event.getTable();

		// A table that is already null is left alone, and the event is not changed.
		if (table == null) {
			return;
		}

		Identifier name = event.getName();
		ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, name);

		// If no registries were set for this load, handlers get an empty lookup instead of null.
		table = modify(key, table, source(name), loadingRegistriesOrEmpty());

		// The rebuilt table may carry a different id, so it is reset to the event's name before
		// going back to Forge.
		if (!name.equals(table.getLootTableId())) {
			table.setLootTableId(name);
		}

		event.setTable(table);
	}

	private static LootTableSource source(Identifier id) {
		ResourceManager manager = reloadingManager.get();

		// With no reload manager held, or one already collected, the table is treated as coming
		// from a data pack.
		if (manager == null) {
			return LootTableSource.DATA_PACK;
		}

		// A missing resource passes null to determineSource.
		return LootUtil.determineSource(manager.getResource(LOOT_TABLES.idToFile(id)).orElse(null));
	}
}

/*
 * Stand-in for the Fabric API's LootTableEvents: the loot table lifecycle of a data reload. For
 * each table, REPLACE comes first, and the first listener answering a table replaces it (the rest
 * are not asked; null from all keeps it); MODIFY then hands every listener the same builder of the
 * table to add to. Once all tables are loaded, ALL_LOADED tells every listener, with the registry
 * of the loaded tables.
 */
package net.fabricmc.fabric.api.loot.v3;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.LootTable;

public final class LootTableEvents {

    public static final Event<Replace> REPLACE = EventFactory.createArrayBacked(Replace.class,
            listeners -> (key, original, source, registries) -> {
                for (Replace listener : listeners) {
                    LootTable replaced = listener.replaceLootTable(key, original, source, registries);
                    if (replaced != null) {
                        return replaced;
                    }
                }
                return null;
            });

    public static final Event<Modify> MODIFY = EventFactory.createArrayBacked(Modify.class,
            listeners -> (key, tableBuilder, source, registries) -> {
                for (Modify listener : listeners) {
                    listener.modifyLootTable(key, tableBuilder, source, registries);
                }
            });

    public static final Event<Loaded> ALL_LOADED = EventFactory.createArrayBacked(Loaded.class,
            listeners -> (resourceManager, lootRegistry) -> {
                for (Loaded listener : listeners) {
                    listener.onLootTablesLoaded(resourceManager, lootRegistry);
                }
            });

    private LootTableEvents() {
    }

    @FunctionalInterface
    public interface Replace {

        /** A table to use instead, or null to keep the original. */
        LootTable replaceLootTable(ResourceKey<LootTable> key, LootTable original, LootTableSource source,
                HolderLookup.Provider registries);
    }

    @FunctionalInterface
    public interface Modify {

        void modifyLootTable(ResourceKey<LootTable> key, LootTable.Builder tableBuilder, LootTableSource source,
                HolderLookup.Provider registries);
    }

    @FunctionalInterface
    public interface Loaded {

        void onLootTablesLoaded(ResourceManager resourceManager, Registry<LootTable> lootRegistry);
    }
}

/*
 * Loot tables through the program's own path, in the game with the mod's mixins applied:
 * LootCompat.register puts LootBridge on Forge's loot-table-load event as FabricatedMod does, a
 * data pack reload runs ReloadableServerRegistries.reload, each table it reads passes through
 * Forge's hook, which posts the event, and a Fabric mod's LootTableEvents listeners replace and
 * modify the tables, with the reload's registries, and see them all loaded when the reload ends.
 */
package io.github.jalberio.fabricated.forge.loot;

import static org.junit.jupiter.api.Assertions.*;

import io.github.jalberio.fabricated.forge.MixinGame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableSource;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.common.ForgeHooks;

import org.junit.jupiter.api.Test;

class LootHooksTest {

	@Test
	void tablesAreReplacedAndModifiedThroughForgesEventDuringAReload() throws Exception {
		MixinGame.run(Reload.class);
	}

	static final class Reload implements Callable<Void> {
		@Override
		public Void call() {
			LootCompat.register();
			LootTable replacement = LootTable.lootTable().build();
			List<List<Object>> modified = new ArrayList<>();
			List<Object> loaded = new ArrayList<>();
			LootTableEvents.REPLACE.register((key, original, source, registries) ->
					key.identifier().getPath().equals("chests/replaced") ? replacement : null);
			LootTableEvents.MODIFY.register((key, builder, source, registries) ->
					modified.add(List.of(key.identifier(), source, registries)));
			LootTableEvents.ALL_LOADED.register((manager, tables) -> loaded.add(List.of(manager, tables)));

			ResourceManager manager = id -> Optional.of(new Resource(id.getNamespace().equals("minecraft") ? "vanilla" : "mod:examplemod"));
			MappedRegistry<LootTable> tables = new MappedRegistry<>(Registries.LOOT_TABLE);
			var layers = new LayeredRegistryAccess<>(Map.of(RegistryLayer.RELOADABLE,
					(RegistryAccess.Frozen) new RegistryAccess.ImmutableRegistryAccess(List.of(tables))));
			List<Runnable> tasks = new ArrayList<>();
			CompletableFuture<ReloadableServerRegistries.LoadResult> reload =
					ReloadableServerRegistries.reload(layers, manager, tasks::add);

			Identifier kept = Identifier.withDefaultNamespace("chests/kept");
			Identifier replaced = Identifier.fromNamespaceAndPath("examplemod", "chests/replaced");
			LootTable read = LootTable.lootTable().build();
			LootTable keptTable = ForgeHooks.onJsonDataParsed(kept, read);
			LootTable replacedTable = ForgeHooks.onJsonDataParsed(replaced, LootTable.lootTable().build());

			// MODIFY's builders make the tables kept, named as Forge named the ones read.
			assertNotSame(read, keptTable);
			assertNotSame(replacement, replacedTable);
			assertEquals(List.of(kept, replaced), List.of(keptTable.getLootTableId(), replacedTable.getLootTableId()));
			assertEquals(List.of(kept, LootTableSource.VANILLA), modified.get(0).subList(0, 2));
			assertEquals(List.of(replaced, LootTableSource.REPLACED), modified.get(1).subList(0, 2));
			// The registries are those the reload loads against, not the empty stand-in for none.
			HolderLookup.Provider registries = (HolderLookup.Provider) modified.get(0).get(2);
			assertNotSame(RegistryAccess.EMPTY, registries);
			assertSame(registries, modified.get(1).get(2));

			assertEquals(List.of(), loaded);
			tasks.forEach(Runnable::run);
			assertTrue(reload.isDone());
			assertEquals(List.of(List.of(manager, tables)), loaded);
			assertSame(RegistryAccess.EMPTY, LootBridge.loadingRegistriesOrEmpty());
			return null;
		}
	}
}

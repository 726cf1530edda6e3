/*
 * Stand-in for Minecraft's ReloadableServerRegistries: the data pack reload of the reloadable
 * registries (the loot tables) and what it yields. reload reads the registries the tables load
 * against, then finishes on the executor with the layers. The game reads each table there and
 * passes it through Forge's loot-table hook; the stand-in reads no files, so its reload yields the
 * layers as they were.
 */
package net.minecraft.server;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.server.packs.resources.ResourceManager;

public class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    public static CompletableFuture<LoadResult> reload(LayeredRegistryAccess<RegistryLayer> registries,
            ResourceManager resourceManager, Executor executor) {
        HolderLookup.Provider loading = registries.getAccessForLoading(RegistryLayer.RELOADABLE);
        return CompletableFuture.supplyAsync(() -> new LoadResult(registries), executor);
    }

    public record LoadResult(LayeredRegistryAccess<RegistryLayer> layers) {
    }
}

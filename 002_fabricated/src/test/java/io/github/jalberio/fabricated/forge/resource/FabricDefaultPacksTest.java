/*
 * Queues FabricDefaultPacks.apply after the entrypoints, as Fabricated's mod does, with
 * fabric-resource-loader-v1 loaded: a pack registered as enabled by default reaches the game's
 * selected resource packs when the entrypoints complete, not before.
 */
package io.github.jalberio.fabricated.forge.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import io.github.jalberio.fabricated.loader.PublishedLaunch;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.impl.resource.client.DefaultResourcePackStorage;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FabricDefaultPacksTest {

    @Test
    void defaultEnabledPackIsSelectedAfterTheEntrypoints(@TempDir Path logs) throws Exception {
        var options = Minecraft.getInstance().options;
        var selected = options.resourcePacks;
        try (var launch = PublishedLaunch.publish(logs, Set.of(), FabricDefaultPacks.MODULE)) {
            options.resourcePacks = new ArrayList<>(List.of("vanilla"));
            launch.api.afterEntrypoints(FabricDefaultPacks::apply);
            DefaultResourcePackStorage.addDefaultEnabled("examplemod:dark_ui");
            assertEquals(List.of("vanilla"), options.resourcePacks);

            launch.api.markEntrypointsComplete(Set.of(), (action, e) -> fail(e));
            assertEquals(List.of("vanilla", "examplemod:dark_ui"), options.resourcePacks);
        } finally {
            options.resourcePacks = selected;
        }
    }
}

/*
 * Starts game folders with the host's start command, where the Fabric API that Fabricated provides
 * comes with its in-game mod. Checks each job that rests on it: a Fabric mod calling the Fabric API
 * links against the in-game mod's classes and so loads with strictLinkage on; beside a Forge mod
 * providing one Fabric API module, the in-game mod stands down for it (its packages and the mixins
 * that serve it), the launch goes on, and the module's classes come from the Forge mod.
 */
package io.github.jalberio.fabricated.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FabricApiIT {

    /** A main entrypoint that registers a listener on the Fabric API and records the modules of two of its classes. */
    private static final String USER = """
            package user;

            import java.io.IOException;
            import java.nio.file.Files;
            import java.util.List;
            import net.fabricmc.api.ModInitializer;
            import net.fabricmc.fabric.api.block.v1.FabricBlock;
            import net.fabricmc.fabric.api.event.registry.RegistryEntryAddedCallback;
            import net.fabricmc.loader.api.FabricLoader;
            import net.minecraft.core.registries.BuiltInRegistries;

            public class User implements ModInitializer {
                public void onInitialize() {
                    RegistryEntryAddedCallback.event(BuiltInRegistries.ITEM).register((rawId, id, item) -> { });
                    try {
                        Files.write(FabricLoader.getInstance().getGameDir().resolve("calls.txt"), List.of(
                                "event=" + RegistryEntryAddedCallback.class.getModule().getName(),
                                "block=" + FabricBlock.class.getModule().getName()));
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            """;

    @TempDir
    Path dir;

    @Test
    void loadsAModCallingTheFabricApiWithStrictLinkage() throws Exception {
        GameFolder folder = new GameFolder(dir);
        folder.strictLinkage();
        folder.gameMod("user", "User", USER, "\"main\": [\"user.User\"]");
        List<String> out = folder.start("");

        assertTrue(out.stream().anyMatch(line -> line.startsWith("  user 1.0.0: LOADED")), out.toString());
        assertEquals(List.of("event=fabricated", "block=fabricated"), folder.calls());
        assertFalse(Files.readString(dir.resolve("logs").resolve("fabric-bridge-report.txt")).contains("Linkage"));
    }

    @Test
    void standsDownForAForgeModProvidingAModule() throws Exception {
        GameFolder folder = new GameFolder(dir);
        folder.forgeProvider("fabric_block_api_v1", "net/fabricmc/fabric/api/block/v1");
        folder.gameMod("user", "User", USER, "\"main\": [\"user.User\"]");
        List<String> out = folder.start("/fabricated\n");

        assertEquals(List.of("event=fabricated", "block=fabric_block_api_v1"), folder.calls());
        assertTrue(out.contains("Fabricated: 1 Fabric mod(s) loaded, 0 disabled, 0 rejected, 15 Fabric API module(s)"
                + " provided natively, 1 by other mods. Details: logs/fabric-bridge-report.txt"), out.toString());
        String report = Files.readString(dir.resolve("logs").resolve("fabric-bridge-report.txt"));
        assertTrue(report.contains("== Fabric API modules provided by other mods ==\n"
                + "  fabric-block-api-v1 1.0.0  [fabric_block_api_v1]\n"), report);
        assertTrue(report.contains("Fabricated's in-game mod leaves out 1 package(s) of the modules other mods provide,"
                + " the mixin configs [fabricated-block-late.mixins.json, fabricated-block.mixins.json]"), report);
    }
}

/*
 * Constructs Fabricated's mod on a dedicated server over a published launch with one Fabric mod
 * whose main entrypoint throws, and posts the registry events as Forge does: at the event after
 * the attributes' the entrypoints run, and the failure becomes a line of the report (also in the
 * written file) and the same text as a Forge loading warning; Fabricated.get() then says the
 * entrypoints are complete and the mod failed.
 */
package io.github.jalberio.fabricated.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalberio.fabricated.api.FabricMod;
import io.github.jalberio.fabricated.api.Fabricated;
import io.github.jalberio.fabricated.core.report.Report;
import io.github.jalberio.fabricated.loader.ForgeLoaderHooks;
import io.github.jalberio.fabricated.loader.PublishedLaunch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModLoadingWarning;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Changes game-wide state (FMLLoader's dist, Forge's warning list, the registry data freeze), and
 * its finally block puts each back for later tests.
 */
class EntrypointOutcomeTest {

    /** The Fabric mod's main entrypoint. */
    public static final class Failing implements ModInitializer {
        @Override
        public void onInitialize() {
            // The class name and this message, "no config", must both appear in the report line
            // checked below.
            throw new IllegalStateException("no config");
        }
    }

    @Test
    void failingEntrypointIsReportedWarnedAndMarkedFailed(@TempDir Path logs) throws Exception {
        var versions = FMLLoader.versionInfo();
        var dist = FMLLoader.getDist();
        var production = FMLLoader.isProduction();
        // Warnings already recorded by earlier tests; only entries from this index on belong to
        // this test.
        int warned = ModLoader.getWarnings().size();
        // Keeps the saved versions and production flag and changes only the dist.
        FMLLoader.setup(versions, Dist.DEDICATED_SERVER, production);
        // The server bridges are left to other mods here, so only the entrypoints' path runs.
        try (var launch = PublishedLaunch.publish(logs, Set.of("fabric-loot-api-v3",
                        "fabric-object-builder-api-v1", "fabric-events-interaction-v0"));
                var buses = IsolatedBuses.isolate(RegisterCommandsEvent.BUS)) {
            // The %s becomes Failing's binary name (with $ for the nested class), so that class is
            // the mod's only main entrypoint.
            launch.fabricMod("""
                    {"schemaVersion": 1, "id": "examplemod", "version": "1.0.0",
                     "entrypoints": {"main": ["%s"]}}""".formatted(Failing.class.getName()));
            // The context wraps the Container below, whose mod id is FabricatedMod.MOD_ID.
            var context = new FMLJavaModLoadingContext(new Container());
            // The instance is not kept; afterwards Fabricated.get must hold a value, or
            // orElseThrow fails the test.
            new FabricatedMod(context);
            var api = Fabricated.get().orElseThrow();
            // Constructing the mod alone leaves the entrypoints pending.
            assertFalse(api.entrypointsComplete());

            // Register events go to the bus of this context's mod bus group, the one the mod
            // listens on.
            var registerEvents = RegisterEvent.getBus(context.getModBusGroup());
            var attributes = RegistryManager.ACTIVE.createRegistry(ForgeRegistries.Keys.ATTRIBUTES, true);
            var fluidTypes = RegistryManager.ACTIVE.createRegistry(ForgeRegistries.Keys.FLUID_TYPES, false);
            registerEvents.post(new RegisterEvent(ForgeRegistries.Keys.ATTRIBUTES, attributes));
            // This post comes after the attributes' one, so by its end the entrypoint has run and
            // thrown.
            registerEvents.post(new RegisterEvent(ForgeRegistries.Keys.FLUID_TYPES, fluidTypes));

            var lines = launch.state.report().lines("Entrypoint failures");
            // Exactly one line: one mod with one main entrypoint failed once.
            assertEquals(1, lines.size());
            // The line gives the mod id, the entrypoint kind, the class, the exception's class and
            // message, then a fix.
            assertTrue(lines.get(0).startsWith("Fabric mod examplemod: main entrypoint " + Failing.class.getName()
                    + " threw java.lang.IllegalStateException: no config. Fix: "), lines.get(0));
            // The fix text must carry a config snippet that disables examplemod.
            assertTrue(lines.get(0).contains("\"mods\": {\"examplemod\": {\"disabled\": true}}"), lines.get(0));
            var warnings = ModLoader.getWarnings();
            // This test's warnings, formatted, must equal the report lines in count and order.
            assertEquals(lines, warnings.subList(warned, warnings.size()).stream()
                    .map(ModLoadingWarning::formatToString).toList());
            // The same line must also be in the report file written under logs.
            assertTrue(Files.readString(logs.resolve(Report.FILE_NAME)).contains(lines.get(0)));
            assertTrue(api.entrypointsComplete());
            // The mod stays listed with status FAILED rather than disappearing.
            assertEquals(FabricMod.Status.FAILED, api.fabricMod("examplemod").orElseThrow().status());
        } finally {
            // Runs even when an assertion fails, so the saved dist and flags are always restored.
            FMLLoader.setup(versions, dist, production);
            // Sets ForgeLoaderHooks' warning handler to one that ignores each line.
            ForgeLoaderHooks.warnings(line -> {});
            // Unfreezes Forge's registry data that the register-event path left frozen.
            GameData.unfreezeData();
        }
    }

    /** Fabricated's own container, as Forge makes it from its mods.toml. */
    private static final class Container extends ModContainer {
        Container() {
            // Only these members of IModInfo are implemented.
            super(new IModInfo() {
                @Override
                public String getModId() {
                    return FabricatedMod.MOD_ID;
                }

                @Override
                public String getVersion() {
                    return "1.0.0";
                }

                @Override
                public String getDisplayName() {
                    return "Fabricated";
                }

                @Override
                public Map<String, Object> getModProperties() {
                    return Map.of();
                }

                @Override
                public IModFileInfo getOwningFile() {
                    // No owning file, since the container is built in code.
                    return null;
                }
            });
        }

        @Override
        public boolean matches(Object mod) {
            // Answers false for any object.
            return false;
        }

        @Override
        public Object getMod() {
            // No mod instance is held here; FabricatedMod is constructed separately, above.
            return null;
        }
    }
}

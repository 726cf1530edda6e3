/*
 * Launches game folders on the stand-in host, which loads the product jar from mods/ as Forge
 * would, and checks each job of the loader: a Fabric mod translated, published and handed back to
 * Forge for the language provider; a jar nesting its own Fabric Loader refusing the launch; the
 * translation cache reused by a second launch; a mod disabled in config/fabricated.json left out;
 * mods' dependencies on MixinExtras resolved against the one Forge ships (the host's, as the build
 * names it in mixinextras.version).
 * GameLayerIT checks what the game layer's class loader does with the classes.
 */
package io.github.jalberio.fabricated.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.modlauncher.Launcher;
import cpw.mods.modlauncher.api.IModuleLayerManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.forgespi.locating.IModFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchIT {

    @TempDir
    Path dir;

    @Test
    void translatesAFabricMod() throws Exception {
        new GameFolder(dir).fabricMod("example");
        Launcher launch = Launcher.launch(dir, Dist.DEDICATED_SERVER);

        Object state = Class.forName("io.github.jalberio.fabricated.loader.FabricatedState", true,
                launch.serviceClassLoader()).getMethod("get").invoke(null);
        assertNotNull(state);
        assertEquals(true, state.getClass().getMethod("isFabricMod", String.class).invoke(state, "example"));
        GameFolder.FabricMod mod = GameFolder.fabricMods(launch).get(0);
        assertEquals(List.of("example", "LOADED"), List.of(mod.id(), mod.status()));
        assertTrue(Files.readString(dir.resolve("logs").resolve("fabric-bridge-report.txt")).contains("example"));

        IModFile file = modFile(launch, "example");
        assertEquals("fabricated", file.getModFileInfo().getModLoader());
        assertEquals("io.github.jalberio.fabricated.langprovider.FabricLanguageProvider$Loader",
                launch.scanData(file).getLanguageLoaders().get("example").getClass().getName());
        // the mod's class, through the game layer: its intermediary reference now names the game's class
        ModuleLayer game = gameLayer(launch);
        Class<?> entrypoint = game.findLoader("example").loadClass("example.ExampleMod");
        assertSame(game.findLoader("minecraft").loadClass("net.minecraft.server.MinecraftServer"),
                entrypoint.getMethod("game").invoke(null));
    }

    @Test
    void refusesAJarNestingFabricLoader() throws Exception {
        GameFolder folder = new GameFolder(dir);
        folder.fabricMod("example");
        folder.nestingLoader("nester-1.0.jar");

        RuntimeException refusal = assertThrows(RuntimeException.class, () -> Launcher.launch(dir, Dist.DEDICATED_SERVER));
        assertTrue(refusal.getMessage().startsWith("Fabricated: nester-1.0.jar (its fabric-loader-0.16.0.jar) has its own"
                + " copy of Fabric Loader, and one game can't load it beside Fabricated's"), refusal.getMessage());
    }

    @Test
    void reusesTheTranslationCache() throws Exception {
        new GameFolder(dir).fabricMod("example");

        String first = GameFolder.fabricMods(Launcher.launch(dir, Dist.DEDICATED_SERVER)).get(0).reason();
        String second = GameFolder.fabricMods(Launcher.launch(dir, Dist.DEDICATED_SERVER)).get(0).reason();
        assertTrue(first.startsWith("translated in "), first);
        assertTrue(second.startsWith("cached"), second);
    }

    @Test
    void leavesOutAModDisabledInConfig() throws Exception {
        GameFolder folder = new GameFolder(dir);
        folder.fabricMod("example");
        folder.disable("example");
        Launcher launch = Launcher.launch(dir, Dist.DEDICATED_SERVER);

        assertEquals(List.of(new GameFolder.FabricMod("example", "SKIPPED", "disabled in config/fabricated.json")),
                GameFolder.fabricMods(launch));
        assertTrue(launch.modFiles().stream().noneMatch(file -> declares(file, "example")));
    }

    @Test
    void resolvesMixinExtrasAgainstTheOneForgeShips() throws Exception {
        GameFolder folder = new GameFolder(dir);
        folder.metadataMod("three", "\"mixinextras\": \">=0.3.0\"");
        folder.metadataMod("nine", "\"mixinextras\": \">=9\"");
        String version = System.getProperty("mixinextras.version");
        Launcher launch = Launcher.launch(dir, Dist.DEDICATED_SERVER);

        List<GameFolder.FabricMod> mods = GameFolder.fabricMods(launch);
        assertEquals(List.of("nine DISABLED", "three LOADED"), mods.stream().map(mod -> mod.id() + " " + mod.status())
                .toList());
        assertEquals("requires mixinextras >=9, but MixinExtras (provided by Forge) " + version + " is installed",
                mods.get(0).reason());
        assertTrue(Files.readString(dir.resolve("logs").resolve("fabric-bridge-report.txt"))
                .contains("  MixinExtras:          " + version + "\n"));
    }

    private static ModuleLayer gameLayer(Launcher launch) {
        return launch.findLayerManager().orElseThrow().getLayer(IModuleLayerManager.Layer.GAME).orElseThrow();
    }

    private static IModFile modFile(Launcher launch, String modId) {
        return launch.modFiles().stream().filter(file -> declares(file, modId)).findFirst().orElseThrow();
    }

    private static boolean declares(IModFile file, String modId) {
        return file.getModInfos().stream().anyMatch(mod -> mod.getModId().equals(modId));
    }
}

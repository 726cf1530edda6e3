/*
 * Starts game folders with the host's start command, which goes on from the game layer to build
 * the in-game mod and the translated Fabric mods, post the registry and command registration
 * events, and read commands from standard input. Checks each job of the in-game mod there: a
 * Fabric mod's pre-launch, main and server entrypoints run in that order; what FabricLoader and
 * Fabricated answer its entrypoint; a mod compiled on intermediary names using the game, with
 * every class and member of the game in the mappings; an entry such a mod registers in its main
 * entrypoint kept in the registry and heard by another mod's RegistryEntryAddedCallback through
 * the in-game mod's registry mixins, and so an item a Forge mod registers through RegisterEvent
 * straight into its Forge registry, which is in the game registry too; each /fabricated
 * subcommand's answer; a mod disabled by command left out of the next launch; the client
 * entrypoints in place of the server ones with the client flag.
 */
package io.github.jalberio.fabricated.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test writes a game folder in the JUnit temporary directory, adds mods through GameFolder
 * (entrypointMod, gameMod, javafmlMod), and starts it with the given text as console input and,
 * for one test, the --client flag. The test then checks either the lines the mods appended to
 * calls.txt, which calls() returns, or the console lines that start returns. In calls.txt, a line
 * without '=' is the name of an entrypoint that ran, and a line with '=' is an answer or an event.
 * entrypoints() and the answer map separate the two kinds by that rule.
 */
class InGameModIT {

    /** A pre-launch entrypoint that records each entry added to the item registry, as heard=id. */
    private static final String LISTENER = """
            package listener;

            import java.io.IOException;
            import java.nio.file.Files;
            import java.nio.file.StandardOpenOption;
            import java.util.List;
            import net.fabricmc.fabric.api.event.registry.RegistryEntryAddedCallback;
            import net.fabricmc.loader.api.FabricLoader;
            import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
            import net.minecraft.core.registries.BuiltInRegistries;

            public class Listener implements PreLaunchEntrypoint {
                public void onPreLaunch() {
                    RegistryEntryAddedCallback.event(BuiltInRegistries.ITEM).register((rawId, id, item) -> {
                        try {
                            Files.write(FabricLoader.getInstance().getGameDir().resolve("calls.txt"),
                                    List.of("heard=" + id), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                }
            }
            """;

    /**
     * JUnit gives each test a fresh directory, which serves as the game folder; gameDir and
     * configDir are expected to be this directory and its config subfolder.
     */
    @TempDir
    Path dir;

    @Test
    void runsPreLaunchMainAndServerEntrypointsInOrder() throws Exception {
        GameFolder folder = new GameFolder(dir);
        folder.entrypointMod("example");
        // The line stop ends the console session.
        folder.start("stop\n");

        assertEquals(List.of("preLaunch", "main", "server"), entrypoints(folder));
    }

    @Test
    void answersTheLoaderApisFromAnEntrypoint() throws Exception {
        GameFolder folder = new GameFolder(dir);
        folder.entrypointMod("example");
        folder.start("");

        // The key is the text before the first '=' and the value is everything after it, so a
        // value may itself contain '='. A repeated key would make toMap throw
        // IllegalStateException, so each answer must be recorded only once.
        Map<String, String> answers = folder.calls().stream().filter(line -> line.contains("="))
                .collect(Collectors.toMap(line -> line.substring(0, line.indexOf('=')),
                        line -> line.substring(line.indexOf('=') + 1)));
        assertEquals(Map.of("loaded", "true", "metadata", "example Example example 1.0.0", "gameDir", dir.toString(),
                "configDir", dir.resolve("config").toString(), "entrypoints", "[example example.Entrypoints]",
                "listed", "[example LOADED]", "fabricatedLoaded", "true"), answers);
    }

    @Test
    void runsAModUsingTheGameOnIntermediaryNames() throws Exception {
        GameFolder folder = new GameFolder(dir);
        folder.gameMod("example");
        folder.start("");

        assertEquals(List.of("fluid=minecraft:water"), folder.calls());
        // A key without a dot counts as a class and every other key as a member: for 10 keys of
        // which 3 have no dot, the report must read "Mappings: 3 classes, 7 members". (?s) lets .*
        // cross lines, and " +" allows for padding after the colon.
        long classes = GameFolder.INTERMEDIARY.keySet().stream().filter(name -> !name.contains(".")).count();
        String report = Files.readString(dir.resolve("logs").resolve("fabric-bridge-report.txt"));
        assertTrue(report.matches("(?s).*Mappings: +" + classes + " classes, " + (GameFolder.INTERMEDIARY.size() - classes)
                + " members.*"), report);
    }

    @Test
    void tellsAnotherModOfAnEntryAModRegistersInItsMainEntrypoint() throws Exception {
        GameFolder folder = new GameFolder(dir);
        folder.gameMod("listener", "Listener", LISTENER, "\"preLaunch\": [\"listener.Listener\"]");
        // The registrar registers b:thing in onInitialize. Its shutdown hook reads the item's key
        // only when the JVM exits, which shows the entry is still in the registry after the
        // registry and command events.
        folder.gameMod("registrar", "Registrar", """
                package registrar;

                import java.io.IOException;
                import java.nio.file.Files;
                import java.nio.file.StandardOpenOption;
                import java.util.List;
                import net.fabricmc.api.ModInitializer;
                import net.fabricmc.loader.api.FabricLoader;
                import net.minecraft.core.Registry;
                import net.minecraft.core.registries.BuiltInRegistries;
                import net.minecraft.resources.Identifier;
                import net.minecraft.world.item.Item;

                public class Registrar implements ModInitializer {
                    public void onInitialize() {
                        Item thing = Registry.register(BuiltInRegistries.ITEM, Identifier.fromNamespaceAndPath("b", "thing"),
                                new Item());
                        // At the session's end, past the registry and command events.
                        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                            try {
                                Files.write(FabricLoader.getInstance().getGameDir().resolve("calls.txt"),
                                        List.of("registered=" + BuiltInRegistries.ITEM.getKey(thing)),
                                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                            } catch (IOException e) {
                                throw new IllegalStateException(e);
                            }
                        }));
                    }
                }
                """, "\"main\": [\"registrar.Registrar\"]");
        folder.start("stop\n");

        // heard comes first because the listener fires on registration, and registered comes last
        // because it is written by the shutdown hook.
        assertEquals(List.of("heard=b:thing", "registered=b:thing"), folder.calls());
    }

    @Test
    void tellsAFabricModOfAnItemAForgeModRegistersThroughRegisterEvent() throws Exception {
        GameFolder folder = new GameFolder(dir);
        folder.gameMod("listener", "Listener", LISTENER, "\"preLaunch\": [\"listener.Listener\"]");
        // The Forge mod registers the item straight into the ForgeRegistry that RegisterEvent
        // provides. The identity check against Registries.ITEM keeps it from registering into
        // other registries.
        folder.javafmlMod("forgemod", Map.of("forgemod.ForgeMod", """
                package forgemod;

                import java.io.IOException;
                import java.nio.file.Files;
                import java.nio.file.StandardOpenOption;
                import java.util.List;
                import net.minecraft.core.registries.BuiltInRegistries;
                import net.minecraft.core.registries.Registries;
                import net.minecraft.resources.Identifier;
                import net.minecraft.world.item.Item;
                import net.minecraftforge.fml.common.Mod;
                import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
                import net.minecraftforge.fml.loading.FMLPaths;
                import net.minecraftforge.registries.ForgeRegistry;
                import net.minecraftforge.registries.RegisterEvent;

                @Mod("forgemod")
                public class ForgeMod {
                    @SuppressWarnings("unchecked")
                    public ForgeMod(FMLJavaModLoadingContext context) {
                        Item thing = new Item();
                        RegisterEvent.getBus(context.getModBusGroup()).addListener(event -> {
                            if (event.getRegistryKey() == Registries.ITEM) {
                                ((ForgeRegistry<Item>) event.getForgeRegistry())
                                        .register(Identifier.fromNamespaceAndPath("forgemod", "thing"), thing);
                            }
                        });
                        // At the session's end, past the registry and command events.
                        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                            try {
                                Files.write(FMLPaths.GAMEDIR.get().resolve("calls.txt"),
                                        List.of("registered=" + BuiltInRegistries.ITEM.getKey(thing)),
                                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                            } catch (IOException e) {
                                throw new IllegalStateException(e);
                            }
                        }));
                    }
                }
                """));
        folder.start("stop\n");

        assertEquals(List.of("heard=forgemod:thing", "registered=forgemod:thing"), folder.calls());
    }

    @Test
    void answersFabricatedCommandsTypedAtTheConsole() throws Exception {
        GameFolder folder = new GameFolder(dir);
        folder.entrypointMod("example");
        // Each line is one console command. The /fabricated after stop must get no answer, since
        // the expected output ends with the stop message.
        List<String> out = folder.start("""
                /fabricated
                /fabricated disabled
                /fabricated why example
                /fabricated why nosuch
                /fabricated disable example
                /fabricated enable example
                /fabricated report
                stop
                /fabricated
                """);

        // assertLinesMatch tries plain equality first and a regex second, so lines with unescaped
        // parentheses match as written, and escaped ones with .* cover the variable part. The ">>
        // launch >>" marker skips every line up to the Ready prompt.
        assertLinesMatch(List.of(">> launch >>", "Ready: type a command, such as /fabricated, or stop.",
                "Fabricated: 1 Fabric mod\\(s\\) loaded, 0 disabled, 0 rejected, .*",
                "No Fabric mod was left out.",
                "example 1.0.0: loaded\\. .*",
                "No Fabric mod nosuch was found.",
                "Fabric mod example will be disabled from the next launch (config/fabricated.json).",
                "Fabric mod example will be enabled from the next launch (config/fabricated.json).",
                "Wrote logs/fabric-bridge-report.txt",
                "Stopping the server"), out);
    }

    @Test
    void leavesOutAModDisabledByCommandFromTheNextLaunch() throws Exception {
        GameFolder folder = new GameFolder(dir);
        folder.entrypointMod("example");
        folder.start("/fabricated disable example\n");
        // This is a snapshot of the first launch's entrypoint calls, taken before the second
        // launch may append to the file.
        List<String> calls = folder.calls();
        List<String> out = folder.start("/fabricated why example\n");

        // An unchanged calls.txt means none of the disabled mod's entrypoints ran in the second
        // launch.
        assertEquals(calls, folder.calls());
        // The indented SKIPPED line comes from the launch itself. The next assertion checks the
        // answer to /fabricated why.
        assertTrue(out.contains("  example 1.0.0: SKIPPED (disabled in config/fabricated.json)"), out.toString());
        assertTrue(out.contains("example 1.0.0: skipped. disabled in config/fabricated.json"), out.toString());
    }

    @Test
    void runsClientEntrypointsWithTheClientFlag() throws Exception {
        GameFolder folder = new GameFolder(dir);
        folder.entrypointMod("example");
        folder.start("", "--client");

        assertEquals(List.of("preLaunch", "main", "client"), entrypoints(folder));
    }

    /** The entrypoints that ran, in order. */
    private static List<String> entrypoints(GameFolder folder) throws Exception {
        // Lines without '=' are entrypoint names; the answer lines such as loaded=true are
        // dropped.
        return folder.calls().stream().filter(line -> !line.contains("=")).toList();
    }
}

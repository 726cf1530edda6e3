/*
 * Starts game folders with the host's start command, whose game layer loads the game's and the
 * mods' classes through the transformers the transformation services offer and through Mixin, and
 * falls back on the class loader Fabricated installs. Checks each job the loader hands to that
 * class loader: a Fabric mod's interface injected into a game class, seen from its main
 * entrypoint; a Fabric mod's mixin into a game method the launch runs; a mixin that fails as Mixin
 * applies it, recorded and left out from the next launch, beside a constructor hand-off the
 * after-Mixin step carries out; a jar a Fabric mod adds to the class path, whose class it loads.
 */
package io.github.jalberio.fabricated.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test writes a game folder under the JUnit temporary directory, adds one mod built from Java
 * source and resource text by sourceMod, starts it once or twice, and then reads what the mod
 * wrote. The mod code reports through the record method that main() puts into every Main class, so
 * each call adds one line to calls.txt and calls() returns those lines in the order they were
 * written. The helpers mod, main, config and refmap build the fabric.mod.json, the entrypoint
 * source, the mixin config and the refmap as strings.
 */
class GameLayerIT {

    /** Appends the lines to calls.txt in the game folder. */
    private static final String RECORD = """
                public static void record(String line) {
                    try {
                        java.nio.file.Files.write(net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir()
                                .resolve("calls.txt"), java.util.List.of(line), java.nio.file.StandardOpenOption.CREATE,
                                java.nio.file.StandardOpenOption.APPEND);
                    } catch (java.io.IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                }
            """;

    /**
     * JUnit gives each test a fresh directory, which serves as the game folder: calls.txt,
     * host.log, logs/ and .fabricated/ are all read from it.
     */
    @TempDir
    Path dir;

    @Test
    void showsAnInjectedInterfaceToTheMainEntrypoint() throws Exception {
        GameFolder folder = new GameFolder(dir);
        // The class tweaker's header names intermediary, and its inject-interface line gives the
        // game class and the interface in slash-separated internal form. Main records true only if
        // MinecraftServer, as the game layer loaded it, implements alpha/Marker.
        folder.sourceMod("alpha", mod("alpha", ", \"accessWidener\": \"alpha.classtweaker\""), Map.of(
                "alpha.Marker", "package alpha; public interface Marker {}",
                "alpha.Main", main("alpha", "record(\"marker=\" + Marker.class.isAssignableFrom("
                        + "net.minecraft.server.MinecraftServer.class));")),
                Map.of("alpha.classtweaker", "classTweaker v1 intermediary\ninject-interface " + GameFolder.SERVER_CLASS
                        + " alpha/Marker\n"));
        folder.start("");

        // Exactly one line is expected, so the main entrypoint ran once and saw the injected
        // interface.
        assertEquals(List.of("marker=true"), folder.calls());
    }

    @Test
    void appliesAModsMixinToAGameMethodTheLaunchRuns() throws Exception {
        GameFolder folder = new GameFolder(dir);
        // The handler runs at HEAD of Commands.literal. The config is required, so a mixin that
        // fails to apply is not silently dropped. The refmap maps the bare name literal to its
        // intermediary target, built by GameFolder.refmapTarget from the owner, the name and the
        // descriptor (String) returning LiteralArgumentBuilder.
        folder.sourceMod("alpha", mod("alpha", ", \"mixins\": [\"alpha.mixins.json\"]"), Map.of(
                "alpha.mixin.CommandsMixin", """
                        package alpha.mixin;

                        import org.spongepowered.asm.mixin.Mixin;
                        import org.spongepowered.asm.mixin.injection.At;
                        import org.spongepowered.asm.mixin.injection.Inject;
                        import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

                        @Mixin(net.minecraft.commands.Commands.class)
                        abstract class CommandsMixin {
                            @Inject(method = "literal", at = @At("HEAD"))
                            private static void alpha$literal(String name, CallbackInfoReturnable<?> info) {
                                alpha.Main.record("literal=" + name);
                            }
                        }
                        """,
                "alpha.Main", main("alpha", "")),
                Map.of("alpha.mixins.json", config("alpha", true, "CommandsMixin"),
                        "alpha-refmap.json", refmap("alpha/mixin/CommandsMixin", "literal", GameFolder.refmapTarget(
                                "net/minecraft/commands/Commands", "literal",
                                "(Ljava/lang/String;)Lcom/mojang/brigadier/builder/LiteralArgumentBuilder;"))));
        folder.start("");

        // The check uses contains rather than equals because literal may run for many commands.
        // The launch only has to call it with fabricated at least once, and the recorded lines
        // serve as the failure message.
        assertTrue(folder.calls().contains("literal=fabricated"), folder.calls().toString());
    }

    @Test
    void loadsAClassFromAJarAModAddsToTheClassPath() throws Exception {
        GameFolder folder = new GameFolder(dir);
        // extra.jar holds only the class extra.Extra and no mod metadata, so the class can be
        // found only after addToClassPath.
        Path jar = folder.plainJar("extra.jar", "extra.Extra");
        // The jar path is formatted into a Java string literal, so each backslash is doubled: a
        // path such as C:\t\extra.jar becomes "C:\\t\\extra.jar" in the source. Without this, \t
        // would compile as a tab.
        folder.sourceMod("alpha", mod("alpha", ""), Map.of("alpha.Main", main("alpha", """
                net.fabricmc.loader.impl.launch.FabricLauncherBase.getLauncher().addToClassPath(
                        java.nio.file.Path.of("%s"));
                try {
                    record("loaded=" + Class.forName("extra.Extra").getName());
                } catch (ClassNotFoundException e) {
                    record("missing=" + e.getMessage());
                }
                """.formatted(jar.toString().replace("\\", "\\\\")))), Map.of());
        folder.start("");

        assertEquals(List.of("loaded=extra.Extra"), folder.calls());
        // The class has to load without the host logging that the class loader takes no fallback
        // loader.
        assertFalse(Files.readString(dir.resolve("host.log")).contains("takes no fallback loader"));
    }

    @Test
    void recordsAMixinMixinCannotApplyAndHandsOffConstructorArgumentsAfterMixin() throws Exception {
        GameFolder folder = new GameFolder(dir);
        String packet = "net/minecraft/network/protocol/game/ClientboundBlockUpdatePacket";
        String constructor = "(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)V";
        // This is a field reference in Mixin's Lowner;name:desc form, and it is used both as the
        // @At target and as a refmap key.
        String pos = "L" + packet + ";pos:Lnet/minecraft/core/BlockPos;";
        // The refmap has two entries for one mixin: the constructor selector, made of <init>
        // followed by its descriptor, and the pos field reference. Each maps to its intermediary
        // target.
        String refmap = refmap("beta/mixin/PacketMixin", "<init>" + constructor,
                GameFolder.refmapTarget(packet, "<init>", constructor),
                pos, GameFolder.refmapTarget(packet, "pos", "Lnet/minecraft/core/BlockPos;"));
        // PacketMixin runs its handler at the PUTFIELD of pos in the (BlockGetter, BlockPos)
        // constructor. StackMixin's handler takes a String parameter that getCount does not have,
        // so Mixin cannot apply it. The config is not required, so that failure is recorded and
        // the launch goes on. Main creates a BlockGetter with a proxy that answers null to every
        // call, then calls both constructors.
        folder.sourceMod("beta", mod("beta", ", \"mixins\": [\"beta.mixins.json\"]"), Map.of(
                "beta.mixin.PacketMixin", """
                        package beta.mixin;

                        import net.minecraft.core.BlockPos;
                        import net.minecraft.world.level.BlockGetter;
                        import org.objectweb.asm.Opcodes;
                        import org.spongepowered.asm.mixin.Mixin;
                        import org.spongepowered.asm.mixin.injection.At;
                        import org.spongepowered.asm.mixin.injection.Inject;
                        import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

                        @Mixin(net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket.class)
                        abstract class PacketMixin {
                            @Inject(method = "<init>%s", at = @At(value = "FIELD", target = "%s",
                                    opcode = Opcodes.PUTFIELD))
                            private void beta$made(BlockGetter level, BlockPos pos, CallbackInfo info) {
                                beta.Main.record("made=" + pos);
                            }
                        }
                        """.formatted(constructor, pos),
                "beta.mixin.StackMixin", """
                        package beta.mixin;

                        import org.spongepowered.asm.mixin.Mixin;
                        import org.spongepowered.asm.mixin.injection.At;
                        import org.spongepowered.asm.mixin.injection.Inject;
                        import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

                        @Mixin(net.minecraft.world.item.ItemStack.class)
                        abstract class StackMixin {
                            @Inject(method = "getCount", at = @At("HEAD"))
                            private void beta$count(String wrong, CallbackInfoReturnable<Integer> info) {
                            }
                        }
                        """,
                "beta.Main", main("beta", """
                        net.minecraft.world.level.BlockGetter level = (net.minecraft.world.level.BlockGetter)
                                java.lang.reflect.Proxy.newProxyInstance(Main.class.getClassLoader(),
                                        new Class<?>[] {net.minecraft.world.level.BlockGetter.class},
                                        (proxy, method, arguments) -> null);
                        new net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket(level,
                                new net.minecraft.core.BlockPos(1, 2, 3));
                        new net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket(
                                new net.minecraft.core.BlockPos(4, 5, 6), null);
                        record("count=" + net.minecraft.world.item.ItemStack.EMPTY.getCount());
                        """)),
                Map.of("beta.mixins.json", config("beta", false, "PacketMixin", "StackMixin"),
                        "beta-refmap.json", refmap));
        folder.start("");

        // the handler of the constructor that hands on, called with its arguments only when it is called
        assertEquals(List.of("made=BlockPos{x=1, y=2, z=3}", "count=0"), folder.calls());
        // The first launch writes the failure to .fabricated/mixin-failures.json, keyed as
        // config:mixin.
        assertTrue(Files.readString(dir.resolve(".fabricated").resolve("mixin-failures.json"))
                .contains("beta.mixins.json:StackMixin"));
        // A second launch of the same folder has to read that record and report it.
        folder.start("");
        assertTrue(Files.readString(dir.resolve("logs").resolve("fabric-bridge-report.txt"))
                .contains("beta: beta.mixins.json:StackMixin failed as Mixin applied it in the last launch"));
    }

    /** The fabric.mod.json of a mod whose main entrypoint is {@code id.Main}, with {@code more} members. */
    private static String mod(String id, String more) {
        // Both %1$s place the id, once as the mod id and once in the entrypoint class. The value
        // of more goes right after the entrypoints object, so it must begin with a comma. With an
        // empty more, mod("alpha", "") ends at {"main": ["alpha.Main"]}}.
        return ("{\"schemaVersion\": 1, \"id\": \"%1$s\", \"version\": \"1.0.0\","
                + " \"entrypoints\": {\"main\": [\"%1$s.Main\"]}%2$s}").formatted(id, more);
    }

    /** The main entrypoint {@code id.Main}, running {@code body}, with record. */
    private static String main(String id, String body) {
        // The body goes inside onInitialize and RECORD follows it in the class, so the body can
        // call record without qualifying it.
        return """
                package %s;

                public class Main implements net.fabricmc.api.ModInitializer {
                    public void onInitialize() {
                        %s
                    }

                %s}
                """.formatted(id, body, RECORD);
    }

    /** The mixin config {@code id.mixins.json} of the mixins in package {@code id.mixin}, with its refmap. */
    private static String config(String id, boolean required, String... mixins) {
        // %2$s reuses the id for the refmap file name. Joining with "\", \"" and wrapping the
        // result in quotes turns ("PacketMixin", "StackMixin") into ["PacketMixin", "StackMixin"].
        // defaultRequire 1 makes each injector find at least one target.
        return ("{\"required\": %s, \"minVersion\": \"0.8\", \"package\": \"%s.mixin\", \"compatibilityLevel\":"
                + " \"JAVA_17\", \"refmap\": \"%2$s-refmap.json\", \"mixins\": [\"%s\"], \"injectors\":"
                + " {\"defaultRequire\": 1}}").formatted(required, id, String.join("\", \"", mixins));
    }

    /** The refmap of one mixin: each name it gives, followed by what that names on intermediary names. */
    private static String refmap(String mixin, String... namesAndTargets) {
        // The varargs are read as name and target pairs, so their count must be even: an odd count
        // makes namesAndTargets[i + 1] go past the end of the array.
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < namesAndTargets.length; i += 2) {
            entries.add("\"" + namesAndTargets[i] + "\": \"" + namesAndTargets[i + 1] + "\"");
        }
        // For example, refmap("m", "a", "b") gives {"mappings": {"m": {"a": "b"}}}.
        return "{\"mappings\": {\"" + mixin + "\": {" + String.join(", ", entries) + "}}}";
    }
}

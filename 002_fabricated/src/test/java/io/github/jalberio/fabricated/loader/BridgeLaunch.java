/*
 * A launch for the bridge tests, done once per JVM: the pipeline runs over one Fabric mod,
 * examplemod (a jar holding only its fabric.mod.json), with the Fabric API modules the bridges
 * serve provided natively, and its loader is installed and its state published the way
 * FabricDependencyLocator does it. Blocks and items whose namespace is examplemod then belong to a
 * Fabric mod. The game folder is a temporary directory, deleted when the JVM exits.
 */
package io.github.jalberio.fabricated.loader;

import io.github.jalberio.fabricated.core.Pipeline;
import io.github.jalberio.fabricated.core.api.FabricatedApiImpl;
import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.bytecode.InstalledClasses;
import io.github.jalberio.fabricated.core.cache.TranslationCache;
import io.github.jalberio.fabricated.core.config.FabricatedConfig;
import io.github.jalberio.fabricated.core.remap.MappingComposer;
import io.github.jalberio.fabricated.core.resolve.FabricApiPlan;
import io.github.jalberio.fabricated.core.translate.PlatformDescriptor;
import io.github.jalberio.fabricated.core.translate.TranslationEnvironment;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BridgeLaunch {

    /** The Fabric mod of the launch. */
    public static final String MOD = "examplemod";

    private static final List<String> MODULES = List.of(
            "fabric-events-interaction-v0", "fabric-transfer-api-v1");

    private static FabricatedState state;

    private BridgeLaunch() {
    }

    /** The launch's state, launching on the first call. */
    public static synchronized FabricatedState state() {
        if (state == null) {
            try {
                Path gameDir = Files.createTempDirectory("fabricated-bridges");
                Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(gameDir)));
                state = launch(gameDir);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Published again on every call, in case another test published a state of its own.
        FabricatedState.set(state);
        return state;
    }

    private static FabricatedState launch(Path gameDir) throws IOException {
        Path jar = Files.createDirectories(gameDir.resolve("mods")).resolve(MOD + "-1.0.0.jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"schemaVersion\": 1, \"id\": \"" + MOD + "\", \"version\": \"1.0.0\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        Map<String, FabricApiPlan.Module> modules = new LinkedHashMap<>();
        for (String id : MODULES)
            modules.put(id, new FabricApiPlan.Module(id, FabricApiPlan.Plan.NATIVE, "1.0.0", "", List.of(), List.of()));
        FabricApiPlan plan = new FabricApiPlan("1.0.0", modules);
        Path configDir = gameDir.resolve("config");
        FabricatedConfig config = FabricatedConfig.load(configDir);
        TranslationCache cache = new TranslationCache(gameDir, false, false);
        Pipeline.Result result = Pipeline.run(new Pipeline.Input(gameDir, configDir, config, cache, List.of(jar),
                "1.21.11", "61.0.2", false, TranslationEnvironment.Namespace.INTERMEDIARY,
                "0.8.7", "0.4.1", "0.8.5", "1.0.0", "test", false, ClassBytesSource.EMPTY, List.of(),
                Pipeline.VanillaGame.NONE, List.of(), ClassBytesSource.EMPTY, Set.of(), plan,
                ClassBytesSource.EMPTY, Map::of, List.of(), InstalledClasses.NONE,
                (mappingsCache, mojangPath) -> new Pipeline.Mappings(() -> MappingComposer.compose(
                        new StringReader("v1\tofficial\tintermediary\n"), new StringReader("")), "none"),
                new String[0], PlatformDescriptor.FORGE));
        // As FabricDependencyLocator: the runtime first, then the state naming it.
        result.runtime().install();
        return new FabricatedState(result, gameDir.resolve("logs"),
                new FabricatedApiImpl("1.0.0", plan, result.report(), result.runtime(), true));
    }

    private static void delete(Path dir) {
        try (var files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException e) {
            // Left in the temporary directory.
        }
    }
}

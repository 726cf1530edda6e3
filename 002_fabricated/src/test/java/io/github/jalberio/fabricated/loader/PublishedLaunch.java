/*
 * A launch as FabricDependencyLocator publishes it, for the in-game mod's tests: a loader runtime
 * with the given Fabric API modules as built-in mods, installed; the API with the entrypoints
 * still to run; the FabricatedState over a pipeline result with no translated mods; the API
 * holder; and the hold until the main entrypoints. fabricMod adds a Fabric mod the way the
 * pipeline does: its container and entrypoints in the runtime and a LOADED row in the report.
 * close puts back the launch that was published before (none, or another test's), so tests do not
 * depend on their order.
 */
package io.github.jalberio.fabricated.loader;

import io.github.jalberio.fabricated.api.FabricatedApi;
import io.github.jalberio.fabricated.api.internal.ApiHolder;
import io.github.jalberio.fabricated.core.Pipeline;
import io.github.jalberio.fabricated.core.api.FabricatedApiImpl;
import io.github.jalberio.fabricated.core.config.FabricatedConfig;
import io.github.jalberio.fabricated.core.metadata.FabricModJsonParser;
import io.github.jalberio.fabricated.core.metadata.FabricModMetadata;
import io.github.jalberio.fabricated.core.metadata.ModIds;
import io.github.jalberio.fabricated.core.report.Report;
import io.github.jalberio.fabricated.core.resolve.FabricApiPlan;
import io.github.jalberio.fabricated.core.runtime.FabricLoaderRuntime;
import io.github.jalberio.fabricated.core.runtime.MappingResolvers;
import io.github.jalberio.fabricated.core.runtime.ModContainerImpl;
import io.github.jalberio.fabricated.fabricloader.FabricLoaderImpl;
import io.github.jalberio.fabricated.fabricloader.version.VersionParser;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class PublishedLaunch implements AutoCloseable {

    public final FabricLoaderRuntime runtime;
    public final FabricatedApiImpl api;
    public final FabricatedState state;

    /** What was published before. */
    private final FabricLoader previousLoader = FabricLoaderImpl.INSTANCE;
    private final FabricatedApi previousApi = ApiHolder.get();
    private final FabricatedState previousState = FabricatedState.get();
    private final boolean previousHold = EarlyFreeze.beforeMainEntrypoints();

    private PublishedLaunch(FabricLoaderRuntime runtime, FabricatedApiImpl api, FabricatedState state) {
        this.runtime = runtime;
        this.api = api;
        this.state = state;
    }

    /**
     * @param logsDir where the report is written
     * @param providedElsewhere the Fabric API modules other mods provide
     * @param modules the Fabric API modules Fabricated provides, loaded as built-in mods
     */
    public static PublishedLaunch publish(Path logsDir, Set<String> providedElsewhere, String... modules)
            throws Exception {
        var runtime = new FabricLoaderRuntime(EnvType.CLIENT, logsDir, logsDir, "1.21.8", false,
                MappingResolvers.identity(), () -> new String[0]);
        for (String module : modules) {
            var metadata = FabricModMetadata.builtin(module, VersionParser.parse("1.0.0", false), module, "", Map.of());
            runtime.addMod(new ModContainerImpl(metadata, List.of(),
                    new ModContainerImpl.Origin(ModOrigin.Kind.UNKNOWN, List.of(), null, null),
                    null, List.of(), runtime, null), List.of());
        }
        var report = new Report("1.0.0");
        var result = new Pipeline.Result(FabricatedConfig.defaults(), List.of(), Map.of(), Map.of(), Set.of(),
                Map.of(), runtime, Map.of(), report, Set.of(), providedElsewhere, Map.of(), Set.of());
        var api = new FabricatedApiImpl("1.0.0", new FabricApiPlan("0.0.0", Map.of()), report, runtime, true);
        var launch = new PublishedLaunch(runtime, api, new FabricatedState(result, logsDir, api));
        // As FabricDependencyLocator: the runtime first, then the state, the API and the hold. A
        // loader or API another test published is taken off first; close puts it back.
        FabricLoaderImpl.INSTANCE = null;
        runtime.install();
        FabricatedState.set(launch.state);
        apiSlot(null);
        ApiHolder.install(api);
        EarlyFreeze.holdUntilMainEntrypoints();
        return launch;
    }

    /** Adds the Fabric mod of this fabric.mod.json, loaded, with its entrypoints declared. */
    public PublishedLaunch fabricMod(String fabricModJson) throws Exception {
        var metadata = FabricModJsonParser.parse(fabricModJson);
        String id = metadata.getId();
        var jar = Path.of("mods", id + ".jar");
        var container = new ModContainerImpl(metadata, List.of(),
                new ModContainerImpl.Origin(ModOrigin.Kind.PATH, List.of(jar), null, null),
                null, List.of(), runtime, null);
        runtime.addMod(container, List.of(ModIds.toNeoForgeId(id)));
        runtime.addEntrypoints(container, metadata.entrypoints());
        state.report().mod(new Report.ModRow(id, metadata.getVersion().getFriendlyString(), jar.toString(),
                Report.Status.LOADED, "", ""));
        return this;
    }

    @Override
    public void close() throws ReflectiveOperationException {
        FabricLoaderImpl.INSTANCE = previousLoader;
        FabricatedState.set(previousState);
        apiSlot(previousApi);
        if (previousHold) EarlyFreeze.holdUntilMainEntrypoints();
        else EarlyFreeze.mainEntrypointsRan();
    }

    /** Sets the API holder's slot, which is private and written once by install. */
    private static void apiSlot(FabricatedApi api) throws ReflectiveOperationException {
        var slot = ApiHolder.class.getDeclaredField("instance");
        slot.setAccessible(true);
        slot.set(null, api);
    }
}

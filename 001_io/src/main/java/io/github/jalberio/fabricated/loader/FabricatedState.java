/*
 * Holds one launch's pipeline result behind a static volatile instance that stays null until set
 * is called, and answers questions about it by NeoForge mod id. The constructor indexes the loaded
 * mods once: id to loaded mod, id to Fabric id, and id to plugin annotations for mods that have
 * any. Most accessors pass straight through to the result. recordMixinFailure and writeReport add
 * logging and catch their failures, so neither stops the launch.
 */
package io.github.jalberio.fabricated.loader;

import io.github.jalberio.fabricated.core.Pipeline;
import io.github.jalberio.fabricated.core.accesswidener.AccessWidenerFile;
import io.github.jalberio.fabricated.core.api.FabricatedApiImpl;
import io.github.jalberio.fabricated.core.config.FabricatedConfig;
import io.github.jalberio.fabricated.core.mixin.MixinFailures;
import io.github.jalberio.fabricated.core.report.Report;
import io.github.jalberio.fabricated.core.runtime.FabricLoaderRuntime;
import io.github.jalberio.fabricated.core.runtime.ModContainerImpl;
import io.github.jalberio.fabricated.core.translate.DefaultBridge;
import io.github.jalberio.fabricated.core.translate.Interop;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The process-global state of a launch with translated Fabric mods. */
public final class FabricatedState {

    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    /**
     * Volatile so a state set on one thread is seen by get on others; callers must handle null
     * before set runs.
     */
    private static volatile FabricatedState instance;

    private final Pipeline.Result result;
    /** Where the report is written. */
    private final Path logsDir;
    /** NeoForge id -&gt; Fabric id, for {@link #isFabricMod}. */
    private final Map<String, String> fabricIdByNeoForgeId;
    /** NeoForge id -&gt; the mod's plugin annotations, for mods that have any. */
    private final Map<String, List<Interop.Annotation>> pluginAnnotations;
    private final FabricatedApiImpl api;
    /** The recorded mixin failures; {@code null} when none are recorded. */
    private final MixinFailures.Log mixinFailures;
    /** NeoForge id -&gt; the loaded mod, for {@link #recordMixinFailure}. */
    private final Map<String, Pipeline.LoadedMod> modsByNeoForgeId;

    /**
     * With no failure log, recordMixinFailure always returns null.
     */
    FabricatedState(Pipeline.Result result, Path logsDir, FabricatedApiImpl api) {
        this(result, logsDir, api, null);
    }

    FabricatedState(Pipeline.Result result, Path logsDir, FabricatedApiImpl api,
            MixinFailures.Log mixinFailures) {
        this.result = result;
        this.logsDir = logsDir;
        this.api = api;
        this.mixinFailures = mixinFailures;
        Map<String, Pipeline.LoadedMod> mods = new HashMap<>();
        // If two mods share a NeoForge id, the later one wins here and in the other id maps.
        for (Pipeline.LoadedMod mod : result.mods())
            mods.put(mod.translated().neoForgeId(), mod);
        this.modsByNeoForgeId = Map.copyOf(mods);
        Map<String, String> ids = new LinkedHashMap<>();
        Map<String, List<Interop.Annotation>> plugins = new HashMap<>();
        for (Pipeline.LoadedMod mod : result.mods()) {
            ids.put(mod.translated().neoForgeId(), mod.translated().candidate().id());
            // Mods without annotations are left out, and pluginAnnotations supplies an empty list
            // for them.
            if (!mod.pluginAnnotations().isEmpty())
                plugins.put(mod.translated().neoForgeId(), mod.pluginAnnotations());
        }
        // Wrapped rather than copied, keeping the mods' insertion order; the wrapped map is local
        // to this constructor, so the view never changes.
        this.fabricIdByNeoForgeId = Collections.unmodifiableMap(ids);
        this.pluginAnnotations = Map.copyOf(plugins);
    }

    /** The global state, or {@code null} before it is set. */
    public static FabricatedState get() {
        return instance;
    }

    static void set(FabricatedState state) {
        instance = state;
    }

    public FabricatedApiImpl api() {
        return api;
    }

    public FabricLoaderRuntime runtime() {
        return result.runtime();
    }

    public FabricatedConfig config() {
        return result.config();
    }

    public Report report() {
        return result.report();
    }

    public List<Pipeline.LoadedMod> mods() {
        return result.mods();
    }

    /** Whether a NeoForge mod id belongs to a translated Fabric mod. */
    public boolean isFabricMod(String neoForgeId) {
        return fabricIdByNeoForgeId.containsKey(neoForgeId);
    }

    /** The plugin annotations of the mod with a NeoForge id; empty when it has none. */
    public List<Interop.Annotation> pluginAnnotations(String neoForgeId) {
        return pluginAnnotations.getOrDefault(neoForgeId, List.of());
    }

    /** The {@link ModContainerImpl} for a NeoForge mod id (empty if it isn't a Fabric mod). */
    public Optional<ModContainerImpl> fabricContainer(String neoForgeId) {
        String fabricId = fabricIdByNeoForgeId.get(neoForgeId);

        // A Fabric mod with no container in the result also yields empty.
        return fabricId == null ? Optional.empty()
                : Optional.ofNullable(result.containers().get(fabricId));
    }

    /** Whether a module of this id is provided elsewhere. */
    public boolean providedElsewhere(String module) {
        return result.providedElsewhere().contains(module);
    }

    public Set<String> environmentClasses() {
        return result.environmentClasses();
    }

    /** Access-widener {@code inject-interface} directives, keyed by internal class name. */
    public Map<String, List<AccessWidenerFile.InjectedInterface>> injectedInterfaces() {
        return result.injectedInterfaces();
    }

    /** Bridge methods for interface default methods, keyed by internal class name. */
    public Map<String, List<DefaultBridge>> defaultBridges() {
        return result.defaultBridges();
    }

    public Map<String, Set<String>> overridableMethods() {
        return result.overridableMethods();
    }

    public Map<String, Set<String>> instanceHandlers() {
        return result.instanceHandlers();
    }

    public Set<String> restoredSeams() {
        return result.restoredSeams();
    }

    /**
     * Records the failure of a translated mod's mixin. Returns the mixin and mod it names when the
     * failure was newly recorded, otherwise {@code null}.
     */
    public String recordMixinFailure(MixinFailures.Named named) {
        // Null input, or a state built without a failure log, records nothing.
        if(named == null || mixinFailures == null) return null;

        Pipeline.LoadedMod mod = modsByNeoForgeId.get(named.platformModId());

        // Not a translated mod.
        if(mod == null) return null;

        String id = mod.translated().candidate().id();
        List<String> notes = new ArrayList<>();
        // The failure is keyed by Fabric id and the jar's sha256, not the NeoForge id; record
        // fills notes, each logged as a warning, and returns whether the failure was new.
        boolean added = mixinFailures.record(new MixinFailures.Failure(id,
                mod.translated().candidate().sha256(), named.mixin(), named.reason()), notes);

        notes.forEach(note -> LOGGER.warn(
                "The failure of mixin {} of {} was {}", named.mixin(), id, note));

        // Example: mixin FooMixin of mod examplemod gives "FooMixin of examplemod".
        return added ? named.mixin() + " of " + id : null;
    }

    /** Writes the report to the logs directory; failures are logged, not thrown. */
    public void writeReport() {
        try {
            // Runs before writing so mixins left out by plugins are in the report; if it fails,
            // the report is still written.
            Pipeline.leftOutByPlugins(result.report(), result.mods(),
                    PluginAnswers.rejected());
        } catch(RuntimeException e)
        {
            LOGGER.warn("Could not list the mixins Fabric mods' plugins left out: {}", e.toString());
        }

        try {
            result.report().write(logsDir);
        } catch(IOException e)
        {
            // Only the exception's text is logged, without its stack trace.
            LOGGER.warn("Could not write {}: {}", "fabric-bridge-report.txt", e.toString());
        }
    }
}

/*
 * Presents the mod-loading report and the Fabric API plan through the public API, rebuilding the
 * mod and module lists from the report on every call; the single-item lookups filter those lists.
 * Callbacks given to afterEntrypoints are queued until markEntrypointsComplete records the failed
 * mods, sets the completion flag and drains the queue. After that, fabricMods reports those mods
 * as FAILED and new callbacks run at once. The pending list's monitor guards the flag change and
 * the queue together.
 */
package io.github.jalberio.fabricated.core.api;

import io.github.jalberio.fabricated.api.FabricApiModule;
import io.github.jalberio.fabricated.api.FabricMod;
import io.github.jalberio.fabricated.api.FabricatedApi;
import io.github.jalberio.fabricated.core.metadata.ModIds;
import io.github.jalberio.fabricated.core.report.Report;
import io.github.jalberio.fabricated.core.resolve.FabricApiPlan;
import io.github.jalberio.fabricated.core.runtime.EntrypointRunner;
import io.github.jalberio.fabricated.core.runtime.FabricLoaderRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * The {@link FabricatedApi} implementation.
 */
public final class FabricatedApiImpl implements FabricatedApi {

    private final String fabricatedVersion;
    private final FabricApiPlan plan;
    private final Report report;
    private final FabricLoaderRuntime runtime;

    private final List<Runnable> pending = new ArrayList<>();
    /**
     * Replaced as a whole and never mutated, so a reader that copies the reference once sees one
     * consistent set; it is empty until entrypoints finish.
     */
    private volatile Set<String> failedMods = Set.of();
    private volatile boolean entrypointsComplete;

    public FabricatedApiImpl(String fabricatedVersion, FabricApiPlan plan, Report report,
                             FabricLoaderRuntime runtime, boolean entrypointsPending) {
        this.fabricatedVersion = fabricatedVersion;
        this.plan = plan;
        this.report = report;
        this.runtime = runtime;
        this.entrypointsComplete = !entrypointsPending;
    }

    @Override public String fabricatedVersion() { return fabricatedVersion; }
    @Override public String apiVersion() { return "1.1.0"; }
    @Override public String fabricApiVersion() { return plan.fabricApiVersion(); }

    @Override
    public List<FabricMod> fabricMods() {
        // Reading the volatile field once checks every row of this call against the same failed
        // set, even if completion happens during the loop.
        Set<String> failed = failedMods;
        List<FabricMod> mods = new ArrayList<>();
        for (Report.ModRow r : report.mods()) {
            FabricMod.Status status = switch (r.status()) {
                // Only a row the report lists as LOADED can become FAILED, and only when its id
                // was in the set passed to markEntrypointsComplete.
                case LOADED -> failed.contains(r.id()) ? FabricMod.Status.FAILED : FabricMod.Status.LOADED;
                case DISABLED -> FabricMod.Status.DISABLED;
                case SKIPPED -> FabricMod.Status.SKIPPED;
                case REJECTED, PROVIDED_NATIVELY, PROVIDED_BY_MOD -> null;
            };
            if (status == null) continue; // internal rows are not part of the API
            String name = runtime.getModContainer(r.id())
                    .map(c -> c.getMetadata().getName()).orElse(r.id());
            mods.add(new FabricMod(r.id(), ModIds.toNeoForgeId(r.id()), r.version(), name,
                    r.source(), status, r.detail(), r.suggestion()));
        }
        return List.copyOf(mods);
    }

    @Override
    public Optional<FabricMod> fabricMod(String id) {
        // Matches either id form, so the NeoForge-style id from ModIds.toNeoForgeId finds the same
        // mod; the first match in report order wins.
        return fabricMods().stream().filter(m -> m.id().equals(id) || m.neoForgeId().equals(id)).findFirst();
    }

    @Override
    public List<FabricApiModule> fabricApiModules() {
        // A PROVIDED_BY_MOD row always replaces an earlier row for its id, while other rows only
        // fill an empty slot. A provider row therefore wins regardless of order; otherwise the
        // first row seen is kept.
        Map<String, Report.ModRow> rows = new HashMap<>();
        for (Report.ModRow r : report.mods()) {
            if (r.status() == Report.Status.PROVIDED_BY_MOD) {
                rows.put(r.id(), r);
            } else {
                rows.putIfAbsent(r.id(), r);
            }
        }

        // Builtin-known ids, plus any module the Fabric API meta-jar actually bundles,
        // so a new Fabric API module still shows up in the report.
        Set<String> ids = new LinkedHashSet<>(plan.modules().keySet());
        // A row counts as bundled when its source is the meta-jar's source followed by '!/' with
        // no further '!/'. For a source of mods/fabric-api.jar, mods/fabric-api.jar!/inner.jar is
        // added but mods/fabric-api.jar!/a.jar!/b.jar is not.
        for (String meta : List.of("fabric-api", "fabric")) {
            Report.ModRow metaRow = rows.get(meta);
            if (metaRow == null || metaRow.source().isEmpty()) continue;
            String prefix = metaRow.source() + "!/";
            for (Report.ModRow r : report.mods()) {
                if (r.source().startsWith(prefix) && r.source().indexOf("!/", prefix.length()) < 0) {
                    ids.add(r.id());
                }
            }
        }

        List<FabricApiModule> modules = new ArrayList<>();
        for (String id : ids) {
            FabricApiPlan.Module m = plan.module(id);
            // A module the plan does not know is treated as PASSTHROUGH with an empty reason,
            // which is why the NATIVE branch below can call m.version() without a null check.
            FabricApiPlan.Plan decision = m == null ? FabricApiPlan.Plan.PASSTHROUGH : m.plan();
            String reason = m == null ? "" : m.reason();
            Report.ModRow row = rows.get(id);
            FabricApiModule module;
            if (row != null && row.status() == Report.Status.PROVIDED_BY_MOD) {
                module = new FabricApiModule(id, FabricApiModule.Status.PROVIDED_BY_MOD,
                        row.version(), "provided by " + row.source());
            } else {
                module = switch (decision) {
                    case NATIVE -> new FabricApiModule(id, FabricApiModule.Status.NATIVE, m.version(), reason);
                    case UNSUPPORTED -> new FabricApiModule(id, FabricApiModule.Status.UNSUPPORTED, "", reason);
                    // For passthrough modules the report decides: no row gives NOT_INSTALLED, a
                    // LOADED row gives LOADED, and any other status shows as DISABLED with the
                    // row's detail. The failed-mod set is not consulted here.
                    case PASSTHROUGH -> row == null
                            ? new FabricApiModule(id, FabricApiModule.Status.NOT_INSTALLED, "", "")
                            : row.status() == Report.Status.LOADED
                            ? new FabricApiModule(id, FabricApiModule.Status.LOADED, row.version(), reason)
                            : new FabricApiModule(id, FabricApiModule.Status.DISABLED, row.version(), row.detail());
                };
            }
            modules.add(module);
        }
        return List.copyOf(modules);
    }

    @Override
    public Optional<FabricApiModule> fabricApiModule(String id) {
        return fabricApiModules().stream().filter(m -> m.id().equals(id)).findFirst();
    }

    @Override
    public boolean entrypointsComplete() { return entrypointsComplete; }

    @Override
    public void afterEntrypoints(Runnable action) {
        // The check and the enqueue share a lock with markEntrypointsComplete, so an action cannot
        // be added after the queue was drained and then never run.
        synchronized (pending) {
            if (!entrypointsComplete) {
                pending.add(action);
                return;
            }
        }
        action.run(); // already complete
    }

    @Override
    public String renderReport() { return report.render(); }

    // ------------------------------------------------------------------
    // Called once mod entrypoints have run
    // ------------------------------------------------------------------

    public void markEntrypointsComplete(Set<String> failed, BiConsumer<Runnable, Throwable> onError) {
        List<Runnable> run;
        synchronized (pending) {
            // Flag, failed set and queue snapshot change together under the lock, so a concurrent
            // afterEntrypoints call either lands in this snapshot or sees the flag and runs its
            // action itself.
            this.failedMods = Set.copyOf(failed);
            this.entrypointsComplete = true;
            run = List.copyOf(pending);
            pending.clear();
        }
        // Actions run outside the lock in registration order; one that registers another action
        // sees completion and runs it inline.
        for (Runnable r : run) {
            try {
                r.run();
            } catch (Throwable t) {
                // A fatal VM error returned by EntrypointRunner.fatalCause is rethrown and stops
                // the remaining actions; every other failure goes to onError and the loop
                // continues.
                VirtualMachineError fatal = EntrypointRunner.fatalCause(t);
                if (fatal != null) throw fatal;
                onError.accept(r, t);
            }
        }
    }
}

/*
 * Contract the bridge implements for other mods: version strings, lookups of discovered Fabric
 * mods and fabric-* modules by id, and a hook for work that must wait until every Fabric
 * entrypoint has run. Lookups return an empty Optional for unknown ids. isFabricModLoaded is the
 * only method with a default body, and it is built on fabricMod.
 */
package io.github.jalberio.fabricated.api;

import java.util.List;
import java.util.Optional;

/**
 * Runtime seam between other mods and the Fabricated bridge.
 *
 * <p>Obtain an instance through {@link Fabricated#get()}.
 *
 * <p>Example: gating a soft dependency on an optional Fabric mod.
 * <pre>{@code
 * boolean xaero = Fabricated.get()
 *     .map(api -> api.isFabricModLoaded("xaerominimap"))
 *     .orElse(false);
 * }</pre>
 */
public interface FabricatedApi {

    /** Fabricated's own version string. */
    String fabricatedVersion();

    /** The API contract version. See {@link Fabricated#API_VERSION}. */
    String apiVersion();

    /** Version of the Fabric API. */
    String fabricApiVersion();

    /** Every Fabric mod the bridge discovered, loaded or not. */
    List<FabricMod> fabricMods();

    /** Look up a bridged Fabric mod by its (Fabric) id. */
    Optional<FabricMod> fabricMod(String fabricModId);

    /** True when the named Fabric mod is known and loaded. */
    default boolean isFabricModLoaded(String fabricModId) {
        // An unknown id gives an empty Optional and so false; a known mod counts only when its
        // status is LOADED, so FAILED, DISABLED or SKIPPED mods also give false.
        return fabricMod(fabricModId).map(FabricMod::isLoaded).orElse(false);
    }

    /** Every {@code fabric-*} module with its status. */
    List<FabricApiModule> fabricApiModules();

    /** One module's status, or empty for an unknown id. */
    Optional<FabricApiModule> fabricApiModule(String moduleId);

    /** True once every Fabric entrypoint has been invoked. */
    boolean entrypointsComplete();

    /** Run {@code callback} once every Fabric entrypoint has been invoked. */
    void afterEntrypoints(Runnable callback);

    /** A human-readable report. */
    String renderReport();
}

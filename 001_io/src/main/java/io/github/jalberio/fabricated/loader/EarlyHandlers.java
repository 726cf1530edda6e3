/*
 * Decides what happens to an exception a hook throws. After the main entrypoints, as EarlyFreeze
 * tells it, the exception propagates unchanged. Before them it is swallowed and logged with its
 * stack trace and, when a FabricatedState exists, added to its report, once per handler name.
 */
package io.github.jalberio.fabricated.loader;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handling for hooks that throw when the platform runs them before Fabric mods' entrypoints.
 *
 * <p>Fabric runs these hooks after its entrypoints; here some of them fire earlier. A throw
 * before the entrypoints is skipped and reported once per handler; after them it is rethrown.
 */
public final class EarlyHandlers {

    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    /** Once per handler, or the report is one line per call. */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    private EarlyHandlers() {
    }

    /**
     * Rules on the throw: after the main entrypoints the error is rethrown; before them it is
     * discarded and the handler is reported once.
     *
     * @param handler the name the report gives the failing handler
     */
    public static void failed(RuntimeException thrown, String handler) {
        if (!EarlyFreeze.beforeMainEntrypoints()) {
            throw thrown;
        }
        // add returns false for a name already seen, so later throws from that handler are dropped
        // without a trace; the set is never cleared, so this holds for the whole process.
        if (!REPORTED.add(handler)) {
            return;
        }

        var line = handler + " hooks into code this platform runs before Fabric mods' entrypoints"
                + " (the game's options, the client's window, or the client's constructor before"
                + " it loads mods), where Fabric runs it after them, and threw " + thrown
                + " before they ran; it was skipped for that call, so what it changes there"
                + " stays as the game has it";
        LOGGER.warn("{}", line, thrown);
        var state = FabricatedState.get();
        // Without a state the warning is still logged; only the report line is missing.
        if (state != null) {
            state.report().line("Hooks skipped before Fabric mods' entrypoints", line);
        }
    }
}

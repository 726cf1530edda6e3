/*
 * Runs once, after all Fabric entrypoint phases, with their combined failures. Each failure
 * becomes a report line and a loading warning, and the failing mod ids go to the API's completion
 * step together with a handler for waiting actions that throw. The report file is written last.
 * The ERROR setting changes only the wording of each failure text, not what happens next.
 */
package io.github.jalberio.fabricated.forge;

import io.github.jalberio.fabricated.core.config.FabricatedConfig;
import io.github.jalberio.fabricated.core.runtime.EntrypointRunner;
import io.github.jalberio.fabricated.loader.FabricatedState;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * After the last Fabric entrypoint: reports each failure (with a fix hint when
 * {@code onEntrypointFailure} is {@code ERROR}) and completes the API's entrypoint futures.
 */
final class EntrypointOutcome {
    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    private EntrypointOutcome() {}

    /**
     * @param warning receives the text of each failure and of each waiting action that threw, as
     *     loading warnings.
     */
    static void complete(
            FabricatedState state, List<EntrypointRunner.Failure> failures, Consumer<String> warning) {
        // Any other onEntrypointFailure value selects the shorter "marked as failed" text.
        boolean error = state.config().onEntrypointFailure() == FabricatedConfig.EntrypointFailure.ERROR;
        // LinkedHashSet keeps one entry per mod id, in first-failure order, even when a mod failed
        // in both the pre-launch and main phases.
        Set<String> failed = new LinkedHashSet<>();
        for (var failure : failures) {
            failed.add(failure.modId());
            // Under ERROR, a failure of mod "foo" names it inside the JSON hint: "mods": {"foo":
            // {"disabled": true}}.
            var text = "Fabric mod " + failure.describe() + ". " + (error
                    ? "Fix: update the mod, or disable it with \"mods\": {\"" + failure.modId()
                            + "\": {\"disabled\": true}} in config/fabricated.json."
                            + " Forge's loading went on; parts of the mod may not work."
                    : "The mod was marked as failed and the game continues; parts of it may not work.");
            state.report().line("Entrypoint failures", text);
            warning.accept(text);
        }
        // Actions waiting for the entrypoints run here; one that throws is logged and warned about.
        state.api().markEntrypointsComplete(failed, (action, e) -> {
            var text = "An action waiting for Fabric mods' initializers (" + action.getClass().getName()
                    + ") threw " + e;
            LOGGER.error("{}", text, e);
            warning.accept(text);
        });
        // Written after completion, so the file includes the entrypoint failure lines added above.
        state.writeReport();
    }
}

/*
 * Single-slot relay between Forge config events and one Fabric-side receiver. FabricModContainer
 * calls dispatch for every config event of a Fabric mod, and listen installs the receiver once.
 * Events that arrive before a listener is set are dropped.
 */
package io.github.jalberio.fabricated.forge;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraftforge.fml.config.IConfigEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Forwards the Forge config events of Fabric mods' containers to a single listener. */
public final class FabricConfigEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    /** The one listener for Fabric mods' config events, or {@code null} while none is set. */
    private static volatile BiConsumer<String, IConfigEvent> listener;

    private FabricConfigEvents() {}

    /**
     * Synchronized so the check and the assignment happen together, and two callers cannot install
     * different listeners.
     */
    public static synchronized void listen(BiConsumer<String, IConfigEvent> to) {
        Objects.requireNonNull(to, "listener");
        // Only one listener; setting the same one again is allowed.
        if (listener != null && listener != to) {
            throw new IllegalStateException("Fabric mods' config events already have a listener");
        }
        listener = to;
    }

    static void dispatch(String modId, IConfigEvent event) {
        var to = listener;
        // A null event is dropped here as well, which keeps the error log below from calling
        // getConfig on null.
        if (to == null || event == null) return;
        try {
            to.accept(modId, event);
        } catch (RuntimeException | LinkageError e) {
            // A failing listener is logged, not rethrown.
            LOGGER.error(
                    "Config event {} of {} ({}) failed",
                    event.getClass().getSimpleName(),
                    modId,
                    event.getConfig().getFileName(),
                    e);
        }
    }
}

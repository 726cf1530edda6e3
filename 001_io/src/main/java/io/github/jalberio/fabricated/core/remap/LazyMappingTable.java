/*
 * Builds a MappingTable on first demand, with double-checked locking. A volatile read gives a
 * lock-free fast path once the table exists, and the load itself happens under the instance's
 * monitor. A failed or null load is remembered in a field touched only under that monitor, so it
 * is reported again on every later call and never retried. loaded() looks at the table without
 * starting a load.
 */
package io.github.jalberio.fabricated.core.remap;

import java.io.IOException;
import java.util.Objects;

/**
 * A {@link MappingTable} made the first time it is asked for.
 *
 * <p>The table is built at most once, by whichever of its users asks first; everyone after it is
 * served what that load produced. A load that fails is remembered too: every later request
 * re-throws it rather than loading again.
 */
public final class LazyMappingTable {

    /** What produces the table. */
    @FunctionalInterface
    public interface Loader {
        MappingTable load() throws MappingException, IOException;
    }

    private final Loader loader;
    private volatile MappingTable table;
    /**
     * Read and written only inside the synchronized block, which is why it need not be volatile.
     */
    private Exception failure;

    /**
     * Creates a lazy table around {@code loader}, which is not run until {@link #table()} is.
     *
     * @param loader the producer of the table
     */
    public LazyMappingTable(Loader loader) {
        this.loader = Objects.requireNonNull(loader, "loader");
    }

    /**
     * The table — built by this call if no earlier one did it, otherwise the table built then.
     *
     * @return the loaded {@link MappingTable}
     * @throws MappingException the table could not be loaded
     */
    public MappingTable table() throws MappingException {
        // The volatile field is read once into a local, so the check and the return see the same
        // value.
        MappingTable loaded = table;
        if (loaded != null) {
            return loaded;
        }
        synchronized (this) {
            // Checked again under the lock, because another thread may have finished or failed the
            // load while this one waited.
            if (table == null && failure == null) {
                try {
                    // A loader that hands back null is remembered as a failure like any other.
                    MappingTable made = loader.load();
                    if (made == null) {
                        throw new MappingException("no mapping table was made");
                    }
                    table = made;
                } catch (MappingException | IOException | RuntimeException e) {
                    // Recorded rather than thrown, so every caller after this one sees the same
                    // reason instead of re-running the load.
                    failure = e;
                }
            }
            if (failure != null) {
                // Each call throws a new exception that wraps the recorded cause; String.valueOf
                // turns a null message into "null".
                throw new MappingException(String.valueOf(failure.getMessage()), failure);
            }
            return table;
        }
    }

    /**
     * The table if some caller has already built it, without loading it.
     *
     * @return the built table, or null while it hasn't been
     */
    public MappingTable loaded() {
        // Still null after a failed load.
        return table;
    }
}

/*
 * Keeps per-thread state for throwables caught inside nested capture windows. Each begin must be
 * paired with an end on the same thread, and end must be passed the value that begin returned.
 * begin saves the outer window's held throwable and clears the slot; end hands back this window's
 * throwable and puts the outer one back. hold always records into the innermost open window. The
 * depth counter and the single held slot therefore act as a stack, whose saved entries live in the
 * callers' local variables.
 */
package io.github.jalberio.fabricated.core.runtime;

/**
 * Per-thread holding of throwables between an explicit {@link #begin}/{@link #end} pair: inside such
 * a window, {@link #hold} keeps a caught throwable instead of letting the caller rethrow it, and
 * {@link #end} hands back the first one held, with later ones added to it as suppressed. Windows
 * nest: {@code begin} sets the outer window's held throwable aside and {@code end} restores it.
 */
public final class HeldThrows {
    /**
     * Each thread lazily gets its own instance, so the fields are never shared between threads and
     * need no locking.
     */
    private static final ThreadLocal<HeldThrows> CURRENT = ThreadLocal.withInitial(HeldThrows::new);

    /**
     * Counts open windows on this thread; hold and holding only check whether it is above zero.
     */
    private int depth;
    private Throwable held;

    private HeldThrows() {}

    /**
     * Opens a capture window, returning the outer one (for {@link #end}); the window starts empty.
     */
    public static Throwable begin() {
        HeldThrows current = CURRENT.get();
        // Clearing held after saving it means a throwable held by the outer window is never
        // reported by the inner end.
        current.depth++;
        Throwable outer = current.held;
        current.held = null;
        return outer;
    }

    /**
     * Closes the window: returns the first held Throwable (if any) and restores the outer window.
     */
    public static Throwable end(Throwable outer) {
        HeldThrows current = CURRENT.get();
        // The guard keeps depth from going negative when end runs without a matching begin.
        if (current.depth > 0) {
            current.depth--;
        }
        Throwable held = current.held;
        // Puts the outer window's throwable back, so the outer window still reports what it held
        // before the inner one opened.
        current.held = outer;
        return held;
    }

    /**
     * True iff the current thread is inside a capture window.
     */
    public static boolean holding() {
        return CURRENT.get().depth > 0;
    }

    /**
     * Holds a Throwable caught inside the current window: returns true iff it is held — i.e. the
     * caller must NOT rethrow it, as it is returned by {@link #end}. Outside a window, for
     * {@code null} and for {@code VirtualMachineError}, nothing is held and false is returned.
     */
    public static boolean hold(Throwable thrown) {
        // A VirtualMachineError is never held, so the caller rethrows it at once even inside a
        // window.
        if (thrown == null || thrown instanceof VirtualMachineError) {
            return false;
        }
        HeldThrows current = CURRENT.get();
        if (current.depth == 0) {
            return false;
        }
        if (current.held == null) {
            // the first held throwable wins
            current.held = thrown;
        } else if (current.held != thrown) {
            // later ones are added to the first as suppressed
            try {
                // Holding the same instance twice adds nothing. Any RuntimeException from
                // addSuppressed is swallowed, so the throwable still counts as held.
                current.held.addSuppressed(thrown);
            } catch (RuntimeException ignored) {
                // suppression is best-effort
            }
        }
        // True tells the caller that end will deliver this throwable, directly or as a suppressed
        // one.
        return true;
    }
}

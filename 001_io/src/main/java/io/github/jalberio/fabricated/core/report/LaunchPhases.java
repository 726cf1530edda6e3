/*
 * Measures a launch in phases. Each end call closes the span since the previous end, or since
 * construction, and appends it to a comma-joined list. totals reports the wall time and, where the
 * runtime supports per-thread allocation counts, the megabytes allocated since construction.
 */
package io.github.jalberio.fabricated.core.report;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.util.StringJoiner;

/**
 * Launch timings: wall time per phase plus, where the runtime can say, the bytes allocated over
 * the whole run.
 */
public final class LaunchPhases {

    /** The report section the timings are listed under. */
    public static final String SECTION = "Launch timings";

    /** The thread bean where the runtime has one; absent, totals stay wall-time only. */
    private static final ThreadMXBean THREADS = threads();

    private final long start = System.nanoTime();
    private final long allocatedAtStart = allocated();
    /**
     * Moves forward on every end, so each phase is timed from where the previous one stopped.
     */
    private long last = start;
    private final StringJoiner phases = new StringJoiner(", ");

    /** Ends the phase being worked on under the given name (wall milliseconds, floored). */
    public void end(String name) {
        long now = System.nanoTime();
        // Integer division floors, so 1_999_999 ns reads as 1 ms.
        phases.add(name + " " + (now - last) / 1_000_000L + " ms");
        last = now;
    }

    /** The whole run so far: "2431 ms, 912 MB allocated"; allocation only where measured. */
    public String totals() {
        long millis = (System.nanoTime() - start) / 1_000_000L;
        // Bytes become binary megabytes: 956_301_312 bytes gives 912 MB.
        return millis + " ms"
                + (THREADS == null ? ""
                        : ", " + (allocated() - allocatedAtStart) / 1_048_576L + " MB allocated");
    }

    @Override
    public String toString() {
        return phases.toString();
    }

    private static long allocated() {
        if (THREADS == null) {
            return 0;
        }
        long sum = 0;
        // Sums only over threads alive at this call. An entry of -1, for a thread that ended in
        // between or can't be measured, counts as zero.
        for (long bytes : THREADS.getThreadAllocatedBytes(THREADS.getAllThreadIds())) {
            sum += Math.max(bytes, 0);
        }
        return sum;
    }

    private static ThreadMXBean threads() {
        try {
            // The pattern needs the com.sun.management form of the bean, and both checks keep
            // allocated from asking a runtime that can't or won't measure.
            if (ManagementFactory.getThreadMXBean() instanceof ThreadMXBean bean
                    && bean.isThreadAllocatedMemorySupported()
                    && bean.isThreadAllocatedMemoryEnabled()) {
                return bean;
            }
        } catch (LinkageError ignored) { // smaller runtimes without the com.sun module
        }
        return null;
    }
}

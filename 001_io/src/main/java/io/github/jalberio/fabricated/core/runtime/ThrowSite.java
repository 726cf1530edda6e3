/*
 * Classifies where an exception arose relative to one method of one class by scanning stack
 * frames. blame collects the cause chain, then searches the traces starting with the root cause,
 * reading each trace from the throwing frame downward. The first frame naming the method on the
 * declaring class ends the search. Any same-named frame of another class seen earlier in that same
 * trace makes the result CALLED. The Blame record requires a frame for CALLED and rejects one for
 * any other kind.
 */
package io.github.jalberio.fabricated.core.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Where an exception was raised, relative to a named method on a named class, read from the stack
 * traces of the exception and its causes.
 */
public final class ThrowSite {

    private ThrowSite() {}

    /** Where an exception was raised, relative to a named method. */
    public enum Kind {
        /** Inside that method on its declaring class, with no same-named frame above it. */
        OWN,
        /**
         * Below a same-named method of another class, reached from that method on its declaring
         * class.
         */
        CALLED,
        /** The method on its declaring class is in none of the stack traces, or no class was given. */
        ABSENT
    }

    /**
     * The site, with the frame that points at the called method.
     *
     * @param nearest the topmost same-named frame of another class above the declaring one,
     *     {@code CALLED} and only then
     */
    public record Blame(Kind kind, StackTraceElement nearest) {

        /**
         * Shared instances for the kinds that carry no frame; both pass the constructor's check.
         */
        static final Blame OWN = new Blame(Kind.OWN, null);
        static final Blame ABSENT = new Blame(Kind.ABSENT, null);

        public Blame {
            Objects.requireNonNull(kind, "kind");
            // Example: new Blame(Kind.OWN, frame) and new Blame(Kind.CALLED, null) both throw
            // IllegalArgumentException.
            if ((kind == Kind.CALLED) != (nearest != null)) {
                throw new IllegalArgumentException("a frame for CALLED, and only for it");
            }
        }
    }

    /**
     * Where {@code error} was raised relative to {@code method} on {@code declaringClass}.
     *
     * <p>Frames are matched by method and class name only. The cause chain is walked from its
     * innermost cause outward, each stack trace from its top; the first frame of {@code method} on
     * {@code declaringClass} decides.
     */
    public static Blame blame(Throwable error, String method, String declaringClass) {
        Objects.requireNonNull(error, "error");
        Objects.requireNonNull(method, "method");
        // With no class given nothing can match, so ABSENT is returned before any trace is read.
        if (declaringClass == null) {
            return Blame.ABSENT;
        }
        List<Throwable> chain = new ArrayList<>();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // The identity set ends the walk at a cycle in the cause chain, so a cause that points
        // back to an earlier throwable cannot loop forever.
        for (Throwable t = error; t != null && seen.add(t); t = t.getCause()) {
            chain.add(t);
        }
        // Iterating from the last element searches the root cause's trace before the traces of the
        // exceptions that wrap it.
        for (int i = chain.size() - 1; i >= 0; i--) {
            // Reset for each trace, so a same-named frame in one trace never turns a match in
            // another trace into CALLED.
            StackTraceElement nearest = null;
            for (StackTraceElement frame : chain.get(i).getStackTrace()) {
                if (!method.equals(frame.getMethodName())) {
                    continue;
                }
                if (declaringClass.equals(frame.getClassName())) {
                    // Example: with method run and class Decl, a trace reading Other.run then
                    // Decl.run from the top gives CALLED with the Other.run frame; with Decl.run
                    // on top it gives OWN.
                    return nearest == null ? Blame.OWN : new Blame(Kind.CALLED, nearest);
                }
                if (nearest == null) {
                    // The topmost same-named frame of another class is kept.
                    nearest = frame;
                }
            }
        }
        // Reached when no trace in the chain has the method on the declaring class, even if
        // same-named frames of other classes were seen.
        return Blame.ABSENT;
    }
}

/*
 * Runs one entrypoint key across every mod that declares it, and collects each mod's failure
 * instead of letting it end the phase. run gets the key's declarations from the runtime, wraps
 * each instantiation and call in the hook's enter and exit, and adds the elapsed time to a per
 * mod-and-key total. A mod that throws goes into a set that later runs check, so it stays excluded
 * for as long as the same runner is used. Only errors picked out by fatalCause escape.
 */
package io.github.jalberio.fabricated.core.runtime;

import io.github.jalberio.fabricated.core.report.KnownLimits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Runs entrypoint phases: for a key, every declared provider is instantiated and invoked once, and the
 * failures are collected instead of propagated.
 *
 * <p>Instantiation and invocation share one guard, since the providing mod is already known at the call
 * site.
 *
 * <p>Timings are kept per mod and key, and reported in milliseconds.
 */
public final class EntrypointRunner {
  /** Called around each mod's entrypoint: {@code enter} before, {@code exit} after. */
  public interface ContextHook {
    void enter(String modId);

    void exit();
  }

  private final FabricLoaderRuntime runtime;
  private final ContextHook hook;

  public EntrypointRunner(FabricLoaderRuntime runtime, ContextHook hook) {
    this.runtime = runtime;
    this.hook = hook;
  }

  /** An entrypoint that failed, with the error it threw. */
  public record Failure(String modId, String key, String definition, Throwable error) {
    /** One human line: provider, key, definition, root cause class and message, and any known limit. */
    public String describe() {
      // Walks to the deepest cause; the self-check stops a throwable that is its own cause.
      Throwable root = error;
      while (root.getCause() != null && root.getCause() != root) {
        root = root.getCause();
      }
      // A null result means no known limit applies, and nothing is added to the line.
      String limit = KnownLimits.ofFailure(root);
      return modId + ": " + key + " entrypoint " + definition + " threw "
          + root.getClass().getName()
          + (root.getMessage() != null ? ": " + root.getMessage() : "")
          + (limit == null ? "" : ". " + limit);
    }
  }

  private final Set<String> failedMods = ConcurrentHashMap.newKeySet();
  /**
   * Read as a whole only by timings(), which copies it under this map's lock.
   */
  private final Map<String, Long> timings = Collections.synchronizedMap(new LinkedHashMap<>());

  /**
   * Runs one phase. The mods run serially in declaration order.
   *
   * <p>A mod that has failed once is skipped from then on; the exclusion is recorded in
   * {@code failedMods}.
   */
  public <T> List<Failure> run(String key, Class<T> type, Consumer<? super T> invoker) {
    List<Failure> phase = new ArrayList<>();
    // declared returns a copy, so mods added or removed during the loop do not change this pass.
    for (FabricLoaderRuntime.Declared d : runtime.declared(key)) {
      String modId = d.mod().getMetadata().getId();
      // A skipped mod gets no hook calls and no timing entry.
      if (failedMods.contains(modId)) {
        continue;
      }
      // The clock starts before enter, so time spent in the hook is counted.
      long start = System.nanoTime();
      hook.enter(modId);
      try {
        T instance = runtime.instantiate(d, type);
        invoker.accept(instance);
      } catch (Throwable t) {
        // A VirtualMachineError is the JVM's, not the mod's, so it is not contained.
        VirtualMachineError fatal = fatalCause(t);
        if (fatal != null) {
          // Thrown from inside the catch, so the finally block still calls exit and records the
          // time before the error leaves run.
          throw fatal;
        }
        // The whole throwable is kept; describe() later walks it to the root cause.
        phase.add(new Failure(modId, key, d.spec().value(), t));
        failedMods.add(modId);
      } finally {
        hook.exit();
        // Nanoseconds are summed here; timings() converts each total to milliseconds.
        timings.merge(modId + " (" + key + ")", System.nanoTime() - start, Long::sum);
      }
    }
    return phase;
  }

  /**
   * The first {@code VirtualMachineError} other than {@code StackOverflowError} among the first 16 links
   * of the cause chain, or {@code null}.
   */
  public static VirtualMachineError fatalCause(Throwable t) {
    // The 16-link limit also ends the walk on a cyclic cause chain.
    for (int depth = 0; t != null && depth < 16; t = t.getCause(), depth++) {
      // StackOverflowError is left out, so run contains it as an ordinary mod failure.
      if (t instanceof VirtualMachineError vme && !(t instanceof StackOverflowError)) {
        return vme;
      }
    }
    return null;
  }

  /** Milliseconds per mod and key. */
  public Map<String, Long> timings() {
    synchronized (timings) {
      Map<String, Long> millis = new LinkedHashMap<>();
      timings.forEach((k, v) -> millis.put(k, v / 1_000_000));
      // Map.copyOf does not keep the insertion order of the underlying map.
      return Map.copyOf(millis);
    }
  }
}

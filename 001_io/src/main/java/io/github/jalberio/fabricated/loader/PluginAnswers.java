/*
 * Collects, across all mods, each plugin's yes or no on applying a mixin. answered records into
 * one shared concurrent map and passes the answer through; rejected later reads the mixins every
 * recorded answer declined.
 */
package io.github.jalberio.fabricated.loader;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The answers mixin plugins gave about their mixins, shared by every mod's plugins.
 */
public final class PluginAnswers {

  /** Config to whether some plugin applied its mixins: a config is rejected only on a unanimous no. */
  private static final Map<String, Boolean> APPLIED = new ConcurrentHashMap<>();

  private PluginAnswers() {}

  /**
   * Records a plugin's answer for {@code mixin} and returns it, turned to no when {@code mixin} is one of the lines of
   * {@code leftOut}.
   */
  public static boolean answered(final boolean apply, final String mixin, final String leftOut) {
    // A null mixin is neither recorded nor checked against leftOut.
    if (mixin == null) {
      return apply;
    }
    // Merging with a logical OR makes one yes stick. Example: answers no, yes, no leave true.
    APPLIED.merge(mixin, apply, Boolean::logicalOr);
    // Wrapping both sides in newlines matches whole lines only, so a.B doesn't match a line a.BC.
    // The leftOut override changes only the returned answer, not what was recorded above.
    return apply && !("\n" + leftOut + "\n").contains("\n" + mixin + "\n");
  }

  /**
   * Every mixin that no plugin answered yes for.
   */
  public static Set<String> rejected() {
    return APPLIED.entrySet().stream().filter(entry -> !entry.getValue()).map(Map.Entry::getKey).collect(Collectors.toUnmodifiableSet());
  }
}

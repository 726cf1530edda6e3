/*
 * Replaces ResourceBundle.getBundle with a lookup driven by a Control's candidate locales, formats
 * and fallback locales, without the platform's bundle cache or parent links. For each locale in
 * the fallback walk, each candidate contributes at most one bundle: its first format that loads.
 * The bundles found are wrapped in Chained, which answers keys in candidate order. The shorter
 * overloads use the caller class's loader.
 */
package io.github.jalberio.fabricated.loader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Resource bundle lookups that walk a {@link ResourceBundle.Control}'s candidate and fallback locales and chain every
 * bundle found for a locale.
 */
public final class ResourceBundles {

  private ResourceBundles() {}

  /**
   * The bundle for the default locale, loaded through the caller's class loader.
   */
  public static ResourceBundle getBundle(final String baseName, final ResourceBundle.Control control, final Class<?> caller) {
    return getBundle(baseName, Locale.getDefault(), caller.getClassLoader(), control);
  }

  /**
   * As {@link #getBundle(String, ResourceBundle.Control, Class)}, for the given locale.
   */
  public static ResourceBundle getBundle(final String baseName, final Locale locale, final ResourceBundle.Control control,
      final Class<?> caller) {
    return getBundle(baseName, locale, caller.getClassLoader(), control);
  }

  /**
   * The bundles of the first locale in the fallback walk that has any besides the root, chained; failing that, the
   * first chain found. Throws {@link MissingResourceException} when nothing is found.
   */
  public static ResourceBundle getBundle(final String baseName, final Locale locale, final ClassLoader loader,
      final ResourceBundle.Control control) {
    Objects.requireNonNull(baseName, "baseName");
    Objects.requireNonNull(locale, "locale");
    Objects.requireNonNull(control, "control");
    ResourceBundle base = null;
    Exception cause = null;
    // A fallback locale already tried ends the walk.
    final Set<Locale> tried = new HashSet<>();
    // Example: locale de_DE with candidates de_DE, de and ROOT. If only the ROOT bundle loads,
    // that chain is kept as base and the walk moves to the fallback locale. If the fallback finds
    // a non-root bundle, that chain is returned; otherwise base is returned after the walk.
    for (Locale target = locale; target != null && tried.add(target); target = control.getFallbackLocale(baseName, target)) {
      final List<ResourceBundle> found = new ArrayList<>();
      Locale first = null;
      boolean onlyRoot = true;
      for (final Locale candidate : control.getCandidateLocales(baseName, target)) {
        for (final String format : control.getFormats(baseName)) {
          try {
            // A reload flag of false asks for no reload. The first format that yields a bundle
            // wins for that candidate, and later formats aren't tried.
            final ResourceBundle bundle = control.newBundle(baseName, candidate, format, loader, false);
            if (bundle != null) {
              found.add(bundle);
              if (first == null) {
                first = candidate;
              }
              if (!candidate.equals(Locale.ROOT)) {
                onlyRoot = false;
              }
              // Leaves only the format loop; the remaining candidates are still tried and chained.
              break;
            }
          } catch (IllegalAccessException | InstantiationException | IOException | RuntimeException e) {
            // The next format is tried; the last failure becomes the cause if nothing is found.
            cause = e;
          }
        }
      }
      if (!found.isEmpty()) {
        final ResourceBundle bundle = new Chained(found, first);
        // Only the root bundle found: kept in case no fallback locale finds more.
        if (!onlyRoot || target.equals(Locale.ROOT)) {
          return bundle;
        }
        if (base == null) {
          base = bundle;
        }
      }
    }
    if (base != null) {
      return base;
    }
    // The exception's class name is baseName_locale and its key is empty.
    final MissingResourceException missing = new MissingResourceException("Can't find bundle for base name "
        + baseName + ", locale " + locale, baseName + "_" + locale, "");
    if (cause != null) {
      missing.initCause(cause);
    }
    throw missing;
  }

  /**
   * A chain of bundles: a key is found in the first bundle that has it, the keys are their union, and the locale is the
   * candidate that produced the first bundle.
   */
  private static final class Chained extends ResourceBundle {

    private final List<ResourceBundle> bundles;
    private final Locale locale;

    Chained(final List<ResourceBundle> bundles, final Locale locale) {
      // The copy is unmodifiable, so later changes to the caller's list don't alter the chain.
      this.bundles = List.copyOf(bundles);
      this.locale = locale;
    }

    @Override
    public Locale getLocale() {
      return locale;
    }

    @Override
    protected Object handleGetObject(final String key) {
      for (final ResourceBundle bundle : bundles) {
        if (bundle.containsKey(key)) {
          return bundle.getObject(key);
        }
      }
      return null;
    }

    @Override
    public Enumeration<String> getKeys() {
      // A LinkedHashSet keeps first-seen order and lists a key shared by several bundles once.
      final Set<String> keys = new LinkedHashSet<>();
      for (final ResourceBundle bundle : bundles) {
        keys.addAll(bundle.keySet());
      }
      return Collections.enumeration(keys);
    }
  }
}

/*
 * Merges mixin plugin annotations into a platform's set of scan annotations. The caller abstracts
 * the element type A through three functions: two read an annotation's type and owning class, and
 * one builds a new annotation. Each plugin's descriptor and dotted class name become ASM types. A
 * pair already in the set is skipped, so a repeated call adds nothing twice.
 */
package io.github.jalberio.fabricated.loader;

import io.github.jalberio.fabricated.core.translate.Interop;

import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds mixin plugins to a platform's annotation scan data.
 */
public final class PluginAnnotations {

  private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

  private PluginAnnotations() {}

  /**
   * Adds an annotation for each plugin that the scan data doesn't already hold. Scan data that can't be changed is left
   * as it is, with one warning.
   */
  public static <A> void add(
      final String modId,
      final List<Interop.Annotation> plugins,
      final Set<A> annotations,
      final Function<A, Type> type,
      final Function<A, Type> clazz,
      final BiFunction<Type, Type, A> create) {
    for (final Interop.Annotation plugin : plugins) {
      final Type annotation = Type.getType(plugin.descriptor());
      final Type owner = Type.getObjectType(plugin.className().replace('.', '/'));
      // The match needs both the annotation type and the owner class, so the same annotation on
      // another class is still added.
      if (annotations.stream().anyMatch(existing -> type.apply(existing).equals(annotation) && clazz.apply(existing).equals(owner))) {
        continue;
      }
      try {
        annotations.add(create.apply(annotation, owner));
      } catch (final UnsupportedOperationException e) {
        LOGGER.warn("The platform's scan data of {} can't be extended; its plugins for other mods won't be found", modId);
        return;
      }
    }
  }
}

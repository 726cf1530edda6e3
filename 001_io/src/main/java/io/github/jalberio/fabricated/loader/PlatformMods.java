/*
 * Converts Forge-style mod metadata into the pipeline's forms. internal and packagesOf move
 * between dotted package names, internal class names and their packages. declared walks the mods
 * array of a parsed mods.toml. For each entry it settles the version and display name and flattens
 * the mod's modproperties table with plain. It then merges the entry's provides list into
 * fabric:provides through withProvides and builds one Pipeline.NeoForgeMod tied to the container
 * jar.
 */
package io.github.jalberio.fabricated.loader;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import io.github.jalberio.fabricated.core.Pipeline;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Package names as internal names, and the mod declarations a {@code mods.toml} carries.
 */
final class PlatformMods {

  /**
   * Forge's placeholder for the jar's own version.
   */
  private static final String JAR_VERSION = "${file.jarVersion}";

  private PlatformMods() {}

  /**
   * The names as internal names have them: {@code .} as {@code /}.
   */
  static Set<String> internal(final Set<String> dottedPackages) {
    // A new set is returned, and duplicates collapse. Example: com.example.mod becomes
    // com/example/mod.
    final Set<String> packages = new HashSet<>();
    for (final String p : dottedPackages) {
      packages.add(p.replace('.', '/'));
    }
    return packages;
  }

  /**
   * The packages of the given internal class names; classes in the default package have none.
   */
  static Set<String> packagesOf(final Set<String> classes) {
    final Set<String> packages = new HashSet<>();
    for (final String name : classes) {
      final int slash = name.lastIndexOf('/');
      // A test of slash > 0 also drops a name whose only slash is at index 0. Example: a/b/C gives
      // a/b, while C gives nothing.
      if (slash > 0) {
        packages.add(name.substring(0, slash));
      }
    }
    return packages;
  }

  /**
   * The mods a {@code mods.toml} declares, each with its id, version, display name, properties and the container jar.
   * Entries without a string {@code modId} are skipped.
   */
  static List<Pipeline.NeoForgeMod> declared(final UnmodifiableConfig toml, final String jarVersion, final Path container) {
    final List<Pipeline.NeoForgeMod> mods = new ArrayList<>();
    // A missing or non-list mods key gives an empty list rather than an error. Entries that aren't
    // tables are skipped below, like those without a string modId.
    if (!(toml.get("mods") instanceof List<?> declared)) {
      return mods;
    }
    for (final Object entry : declared) {
      if (!(entry instanceof UnmodifiableConfig mod) || !(mod.get("modId") instanceof String id)) {
        continue;
      }
      // A missing version defaults to 1 and a missing displayName to the id. A version equal to
      // the jar-version placeholder is replaced by the jarVersion argument when the mod is built.
      final String version = mod.get("version") instanceof String v ? v : "1";
      final String name = mod.get("displayName") instanceof String n ? n : id;
      // The mod's own table under modproperties.
      final Object properties = toml.get(List.of("modproperties", id));
      mods.add(new Pipeline.NeoForgeMod(
          id,
          version.equals(JAR_VERSION) ? jarVersion : version,
          name,
          withProvides(properties instanceof UnmodifiableConfig config ? plain(config.valueMap()) : Map.of(), strings(mod.get("provides"))),
          List.of(container)));
    }
    return mods;
  }

  /**
   * Returns the String elements of a list in order and drops every other element. Any value that
   * isn't a list gives an empty list.
   */
  static List<String> strings(final Object value) {
    return value instanceof List<?> list
        ? list.stream().filter(String.class::isInstance).map(String.class::cast).toList()
        : List.of();
  }

  /**
   * The properties with the given ids added to {@code fabric:provides}, keeping the ids already listed there.
   */
  @SuppressWarnings("unchecked")
  static Map<String, Object> withProvides(final Map<String, Object> properties, final List<String> provides) {
    // With nothing to add, the same map is returned, not a copy.
    if (provides.isEmpty()) {
      return properties;
    }
    final Map<String, Object> merged = new LinkedHashMap<>(properties);
    // An existing fabric:provides is kept only when it is a list; any other value there is
    // replaced. The cast is unchecked, but the list is only copied. Example: listed [a] and
    // provides [a, b] give [a, b].
    final List<Object> ids = new ArrayList<>(merged.get("fabric:provides") instanceof List<?> listed ? (List<Object>) listed : List.of());
    for (final String id : provides) {
      if (!ids.contains(id)) {
        ids.add(id);
      }
    }
    merged.put("fabric:provides", ids);
    return merged;
  }

  /**
   * The tree as plain maps and lists; values other than strings, booleans and numbers become strings.
   */
  static Map<String, Object> plain(final Map<String, Object> properties) {
    final Map<String, Object> plain = new LinkedHashMap<>();
    properties.forEach((key, value) -> plain.put(key, plainValue(value)));
    return plain;
  }

  /**
   * Works recursively. Configs and maps become LinkedHashMaps with String.valueOf keys, and lists
   * become ArrayLists of converted elements. Leaves pass through when they are null, String,
   * Boolean or Number, and anything else becomes its String.valueOf.
   */
  private static Object plainValue(final Object value) {
    if (value instanceof UnmodifiableConfig config) {
      return plain(config.valueMap());
    }
    if (value instanceof Map<?, ?> map) {
      final Map<String, Object> plain = new LinkedHashMap<>();
      map.forEach((key, entryValue) -> plain.put(String.valueOf(key), plainValue(entryValue)));
      return plain;
    }
    if (value instanceof List<?> list) {
      final List<Object> plain = new ArrayList<>(list.size());
      for (final Object v : list) {
        plain.add(plainValue(v));
      }
      return plain;
    }
    return value == null || value instanceof String || value instanceof Boolean || value instanceof Number ? value : String.valueOf(value);
  }
}

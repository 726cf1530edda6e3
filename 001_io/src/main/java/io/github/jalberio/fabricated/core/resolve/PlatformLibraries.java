/*
 * Holds the fixed lists of mod ids and internal package prefixes that count as supplied by the
 * platform, and answers membership questions against them. The packages in `PARTIAL_FAMILIES` also
 * count as provided, but only after probing a `ClassBytesSource` for at least one of a jar's
 * classes. The two MixinExtras methods scan jar-in-jar JSON, either the nested jars list or the
 * options list, and return the first `artifactVersion` whose identifier matches.
 */
package io.github.jalberio.fabricated.core.resolve;

import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The mod ids and library packages the platform itself provides, and MixinExtras lookups. */
public final class PlatformLibraries {

  /**
   * Membership is an exact string match, so variant spellings of the same id are each listed.
   */
  public static final Set<String> PROVIDED_IDS =
      Set.of(
          "mixinextras",
          "mixin_extras",
          "fabricloader",
          "fabric-loader",
          "minecraft",
          "java",
          "sponge-mixin");

  /** Internal-name prefixes of the packages the platform provides. */
  public static final List<String> PROVIDED_PACKAGES =
      List.of(
          "com/llamalad7/mixinextras/",
          "org/spongepowered/asm/",
          "org/objectweb/asm/",
          "net/fabricmc/loader/",
          "io/github/jalberio/fabricated/api/",
          "net/fabricmc/api/",
          "com/google/gson/",
          "com/google/common/",
          "org/slf4j/",
          "org/apache/logging/log4j/",
          "org/apache/commons/lang3/",
          "org/apache/commons/io/",
          "it/unimi/dsi/fastutil/",
          "com/mojang/brigadier/",
          "com/mojang/datafixers/",
          "com/mojang/serialization/",
          "com/mojang/authlib/",
          "com/mojang/logging/",
          "com/mojang/jtracy/",
          "io/netty/",
          "org/lwjgl/",
          "org/joml/",
          "com/electronwill/nightconfig/core/",
          "com/electronwill/nightconfig/toml/",
          "cpw/mods/",
          "joptsimple/");

  /**
   * Families the platform provides only in part: a package under one of these counts as provided
   * only when the platform actually has its classes.
   */
  static final List<String> PARTIAL_FAMILIES =
      List.of("org/lwjgl/", "io/netty/", "org/apache/logging/log4j/");

  /**
   * Only static members; no instances.
   */
  private PlatformLibraries() {}

  /** Whether the path starts with one of the provided package prefixes. */
  public static boolean isProvided(String internalPrefix) {
    // Plain prefix test. Since every prefix ends in `/`, `org/lwjgl` without a trailing slash
    // gives false, and so does `org/lwjglx/...`.
    return PROVIDED_PACKAGES.stream().anyMatch(internalPrefix::startsWith);
  }

  /** Whether there are class files and all of them lie in provided packages outside the partial families. */
  public static boolean onlyLibraryClasses(Collection<String> internalNames) {
    // An empty collection gives false, and so does any class in a partial family, even though such
    // a class is otherwise provided.
    return !internalNames.isEmpty()
        && internalNames.stream()
            .allMatch(
                name ->
                    isProvided(name)
                        && PARTIAL_FAMILIES.stream().noneMatch(name::startsWith));
  }

  /**
   * Whether the platform provides this package. In a partial family that holds only when at least
   * one of the class files is found in {@code loaderLibrary}.
   */
  public static boolean isProvided(
      String packagePath, Collection<String> entries, ClassBytesSource loaderLibrary) {
    // The package is turned into a prefix, for example `org/lwjgl/opengl` into
    // `org/lwjgl/opengl/`.
    String prefix = packagePath + "/";
    if (!isProvided(prefix)) {
      return false;
    }
    // The first family the prefix falls in decides the result; the loop never reaches another
    // family.
    for (String family : PARTIAL_FAMILIES) {
      if (!prefix.startsWith(family)) {
        continue;
      }
      // Each class entry is turned into an internal name and probed in `loaderLibrary`. One class
      // found is enough.
      for (String entry : entries) {
        if (!entry.endsWith(".class")) {
          continue;
        }
        try {
          if (loaderLibrary.read(entry.substring(0, entry.length() - ".class".length())) != null) {
            return true;
          }
        } catch (IOException e) {
          return true; // an unreadable class counts as present
        }
      }
      // No class of a partial family was found, or there were no class entries at all, so the
      // package is not provided.
      return false;
    }
    // A provided package outside every partial family needs no probe.
    return true;
  }

  /** The MixinExtras version a jar nests in its {@code META-INF/jarjar/metadata.json}, or null. */
  public static String nestedMixinExtras(String jarJarMetadata) throws JsonException {
    // The first jar in list order whose identifier matches gives the version.
    for (Object entry : Json.asList(Json.parseObject(jarJarMetadata).get("jars"))) {
      String version = mixinExtrasVersion(entry);
      if (version != null) {
        return version;
      }
    }
    return null;
  }

  /** The MixinExtras version a jar-in-jar option offers, or null. */
  public static String offeredMixinExtras(String jarJarOptions) throws JsonException {
    // Each option carries the same identifier and version shape under `meta`; options that are not
    // objects are skipped.
    for (Object option : Json.asList(Json.parseObject(jarJarOptions).get("options"))) {
      String version =
          option instanceof Map<?, ?> construct ? mixinExtrasVersion(construct.get("meta")) : null;
      if (version != null) {
        return version;
      }
    }
    return null;
  }

  private static String mixinExtrasVersion(Object entry) {
    // Both `identifier` and `version` have to be objects. The group must match exactly, any
    // artifact name starting with `mixinextras` is accepted, and a version that is not a string
    // gives null.
    if (!(entry instanceof Map<?, ?> jar)
        || !(jar.get("identifier") instanceof Map<?, ?> identifier)
        || !(jar.get("version") instanceof Map<?, ?> version)) {
      return null;
    }
    return "io.github.llamalad7".equals(identifier.get("group"))
            && identifier.get("artifact") instanceof String artifact
            && artifact.startsWith("mixinextras")
            && version.get("artifactVersion") instanceof String artifactVersion
        ? artifactVersion
        : null;
  }
}

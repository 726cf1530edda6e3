/*
 * Locates the unmodded game jar next to a launched game jar and exposes its classes to the
 * pipeline. find climbs to the nearest libraries folder and takes the first candidate that exists.
 * For that candidate it opens the jar, unwraps a bundler through bundledJar and the cache, checks
 * for the server class and wraps the archive's reads. Failures never throw: missing builds a
 * VanillaGame with no classes whose location records the reason. Opened archives go into the
 * caller's list and stay open for the returned reader.
 */
package io.github.jalberio.fabricated.loader;

import io.github.jalberio.fabricated.core.Pipeline;
import io.github.jalberio.fabricated.core.archive.ArchiveLimits;
import io.github.jalberio.fabricated.core.archive.SafeArchive;
import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.cache.TranslationCache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The vanilla Minecraft jar the translator reads classes from.
 */
final class VanillaGameJar {

  /**
   * The list a bundler jar keeps of the jars nested inside it.
   */
  private static final String BUNDLED_VERSIONS = "META-INF/versions.list";

  private VanillaGameJar() {}

  /**
   * Finds the vanilla jar from the {@code libraries} folder that holds {@code gameJar}: on a client the launcher's
   * version jar or the client jar in libraries, on a server the server jar in libraries. A bundler jar is replaced by
   * the jar it lists, extracted through the cache. Every archive opened is added to {@code opened}; a jar that can't be
   * found gives a game without classes whose location tells why.
   */
  static Pipeline.VanillaGame find(final Path gameJar, final String mcVersion, final boolean client, final TranslationCache cache, final List<SafeArchive> opened) {
    Path libraries = gameJar.toAbsolutePath().getParent();
    // The climb stops at the first ancestor named exactly libraries, and a root's null file name
    // is passed over. Example: /g/libraries/net/x/1.jar climbs to /g/libraries.
    while (libraries != null && (libraries.getFileName() == null || !libraries.getFileName().toString().equals("libraries"))) {
      libraries = libraries.getParent();
    }
    if (libraries == null) {
      return missing("the game jar " + gameJar + " isn't in a libraries folder");
    }
    // For version V on a client, the candidates are versions/V/V.jar beside libraries, then
    // libraries/com/mojang/minecraft/V/minecraft-V-client.jar.
    final List<Path> candidates = client
        // The launcher's version jar, then the client jar in libraries.
        ? List.of(libraries.resolveSibling("versions").resolve(mcVersion).resolve(mcVersion + ".jar"),
            libraries.resolve("com/mojang/minecraft").resolve(mcVersion).resolve("minecraft-" + mcVersion + "-client.jar"))
        // The server jar in libraries.
        : List.of(libraries.resolve("net/minecraft/server").resolve(mcVersion).resolve("server-" + mcVersion + ".jar"));
    for (final Path candidate : candidates) {
      // Only the first candidate that exists is used. If it then fails a check, the method returns
      // missing without trying the later candidates.
      if (!Files.isRegularFile(candidate)) {
        continue;
      }
      try {
        SafeArchive classes = SafeArchive.open(candidate, ArchiveLimits.DEFAULTS);
        // Each archive is added to opened as soon as it is opened, so the caller can close it even
        // when a later step returns early.
        opened.add(classes);
        String location = candidate.toString();
        final String nested = bundledJar(classes);
        if (nested != null) {
          // Cached under the bundler jar's name, size and modification time.
          final String bundler = "vanilla-" + candidate.getFileName() + "-" + Files.size(candidate) + "-" + Files.getLastModifiedTime(candidate).toMillis();
          Path extracted = cache.nested(bundler, nested).orElse(null);
          if (extracted == null) {
            // The entry is checked only when extracting; a cache hit uses the stored copy as it
            // is.
            if (!classes.contains(nested) || classes.isDirectory(nested)) {
              return missing(candidate + " lists " + nested + ", which it doesn't hold");
            }
            // Because classes is reassigned below, this final copy is what the lambda captures.
            final SafeArchive bundle = classes;
            extracted = cache.storeNested(out -> bundle.copy(nested, out), bundler, nested);
          }
          classes = SafeArchive.open(extracted, ArchiveLimits.DEFAULTS);
          opened.add(classes);
          location += "!/" + nested;
        }
        // Only a jar holding the server class counts as the game jar.
        if (!classes.contains("net/minecraft/server/MinecraftServer.class")) {
          return missing(location + " isn't a game jar");
        }
        final SafeArchive vanilla = classes;
        // The reader appends .class to an internal name: net/minecraft/server/MinecraftServer
        // reads net/minecraft/server/MinecraftServer.class.
        return new Pipeline.VanillaGame(name -> vanilla.read(name + ".class"), location);
      } catch (final IOException e) {
        return missing(candidate + " can't be read: " + e.getMessage());
      }
    }
    return missing("looked for " + candidates.stream().map(Path::toString).collect(Collectors.joining(", ")));
  }

  /**
   * The nested jar named by the third tab-separated column of the versions list's first line, or null when there is no
   * list or the line has another shape.
   */
  private static String bundledJar(final SafeArchive classes) throws IOException {
    final String list = classes.readText(BUNDLED_VERSIONS);
    if (list == null) {
      return null;
    }
    // Only the first line counts, split on tabs, and an empty list gives a single column and so
    // null. Example: a line a, b, c/x.jar (tab-separated) gives META-INF/versions/c/x.jar.
    final String[] first = list.lines().findFirst().orElse("").split("\t");
    return first.length == 3 ? "META-INF/versions/" + first[2] : null;
  }

  /**
   * A game without classes, whose location tells why none was found.
   */
  private static Pipeline.VanillaGame missing(final String why) {
    return new Pipeline.VanillaGame(ClassBytesSource.EMPTY, "not found: " + why);
  }
}

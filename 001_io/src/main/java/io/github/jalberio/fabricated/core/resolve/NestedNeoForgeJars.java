/*
 * Walks a jar's jar-in-jar tree by opening every nested jar as a zip `FileSystem` inside its
 * parent, using `META-INF/jarjar/metadata.json` at each level to find the children. One reader
 * instance per `readAll` collects descriptors and library packages and counts opened jars across
 * the whole tree. Each found mod keeps its chain of entry paths from the root, which `readFile`
 * and `readEntry` later use to reopen the same jar level by level. Size, count and depth limits
 * from `ArchiveLimits` end the walk with an `IOException`.
 */
package io.github.jalberio.fabricated.core.resolve;

import io.github.jalberio.fabricated.core.archive.ArchiveLimits;
import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

/**
 * Reads the mod descriptors of the jars nested below a starting jar, following
 * {@code META-INF/jarjar/metadata.json} down to the limits' nesting depth.
 *
 * <p>Also gathers the packages of the classes in nested jars that carry no descriptor.
 */
public final class NestedNeoForgeJars {

  /** Jar-in-jar metadata listing the nested jars. */
  public static final String METADATA = "META-INF/jarjar/metadata.json";

  /** What a mod jar declares about itself. */
  public static final String MODS_TOML = "META-INF/neoforge.mods.toml";

  /**
   * Read through `text`, so it is capped at `MAX_TEXT_BYTES`.
   */
  private static final String MANIFEST = "META-INF/MANIFEST.MF";

  /** The most bytes read from a text entry. */
  public static final int MAX_TEXT_BYTES = 1024 * 1024;

  /**
   * Caps the total number of nested jars in one `readAll`, counted over the whole tree rather than
   * per parent.
   */
  private static final int MAX_JARS = 256;

  private final ArchiveLimits limits;
  /**
   * Entry path whose presence marks a nested jar as a mod.
   */
  private final String descriptor;

  /**
   * `chain` holds the entry paths from the root jar inward to this jar; `classes` holds internal
   * names.
   */
  public record ModsToml(String origin, String text, String jarVersion, List<String> chain, Set<String> classes) {}

  /** The descriptors found and the packages of the library jars' classes. */
  public record Contents(List<ModsToml> mods, Set<String> libraryPackages) {}

  private final List<ModsToml> found = new ArrayList<>();
  private final Set<String> libraryPackages = new HashSet<>();
  /**
   * Incremented for every nested jar that is found; compared against `MAX_JARS`.
   */
  private int opened;

  private NestedNeoForgeJars(ArchiveLimits limits, String descriptor) {
    this.limits = limits;
    this.descriptor = descriptor;
  }

  public static Contents readAll(Path rootJar, ArchiveLimits limits)
      throws IOException, JsonException {
    return readAll(rootJar, limits, MODS_TOML);
  }

  /** {@code descriptor} names the entry that marks a nested jar as a mod. */
  public static Contents readAll(Path rootJar, ArchiveLimits limits, String descriptor)
      throws IOException, JsonException {
    // The root is checked against `maxJarBytes`; nested jars are checked against `maxEntryBytes`
    // instead.
    if (Files.size(rootJar) > limits.maxJarBytes()) {
      throw new IOException(rootJar + " is larger than " + limits.maxJarBytes() + " bytes");
    }
    var reader = new NestedNeoForgeJars(limits, descriptor);
    try (var fs = open(rootJar)) {
      // The root jar is only searched for nested jars; it is never itself checked for a
      // descriptor. Its origin is its file name and its chain is empty.
      reader.readNested(fs, String.valueOf(rootJar.getFileName()), List.of());
    }
    return new Contents(List.copyOf(reader.found), Set.copyOf(reader.libraryPackages));
  }

  /** Bytes of a class inside the jar behind a {@link ModsToml#chain() mod chain}, or null. */
  public static byte[] readClass(Path rootJar, List<String> chain, String internalName, ArchiveLimits limits)
      throws IOException {
    // Class files are stored as the internal name plus `.class`, for example `a/b/C.class`.
    return readFile(rootJar, chain, internalName + ".class", limits);
  }

  /** Bytes of any entry inside the jar behind a {@link ModsToml#chain() mod chain}, or null. */
  public static byte[] readFile(Path rootJar, List<String> chain, String entry, ArchiveLimits limits)
      throws IOException {
    try (var fs = open(rootJar)) {
      return readEntry(fs, chain, 0, entry, limits);
    }
  }

  private static byte[] readEntry(FileSystem fs, List<String> chain, int index, String entry, ArchiveLimits limits)
      throws IOException {
    // Each step opens one chain entry as a file system inside the previous one. Example:
    // `["META-INF/jarjar/a.jar", "META-INF/jarjar/b.jar"]` opens `a.jar` in the root, `b.jar` in
    // `a.jar`, then reads `entry` from `b.jar`. A missing link gives null.
    if (index < chain.size()) {
      var jar = fs.getPath(chain.get(index));
      if (!Files.isRegularFile(jar)) {
        return null;
      }
      if (Files.size(jar) > limits.maxEntryBytes()) {
        throw new IOException(chain.get(index) + " is larger than " + limits.maxEntryBytes() + " bytes");
      }
      try (var nested = open(jar)) {
        return readEntry(nested, chain, index + 1, entry, limits);
      }
    }
    var entryPath = fs.getPath(entry);
    // The entry itself is also bounded by `maxEntryBytes`.
    return Files.isRegularFile(entryPath) ? read(entryPath, entry, limits.maxEntryBytes()) : null;
  }

  private void readNested(FileSystem fs, String origin, List<String> chain)
      throws IOException, JsonException {
    // A jar without metadata is a leaf of the walk.
    String metadata = text(fs, METADATA);
    if (metadata == null) {
      return;
    }
    for (Object entry : Json.asList(Json.parseObject(metadata).get("jars"))) {
      // Entries without a string `path`, and paths that are not files, are skipped before
      // counting, so they do not use up `MAX_JARS`.
      if (!(entry instanceof Map<?, ?> nested) || !(nested.get("path") instanceof String embedded)) {
        continue;
      }
      var embeddedJar = fs.getPath(embedded);
      if (!Files.isRegularFile(embeddedJar)) {
        continue;
      }
      // Origins chain with `!/`, for example `root.jar!/META-INF/jarjar/x.jar`.
      String embeddedOrigin = origin + "!/" + embedded;
      // Pre-increment: the 257th nested jar throws.
      if (++opened > MAX_JARS) {
        throw new IOException(origin + " nests more than " + MAX_JARS + " jars");
      }
      if (Files.size(embeddedJar) > limits.maxEntryBytes()) {
        throw new IOException(embeddedOrigin + " is larger than " + limits.maxEntryBytes() + " bytes");
      }
      var embeddedChain = new ArrayList<>(chain);
      embeddedChain.add(embedded);
      try (var nestedFs = open(embeddedJar)) {
        String toml = text(nestedFs, descriptor);
        // The classes are walked for mods and libraries alike; for a library only their packages
        // are kept.
        if (toml != null) {
          found.add(new ModsToml(embeddedOrigin, toml, jarVersion(nestedFs, nested),
              List.copyOf(embeddedChain), classes(nestedFs, embeddedOrigin)));
        } else {
          // A jar-in-jar carrying no descriptor is a library; its classes are what it gives.
          for (String className : classes(nestedFs, embeddedOrigin)) {
            int slash = className.lastIndexOf('/');
            if (slash > 0) {
              libraryPackages.add(className.substring(0, slash));
            }
          }
        }
        // Example with `maxNestingDepth` 2: jars in the root (chain size 1) are searched further,
        // while their own nested jars (size 2) are still recorded but never searched.
        if (embeddedChain.size() < limits.maxNestingDepth()) {
          readNested(nestedFs, embeddedOrigin, embeddedChain);
        }
      }
    }
  }

  /** The internal names of a jar's classes, without META-INF and module or package info classes. */
  private Set<String> classes(FileSystem fs, String origin) throws IOException {
    // Paths from the zip file system's root start with `/`, which `substring(1)` removes together
    // with `.class`. Any name ending in `-info.class` is excluded, and adding past `maxEntries`
    // classes throws.
    var classes = new HashSet<String>();
    try (var paths = Files.walk(fs.getPath("/"))) {
      for (var path : (Iterable<Path>) paths::iterator) {
        String name = path.toString();
        if (name.endsWith(".class") && !name.startsWith("/META-INF/") && !name.endsWith("-info.class")) {
          if (classes.size() >= limits.maxEntries()) {
            throw new IOException(origin + " has more than " + limits.maxEntries() + " classes");
          }
          classes.add(name.substring(1, name.length() - ".class".length()));
        }
      }
    }
    return Set.copyOf(classes);
  }

  private static FileSystem open(Path jar) throws IOException {
    try {
      // A file that no file system provider can open is reported as an `IOException`.
      return FileSystems.newFileSystem(jar);
    } catch (ProviderNotFoundException e) {
      throw new IOException(jar + " is not a jar", e);
    }
  }

  /** The manifest's Implementation-Version, else the jarjar artifact version, else "0". */
  private static String jarVersion(FileSystem fs, Map<?, ?> nested) throws IOException {
    // The manifest wins over the metadata's `artifactVersion`, and `"0"` is used when neither has
    // a version.
    var manifest = text(fs, MANIFEST);
    if (manifest != null) {
      String implementation =
          new Manifest(new ByteArrayInputStream(manifest.getBytes(StandardCharsets.UTF_8)))
              .getMainAttributes()
              .getValue("Implementation-Version");
      if (implementation != null) {
        return implementation;
      }
    }
    if (nested.get("version") instanceof Map<?, ?> version
        && version.get("artifactVersion") instanceof String artifact) {
      return artifact;
    }
    return "0";
  }

  /**
   * Missing entries give null; present ones are decoded as UTF-8 and capped at `MAX_TEXT_BYTES`.
   */
  private static String text(FileSystem fs, String entry) throws IOException {
    var path = fs.getPath(entry);
    return Files.isRegularFile(path)
        ? new String(read(path, entry, MAX_TEXT_BYTES), StandardCharsets.UTF_8)
        : null;
  }

  private static byte[] read(Path entry, String name, long limit) throws IOException {
    try (var stream = Files.newInputStream(entry)) {
      // Reading one byte past the limit detects an oversized entry without reading all of it.
      // Example: with a limit of 1048576, up to 1048577 bytes are read, and 1048577 throws. The
      // count is capped just under `Integer.MAX_VALUE` to keep within array size.
      byte[] data = stream.readNBytes((int) Math.min(limit + 1, Integer.MAX_VALUE - 8));
      if (data.length > limit) {
        throw new IOException(name + " is larger than " + limit + " bytes");
      }
      return data;
    }
  }
}

/*
 * Maps each package of a jar built from several modules to the module that owns it, and maps mixin
 * config files and mixin classes to the modules they serve. `parse` builds an instance from two
 * JSON documents. `standDown` then decides, for a given set of modules, which packages, whole
 * mixin configs and single mixins leave the jar. `withoutStandingDown` applies that `StandDown` to
 * a jar's entries: it rewrites the manifest through `withoutManifestMixinConfigs` and rewrites
 * partly dropped configs through `MixinConfigFile.withoutMixins`. `withoutMixinConfigs` does the
 * same job for a mods.toml text, and `providingByPackages` widens the `fabric:provides` list of
 * mods whose jars carry another module's packages.
 */
package io.github.jalberio.fabricated.core.resolve;

import io.github.jalberio.fabricated.core.Pipeline;
import io.github.jalberio.fabricated.core.archive.SafeArchive;
import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;
import io.github.jalberio.fabricated.core.metadata.ModIds;
import io.github.jalberio.fabricated.core.mixin.MixinConfigFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Which module of a jar built of several modules owns which package, and which mixin configs and
 * mixin classes each module serves. Used to take the code and mixins of modules provided elsewhere
 * out of such a jar.
 */
public final class NativeModules {

  /** The index of the modules' packages. */
  public static final String INDEX = "native-modules.json";
  /**
   * Entry path of the mixin modules file. `parse` reads its `configs` and `mixins` objects, each
   * of which maps a name to a list of module names.
   */
  public static final String MIXIN_MODULES = "META-INF/fabricated/mixin-modules.json";
  /**
   * Holds no modules at all, so `owner` always returns null. `standDown` on it reports every mixin
   * of every config as unmapped and drops nothing.
   */
  public static final NativeModules NONE = new NativeModules(Map.of(), Map.of(), Map.of());

  private final Map<String, Set<String>> packagesByModule;
  /**
   * Reverse of `packagesByModule`, filled in the constructor. When two modules list the same
   * package, the first module in the map's iteration order keeps it.
   */
  private final Map<String, String> moduleByPackage = new HashMap<>();
  /**
   * Mixin config file name to the modules it serves. An entry here takes precedence over the
   * config's package in `standDown`.
   */
  private final Map<String, List<String>> configModules;
  /**
   * Mixin name to the modules it serves. It is consulted only for configs that get no owner from
   * `configModules` or from their package.
   */
  private final Map<String, List<String>> mixinModules;
  /**
   * Manifest main attribute that lists mixin config files separated by commas.
   */
  public static final String MIXIN_CONFIGS = "MixinConfigs";
  private static final String MANIFEST = "META-INF/MANIFEST.MF";

  private NativeModules(
      Map<String, Set<String>> packagesByModule,
      Map<String, List<String>> configModules,
      Map<String, List<String>> mixinModules) {
    this.packagesByModule = packagesByModule;
    this.configModules = configModules;
    this.mixinModules = mixinModules;
    // `putIfAbsent` makes the first module win a shared package, which is why the iteration order
    // of `packagesByModule` matters.
    packagesByModule.forEach((module, packages) -> packages.forEach(p -> moduleByPackage.putIfAbsent(p, module)));
  }

  /** The index of the modules ({@link #INDEX}) and, if present, the mixin modules file. */
  public static NativeModules parse(String index, String mixinModules) throws JsonException {
    var packages = new LinkedHashMap<String, Set<String>>();
    // A `modules` value that is not an object leaves the index empty rather than failing.
    // `strings` drops list items that are not strings, and `Set.copyOf` removes duplicates.
    var declared = Json.parseObject(index);
    if (declared.get("modules") instanceof Map<?, ?> modules) {
      modules.forEach((name, list) -> packages.put(String.valueOf(name), Set.copyOf(strings(list))));
    }
    var configs = new LinkedHashMap<String, List<String>>();
    var mixins = new LinkedHashMap<String, List<String>>();
    // A null second document leaves both mixin maps empty, so every config is then judged only by
    // its package.
    if (mixinModules != null) {
      var files = Json.parseObject(mixinModules);
      if (files.get("configs") instanceof Map<?, ?> config) {
        config.forEach((file, list) -> configs.put(String.valueOf(file), strings(list)));
      }
      if (files.get("mixins") instanceof Map<?, ?> mixin) {
        mixin.forEach((clazz, list) -> mixins.put(String.valueOf(clazz), strings(list)));
      }
    }
    // The packages map is wrapped rather than copied with `Map.copyOf`, which keeps the insertion
    // order that decides first-wins ownership in the constructor.
    return new NativeModules(
        Collections.unmodifiableMap(packages), Map.copyOf(configs), Map.copyOf(mixins));
  }

  /** The module owning an internal package, or null. */
  public String owner(String internalPackage) {
    // Exact match on a slash-separated package; parent packages are not consulted. For example,
    // owning `a/b` says nothing about `a/b/c`.
    return moduleByPackage.get(internalPackage);
  }

  /** Every module the index names, sorted. */
  public Set<String> modules() {
    // Also includes modules that appear only in the mixin modules file. The `TreeSet` sorts the
    // names and removes duplicates.
    var names = new TreeSet<>(packagesByModule.keySet());
    configModules.values().forEach(names::addAll);
    mixinModules.values().forEach(names::addAll);
    return Collections.unmodifiableSet(names);
  }

  /** The packages owned by these modules. */
  public Set<String> packages(Collection<String> modules) {
    // Unknown modules contribute nothing. The returned set is mutable and keeps the order in which
    // the modules were given.
    Set<String> packages = new LinkedHashSet<>();
    for (String module : modules) {
      packages.addAll(packagesByModule.getOrDefault(module, Set.of()));
    }
    return packages;
  }

  /** The packages, mixin configs and mixins that stand down for the {@code kept} modules. */
  public StandDown standDown(Set<String> kept, Map<String, MixinConfigFile> configs) {
    // These packages of the given modules are the ones the `StandDown` leaves out of the jar; they
    // also decide below whether a config's plugin goes.
    var packages = packages(kept);
    var drop = new LinkedHashSet<String>();
    var dropMixins = new LinkedHashMap<String, Set<String>>();
    var unmapped = new LinkedHashSet<String>();
    // A config belongs to modules either by the mixin modules file or by the package it sits under.
    for (var config : configs.entrySet()) {
      String file = config.getKey();
      MixinConfigFile content = config.getValue();
      // A dotted mixin package is turned into internal form, for example `com.x.mixin` into
      // `com/x/mixin`. A config without a package gets `""`, which also turns off the
      // per-subpackage lookup in `subPackageOwner`.
      String subPackage = content.mixinPackage() == null ? "" : content.mixinPackage().replace('.', '/');
      // Owners come from the config's entry in the mixin modules file, else from the module owning
      // the config's package, else none. With no owners, each mixin is looked up by name further
      // down.
      var owners =
          configModules.containsKey(file)
              ? configModules.get(file)
              : owner(subPackage) != null ? List.of(owner(subPackage)) : null;
      if (owners != null) {
        // A mixin in a subpackage owned by a module follows that module; the rest follow the config.
        boolean fileStandsDown = owners.stream().anyMatch(kept::contains);
        var all = new LinkedHashSet<>(content.allMixins());
        var obsolete = new LinkedHashSet<String>();
        for (String mixin : all) {
          // A mixin below an owned subpackage follows that subpackage's module instead of the
          // config's verdict. Example: the config package `com/x/mixin` is owned by A,
          // `com/x/mixin/b` by B, and `kept={B}`; then `com/x/mixin/b/Foo` is obsolete while the
          // mixins directly under `com/x/mixin` stay.
          String owner = subPackageOwner(content.internalName(mixin), subPackage);
          if (owner != null ? kept.contains(owner) : fileStandsDown) {
            obsolete.add(mixin);
          }
        }
        String pluginPackage = content.plugin() == null ? "" : content.plugin().replace('.', '/');
        // True only when the plugin class has a package and that package is among the packages
        // standing down. A plugin class without a package never counts.
        boolean pluginRemains = pluginPackage.lastIndexOf('/') > 0
            && packages.contains(pluginPackage.substring(0, pluginPackage.lastIndexOf('/')));
        // The whole config goes when its plugin's package goes or when all its mixins go.
        if (!pluginRemains && (all.isEmpty() ? !fileStandsDown : obsolete.size() != all.size())) {
          if (!obsolete.isEmpty()) {
            dropMixins.put(file, obsolete);
          }
          continue;
        }
        // A wholly dropped config is not also listed in `dropMixins`.
        drop.add(file);
        continue;
      }
      // No owner is known for the config, so each mixin is matched by its own name against the
      // mixin modules file.
      var obsolete = new LinkedHashSet<String>();
      for (String name : config.getValue().allMixins()) {
        var serving = mixinModules.get(name);
        if (serving == null) {
          // No module is known for this mixin: it stays and is reported.
          unmapped.add(file + ":" + name);
        } else if (serving.stream().anyMatch(kept::contains)) {
          obsolete.add(name);
        }
      }
      if (!obsolete.isEmpty()) {
        dropMixins.put(file, obsolete);
      }
    }
    return new StandDown(packages, drop, dropMixins, unmapped);
  }

  /**
   * Returns the owner of the nearest owned package strictly below `subPackage`, or null. Example:
   * for `com/x/mixin/b/c/Foo` under `com/x/mixin`, it tries `com/x/mixin/b/c` and then
   * `com/x/mixin/b`, and stops before `com/x/mixin` itself. A mixin directly in the config package
   * never enters the loop.
   */
  private String subPackageOwner(String internalName, String subPackage) {
    if (subPackage.isEmpty()) {
      return null;
    }
    // A class without a package gets `""`, which never starts with `subPackage/`, so the result is
    // null.
    String pkg =
        internalName.lastIndexOf('/') > 0
            ? internalName.substring(0, internalName.lastIndexOf('/'))
            : "";
    // Walks up from the mixin's package to the nearest owned package below the config's package.
    while (pkg.startsWith(subPackage + "/")) {
      String owner = owner(pkg);
      if (owner != null) {
        return owner;
      }
      // Each step cuts the last segment; the loop ends once only `subPackage` itself is left.
      pkg = pkg.substring(0, pkg.lastIndexOf('/'));
    }
    return null;
  }

  /**
   * What stands down: whole packages and mixin configs, and single mixins of configs that stay.
   *
   * <p>{@code mixins} maps a mixin config file to the mixins to drop from it; {@code unmapped}
   * lists config:mixin pairs no module is known for.
   */
  public record StandDown(
      Set<String> packages,
      Set<String> mixinConfigs,
      Map<String, Set<String>> mixins,
      Set<String> unmapped) {
    /**
     * Unmapped mixins are left out of this test, so a result that holds only unmapped pairs counts
     * as empty.
     */
    public boolean isEmpty() {
      return packages.isEmpty() && mixinConfigs.isEmpty() && mixins.isEmpty();
    }
  }

  /**
   * A neoforge.mods.toml without the {@code [[mixins]]} tables whose {@code config} value is one of
   * {@code configs}; every other line is copied through unchanged.
   */
  public static String withoutMixinConfigs(String modsToml, Set<String> configs) {
    // With nothing to remove, the very same string is returned.
    if (configs.isEmpty()) {
      return modsToml;
    }
    var result = new StringBuilder();
    // The limit of -1 keeps trailing empty strings, so a final newline survives the join below. A
    // `\r` stays part of each line and is removed only by `trim` in the comparisons.
    String[] lines = modsToml.split("\n", -1);
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].trim().equals("[[mixins]]")) {
        // A table ends at a blank line or the next table.
        int end = i + 1;
        // `end` lands on the first blank line, the first line starting with `[` (another table or
        // a section), or past the last line.
        while (end < lines.length
            && !lines[end].isBlank()
            && !lines[end].trim().startsWith("[")) {
          end++;
        }
        String config = null;
        for (int j = i + 1; j < end; j++) {
          String line = lines[j].trim();
          // The last line of the table that begins with `config` supplies the value with its
          // quotes removed. For example, `config = "a.mixins.json"` gives `a.mixins.json`.
          if (line.startsWith("config")) {
            config =
                line.substring(line.indexOf('=') + 1).trim().replace("\"", "").replace("'", "");
          }
        }
        if (config != null && configs.contains(config)) {
          i = end - 1; // skip this table (the loop then re-emits the blank line after it)
          continue;
        }
      }
      result.append(lines[i]);
      // A newline is written between lines only, never after the last, so the output ends with a
      // newline exactly when the input does.
      if (i < lines.length - 1) {
        result.append('\n');
      }
    }
    return result.toString();
  }

  /** A mod, where it came from and the packages its jar carries. */
  public record Provider(Pipeline.NeoForgeMod mod, String origin, Set<String> packages) {}

  /**
   * The mods with every module added to their {@code fabric:provides} whose package their jar
   * carries but which they do not already provide; each addition is noted.
   */
  public List<Pipeline.NeoForgeMod> providingByPackages(
      List<Pipeline.NeoForgeMod> fused, List<Provider> members, List<String> problems) {
    // Packages are visited sorted so the notes come in a stable order.
    var provides = new IdentityHashMap<Pipeline.NeoForgeMod, Set<String>>();
    // Each member's packages are checked against the index. A package is skipped when no module
    // owns it, when it belongs to the mod's own id after `ModIds.toNeoForgeId`, or when the mod
    // already provides its module.
    for (Provider member : members) {
      for (String internalPackage : new TreeSet<>(member.packages())) {
        String module = owner(internalPackage);
        if (module == null
            || ModIds.toNeoForgeId(module).equals(member.mod().id())
            || member.mod().provides().contains(module)) {
          continue;
        }
        // Keys are compared by identity, so only mods in `fused` that are the same objects as the
        // members' mods get additions. `add` returns true only the first time a module is added,
        // so a module spread over several packages gives one note, naming its first package in
        // sorted order.
        if (provides.computeIfAbsent(member.mod(), k -> new LinkedHashSet<>()).add(module)) {
          problems.add(member.origin()
                  + " has the package "
                  + internalPackage
                  + " of "
                  + module
                  + ": "
                  + member.mod().displayName()
                  + " provides that module");
        }
      }
    }
    if (provides.isEmpty()) {
      // Returns the caller's list itself when nothing is added.
      return fused;
    }
    List<Pipeline.NeoForgeMod> result = new ArrayList<>();
    for (Pipeline.NeoForgeMod mod : fused) {
      var extra = provides.get(mod);
      if (extra == null) {
        result.add(mod);
        continue;
      }
      // Existing provides come first, then the additions. Only `fabric:provides` is replaced in a
      // copy of the properties; id, version, name and files carry over.
      var all = new LinkedHashSet<>(mod.provides());
      all.addAll(extra);
      var properties = new LinkedHashMap<String, Object>(mod.properties());
      properties.put("fabric:provides", List.copyOf(all));
      result.add(new Pipeline.NeoForgeMod(
          mod.id(), mod.version(), mod.displayName(), properties, mod.files()));
    }
    return result;
  }

  /**
   * A copy of a {@code META-INF/MANIFEST.MF} with the given configs removed from
   * {@code MixinConfigs}. When no config is given or none is listed, the bytes come back unchanged.
   */
  public static byte[] withoutManifestMixinConfigs(byte[] manifest, Set<String> configs)
      throws IOException {
    // When no config is given or the attribute is missing, the original bytes are returned without
    // being parsed into a new form. Otherwise the manifest is written anew by `Manifest.write`.
    var parsed = new Manifest(new ByteArrayInputStream(manifest));
    var main = parsed.getMainAttributes();
    String configList = main.getValue("MixinConfigs");
    if (configs.isEmpty() || configList == null) {
      return manifest;
    }
    var kept = new ArrayList<String>();
    // Names are trimmed and empty items dropped. Example: `"a.json, b.json,,c.json"` with
    // `{b.json}` gives `a.json,c.json`.
    for (String config : configList.split(",")) {
      String name = config.trim();
      if (!name.isEmpty() && !configs.contains(name)) {
        kept.add(name);
      }
    }
    if (kept.isEmpty()) {
      // The attribute is removed rather than left with an empty value once every config goes.
      main.remove(new Attributes.Name("MixinConfigs"));
    } else {
      main.putValue("MixinConfigs", String.join(",", kept));
    }
    var copy = new ByteArrayOutputStream();
    parsed.write(copy);
    return copy.toByteArray();
  }

  /**
   * The files of a jar without what stands down: packages and mixin configs are left out, the
   * manifest and partly dropped configs are rewritten.
   */
  public static Map<String, byte[]> withoutStandingDown(
      SafeArchive jar, StandDown down, Map<String, MixinConfigFile> configs) throws IOException {
    // The `TreeMap` returns entries sorted by name.
    Map<String, byte[]> result = new TreeMap<>();
    for (String entry : jar.entryNames()) {
      // Whole configs are matched by exact entry path, so config names have to be the jar's entry
      // paths.
      if (entry.endsWith("/") || jar.isDirectory(entry) || down.mixinConfigs().contains(entry)) {
        continue;
      }
      int slash = entry.lastIndexOf('/');
      // Only an entry's immediate directory is compared. For example, `com/a/B.class` is dropped
      // for `com/a`, but `com/a/x/C.class` is dropped only if `com/a/x` is listed as well. Entries
      // at the jar root always stay.
      if (slash > 0 && down.packages().contains(entry.substring(0, slash))) {
        continue;
      }
      byte[] bytes = jar.read(entry);
      // Entries `read` returns null for are left out of the result.
      if (bytes == null) {
        continue;
      }
      var drop = down.mixins().get(entry);
      // The manifest loses the whole configs that are dropped, in the same pass as the files
      // themselves.
      if (entry.equals(MANIFEST)) {
        bytes = withoutManifestMixinConfigs(bytes, down.mixinConfigs());
      } else if (drop != null && configs.containsKey(entry)) {
        // The config stays, without the mixins that stand down.
        bytes = configs.get(entry).withoutMixins(drop).getBytes(StandardCharsets.UTF_8);
      }
      result.put(entry, bytes);
    }
    return result;
  }

  /**
   * Non-string items are filtered out rather than rejected.
   */
  private static List<String> strings(Object value) {
    return Json.asList(value).stream()
        .filter(String.class::isInstance)
        .map(String.class::cast)
        .toList();
  }
}

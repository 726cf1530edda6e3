/*
 * Parses a mod's compatibility hint block and lays those hints over the mod's declared metadata.
 * parse walks the raw JSON map key by key and checks each recognized field against count limits,
 * regex patterns and path rules. A field that fails keeps its "no hint" default, and the other
 * fields still apply. The compact constructor copies every collection, so a built record cannot
 * change. mixinsOr and entrypointsOf then combine the hints with the declared mixin list and
 * entrypoint map; a null mixins means the declaration is left alone.
 */
package io.github.jalberio.fabricated.core.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The {@code custom.fabricated} hint block of a {@code fabric.mod.json}.
 *
 * <p>Every field is declarative, bounded, and charset-validated. An invalid field is dropped with a
 * warning; a block that is not an object or uses an unsupported schema yields no hints, only a
 * warning.
 *
 * @param patches per-mod overrides, each naming a target mod id
 */
public record CompatHints(
    Set<String> skipMixins,
    /** The resolved mixin configs to enforce, or {@code null} when the declaration stands. */
    List<FabricModMetadata.MixinEntry> mixins,
    /** Entrypoint ids mapped to the specs to add to the declared ones. */
    Map<String, List<FabricModMetadata.EntrypointSpec>> entrypoints,
    /** Entrypoint ids whose declared specs are dropped. */
    Set<String> skipEntrypoints,
    List<Patch> patches,
    List<String> warnings) {

  /** Map key {@code custom.fabricated}. */
  public static final String KEY = "fabricated";

  /** The hint schema understood by this build. */
  public static final int SCHEMA = 1;

  /** Per-mod overrides: mixins and entrypoints to skip in the target mod. */
  public record Patch(String target, Set<String> skipMixins, Set<String> skipEntrypoints) {
    /**
     * Copying means later changes to the caller's sets never reach the patch; Set.copyOf throws
     * NullPointerException on a null set or element.
     */
    public Patch {
      skipMixins = Set.copyOf(skipMixins);
      skipEntrypoints = Set.copyOf(skipEntrypoints);
    }
  }

  /** The empty block, with no hints and no warnings. */
  public static final CompatHints NONE =
      new CompatHints(Set.of(), null, Map.of(), Set.of(), List.of(), List.of());

  /** Upper bound for list-shaped fields. */
  private static final int MAX_ENTRIES = 64;

  // A skip hint names a mixin class, optionally prefixed by its config file as "<config>.json:"
  // and optionally followed by "#<name>".
  private static final Pattern SKIP_MIXIN =
      Pattern.compile(
          "([A-Za-z0-9_./-]{1,128}\\.json:)?[A-Za-z_$][A-Za-z0-9_$.]{0,255}(#[A-Za-z_$][A-Za-z0-9_$]{0,255})?");
  /**
   * Checks both the skipEntrypoints values and the keys of the entrypoints map: 1 to 64 letters,
   * digits, underscores, colons or hyphens.
   */
  private static final Pattern ENTRYPOINT_KEY = Pattern.compile("[A-Za-z0-9_:-]{1,64}");
  private static final int MAX_CONFIG_PATH = 256;
  /**
   * Each slash-separated segment must start with a letter, digit, underscore or hyphen, never a
   * dot, and the last must end in ".json". So "mixins/a.mixins.json" matches, while "/a.json" and
   * "../a.json" do not.
   */
  private static final Pattern CONFIG_PATH =
      Pattern.compile("([A-Za-z0-9_-][A-Za-z0-9_.-]*/)*[A-Za-z0-9_-][A-Za-z0-9_.-]*\\.json");

  /**
   * Every field is copied, and null mixins stays null because it means "no override". Set.copyOf
   * and Map.copyOf reject nulls and give no fixed iteration order, so the order built by parse is
   * not kept.
   */
  public CompatHints {
    skipMixins = Set.copyOf(skipMixins);
    mixins = mixins == null ? null : List.copyOf(mixins);
    entrypoints = Map.copyOf(entrypoints);
    skipEntrypoints = Set.copyOf(skipEntrypoints);
    patches = List.copyOf(patches);
    warnings = List.copyOf(warnings);
  }

  /**
   * Warnings are ignored here, so a block that only produced warnings counts as empty. A non-null
   * but empty mixins list counts as a hint.
   */
  public boolean isEmpty() {
    return skipMixins.isEmpty()
        && mixins == null
        && entrypoints.isEmpty()
        && skipEntrypoints.isEmpty()
        && patches.isEmpty();
  }

  /** The mixin configs to enforce, falling back to the declared {@code mixins} list. */
  public List<FabricModMetadata.MixinEntry> mixinsOr(
      List<FabricModMetadata.MixinEntry> declared) {
    // A non-null list replaces the declared one outright, even when it is empty.
    return mixins != null ? mixins : declared;
  }

  /** The entrypoints to enforce: declared minus {@code skipEntrypoints}, plus {@code entrypoints}. */
  public Map<String, List<FabricModMetadata.EntrypointSpec>> entrypointsOf(
      Map<String, List<FabricModMetadata.EntrypointSpec>> declared) {
    // With nothing to add or drop, the declared map itself is returned, not a copy.
    if (entrypoints.isEmpty() && skipEntrypoints.isEmpty()) {
      return declared;
    }
    // Surviving declared keys keep their order first, and keys that only the hints add come after
    // them.
    Map<String, List<FabricModMetadata.EntrypointSpec>> result = new LinkedHashMap<>();
    declared.forEach(
        (key, specs) -> {
          if (!skipEntrypoints.contains(key)) {
            result.put(key, specs);
          }
        });
    // Removal runs before addition, so an id that is both skipped and added ends up with only the
    // hint's specs. For example, declared main=[A] with skipEntrypoints [main] and entrypoints
    // main=[B] gives main=[B]; without the skip it gives main=[A, B].
    entrypoints.forEach(
        (key, specs) ->
            result.merge(
                key,
                specs,
                (own, added) -> {
                  List<FabricModMetadata.EntrypointSpec> all = new ArrayList<>(own);
                  all.addAll(added);
                  return List.copyOf(all);
                }));
    return result;
  }

  /** A human-readable summary of the hints. */
  public String describe() {
    // Only the non-empty hints are listed, joined by ", ", so NONE gives an empty string.
    List<String> parts = new ArrayList<>();
    if (mixins != null) {
      parts.add("mixin configs " + mixins.stream().map(FabricModMetadata.MixinEntry::config)
          .toList());
    }
    if (!skipMixins.isEmpty()) {
      parts.add("skips mixins " + skipMixins);
    }
    if (!entrypoints.isEmpty()) {
      parts.add("adds entrypoints " + entrypoints.keySet());
    }
    if (!skipEntrypoints.isEmpty()) {
      parts.add("skips entrypoints " + skipEntrypoints);
    }
    if (!patches.isEmpty()) {
      parts.add("patches " + patches.stream().map(Patch::target).toList());
    }
    return String.join(", ", parts);
  }

  /**
   * Parses the {@code custom.fabricated} value of a {@code fabric.mod.json}. Invalid fields are
   * dropped with a warning; an unsupported schema drops the whole block.
   */
  static CompatHints parse(Object block) {
    List<String> warnings = new ArrayList<>();
    // Anything other than a JSON object drops the whole block, leaving exactly one warning.
    if (!(block instanceof Map<?, ?> map)) {
      return new CompatHints(Set.of(), null, Map.of(), Set.of(), List.of(),
          List.of("custom.fabricated must be an object; ignored"));
    }
    Object schema = map.get("schema");
    // A missing schema is accepted. Otherwise it must be a Number whose intValue is between 1 and
    // SCHEMA: 2 and the string "1" are rejected, while 1.5 passes because intValue truncates it to
    // 1.
    if (schema != null && !(schema instanceof Number n && n.intValue() >= 1 && n.intValue() <= SCHEMA)) {
      // Schemas other than this build's need a newer build; the whole block is ignored.
      return new CompatHints(Set.of(), null, Map.of(), Set.of(), List.of(), List.of(
          "custom.fabricated uses schema " + schema + ", which needs a newer Fabricated; ignored"));
    }
    // These defaults mean "no hint", and any key that is absent or fails validation keeps them.
    Set<String> skipMixins = Set.of();
    List<FabricModMetadata.MixinEntry> mixins = null;
    Map<String, List<FabricModMetadata.EntrypointSpec>> entrypoints = Map.of();
    Set<String> skipEntrypoints = Set.of();
    List<Patch> patches = List.of();
    for (Map.Entry<?, ?> e : map.entrySet()) {
      String key = String.valueOf(e.getKey());
      try {
        // Each key is checked on its own. A MetadataException from one key falls to the catch
        // below, which records a warning, and the loop goes on with the next key.
        switch (key) {
          case "schema" -> {
            /* validated above */
          }
          case "skipMixins" -> skipMixins = strings(e.getValue(), SKIP_MIXIN);
          case "skipEntrypoints" -> skipEntrypoints = strings(e.getValue(), ENTRYPOINT_KEY);
          case "mixins" -> {
            List<FabricModMetadata.MixinEntry> parsed =
                FabricModJsonParser.parseMixins(e.getValue());
            // The count is checked only after the whole list has been parsed.
            if (parsed.size() > MAX_ENTRIES) {
              throw new MetadataException("more than " + MAX_ENTRIES + " entries");
            }
            for (FabricModMetadata.MixinEntry entry : parsed) {
              // The length cap, the pattern and the ".." check all have to pass. "a..b.json" fits
              // the pattern because its only segment starts with a letter, so only the ".." test
              // rejects it. One bad config drops the whole mixins hint.
              if (entry.config().length() > MAX_CONFIG_PATH
                  || !CONFIG_PATH.matcher(entry.config()).matches()
                  || entry.config().contains("..")) {
                throw new MetadataException(
                    "\"" + entry.config() + "\" is not a mixin config path in this jar");
              }
            }
            mixins = parsed;
          }
          case "entrypoints" -> {
            Map<String, List<FabricModMetadata.EntrypointSpec>> parsed =
                FabricModJsonParser.parseEntrypoints(e.getValue());
            // The limit counts specs across all ids, not ids: two ids with 40 specs each add up to
            // 80 and are rejected.
            if (parsed.values().stream().mapToInt(List::size).sum() > MAX_ENTRIES) {
              throw new MetadataException("more than " + MAX_ENTRIES + " entries");
            }
            for (String k : parsed.keySet()) {
              if (!ENTRYPOINT_KEY.matcher(k).matches()) {
                throw new MetadataException("invalid entrypoint key \"" + k + "\"");
              }
            }
            entrypoints = parsed;
          }
          case "patches" -> patches = patches(e.getValue());
          // An unknown key gives a warning but does not throw, so the other keys are unaffected.
          default -> warnings.add("custom." + KEY + ": unknown key \"" + key + "\" ignored");
        }
      } catch (MetadataException ex) {
        // For example, a bad skipMixins entry gives "custom.fabricated.skipMixins ignored: invalid
        // entry …".
        warnings.add("custom." + KEY + "." + key + " ignored: " + ex.getMessage());
      }
    }
    return new CompatHints(skipMixins, mixins, entrypoints, skipEntrypoints, patches, warnings);
  }

  /**
   * The value must be a list of at most 16 objects. Any bad entry throws, which drops the whole
   * patches list, not just that entry.
   */
  private static List<Patch> patches(Object value) throws MetadataException {
    if (!(value instanceof List<?> list)) {
      throw new MetadataException("must be a list of objects");
    }
    if (list.size() > 16) {
      throw new MetadataException("more than 16 entries");
    }
    List<Patch> patches = new ArrayList<>();
    for (Object o : list) {
      // The target must be a String that fully matches FabricModJsonParser.FABRIC_ID.
      if (!(o instanceof Map<?, ?> entry)
          || !(entry.get("target") instanceof String target)
          || !FabricModJsonParser.FABRIC_ID.matcher(target).matches()) {
        throw new MetadataException("each entry needs a \"target\" mod id");
      }
      // Only target, skipMixins and skipEntrypoints are allowed, and any other key rejects the
      // patches list.
      for (Object k : entry.keySet()) {
        if (!Set.of("target", "skipMixins", "skipEntrypoints").contains(k)) {
          throw new MetadataException("unknown key \"" + k + "\" in a patch");
        }
      }
      // A missing skip list becomes empty. A present one is checked with the same patterns as the
      // top-level fields.
      Set<String> mixins =
          entry.containsKey("skipMixins") ? strings(entry.get("skipMixins"), SKIP_MIXIN) : Set.of();
      Set<String> entrypoints =
          entry.containsKey("skipEntrypoints")
              ? strings(entry.get("skipEntrypoints"), ENTRYPOINT_KEY)
              : Set.of();
      patches.add(new Patch(target, mixins, entrypoints));
    }
    return patches;
  }

  /**
   * The value must be a list of at most MAX_ENTRIES strings, each fully matching the pattern, and
   * one bad entry fails the whole list. Duplicates collapse, so ["A", "A", "B"] gives two entries.
   */
  private static Set<String> strings(Object value, Pattern pattern) throws MetadataException {
    if (!(value instanceof List<?> list)) {
      throw new MetadataException("must be a list of strings");
    }
    if (list.size() > MAX_ENTRIES) {
      throw new MetadataException("more than " + MAX_ENTRIES + " entries");
    }
    Set<String> result = new LinkedHashSet<>();
    for (Object o : list) {
      if (!(o instanceof String s) || !pattern.matcher(s).matches()) {
        // A null or non-string entry is named through string concatenation, so null shows as
        // "invalid entry null".
        throw new MetadataException("invalid entry " + o);
      }
      result.add(s);
    }
    return result;
  }
}

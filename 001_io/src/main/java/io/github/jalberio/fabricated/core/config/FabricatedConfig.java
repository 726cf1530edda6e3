/*
 * Turns the user's fabricated.json into an immutable settings record and writes it back out. load
 * falls back to defaults on every problem, creating the file when it is absent. parse walks the
 * JSON tree with Reader objects that share one warnings list and record which keys were read, so
 * that reportUnknown can flag the rest. toJson rebuilds a document from the record with a fixed
 * key order. setModDisabled instead edits the raw document in place, so keys the record does not
 * carry survive the rewrite.
 */
package io.github.jalberio.fabricated.core.config;

import io.github.jalberio.fabricated.core.archive.ArchiveLimits;
import io.github.jalberio.fabricated.core.archive.AtomicFiles;
import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Loads, validates, migrates, and writes {@code fabricated.json}.
 *
 * <p>Unknown settings and invalid values produce warnings and a fallback to
 * documented defaults; a missing or malformed file is never fatal.
 */
public record FabricatedConfig(EntrypointFailure onEntrypointFailure,
                               boolean strictDependencies,
                               boolean strictLinkage,
                               boolean cacheEnabled,
                               boolean verifyIntegrity,
                               int maxUnusedLaunches,
                               ArchiveLimits limits,
                               Map<String, ModOverride> overrides,
                               String mojangMappingsPath,
                               List<String> warnings) {
    /**
     * Parsing accepts schema values from 1 up to this constant, and toJson always writes it.
     */
    public static final int SCHEMA = 1;
    public static final String FILE_NAME = "fabricated.json";

    /** What happens when a mod entrypoint throws. */
    public enum EntrypointFailure {
        ERROR,
        DISABLE
    }

    /** Per-mod user overrides, keyed by Fabric mod ID. */
    public record ModOverride(boolean disabled,
                              Set<String> skipMixins,
                              Set<String> skipEntrypoints,
                              List<String> aliases,
                              boolean ignorePreflight,
                              boolean ignoreHints,
                              boolean loadUnsupported) {
        /**
         * Returned by override for IDs that have no entry: not disabled, nothing skipped, all
         * flags false.
         */
        public static final ModOverride NONE =
                new ModOverride(false, Set.of(), Set.of(), List.of(), false, false, false);

        /**
         * Stable text fingerprint of the skipped mixins and the preflight and hint
         * settings, in sorted order.
         */
        public String fingerprint() {
            // TreeSet sorts the names, so {b, a} with ignorePreflight false and ignoreHints true
            // gives "skipMixins=[a, b];ignorePreflight=false;ignoreHints". The hint suffix appears
            // only when the flag is true. disabled, skipEntrypoints, aliases and loadUnsupported
            // never affect the result.
            return "skipMixins=" + new TreeSet<>(skipMixins)
                    + ";ignorePreflight=" + ignorePreflight
                    + (ignoreHints ? ";ignoreHints" : "");
        }
    }

    public FabricatedConfig {
        // Copying into a TreeMap sorts the overrides by mod ID, which fixes the order toJson
        // writes them in.
        overrides = Collections.unmodifiableMap(new TreeMap<>(overrides));
        warnings = List.copyOf(warnings);
    }

    /** Documented defaults, used for a fresh config and as the fallback. */
    public static FabricatedConfig defaults() {
        // In order: entrypoint failures are errors, both strict modes are off, cache and integrity
        // checks are on, and cached items expire after 5 unused launches. The limits are the
        // current archive defaults, there are no overrides and no mappings path.
        return new FabricatedConfig(EntrypointFailure.ERROR, false, false, true, true,
                5, ArchiveLimits.DEFAULTS, Map.of(), null, List.of());
    }

    /**
     * Loads the config from {@code configDir}, creating the documented default file when
     * it is absent. Read problems become warnings, never exceptions.
     */
    public static FabricatedConfig load(Path configDir) {
        Path file = configDir.resolve(FILE_NAME);
        if (!Files.exists(file)) {
            FabricatedConfig defaults = FabricatedConfig.defaults();
            try {
                // toAbsolutePath is needed because a relative single-name path has no parent, and
                // getParent would return null.
                Path parent = file.toAbsolutePath().getParent();
                Files.createDirectories(parent);
                io.github.jalberio.fabricated.core.archive.AtomicFiles.writeAtomically(
                        file, defaults.toJson().getBytes(StandardCharsets.UTF_8), parent);
                return defaults;
            } catch (IOException e) {
                // The defaults are still returned when the write fails, so a read-only directory
                // only adds a warning.
                return defaults.withWarning("Could not create " + file + ": " + e.getMessage());
            }
        }
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            // parse never throws, so from here only a read failure can replace the parsed result
            // with defaults.
            return parse(text);
        } catch (IOException e) {
            return defaults().withWarning(
                    "Could not read " + file + ": " + e.getMessage() + "; using defaults");
        }
    }

    /** Parses a config document. Never throws; problems become warnings. */
    public static FabricatedConfig parse(String text) {
        List<String> warnings = new ArrayList<>();
        Map<String, Object> root;
        try {
            // The only hard failure is text that is not a JSON object; it yields defaults plus a
            // single warning.
            root = Json.parseObject(text);
        } catch (JsonException e) {
            return defaults().withWarning(
                    "fabricated.json is not valid JSON (" + e.getMessage() + "); using defaults");
        }
        Reader r = new Reader(root, "", warnings);
        // The schema value is discarded. Reading it only marks the key as used and warns when it
        // is outside 1..SCHEMA.
        r.integer("schema", SCHEMA, 1, SCHEMA);
        r.get("logLevel"); // accepted so it is not reported as unknown
        // Read and discarded, so the key is not reported as unknown.
        r.get("preferNativeNeoForgeMods");
        // choice returns the spelling from the allowed list, so "Disable" becomes "disable" and
        // then DISABLE. An invalid value falls back to "error", so valueOf always gets a valid
        // constant name.
        EntrypointFailure failure = EntrypointFailure.valueOf(
                r.choice("onEntrypointFailure", "error", List.of("error", "disable"))
                        .toUpperCase(Locale.ROOT));
        boolean strictDependencies = r.bool("strictDependencies", false);
        boolean strictLinkage = r.bool("strictLinkage", false);
        String mojangMappingsPath = r.string("mojangMappingsPath", null);

        // A missing cache object yields an empty Reader, so every read below returns its default
        // without a warning.
        Reader cache = r.object("cache");
        boolean cacheEnabled = cache.bool("enabled", true);
        boolean verifyIntegrity = cache.bool("verifyIntegrity", true);
        int maxUnused = cache.integer("maxUnusedLaunches", 5, 1, 1000);

        Reader lim = r.object("limits");
        ArchiveLimits d = ArchiveLimits.DEFAULTS;
        // The bounds are powers of two. For example, maxJarBytes must lie between 1,048,576 and
        // 4,294,967,296 bytes, and an out-of-range value takes the default rather than being
        // clamped.
        ArchiveLimits limits = new ArchiveLimits(
                lim.longValue("maxJarBytes", d.maxJarBytes(), 1L << 20, 1L << 32),
                lim.longValue("maxEntryBytes", d.maxEntryBytes(), 1L << 16, 1L << 31),
                lim.longValue("maxTotalUncompressedBytes", d.maxTotalUncompressedBytes(),
                        1L << 20, 1L << 34),
                lim.integer("maxEntries", d.maxEntries(), 16, 1_000_000),
                lim.integer("maxCompressionRatio", d.maxCompressionRatio(), 2, 10_000),
                lim.integer("maxNestingDepth", d.maxNestingDepth(), 0, 16));
        // Limits equal to an earlier release's defaults are upgraded to the current
        // defaults, while any other value the user set is kept.
        if (ArchiveLimits.EARLIER_DEFAULTS.contains(limits)) {
            // The check runs on the fully read limits, so only an exact match of all six values
            // with an earlier default set is replaced.
            limits = d;
        }

        Map<String, ModOverride> mods = new TreeMap<>();
        Reader modsReader = r.object("mods");
        // keys marks every mod ID as used, so IDs never show up as unknown settings.
        for (String id : modsReader.keys()) {
            // If a mod's value is not an object, it warns and reads from an empty map. The ID
            // still gets an override holding all defaults.
            Reader m = modsReader.object(id);
            mods.put(id, new ModOverride(
                    m.bool("disabled", false),
                    Collections.unmodifiableSet(new TreeSet<>(m.strings("skipMixins"))),
                    Collections.unmodifiableSet(new TreeSet<>(m.strings("skipEntrypoints"))),
                    List.copyOf(m.strings("aliases")),
                    m.bool("ignorePreflight", false),
                    m.bool("ignoreHints", false),
                    m.bool("loadUnsupported", false)));
            m.get("preferFabric"); // accepted so it is not reported as unknown
            // reportUnknown must follow every get on the same Reader, or keys read later would be
            // flagged as unknown.
            m.reportUnknown();
        }
        // These run after the mods loop, so warnings are ordered as: each mod, then cache, then
        // limits, then top-level keys.
        cache.reportUnknown();
        lim.reportUnknown();
        r.reportUnknown();
        return new FabricatedConfig(failure, strictDependencies, strictLinkage, cacheEnabled,
                verifyIntegrity, maxUnused, limits, mods, mojangMappingsPath, warnings);
    }

    private FabricatedConfig withWarning(String warning) {
        // The warnings copy keeps the record immutable. Each call returns a new config with one
        // more warning.
        List<String> w = new ArrayList<>(warnings);
        w.add(warning);
        return new FabricatedConfig(onEntrypointFailure, strictDependencies, strictLinkage,
                cacheEnabled, verifyIntegrity, maxUnusedLaunches, limits, overrides,
                mojangMappingsPath, w);
    }

    /** Serializes this config as a pretty-printed JSON document. */
    public String toJson() {
        // LinkedHashMap keeps insertion order, so the written document always lists keys in this
        // order. logLevel, preferNativeNeoForgeMods and preferFabric are not carried by the record
        // and are never written.
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("schema", SCHEMA);
        root.put("onEntrypointFailure", onEntrypointFailure.name().toLowerCase(Locale.ROOT));
        root.put("strictDependencies", strictDependencies);
        root.put("strictLinkage", strictLinkage);
        Map<String, Object> cache = new LinkedHashMap<>();
        cache.put("enabled", cacheEnabled);
        cache.put("verifyIntegrity", verifyIntegrity);
        cache.put("maxUnusedLaunches", maxUnusedLaunches);
        root.put("cache", cache);
        Map<String, Object> lim = new LinkedHashMap<>();
        lim.put("maxJarBytes", limits.maxJarBytes());
        lim.put("maxEntryBytes", limits.maxEntryBytes());
        lim.put("maxTotalUncompressedBytes", limits.maxTotalUncompressedBytes());
        lim.put("maxEntries", limits.maxEntries());
        lim.put("maxCompressionRatio", limits.maxCompressionRatio());
        lim.put("maxNestingDepth", limits.maxNestingDepth());
        root.put("limits", lim);
        Map<String, Object> modsJson = new LinkedHashMap<>();
        for (Map.Entry<String, ModOverride> e : overrides.entrySet()) {
            ModOverride m = e.getValue();
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("disabled", m.disabled());
            // The ArrayList copies give the writer lists in each set's iteration order, which is
            // sorted for sets built by parse.
            entry.put("skipMixins", new ArrayList<>(m.skipMixins()));
            entry.put("skipEntrypoints", new ArrayList<>(m.skipEntrypoints()));
            entry.put("aliases", m.aliases());
            entry.put("ignorePreflight", m.ignorePreflight());
            entry.put("ignoreHints", m.ignoreHints());
            entry.put("loadUnsupported", m.loadUnsupported());
            modsJson.put(e.getKey(), entry);
        }
        root.put("mods", modsJson);
        root.put("mojangMappingsPath", mojangMappingsPath);
        return Json.write(root, true);
    }

    /** The override entry for {@code fabricId}, or {@link ModOverride#NONE}. */
    public ModOverride override(String fabricId) {
        return overrides.getOrDefault(fabricId, ModOverride.NONE);
    }

    /**
     * Sets {@code mods.<id>.disabled} in {@code fabricated.json} and rewrites the
     * document, preserving everything else. A missing config file is created from the
     * documented defaults first, so the override and the rest of the settings land in
     * one consistent write.
     */
    public static void setModDisabled(Path configDir, String fabricId, boolean disabled)
            throws IOException, io.github.jalberio.fabricated.core.json.JsonException {
        Path file = configDir.resolve(FILE_NAME);
        // The raw text is edited instead of a parsed record, so unknown keys and values such as
        // logLevel survive. Unlike load, a malformed file makes this throw JsonException.
        String text = Files.exists(file)
                ? Files.readString(file, StandardCharsets.UTF_8)
                : defaults().toJson();
        byte[] updated = withModDisabled(text, fabricId, disabled)
                .getBytes(StandardCharsets.UTF_8);
        // Same parent handling as load, so a missing config directory is created before writing.
        Path parent = file.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        io.github.jalberio.fabricated.core.archive.AtomicFiles.writeAtomically(
                file, updated, parent);
    }

    /** Pure edit of a config document, creating the {@code mods} tree as needed. */
    static String withModDisabled(String text, String fabricId, boolean disabled)
            throws io.github.jalberio.fabricated.core.json.JsonException {
        Map<String, Object> root = Json.parseObject(text);
        // With {"mods":{"a":{"aliases":["x"]}}} and ID b, this adds "b":{"disabled":true} after
        // "a" and leaves "a" unchanged.
        childObject(childObject(root, "mods"), fabricId).put("disabled", disabled);
        return Json.write(root, true);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> childObject(Map<String, Object> parent, String key)
            throws io.github.jalberio.fabricated.core.json.JsonException {
        Object existing = parent.get(key);
        // An existing object is returned as is, so the caller's put edits the parsed tree
        // directly.
        if (existing instanceof Map<?, ?> map) {
            return (Map<String, Object>) map;
        }
        if (existing != null) {
            // A non-object mods value or mod entry stops the edit rather than overwriting the
            // user's data.
            throw new io.github.jalberio.fabricated.core.json.JsonException(
                    "\"" + key + "\" in fabricated.json is not an object");
        }
        // A missing key gets a new LinkedHashMap, appended after the parent's existing keys.
        Map<String, Object> created = new LinkedHashMap<>();
        parent.put(key, created);
        return created;
    }

    /** Tolerant typed reader that records unknown keys and bad values as warnings. */
    private static final class Reader {
        /**
         * The JSON object this Reader reads, taken as given without copying.
         */
        private final Map<String, Object> obj;
        /**
         * Dotted prefix used in warnings: "" for the root, then "cache" or "mods.<id>" for nested
         * readers.
         */
        private final String path;
        /**
         * Shared with every nested Reader that object creates, so all warnings land in one list.
         */
        private final List<String> warnings;
        /**
         * Every key passed to get or returned by keys. reportUnknown flags keys of obj that are
         * not in this set.
         */
        private final Set<String> used = new TreeSet<>();

        Reader(Map<String, Object> obj, String path, List<String> warnings) {
            this.obj = obj;
            this.path = path;
            this.warnings = warnings;
        }

        private Object get(String key) {
            // The key counts as used even when it is absent, which lets callers silence a known
            // key by calling get alone.
            used.add(key);
            return obj.get(key);
        }

        private String where(String key) {
            // For example, path "mods.foo" and key "disabled" give "mods.foo.disabled".
            return path.isEmpty() ? key : path + "." + key;
        }

        boolean bool(String key, boolean def) {
            Object v = get(key);
            // A missing key, or one whose value comes back as null, takes the default silently.
            if (v == null) {
                return def;
            }
            if (v instanceof Boolean b) {
                return b;
            }
            warnings.add(where(key) + " must be true or false; using " + def);
            return def;
        }

        int integer(String key, int def, int min, int max) {
            // The cast cannot overflow, because longValue only returns the default or a value
            // inside the int bounds.
            return (int) longValue(key, def, min, max);
        }

        long longValue(String key, long def, long min, long max) {
            Object v = get(key);
            if (v == null) {
                return def;
            }
            if (v instanceof Number n) {
                // A fractional value is truncated by longValue before the range check, so 5.9
                // reads as 5.
                long l = n.longValue();
                if (l < min || l > max) {
                    // For example, cache.maxUnusedLaunches set to 0 gives "cache.maxUnusedLaunches
                    // must be between 1 and 1000; using 5".
                    warnings.add(where(key) + " must be between " + min + " and " + max
                            + "; using " + def);
                    return def;
                }
                return l;
            }
            warnings.add(where(key) + " must be a number; using " + def);
            return def;
        }

        String string(String key, String def) {
            Object v = get(key);
            if (v == null) {
                return def;
            }
            if (v instanceof String s) {
                return s;
            }
            warnings.add(where(key) + " must be a string; using default");
            return def;
        }

        String choice(String key, String def, List<String> allowed) {
            // A wrong type or missing key has already become def here, and def then matches the
            // allowed list unless def itself is not in it.
            String v = string(key, def);
            for (String a : allowed) {
                // Matching ignores case, but the canonical spelling from the list is returned.
                if (a.equalsIgnoreCase(v)) {
                    return a;
                }
            }
            warnings.add(where(key) + " must be one of " + allowed + "; using " + def);
            return def;
        }

        List<String> strings(String key) {
            Object v = get(key);
            List<String> ret = new ArrayList<>();
            if (v == null) {
                return ret;
            }
            if (v instanceof List<?> list) {
                // Non-string elements are dropped one by one with a warning, so ["a", 3] reads as
                // ["a"].
                for (Object o : list) {
                    if (o instanceof String s) {
                        ret.add(s);
                    } else {
                        warnings.add(where(key) + " must only contain strings; ignored " + o);
                    }
                }
                return ret;
            }
            // A value that is not an array reads as empty, as does a missing key.
            warnings.add(where(key) + " must be an array of strings; ignored");
            return ret;
        }

        @SuppressWarnings("unchecked")
        Reader object(String key) {
            Object v = get(key);
            if (v instanceof Map<?, ?> map) {
                return new Reader((Map<String, Object>) map, where(key), warnings);
            }
            if (v != null) {
                warnings.add(where(key) + " must be an object; ignored");
            }
            // An empty Reader keeps the same path, so its reads report the right location and
            // always return defaults.
            return new Reader(Map.of(), where(key), warnings);
        }

        Set<String> keys() {
            // Returns a sorted copy and marks all keys as used, so the caller can iterate keys
            // whose names are not known in advance.
            Set<String> keys = new TreeSet<>(obj.keySet());
            used.addAll(keys);
            return keys;
        }

        void reportUnknown() {
            // Unknown keys are reported in obj's own iteration order, not sorted.
            for (String key : obj.keySet()) {
                if (!used.contains(key)) {
                    warnings.add("Unknown setting " + where(key) + " ignored");
                }
            }
        }
    }
}

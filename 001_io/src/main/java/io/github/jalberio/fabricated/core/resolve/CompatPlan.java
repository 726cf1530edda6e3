/*
 * Loads and validates per-mod compatibility rules shipped as a JSON resource and turns them into
 * immutable entries looked up by mod id. builtin reads the resource and delegates to parse. parse
 * checks the schema number, validates every id and reason, and rejects unknown keys and
 * contradictory combinations before it builds an Entry per mod. entry falls back to an empty
 * Entry, so callers never get null for an unlisted mod.
 */
package io.github.jalberio.fabricated.core.resolve;

import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;
import io.github.jalberio.fabricated.core.metadata.FabricModJsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The bundled compatibility plan: what to do about specific mods, keyed by mod id.
 *
 * <p>Every exception is a JSON entry with a reason, and the plan is validated when parsed: unknown
 * keys, bad ids, empty reasons and a missing schema fail loudly.</p>
 */
public record CompatPlan(Map<String, Entry> mods) {

    public static final int SCHEMA = 1;

    public record Entry(
            /** Why the mod needs its NeoForge build and is refused here, or null. */
            String neoForgeBuildOnly,
            /** What to suggest instead of the refused mod, or null. */
            String suggestion,
            /** Mods that cannot run together with this one, mapped to the reasons. */
            Map<String, String> notWithNeoForge,
            /** The loaders this mod runs on despite {@link #neoForgeBuildOnly}: one of {@code NeoForge}
             *  and {@code Forge}. */
            Set<String> runsOn) {

        static final Entry NONE = new Entry(null, null, Map.of(), Set.of());

        /**
         * The copies make entries immutable; Map.copyOf and Set.copyOf also throw on null
         * elements, so the collection components must not be null.
         */
        public Entry {
            notWithNeoForge = Map.copyOf(notWithNeoForge);
            runsOn = Set.copyOf(runsOn);
        }

        /** The reason to refuse the mod on this loader, or null when it runs. */
        public String refusal(String loader) {
            // A refusal holds unless the loader is listed. With runsOn {Forge}, the reason is
            // returned for "NeoForge" but null for "Forge"; with no reason, nothing is refused.
            return neoForgeBuildOnly != null && !runsOn.contains(loader) ? neoForgeBuildOnly : null;
        }
    }

    /** The loader names {@link Entry#runsOn} may hold. */
    static final Set<String> LOADERS = Set.of("NeoForge", "Forge");

    public CompatPlan {
        mods = Map.copyOf(mods);
    }

    /** The plan bundled with this version of the loader. */
    public static CompatPlan builtin() {
        // The resource name resolves relative to this class's package. A missing resource and an
        // unparsable one both surface as IllegalStateException.
        try (InputStream in = CompatPlan.class.getResourceAsStream("compat-plan.json")) {
            if (in == null) {
                throw new IllegalStateException("This Fabricated build is missing its compat-plan.json");
            }
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JsonException e) {
            throw new IllegalStateException("This Fabricated build's compat-plan.json is broken: " + e.getMessage(), e);
        }
    }

    /** Parses and validates a plan. Throws {@link JsonException} when the plan is invalid. */
    public static CompatPlan parse(String json) throws JsonException {
        Map<String, Object> root = Json.parseObject(json);
        Object schema = root.get("schema");
        // A missing or non-numeric schema fails, as does one whose int value differs from SCHEMA.
        if (!(schema instanceof Number n) || n.intValue() != SCHEMA) {
            throw new JsonException("schema must be " + SCHEMA);
        }
        if (!(root.get("mods") instanceof Map<?, ?> mods)) {
            throw new JsonException("mods missing");
        }
        Map<String, Entry> entries = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : mods.entrySet()) {
            // Every id is checked against the FABRIC_ID pattern first, so the error messages below
            // can name it.
            String id = id(e.getKey());
            if (!(e.getValue() instanceof Map<?, ?> m)) {
                throw new JsonException("The entry of " + id + " must be an object");
            }
            String neoForgeBuildOnly = null;
            String suggestion = null;
            Map<String, String> notWithNeoForge = new LinkedHashMap<>();
            Set<String> runsOn = new LinkedHashSet<>();
            for (Map.Entry<?, ?> field : m.entrySet()) {
                // Any key outside the four known ones aborts the whole parse instead of being
                // ignored.
                switch (String.valueOf(field.getKey())) {
                    case "neoForgeBuildOnly" -> neoForgeBuildOnly = reason(field.getValue(), id);
                    case "suggestion" -> suggestion = reason(field.getValue(), id);
                    case "notWithNeoForge" -> {
                        if (!(field.getValue() instanceof Map<?, ?> pairs)) {
                            throw new JsonException("notWithNeoForge of " + id + " must be an object");
                        }
                        for (Map.Entry<?, ?> pair : pairs.entrySet()) {
                            // Both sides of each pair are validated: the key as a mod id, the
                            // value as a non-blank reason.
                            notWithNeoForge.put(id(pair.getKey()), reason(pair.getValue(), id));
                        }
                    }
                    case "runsOn" -> {
                        // An empty list is rejected too, and repeated loader names collapse in the
                        // set.
                        if (!(field.getValue() instanceof List<?> loaders) || loaders.isEmpty()) {
                            throw new JsonException("runsOn of " + id + " must be a list of loaders");
                        }
                        for (Object loader : loaders) {
                            if (!(loader instanceof String name) || !LOADERS.contains(name)) {
                                throw new JsonException("runsOn of " + id + " names an unknown loader: " + loader);
                            }
                            runsOn.add(name);
                        }
                    }
                    default -> throw new JsonException("Unknown key " + field.getKey() + " in the entry of " + id);
                }
            }
            // A suggestion is only accepted alongside a refusal reason, never on its own.
            if (suggestion != null && neoForgeBuildOnly == null) {
                throw new JsonException("The suggestion of " + id + " needs a neoForgeBuildOnly reason");
            }
            // runsOn only says where a refusal does not apply, so an entry cannot carry it alone.
            if (!runsOn.isEmpty() && neoForgeBuildOnly == null) {
                throw new JsonException("runsOn of " + id + " needs a neoForgeBuildOnly reason, for the other loaders");
            }
            entries.put(id, new Entry(neoForgeBuildOnly, suggestion, notWithNeoForge, runsOn));
        }
        return new CompatPlan(entries);
    }

    /** The entry for a mod, or an empty one. */
    public Entry entry(String id) {
        // Unlisted ids get NONE, which refuses nothing and has empty collections.
        return mods.getOrDefault(id, Entry.NONE);
    }

    private static String id(Object key) throws JsonException {
        String id = String.valueOf(key);
        if (!FabricModJsonParser.FABRIC_ID.matcher(id).matches()) {
            throw new JsonException("\"" + id + "\" is not a mod id");
        }
        return id;
    }

    private static String reason(Object value, String id) throws JsonException {
        // Null, non-string and whitespace-only values all fail the same check.
        if (!(value instanceof String reason) || reason.isBlank()) {
            throw new JsonException("A reason of " + id + " must be a non-empty string");
        }
        return reason;
    }
}

/*
 * Holds, for each Fabric API module id, whether that module is ported natively, passed through or
 * unsupported, as read from a JSON document by parse. parse checks each module as it reads it and
 * throws JsonException at the first problem. A returned plan therefore always has a version on
 * every native module, and skip or drop lists only on passthrough modules.
 */
package io.github.jalberio.fabricated.core.resolve;

import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The migration plan for Fabric API modules.
 *
 * <p>Each module of Fabric API is natively ported, passed through, or unsupported with a
 * recorded reason. The plan applies to one Fabric API version.
 */
public record FabricApiPlan(String fabricApiVersion, Map<String, Module> modules) {
    public enum Plan { NATIVE, PASSTHROUGH, UNSUPPORTED }

    /**
     * @param version required for native modules, otherwise optional
     * @param skipMixins mixin configs to skip; passthrough modules only
     * @param dropDependencies dependency ids to drop from the metadata; passthrough modules only
     */
    public record Module(String id, Plan plan, String version, String reason,
            List<String> skipMixins, List<String> dropDependencies) {
    }

    public FabricApiPlan {
        // Copies into an insertion-ordered map and wraps it, so later changes to the argument
        // never reach the plan and the plan's map cannot be modified.
        modules = Collections.unmodifiableMap(new LinkedHashMap<>(modules));
    }

    /** @throws JsonException if the plan is malformed */
    public static FabricApiPlan parse(String json) throws JsonException {
        Map<String, Object> root = Json.parseObject(json);
        if (!(root.get("fabricApiVersion") instanceof String version)) {
            throw new JsonException("fabricApiVersion missing");
        }
        if (!(root.get("modules") instanceof Map<?, ?> mods)) {
            throw new JsonException("modules missing");
        }
        Map<String, Module> modules = new LinkedHashMap<>();
        // Modules follow the parsed object's iteration order, and each key is turned into a string
        // with String.valueOf.
        for (var entry : mods.entrySet()) {
            String id = String.valueOf(entry.getKey());
            if (!(entry.getValue() instanceof Map<?, ?> m)
                    || !(m.get("plan") instanceof String plan)) {
                throw new JsonException("Module " + id + " needs a \"plan\"");
            }
            Plan p;
            try {
                // Plan names are case-insensitive, and Locale.ROOT keeps the upper-casing
                // independent of the default locale.
                p = Plan.valueOf(plan.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new JsonException("Module " + id + " has unknown plan " + plan);
            }
            // A version that is not a string counts as absent, which is an error only for native
            // modules.
            String moduleVersion = m.get("version") instanceof String v ? v : null;
            if (p == Plan.NATIVE && moduleVersion == null) {
                throw new JsonException("Native module " + id + " needs a \"version\"");
            }
            String reason = m.get("reason") instanceof String r ? r : "";
            // Both lists go through strings, which also rejects them on modules that are not
            // passthrough.
            List<String> skip = strings(m, "skipMixins", id, p);
            List<String> drop = strings(m, "dropDependencies", id, p);
            modules.put(id, new Module(id, p, moduleVersion, reason, skip, drop));
        }
        return new FabricApiPlan(version, modules);
    }

    private static List<String> strings(Map<?, ?> module, String key, String id, Plan plan)
            throws JsonException {
        // An absent, non-list or empty value yields an empty list before any plan check, so an
        // empty list is allowed on every plan.
        if (!(module.get(key) instanceof List<?> list) || list.isEmpty()) {
            return List.of();
        }
        if (plan != Plan.PASSTHROUGH) {
            throw new JsonException(key + " only applies to passthrough modules (" + id + ")");
        }
        List<String> strings = new ArrayList<>();
        for (Object o : list) {
            if (!(o instanceof String str)) {
                throw new JsonException(key + " of " + id + " must contain strings");
            }
            strings.add(str);
        }
        // The returned list is immutable.
        return List.copyOf(strings);
    }

    public Module module(String id) {
        return modules.get(id);
    }

    /** Whether this mod id is a module of Fabric API or Fabric API itself. */
    public boolean isFabricApiModule(String id) {
        // The ids fabric-api and fabric count even when the plan has no entry for them.
        return modules.containsKey(id) || id.equals("fabric-api") || id.equals("fabric");
    }
}

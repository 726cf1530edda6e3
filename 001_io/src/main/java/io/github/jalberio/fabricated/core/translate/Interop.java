/*
 * Loads the bundled interop.json once, at class initialisation, into a map from entrypoint type to
 * Convention, then answers two queries over a mod's Fabric entrypoints. annotations lists every
 * qualifying entry class together with the annotation to add, and properties picks the first
 * qualifying class of each entrypoint type for a property. Both rely on plainClass, which rejects
 * entries that use a non-default language adapter or contain "::" and explains each rejection in
 * the caller's notes list. parse validates the file strictly, so a malformed resource makes class
 * initialisation fail.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;
import io.github.jalberio.fabricated.core.metadata.FabricModMetadata;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entrypoint conventions read from interop.json: for each entrypoint type, its host and
 * either an annotation to put on the entry class or a property naming that class.
 */
public final class Interop {

    /** The schema version interop.json must declare. */
    public static final int SCHEMA = 1;

    /** One entrypoint convention as the file states it. */
    record Convention(String host, String annotation, String property) {
    }

    /** One annotation to annotate the mod's entry class with. */
    public record Annotation(String descriptor, String className, String host) {
    }

    /**
     * Built in the static initializer, so a missing or broken resource throws on first use of
     * Interop and the class stays unusable.
     */
    private static final Map<String, Convention> BUILTIN = builtin();

    private Interop() {

    }

    /** The annotation conventions' needs, in entrypoint order, noting what gets left out. */
    public static List<Annotation> annotations(Map<String, List<FabricModMetadata.EntrypointSpec>> entrypoints,
                                               List<String> notes) {
        var annotations = new ArrayList<Annotation>();
        for (var e : entrypoints.entrySet()) {
            var convention = BUILTIN.get(e.getKey());
            // Entrypoint types without a convention, or whose convention uses a property instead,
            // are skipped without a note.
            if (convention == null || convention.annotation() == null) {
                continue;
            }
            for (var spec : e.getValue()) {
                // Every entry of the type may yield an annotation, in the order of the entrypoints
                // map and of its lists.
                if (plainClass(spec, convention, "plugin", notes)) {
                    annotations.add(new Annotation(convention.annotation(), spec.value(), convention.host()));
                }
            }
        }
        return annotations;
    }

    /** The property conventions' needs: each entrypoint type's first class, when it is a plain one. */
    static Map<String, String> properties(Map<String, List<FabricModMetadata.EntrypointSpec>> entrypoints,
                                           List<String> notes) {
        var properties = new LinkedHashMap<String, String>();
        for (var e : entrypoints.entrySet()) {
            var convention = BUILTIN.get(e.getKey());
            // Types without a property convention, and empty entry lists, add nothing.
            if (convention == null || convention.property() == null || e.getValue().isEmpty()) {
                continue;
            }
            // Only the first entry is considered: if it is not plain, the type yields no property
            // even when a later entry is. For main: [A, B] the property is A and B is noted as
            // left out.
            var first = e.getValue().get(0);
            if (!plainClass(first, convention, "entrypoint", notes)) {
                continue;
            }
            properties.put(convention.property(), first.value());
            if (e.getValue().size() > 1) {
                notes.add(convention.host() + " for NeoForge takes one " + e.getKey()
                        + " class per mod: " + first.value() + " is used, the others are left out");
            }
        }
        return properties;
    }

    /**
     * Whether the entrypoint is a plain class under the default language adapter; notes it
     * as left out otherwise.
     */
    private static boolean plainClass(FabricModMetadata.EntrypointSpec spec, Convention convention, String what,
                                      List<String> notes) {
        // An entry qualifies only with the "default" adapter and a value holding no "::", so it
        // names a class rather than a member.
        if (spec.adapter().equals("default") && !spec.value().contains("::")) {
            return true;
        }
        // The adapter only appears in the note when it is not the default one.
        notes.add("Its " + convention.host() + " " + what + " " + spec.value()
                + (spec.adapter().equals("default") ? "" : " (language adapter "
                + spec.adapter() + ")") + " is left out: " + convention.host()
                + " for NeoForge only creates it from a class with a public no-argument constructor");
        return false;
    }

    private static Map<String, Convention> builtin() {
        // The resource is resolved relative to Interop's own package.
        try (var in = Interop.class.getResourceAsStream("interop.json")) {
            if (in == null) {
                throw new IllegalStateException("This Fabricated build is missing its interop.json");
            }
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JsonException e) {
            // Read and parse failures both become IllegalStateException, with the cause kept.
            throw new IllegalStateException("This Fabricated build's interop.json is broken: " + e.getMessage(), e);
        }
    }

    /** The file's entries, validated. */
    static Map<String, Convention> parse(String json) throws JsonException {
        var root = Json.parseObject(json);
        // A missing or non-numeric schema, or one whose int value differs from SCHEMA, is
        // rejected.
        if (!(root.get("schema") instanceof Number schema) || schema.intValue() != SCHEMA) {
            throw new JsonException("schema must be " + SCHEMA);
        }
        if (!(root.get("entrypoints") instanceof Map<?, ?> entrypoints)) {
            throw new JsonException("entrypoints missing");
        }
        var conventions = new LinkedHashMap<String, Convention>();
        for (var e : entrypoints.entrySet()) {
            // Keys are turned into strings with String.valueOf before use.
            var key = String.valueOf(e.getKey());
            if (!(e.getValue() instanceof Map<?, ?> fields)) {
                throw new JsonException("The convention of " + key + " must be an object");
            }
            String host = null, annotation = null, property = null;
            for (var field : fields.entrySet()) {
                switch (String.valueOf(field.getKey())) {
                    case "host" -> host = text(field.getValue(), key);
                    case "annotation" -> annotation = text(field.getValue(), key);
                    case "property" -> property = text(field.getValue(), key);
                    // Any key other than host, annotation and property is an error, not ignored.
                    default -> throw new JsonException("Unknown key " + field.getKey()
                            + " in the convention of " + key);
                }
            }
            if (host == null) {
                throw new JsonException("The convention of " + key + " names no host");
            }
            // Equal nullness means both or neither were given; exactly one is required.
            if ((annotation == null) == (property == null)) {
                throw new JsonException("The convention of " + key + " must have one of annotation and property");
            }
            // Only the shape is checked, as in "Lpkg/Name;".
            if (annotation != null && (!annotation.startsWith("L") || !annotation.endsWith(";"))) {
                throw new JsonException("The annotation of " + key + " must be a type descriptor (Lpackage/Name;)");
            }
            conventions.put(key, new Convention(host, annotation, property));
        }
        // Map.copyOf gives an unmodifiable map with no defined iteration order; BUILTIN is only
        // ever queried with get.
        return Map.copyOf(conventions);
    }

    private static String text(Object value, String key) throws JsonException {
        // Values that are not strings, or are blank, are rejected.
        if (value instanceof String text && !text.isBlank()) {
            return text;
        }
        throw new JsonException("A value in the convention of " + key + " must be a non-empty string");
    }
}

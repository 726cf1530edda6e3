package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;

import java.util.HashMap;
import java.util.Map;

/**
 * A refmap maps the member references a mixin uses to the references the compiler wrote for them. This is a parser for those
 * refmaps.
 * <p>
 * Selectors are looked up with their whitespace removed, see {@link #stripped(String)}.
 * <p>
 * This resolver reads the {@code mappings} section alone.
 */
public final class Refmap {
    public static final Refmap EMPTY = new Refmap(Map.of());
    /**
     * The limit a refmap is parsed against.
     */
    public static final int MAX_LENGTH = 1 << 24;

    private static final String WHITESPACE = " \t\n\u000B\f\r";

    /**
     * Mixin internal name to selector to the mapped reference
     */
    private final Map<String, Map<String, String>> mappings;

    private Refmap(Map<String, Map<String, String>> mappings) {
        this.mappings = mappings;
    }

    /**
     * Parses a refmap's JSON, reading its {@code mappings} section.
     */
    public static Refmap parse(String json) throws JsonException {
        Map<String, Object> root = Json.parseObject(json, MAX_LENGTH);
        Map<String, Map<String, String>> mappings = new HashMap<>();
        if (root.get("mappings") instanceof Map<?, ?> all) {
            for (Map.Entry<?, ?> cls : all.entrySet()) {
                if (cls.getValue() instanceof Map<?, ?> refs) {
                    Map<String, String> resolved = new HashMap<>();
                    for (Map.Entry<?, ?> ref : refs.entrySet()) {
                        if (ref.getValue() instanceof String explicit) {
                            resolved.put(String.valueOf(ref.getKey()), explicit);
                        }
                    }

                    mappings.put(String.valueOf(cls.getKey()).replace('.', '/'), resolved);
                }
            }
        }

        return new Refmap(mappings);
    }

    /**
     * Resolves a selector as written in the mixin's source to the reference the refmap holds for it, or to the selector unchanged
     * when the refmap holds none for it on this mixin.
     */
    public String resolve(String mixinClass, String selector) {
        Map<String, String> refs = mappings.get(mixinClass);
        if (refs == null) {
            return selector;
        }

        String mapped = refs.get(stripped(selector));
        return mapped != null ? mapped : selector;
    }

    /**
     * The selector with its whitespace removed, or the selector itself when it has none.
     */
    public static String stripped(String selector) {
        for (int i = 0; i < selector.length(); i++) {
            if (WHITESPACE.indexOf(selector.charAt(i)) >= 0) {
                return selector.replaceAll("\\s", "");
            }
        }

        return selector;
    }
}

/*
 * Parses a mixin config JSON into a record that keeps the whole tree alongside typed fields, and
 * derives changed copies of it. `parse` requires package, refmap, plugin and parent to be strings,
 * and mixins, client and server to be arrays of strings, throwing JsonException otherwise.
 * `requiringMixinExtras` and `withCompatibilityLevel` copy the top-level map before changing it,
 * so the original record's tree is left unaltered. `listing` and `inheriting` change only the
 * typed fields and keep the tree as is, so `withoutMixins`, which re-serializes the tree, still
 * starts from the declared lists.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The parts of a mixin config file preflight needs: package, mixin lists, refmap name, a few flags,
 * and the JSON tree of the whole file, which is what gets re-serialized so unknown keys survive.
 */
public record MixinConfigFile(Map<String, Object> tree, String mixinPackage, List<String> common,
							  List<String> client, List<String> server, String refmap, boolean required,
							  String plugin, int defaultRequire,
							  /** The "{@code parent}" config name. */
							  String parent,
							  /** Whether the "{@code overwrites}" block sets {@code requireAnnotations}. */
							  boolean overwritesRequireAnnotations) {
	public static MixinConfigFile parse(String json) throws JsonException {
		Map<String, Object> tree = Json.parseObject(json);
		// Stays 0 when the injectors block or its defaultRequire number is absent; a fractional
		// number is truncated by `intValue`.
		int defaultRequire = 0;
		if (tree.get("injectors") instanceof Map<?, ?> injectors && injectors.get("defaultRequire") instanceof Number n)
			defaultRequire = n.intValue();
		return new MixinConfigFile(
				tree,
				optString(tree, "package"),
				strings(tree.get("mixins"), "mixins"),
				strings(tree.get("client"), "client"),
				strings(tree.get("server"), "server"),
				optString(tree, "refmap"),
				Boolean.TRUE.equals(tree.get("required")),
				optString(tree, "plugin"),
				defaultRequire,
				optString(tree, "parent"),
				tree.get("overwrites") instanceof Map<?, ?> overwrites
						&& Boolean.TRUE.equals(overwrites.get("requireAnnotations")));
	}

	/** Takes {@code required} and {@code defaultRequire} from the parent where this config leaves them unset. */
	public MixinConfigFile inheriting(MixinConfigFile parentConfig) {
		return new MixinConfigFile(tree, mixinPackage, common, client, server, refmap,
				tree.containsKey("required") ? required : parentConfig.required(),
				plugin, defaultRequire != 0 ? defaultRequire : parentConfig.defaultRequire(),
				parent,
				overwritesRequireAnnotations);
	}

	/** This config with just the given mixins, all listed as common. */
	public MixinConfigFile listing(List<String> mixins) {
		return new MixinConfigFile(tree, mixinPackage, List.copyOf(mixins), List.of(), List.of(), refmap,
				required, plugin, defaultRequire, parent, overwritesRequireAnnotations);
	}

	/** This config with its {@code mixinextras} block requiring at least the given version. */
	public MixinConfigFile requiringMixinExtras(String minVersion) {
		// The copy is shallow, so a new settings map is built instead of writing into the existing
		// mixinextras map, which the original tree still shares.
		Map<String, Object> copy = new LinkedHashMap<>(tree);
		Map<String, Object> settings = new LinkedHashMap<>();
		if (copy.get("mixinextras") instanceof Map<?, ?> existing)
			existing.forEach((k, v) -> settings.put(String.valueOf(k), v));
		// Any minVersion already declared is overwritten, whatever its value.
		settings.put("minVersion", minVersion);
		copy.put("mixinextras", settings);
		return new MixinConfigFile(copy, mixinPackage, common, client, server, refmap, required, plugin,
				defaultRequire, parent, overwritesRequireAnnotations);
	}

	/** This config with the given compatibility level set. */
	public MixinConfigFile withCompatibilityLevel(String level) {
		Map<String, Object> copy = new LinkedHashMap<>(tree);
		copy.put("compatibilityLevel", level);
		return new MixinConfigFile(copy, mixinPackage, common, client, server, refmap, required, plugin,
				defaultRequire, parent, overwritesRequireAnnotations);
	}

	private static String optString(Map<String, Object> tree, String key) throws JsonException {
		Object v = tree.get(key);
		if (v == null) return null;
		if (v instanceof String s) return s;
		throw new JsonException("\"" + key + "\" must be a string");
	}

	private static List<String> strings(Object value, String key) throws JsonException {
		List<String> ret = new ArrayList<>();
		// A missing key or JSON null gives an empty list rather than an error.
		if (value == null) return List.of();
		if (!(value instanceof List<?> list)) throw new JsonException("\"" + key + "\" must be an array");
		for (Object o : list) {
			if (!(o instanceof String s))
				throw new JsonException("\"" + key + "\" must contain strings");
			ret.add(s);
		}
		return List.copyOf(ret);
	}

	/** The mixins applied on this side: common followed by client or server. */
	public List<String> mixinsFor(boolean client) {
		List<String> ret = new ArrayList<>(common);
		ret.addAll(client ? this.client : this.server);
		return ret;
	}

	public String internalName(String mixin) {
		// Package `a.b` with mixin `c.D` gives `a/b/c/D`; with no package the mixin name alone is
		// converted.
		String pkg = mixinPackage == null || mixinPackage.isEmpty() ? "" : mixinPackage + ".";
		return (pkg + mixin).replace('.', '/');
	}

	public List<String> allMixins() {
		List<String> ret = new ArrayList<>(common);
		ret.addAll(client);
		ret.addAll(server);
		return ret;
	}

	/** Re-serializes with the given mixins removed; everything else stays as declared. */
	public String withoutMixins(Set<String> removed) {
		Map<String, Object> copy = new LinkedHashMap<>(tree);
		// Keys whose value is not an array are left untouched, and entries that are not strings
		// are always kept.
		for (String key : List.of("mixins", "client", "server")) {
			if (!(copy.get(key) instanceof List<?> list)) continue;
			List<Object> filtered = new ArrayList<>();
			for (Object o : list)
				if (!(o instanceof String s) || !removed.contains(s)) filtered.add(o);
			copy.put(key, filtered);
		}
		return Json.write(copy, true);
	}
}

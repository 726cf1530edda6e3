/*
 * Turns the text of a fabric.mod.json into an immutable FabricModMetadata, and rejects anything
 * that breaks the schema with a MetadataException whose message names the key at fault. parse
 * drives the whole flow. It reads the JSON into a map, checks schemaVersion, id and version first,
 * then hands each remaining top-level value to a small helper. Each helper treats null as absent
 * and returns an empty or default result. The helpers share no state: each gets the raw parsed
 * value plus a label used only in error messages. Only the custom.fabricated entry is passed on to
 * CompatHints, which parses it itself.
 */
package io.github.jalberio.fabricated.core.metadata;

import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;
import io.github.jalberio.fabricated.fabricloader.version.VersionParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.ContactInformation;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModEnvironment;
import net.fabricmc.loader.api.metadata.Person;

/** Parses and validates a fabric.mod.json document (schema version 1, with {@code fabricated} extensions). */
public final class FabricModJsonParser {
	/**
	 * An id must start with a lowercase letter followed by 1 to 63 characters from the class, so
	 * ids are 2 to 64 characters long. "a" fails on length and "1mod" fails on its first
	 * character. The same pattern checks the mod id and every provided id.
	 */
	public static final Pattern FABRIC_ID = Pattern.compile("[a-z][a-z0-9-_]{1,63}");

	private FabricModJsonParser() {
	}

	/**
	 * Every JSON or validation failure surfaces as a MetadataException; JsonException is wrapped
	 * so callers handle one exception type.
	 */
	public static FabricModMetadata parse(String text) throws MetadataException {
		Map<String, Object> root;

		try {
			root = Json.parseObject(text);
		} catch (JsonException e) {
			throw new MetadataException("fabric.mod.json is not valid JSON: " + e.getMessage(), e);
		}

		Object schema = root.get("schemaVersion");

		// A missing schemaVersion is treated as the legacy schema 0 and rejected outright. The
		// second check uses compareTo rather than equals because BigDecimal.equals also compares
		// scale: a value written as 1.0 has scale 1, so equals(ONE) is false, but compareTo
		// returns 0 and the value is accepted. A non-numeric value such as the string "1" fails
		// the instanceof test.
		if (schema == null) {
			throw new MetadataException("fabric.mod.json uses schema version 0 (from before 2019), "
					+ "which is not supported. This mod is too old to run on modern Minecraft.");
		} else if (!(schema instanceof java.math.BigDecimal d) || d.compareTo(java.math.BigDecimal.ONE) != 0) {
			throw new MetadataException("Unsupported fabric.mod.json schemaVersion " + schema
					+ " (only 1 is supported)");
		}

		// requireString rejects both a missing id and an empty one before the pattern check runs.
		String id = requireString(root, "id");

		if (!FABRIC_ID.matcher(id).matches()) {
			throw new MetadataException("Invalid mod id '" + id + "': must match " + FABRIC_ID.pattern());
		}

		Version version;

		try {
			// The version string must be present and non-empty. Parse failures are rethrown with
			// the mod id so the message says which mod is broken.
			version = VersionParser.parse(requireString(root, "version"), false);
		} catch (VersionParsingException e) {
			throw new MetadataException("Invalid version for mod " + id + ": " + e.getMessage(), e);
		}

		// A single string counts as a one-element list, and each provided id must pass the same
		// pattern as the main id.
		List<String> provides = stringList(root.get("provides"), "provides");

		for (String p : provides) {
			if (!FABRIC_ID.matcher(p).matches()) {
				throw new MetadataException("Invalid provided id '" + p + "' in mod " + id);
			}
		}

		// The helpers run in this fixed order, and the first invalid field aborts the parse. A
		// document with several errors therefore reports only the first one met in this order.
		ModEnvironment environment = parseEnvironment(root.get("environment"), "environment");
		Map<String, List<FabricModMetadata.EntrypointSpec>> entrypoints = parseEntrypoints(root.get("entrypoints"));
		List<String> jars = parseJars(root.get("jars"));
		List<FabricModMetadata.MixinEntry> mixins = parseMixins(root.get("mixins"));
		// The accessWidener value is carried in the classTweaker component and stays null when
		// absent.
		String classTweaker = optionalString(root, "accessWidener");
		List<ModDependency> dependencies = new ArrayList<>();

		// Each dependency kind is read from its own top-level key, as given by Kind.getKey, and
		// appended to one shared list. The result is grouped by the enum order of the kinds, then
		// by key order within each object.
		for (ModDependency.Kind kind : ModDependency.Kind.values()) {
			parseDependencies(root.get(kind.getKey()), kind, dependencies);
		}

		// name falls back to the id and description to an empty string in the constructor call
		// below. Only null triggers the fallback, so an explicit empty name stays empty.
		String name = optionalString(root, "name");
		String description = optionalString(root, "description");
		List<Person> authors = parsePeople(root.get("authors"), "authors");
		List<Person> contributors = parsePeople(root.get("contributors"), "contributors");
		ContactInformation contact = parseContact(root.get("contact"), "contact");
		List<String> license = stringList(root.get("license"), "license");
		TreeMap<Integer, String> icons = parseIcon(root.get("icon"));
		Map<String, String> languageAdapters = parseStringMap(root.get("languageAdapters"), "languageAdapters");
		Map<String, CustomValue> custom = new LinkedHashMap<>();
		Object customObj = root.get("custom");

		// Keys are converted with String.valueOf and every value goes through
		// CustomValueImpl.fromJson, so all custom entries are kept, including the fabricated one.
		if (customObj != null) {
			if (!(customObj instanceof Map<?, ?> map)) {
				throw new MetadataException("\"custom\" must be an object");
			}

			for (Map.Entry<?, ?> e : map.entrySet()) {
				custom.put(String.valueOf(e.getKey()), CustomValueImpl.fromJson(e.getValue()));
			}
		}

		// The instanceof test is repeated because customObj may be null; a non-object custom value
		// has already thrown above. Without a fabricated key, the shared CompatHints.NONE is used.
		CompatHints hints = customObj instanceof Map<?, ?> map && map.containsKey("fabricated")
				? CompatHints.parse(map.get("fabricated")) : CompatHints.NONE;
		return new FabricModMetadata("fabric", id, version, provides, environment, entrypoints, jars, mixins,
				classTweaker, dependencies, name != null ? name : id, description != null ? description : "",
				authors, contributors, contact, license, icons, languageAdapters, custom, hints);
	}

	/**
	 * Returns the value only if it is a String of length at least one. A number, an array, a
	 * missing key and "" all produce the same error naming the key.
	 */
	private static String requireString(Map<String, Object> obj, String key) throws MetadataException {
		Object v = obj.get(key);

		if (!(v instanceof String s) || s.isEmpty()) {
			throw new MetadataException("Missing or invalid \"" + key + "\" (must be a non-empty string)");
		}

		return s;
	}

	/**
	 * Unlike requireString, an empty string is returned as is; only a present non-string value is
	 * an error.
	 */
	private static String optionalString(Map<String, Object> obj, String key) throws MetadataException {
		Object v = obj.get(key);

		if (v == null) {
			return null;
		} else if (v instanceof String s) {
			return s;
		} else {
			throw new MetadataException("\"" + key + "\" must be a string");
		}
	}

	/**
	 * Normalizes a string-or-array field into a fresh mutable list. null gives an empty list, "a"
	 * gives [a], and ["a","b"] keeps both in order. A single non-string element fails the whole
	 * field.
	 */
	private static List<String> stringList(Object value, String what) throws MetadataException {
		List<String> ret = new ArrayList<>();

		if (value == null) {
			return ret;
		} else if (value instanceof String s) {
			ret.add(s);
		} else if (value instanceof java.util.List<?> list) {
			for (Object o : list) {
				if (o instanceof String s) {
					ret.add(s);
				} else {
					throw new MetadataException("\"" + what + "\" must only contain strings");
				}
			}
		} else {
			throw new MetadataException("\"" + what + "\" must be a string or an array of strings");
		}

		return ret;
	}

	/**
	 * Matching ignores case and uses Locale.ROOT so the result does not depend on the default
	 * locale. "Client" gives CLIENT. "*", an empty string and a missing value all mean UNIVERSAL.
	 */
	private static ModEnvironment parseEnvironment(Object value, String what) throws MetadataException {
		if (value == null) {
			return ModEnvironment.UNIVERSAL;
		} else if (value instanceof String s) {
			return switch (s.toLowerCase(Locale.ROOT)) {
			case "*", "" -> ModEnvironment.UNIVERSAL;
			case "client" -> ModEnvironment.CLIENT;
			case "server" -> ModEnvironment.SERVER;
			default -> throw new MetadataException("Invalid environment '" + s + "' (expected *, client or server)");
			};
		} else {
			throw new MetadataException("\"" + what + "\" must be a string");
		}
	}

	/**
	 * Package-private, unlike most helpers, so other code in this package can reuse it. Each key
	 * maps to a list of entries. An entry is either a bare string, which gets the "default"
	 * adapter, or an object with a required string value and an optional string adapter. For
	 * example, {"main": ["a.B", {"adapter": "x", "value": "c.D"}]} yields two specs under main,
	 * with adapters default and x.
	 */
	static Map<String, java.util.List<FabricModMetadata.EntrypointSpec>> parseEntrypoints(Object value)
			throws MetadataException {
		Map<String, java.util.List<FabricModMetadata.EntrypointSpec>> ret = new LinkedHashMap<>();

		if (value == null) {
			return ret;
		} else if (value instanceof Map<?, ?> map) {
			for (Map.Entry<?, ?> e : map.entrySet()) {
				String key = String.valueOf(e.getKey());
				java.util.List<FabricModMetadata.EntrypointSpec> specs = new ArrayList<>();

				for (Object o : io.github.jalberio.fabricated.core.json.Json.asList(e.getValue())) {
					if (o instanceof String s) {
						specs.add(new FabricModMetadata.EntrypointSpec("default", s));
					} else if (o instanceof Map<?, ?> m) {
						Object adapter = m.get("adapter");
						Object v = m.get("value");

						if (!(v instanceof String s)) {
							throw new MetadataException("Entrypoint in \"" + key + "\" is missing a string \"value\"");
						}

						if (adapter != null && !(adapter instanceof String)) {
							throw new MetadataException("Entrypoint adapter must be a string");
						}

						specs.add(new FabricModMetadata.EntrypointSpec(adapter == null ? "default" : (String) adapter, s));
					} else {
						throw new MetadataException("Invalid entrypoint declaration in \"" + key + "\"");
					}
				}

				// Each list is stored as an unmodifiable copy, so later changes to specs cannot
				// reach the result; the outer map keeps the source key order.
				ret.put(key, java.util.List.copyOf(specs));
			}

			return ret;
		} else {
			throw new MetadataException("\"entrypoints\" must be an object");
		}
	}

	/**
	 * Only the "file" string of each object is kept. Any other keys in a jar entry are ignored,
	 * and a bare string entry is rejected.
	 */
	private static java.util.List<String> parseJars(Object value) throws MetadataException {
		List<String> ret = new ArrayList<>();

		if (value == null) {
			return ret;
		} else if (value instanceof java.util.List<?> list) {
			for (Object o : list) {
				if (o instanceof Map<?, ?> m && m.get("file") instanceof String file) {
					ret.add(file);
				} else {
					throw new MetadataException("Each entry in \"jars\" must be an object with a \"file\" string");
				}
			}

			return ret;
		} else {
			throw new MetadataException("\"jars\" must be an array");
		}
	}

	/**
	 * Also package-private. A bare string config applies in every environment. An object's
	 * environment is parsed like the top-level one, so a missing value also means UNIVERSAL, and
	 * its errors are labeled mixins.environment.
	 */
	static java.util.List<FabricModMetadata.MixinEntry> parseMixins(Object value) throws MetadataException {
		List<FabricModMetadata.MixinEntry> ret = new ArrayList<>();

		if (value == null) {
			return ret;
		} else if (value instanceof java.util.List<?> list) {
			for (Object o : list) {
				if (o instanceof String s) {
					ret.add(new FabricModMetadata.MixinEntry(s, ModEnvironment.UNIVERSAL));
				} else if (o instanceof Map<?, ?> m && m.get("config") instanceof String config) {
					ret.add(new FabricModMetadata.MixinEntry(config, parseEnvironment(m.get("environment"), "mixins.environment")));
				} else {
					throw new MetadataException("Each entry in \"mixins\" must be a string or an object with a \"config\" string");
				}
			}

			return ret;
		} else {
			throw new MetadataException("\"mixins\" must be an array");
		}
	}

	/**
	 * Reads one kind's object of mod id to requirement or requirements and appends the results to
	 * out in place. A value may be one string or an array of strings; an empty array yields a
	 * dependency with no requirement strings. Requirement syntax is checked in the
	 * ModDependencyImpl constructor, and its VersionParsingException is rewrapped with the mod id.
	 */
	private static void parseDependencies(Object value, ModDependency.Kind kind, List<ModDependency> out) throws MetadataException {
		if (value == null) {
			return;
		} else if (value instanceof Map<?, ?> map) {
			for (Map.Entry<?, ?> e : map.entrySet()) {
				String modId = String.valueOf(e.getKey());
				List<String> requirements = new ArrayList<>();

				Object v = e.getValue();

				if (v instanceof String s) {
					requirements.add(s);
				} else if (v instanceof java.util.List<?> list) {
					for (Object o : list) {
						if (o instanceof String s) {
							requirements.add(s);
						} else {
							throw new MetadataException("Version requirement for " + modId + " must be a string");
						}
					}
				} else {
					throw new MetadataException("Version requirement for " + modId + " must be a string or an array of strings");
				}

				try {
					out.add(new ModDependencyImpl(kind, modId, requirements));
				} catch (VersionParsingException ex) {
					throw new MetadataException("Invalid version requirement for " + modId + ": " + ex.getMessage(), ex);
				}
			}
		} else {
			throw new MetadataException("\"" + kind.getKey() + "\" must be an object");
		}
	}

	/**
	 * Each person is either a bare name with empty contact information, or an object with a string
	 * name and an optional contact object. Contact errors are labeled with the list name, for
	 * example authors.contact.
	 */
	private static java.util.List<Person> parsePeople(Object value, String what) throws MetadataException {
		List<Person> ret = new ArrayList<>();

		if (value == null) {
			return ret;
		} else if (value instanceof java.util.List<?> list) {
			for (Object o : list) {
				if (o instanceof String s) {
					ret.add(new ContactInformationImpl.PersonImpl(s, ContactInformation.EMPTY));
				} else if (o instanceof Map<?, ?> m && m.get("name") instanceof String name) {
					ret.add(new ContactInformationImpl.PersonImpl(name, parseContact(m.get("contact"), what + ".contact")));
				} else {
					throw new MetadataException("Each entry in \"" + what + "\" must be a name or an object with a \"name\"");
				}
			}

			return ret;
		} else {
			throw new MetadataException("\"" + what + "\" must be an array");
		}
	}

	/**
	 * A missing contact shares the ContactInformation.EMPTY instance; otherwise every contact
	 * value must be a string.
	 */
	private static ContactInformation parseContact(Object value, String what) throws MetadataException {
		if (value == null) {
			return ContactInformation.EMPTY;
		} else {
			return new ContactInformationImpl(parseStringMap(value, what));
		}
	}

	/**
	 * Keys are taken with String.valueOf and insertion order is kept; a single non-string value
	 * fails the whole map.
	 */
	private static java.util.Map<String, String> parseStringMap(Object value, String what) throws MetadataException {
		Map<String, String> ret = new LinkedHashMap<>();

		if (value == null) {
			return ret;
		} else if (value instanceof Map<?, ?> map) {
			for (Map.Entry<?, ?> e : map.entrySet()) {
				if (e.getValue() instanceof String s) {
					ret.put(String.valueOf(e.getKey()), s);
				} else {
					throw new MetadataException("Values of \"" + what + "\" must be strings");
				}
			}

			return ret;
		} else {
			throw new MetadataException("\"" + what + "\" must be an object");
		}
	}

	/**
	 * A single string is stored under size 0, below every real size, so
	 * FabricModMetadata.getIconPath falls back to it for any requested size. A map is keyed by
	 * pixel size: {"16": "s.png", "64": "l.png"} becomes entries 16 and 64 in a sorted map.
	 */
	private static TreeMap<Integer, String> parseIcon(Object value) throws MetadataException {
		TreeMap<Integer, String> ret = new TreeMap<>();

		if (value == null) {
			return ret;
		} else if (value instanceof String s) {
			ret.put(0, s);
		} else if (value instanceof Map<?, ?> map) {
			for (Map.Entry<?, ?> e : map.entrySet()) {
				if (e.getValue() instanceof String path) {
					try {
						// A key such as "abc" fails here and is reported through the catch below.
						int size = Integer.parseInt(String.valueOf(e.getKey()));

						// This MetadataException is not caught by the NumberFormatException
						// handler, so a key of "0" or "-8" reports its own message.
						if (size < 1) {
							throw new MetadataException("Icon size must be positive");
						}

						ret.put(size, path);
					} catch (NumberFormatException ex) {
						throw new MetadataException("Icon size '" + e.getKey() + "' is not a number");
					}
				} else {
					throw new MetadataException("Icon paths must be strings");
				}
			}
		} else {
			throw new MetadataException("\"icon\" must be a string or an object");
		}

		return ret;
	}
}

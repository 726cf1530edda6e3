/*
 * Holds one mod's metadata as an immutable record and serves it through Fabric Loader's
 * ModMetadata interface, whether the source is parsed fabric.mod.json data or a built-in mod. The
 * compact constructor normalizes the collections once. The with methods rebuild through that
 * constructor, so every instance, including derived copies, gets the same read-only collections.
 * Icon lookup picks the best-sized path from a sorted size map.
 */
package io.github.jalberio.fabricated.core.metadata;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ContactInformation;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModEnvironment;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.Person;

/**
 * Parsed, normalized Fabric mod metadata, exposed through Fabric Loader's {@link ModMetadata}.
 */
public record FabricModMetadata(
		String type,
		String id,
		Version version,
		List<String> provides,
		ModEnvironment environment,
		Map<String, List<FabricModMetadata.EntrypointSpec>> entrypoints,
		List<String> nestedJars,
		List<FabricModMetadata.MixinEntry> mixins,
		String classTweaker,
		List<ModDependency> dependencies,
		String name,
		String description,
		List<Person> authors,
		List<Person> contributors,
		ContactInformation contact,
		List<String> license,
		SortedMap<Integer, String> icons,
		Map<String, String> languageAdapters,
		Map<String, CustomValue> customValues,
		CompatHints compatHints) implements ModMetadata {
	/**
	 * Lists go through List.copyOf, which makes unmodifiable copies and throws on null elements,
	 * so a caller changing its list afterwards has no effect. The maps are only wrapped as
	 * unmodifiable views, so changes to a passed map stay visible. icons is first copied into a
	 * new TreeMap, so sorted order holds even if the given map changes.
	 */
	public FabricModMetadata {
		provides = List.copyOf(provides);
		entrypoints = Collections.unmodifiableMap(entrypoints);
		nestedJars = List.copyOf(nestedJars);
		mixins = List.copyOf(mixins);
		dependencies = List.copyOf(dependencies);
		authors = List.copyOf(authors);
		contributors = List.copyOf(contributors);
		license = List.copyOf(license);
		icons = Collections.unmodifiableSortedMap(new TreeMap<>(icons));
		languageAdapters = Collections.unmodifiableMap(languageAdapters);
		customValues = Collections.unmodifiableMap(customValues);
	}

	/** Returns a copy with the mixin configs replaced by the given ones. */
	public FabricModMetadata withMixins(List<MixinEntry> mixins) {
		return new FabricModMetadata(type, id, version, provides, environment, entrypoints, nestedJars, mixins,
				classTweaker, dependencies, name, description, authors, contributors, contact, license, icons,
				languageAdapters, customValues, compatHints);
	}

	/** Returns a copy with dependencies on the given ids removed. */
	public FabricModMetadata withoutDependencies(java.util.Collection<String> ids) {
		// Matching is by mod id only, regardless of kind, so one id removes every dependency on
		// that mod.
		List<ModDependency> kept = dependencies.stream().filter(d -> !ids.contains(d.getModId())).toList();
		return new FabricModMetadata(type, id, version, provides, environment, entrypoints, nestedJars, mixins,
				classTweaker, kept, name, description, authors, contributors, contact, license, icons,
				languageAdapters, customValues, compatHints);
	}

	/**
	 * Only compatHints changes; every other component passes through the constructor again.
	 */
	public FabricModMetadata withCompatHints(CompatHints hints) {
		return new FabricModMetadata(type, id, version, provides, environment, entrypoints, nestedJars, mixins,
				classTweaker, dependencies, name, description, authors, contributors, contact, license, icons,
				languageAdapters, customValues, hints);
	}

	/** Metadata for a built-in (virtual) mod. */
	public static FabricModMetadata builtin(String id, Version version, String name, String description,
			Map<String, CustomValue> customValues) {
		// Type is "builtin", classTweaker is null, and all lists and maps except customValues are
		// empty. Unlike parse, name and description are taken as given, with no fallback.
		return new FabricModMetadata("builtin", id, version, List.of(), ModEnvironment.UNIVERSAL,
				Map.of(), List.of(), List.of(), null, List.of(), name, description, List.of(), List.of(),
				ContactInformation.EMPTY, List.of(), new TreeMap<>(), Map.of(), customValues, CompatHints.NONE);
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Collection<String> getProvides() {
		return provides;
	}

	@Override
	public Version getVersion() {
		return version;
	}

	@Override
	public ModEnvironment getEnvironment() {
		return environment;
	}

	@Override
	public Collection<ModDependency> getDependencies() {
		return dependencies;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Collection<Person> getAuthors() {
		return authors;
	}

	@Override
	public Collection<Person> getContributors() {
		return contributors;
	}

	@Override
	public ContactInformation getContact() {
		return contact;
	}

	@Override
	public Collection<String> getLicense() {
		return license;
	}

	@Override
	public Optional<String> getIconPath(int size) {
		if (icons.isEmpty()) {
			return Optional.empty();
		}

		// Picks the smallest icon at least as large as size, or the largest icon if none is. With
		// sizes 16, 32 and 128, a request for 20 gives 32, 16 gives 16, and 200 gives 128. The
		// result is empty only when no icon was declared.
		SortedMap<Integer, String> tail = icons.tailMap(size);
		return Optional.of(tail.isEmpty() ? icons.get(icons.lastKey()) : tail.get(tail.firstKey()));
	}

	@Override
	public boolean containsCustomValue(String key) {
		return customValues.containsKey(key);
	}

	@Override
	public CustomValue getCustomValue(String key) {
		return customValues.get(key);
	}

	@Override
	public Map<String, CustomValue> getCustomValues() {
		return customValues;
	}

	/** An entrypoint value and the language adapter that loads it. */
	public record EntrypointSpec(String adapter, String value) {
	}

	/** A mixin config and the environment it applies to. */
	public record MixinEntry(String config, ModEnvironment environment) {
	}

	/**
	 * Deprecated interface method that answers exactly as containsCustomValue.
	 */
	@Override
	@Deprecated
	public boolean containsCustomElement(String key) {
		return containsCustomValue(key);
	}

	@Override
	public String toString() {
		// Gives the id followed by the version's friendly string, for use in messages.
		return id + " " + version.getFriendlyString();
	}
}

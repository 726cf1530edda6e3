/*
 * Represents one dependency from metadata: a kind, a target mod id and the raw requirement
 * strings, which are parsed once into version predicates at construction. Matching and interval
 * queries use the parsed predicates. The raw strings are kept only to build readable messages.
 */
package io.github.jalberio.fabricated.core.metadata;

import io.github.jalberio.fabricated.fabricloader.version.VersionPredicateParser;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.version.VersionInterval;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

public final class ModDependencyImpl implements ModDependency {
	private final ModDependency.Kind kind;
	private final String modId;
	private final List<String> rawRequirements;
	private final java.util.List<VersionPredicate> predicates;

	public ModDependencyImpl(ModDependency.Kind kind, String modId, List<String> rawRequirements) throws VersionParsingException {
		this.kind = kind;
		this.modId = modId;
		this.rawRequirements = List.copyOf(rawRequirements);
		this.predicates = List.copyOf(VersionPredicateParser.parse(rawRequirements));
	}

	@Override
	public ModDependency.Kind getKind() {
		return kind;
	}

	@Override
	public String getModId() {
		return modId;
	}

	/**
	 * Requirements combine with OR: the first predicate that accepts the version wins. An empty
	 * predicate list matches no version.
	 */
	@Override
	public boolean matches(Version version) {
		for (VersionPredicate predicate : predicates) {
			if (predicate.test(version)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public Collection<VersionPredicate> getVersionRequirements() {
		return predicates;
	}

	@Override
	public java.util.List<VersionInterval> getVersionIntervals() {
		// Folds each predicate's interval into one union, starting from the empty list.
		java.util.List<VersionInterval> ret = java.util.List.of();

		for (VersionPredicate predicate : predicates) {
			ret = VersionInterval.or(ret, predicate.getInterval());
		}

		return ret;
	}

	/**
	 * Example: ["*", ">=1.2"] renders as "any version or >=1.2". Blank strings also read as any
	 * version, and no requirements give "(none)".
	 */
	public String requirementString() {
		if (rawRequirements.isEmpty()) {
			return "(none)";
		}

		return rawRequirements.stream()
				.map(r -> (r.isBlank() || r.equals("*")) ? "any version" : r)
				.collect(java.util.stream.Collectors.joining(" or "));
	}

	@Override
	public String toString() {
		return kind.getKey() + " " + modId + " " + requirementString();
	}
}

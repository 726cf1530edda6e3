/*
 * One entry of a mod's dependency lists: its kind, the mod it names, and the versions it accepts,
 * both as predicates and as a union of intervals. Each kind carries the fabric.mod.json key it is
 * read from; depends, recommends and suggests are positive, conflicts and breaks are not.
 */
package net.fabricmc.loader.api.metadata;

import java.util.Collection;
import java.util.List;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.version.VersionInterval;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

public interface ModDependency {
	Kind getKind();

	String getModId();

	boolean matches(Version version);

	Collection<VersionPredicate> getVersionRequirements();

	List<VersionInterval> getVersionIntervals();

	enum Kind {
		DEPENDS("depends", true),
		RECOMMENDS("recommends", true),
		SUGGESTS("suggests", true),
		CONFLICTS("conflicts", false),
		BREAKS("breaks", false);

		private final String key;
		private final boolean positive;

		Kind(String key, boolean positive) {
			this.key = key;
			this.positive = positive;
		}

		public String getKey() {
			return key;
		}

		public boolean isPositive() {
			return positive;
		}
	}
}

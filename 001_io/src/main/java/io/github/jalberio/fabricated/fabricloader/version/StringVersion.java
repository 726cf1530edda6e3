/*
 * Wraps any non-null string as a version whose text is both its friendly form and its toString.
 */
package io.github.jalberio.fabricated.fabricloader.version;

import java.util.Objects;

import net.fabricmc.loader.api.Version;

/**
 * A {@link Version} carrying no structured meaning, ordered lexicographically.
 */
public record StringVersion(String version) implements Version {
	public StringVersion {
		Objects.requireNonNull(version, "version");
	}

	@Override
	public String getFriendlyString() {
		return version;
	}

	@Override
	public int compareTo(Version other) {
		// Only the friendly strings are compared, so "10" sorts before "9", even against semantic
		// versions.
		return getFriendlyString().compareTo(other.getFriendlyString());
	}

	@Override
	public String toString() {
		return version;
	}
}

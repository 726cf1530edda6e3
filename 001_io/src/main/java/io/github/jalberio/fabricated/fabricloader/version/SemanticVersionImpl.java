/*
 * Reads and orders semantic versions: dot-separated numeric components, then an optional
 * prerelease after the first '-', then optional build metadata after the first '+'. An empty
 * prerelease ("0.12.0-") is kept and sorts below every other prerelease of that version, so it
 * stands for the lowest build of a release. Components compare as numbers, a missing one as 0, and
 * build metadata never takes part in the order. With storeX, "x", "X" or "*" may stand in the
 * trailing components; they are stored as COMPONENT_WILDCARD for the predicate parser to read.
 */
package io.github.jalberio.fabricated.fabricloader.version;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

/**
 * A {@link SemanticVersion} parsed from a string or built from its parts.
 */
public final class SemanticVersionImpl implements SemanticVersion {
	/** The stored value of an "x" component, below every real component. */
	static final int COMPONENT_WILDCARD = Integer.MIN_VALUE;

	/** One prerelease or build identifier. */
	private static final Pattern IDENTIFIER = Pattern.compile("[0-9A-Za-z-]+");
	private static final Pattern NUMBER = Pattern.compile("[0-9]+");

	private final int[] components;
	/** Null when there is none; "" for a version written with a bare trailing '-'. */
	private final String prerelease;
	/** Null when there is none. */
	private final String build;

	/**
	 * Parses a semantic version.
	 *
	 * @param version the text, e.g. "1.2.3-beta.1+build.5"
	 * @param storeX whether "x", "X" and "*" may stand in trailing components
	 * @throws VersionParsingException if the text is not a semantic version
	 */
	public SemanticVersionImpl(String version, boolean storeX) throws VersionParsingException {
		String rest = version;
		int plus = rest.indexOf('+');

		if (plus >= 0) {
			build = rest.substring(plus + 1);
			rest = rest.substring(0, plus);
			checkIdentifiers(build, "build metadata", version);
		} else {
			build = null;
		}

		// The prerelease starts at the first '-', since its identifiers may hold '-' themselves.
		int dash = rest.indexOf('-');

		if (dash >= 0) {
			prerelease = rest.substring(dash + 1);
			rest = rest.substring(0, dash);

			// An empty prerelease has no identifiers to check.
			if (!prerelease.isEmpty()) {
				checkIdentifiers(prerelease, "prerelease", version);
			}
		} else {
			prerelease = null;
		}

		// The limit of -1 keeps empty trailing parts, so "1.2." is refused below.
		String[] parts = rest.split("\\.", -1);
		components = new int[parts.length];

		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];

			if (storeX && (part.equals("x") || part.equals("X") || part.equals("*"))) {
				components[i] = COMPONENT_WILDCARD;
			} else if (i > 0 && components[i - 1] == COMPONENT_WILDCARD) {
				// "1.x.2" names no range.
				throw new VersionParsingException("Only wildcards may follow a wildcard in version " + version);
			} else if (NUMBER.matcher(part).matches()) {
				try {
					components[i] = Integer.parseInt(part);
				} catch (NumberFormatException e) {
					throw new VersionParsingException("Version component " + part + " is too large in " + version);
				}
			} else {
				throw new VersionParsingException("Invalid version component '" + part + "' in " + version);
			}
		}
	}

	/**
	 * A version from its parts, taken as they are.
	 *
	 * @param components the numeric components
	 * @param prerelease the prerelease, or null for none
	 * @param build the build metadata, or null for none
	 */
	public SemanticVersionImpl(int[] components, String prerelease, String build) {
		this.components = components.clone();
		this.prerelease = prerelease;
		this.build = build;
	}

	private static void checkIdentifiers(String identifiers, String what, String version) throws VersionParsingException {
		for (String identifier : identifiers.split("\\.", -1)) {
			if (!IDENTIFIER.matcher(identifier).matches()) {
				throw new VersionParsingException("Invalid " + what + " '" + identifiers + "' in version " + version);
			}
		}
	}

	@Override
	public int getVersionComponentCount() {
		return components.length;
	}

	@Override
	public int getVersionComponent(int pos) {
		// Past the last component a version reads as 0, as compareTo pads it: 1.2 is 1.2.0.
		return pos < components.length ? components[pos] : 0;
	}

	@Override
	public Optional<String> getPrereleaseKey() {
		return Optional.ofNullable(prerelease);
	}

	@Override
	public String getFriendlyString() {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < components.length; i++) {
			if (i > 0) sb.append('.');
			sb.append(components[i] == COMPONENT_WILDCARD ? "x" : Integer.toString(components[i]));
		}

		if (prerelease != null) sb.append('-').append(prerelease);
		if (build != null) sb.append('+').append(build);

		return sb.toString();
	}

	@Override
	public int compareTo(Version other) {
		// A version that is not semantic has no parts to compare, only its text.
		if (!(other instanceof SemanticVersion o)) {
			return getFriendlyString().compareTo(other.getFriendlyString());
		}

		int count = Math.max(getVersionComponentCount(), o.getVersionComponentCount());

		for (int i = 0; i < count; i++) {
			int cmp = Integer.compare(getVersionComponent(i), o.getVersionComponent(i));
			if (cmp != 0) return cmp;
		}

		Optional<String> otherPrerelease = o.getPrereleaseKey();

		// A prerelease comes before its release: 1.0.0-rc.1 < 1.0.0.
		if (prerelease == null || otherPrerelease.isEmpty()) {
			return prerelease == null ? (otherPrerelease.isEmpty() ? 0 : 1) : -1;
		}

		return comparePrereleases(prerelease, otherPrerelease.get());
	}

	/**
	 * Identifiers compare left to right: numeric ones as numbers and below any other, the rest as
	 * ASCII text; when one list runs out first it is the lower. The empty prerelease has no
	 * identifiers, so it is below all others: 1.0.0- < 1.0.0-0 < 1.0.0-alpha < 1.0.0-alpha.1.
	 */
	private static int comparePrereleases(String a, String b) {
		List<String> as = identifiers(a);
		List<String> bs = identifiers(b);

		for (int i = 0; i < Math.min(as.size(), bs.size()); i++) {
			String x = as.get(i);
			String y = bs.get(i);
			boolean xNumeric = NUMBER.matcher(x).matches();
			boolean yNumeric = NUMBER.matcher(y).matches();
			int cmp;

			if (xNumeric && yNumeric) {
				// BigInteger, since an identifier may hold more digits than a long.
				cmp = new BigInteger(x).compareTo(new BigInteger(y));
			} else if (xNumeric || yNumeric) {
				cmp = xNumeric ? -1 : 1;
			} else {
				cmp = x.compareTo(y);
			}

			if (cmp != 0) return cmp;
		}

		return Integer.compare(as.size(), bs.size());
	}

	private static List<String> identifiers(String prerelease) {
		return prerelease.isEmpty() ? List.of() : List.of(prerelease.split("\\.", -1));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SemanticVersionImpl o
				&& Arrays.equals(components, o.components)
				&& Objects.equals(prerelease, o.prerelease)
				&& Objects.equals(build, o.build);
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(components) + Objects.hash(prerelease, build);
	}

	@Override
	public String toString() {
		return getFriendlyString();
	}
}

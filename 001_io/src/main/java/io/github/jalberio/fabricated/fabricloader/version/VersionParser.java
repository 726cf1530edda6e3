/*
 * Builds versions from strings. parse tries the semantic grammar and falls back to StringVersion;
 * parseSemantic lets the semantic parser's failure propagate. Both reject null or empty input
 * first, so the fallback never wraps an empty string.
 */
package io.github.jalberio.fabricated.fabricloader.version;

import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

/**
 * Parses version strings, accepting any string as a fallback version.
 */
public final class VersionParser {
	private VersionParser() {
	}

	/**
	 * Parses a possibly non-conforming version string, falling back to a plain
	 * string version when it is not a valid semantic version.
	 *
	 * @param s the version string
	 * @param storeX passed on to the semantic version parser
	 * @return the parsed version
	 * @throws VersionParsingException if the string is null or empty
	 */
	public static Version parse(String s, boolean storeX) throws VersionParsingException {
		if (s == null || s.isEmpty()) {
			throw new VersionParsingException("Version must be a non-empty string!");
		}

		// A semantic parse failure is swallowed; the caller just gets a StringVersion, which
		// orders by plain text.
		try {
			return new SemanticVersionImpl(s, storeX);
		} catch (VersionParsingException e) {
			return new StringVersion(s);
		}
	}

	/**
	 * Parses a semantic version.
	 *
	 * @param s the version string
	 * @return the parsed semantic version
	 * @throws VersionParsingException if the string is not a semantic version
	 */
	public static SemanticVersion parseSemantic(String s) throws VersionParsingException {
		if (s == null || s.isEmpty()) {
			throw new VersionParsingException("Version must be a non-empty string!");
		}

		// storeX is always false on this path.
		return new SemanticVersionImpl(s, false);
	}
}

/*
 * Reads version requirement strings into predicates, one per string. A string is one or more
 * space-separated terms, all of which must hold. A term is a version with an optional operator:
 * "=" or none for that version, ">", ">=", "<", "<=" for an open or closed side, "~" for the same
 * minor release line ("~1.2.3" is >=1.2.3 <1.3), "^" for the same major one ("^1.2" is >=1.2 <2).
 * Without an operator, or after "=", trailing "x", "X" or "*" components make a range: "1.2.x"
 * is >=1.2 <1.3. "*" alone, or a blank string, accepts every version. Each term is an interval;
 * upper ends drawn from "~", "^" and x-ranges are exclusive and carry the empty prerelease, so
 * the next line's prereleases stay out too. A predicate's interval is the intersection of its
 * terms', or null when they share no version.
 */
package io.github.jalberio.fabricated.fabricloader.version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.version.VersionInterval;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

/**
 * Parses version requirements such as ">=1.2 <2", "~0.14.9" or "1.20.x".
 */
public final class VersionPredicateParser {
	/** Longer operators first, so ">=" is not read as ">" followed by "=1.0". */
	private static final List<String> OPERATORS = List.of(">=", "<=", ">", "<", "=", "~", "^");

	private VersionPredicateParser() {
	}

	/**
	 * Parses each requirement string into one predicate.
	 *
	 * @param requirements the requirement strings
	 * @return the predicates, in the order of the strings
	 * @throws VersionParsingException if a string is not a valid requirement
	 */
	public static Collection<VersionPredicate> parse(List<String> requirements) throws VersionParsingException {
		List<VersionPredicate> ret = new ArrayList<>(requirements.size());

		for (String requirement : requirements) {
			ret.add(parse(requirement));
		}

		return ret;
	}

	private static VersionPredicate parse(String requirement) throws VersionParsingException {
		String text = requirement.trim();

		if (text.isEmpty() || text.equals("*")) {
			return new Predicate("*", List.of(VersionInterval.INFINITE));
		}

		List<VersionInterval> terms = new ArrayList<>();
		List<String> tokens = Arrays.asList(text.split("\\s+"));

		for (int i = 0; i < tokens.size(); i++) {
			String term = tokens.get(i);

			// ">= 1.0" is read as ">=1.0": an operator standing alone takes the next token.
			if (OPERATORS.contains(term) && i + 1 < tokens.size()) {
				term += tokens.get(++i);
			}

			terms.add(term(term, requirement));
		}

		return new Predicate(text, terms);
	}

	private static VersionInterval term(String term, String requirement) throws VersionParsingException {
		String operator = "";

		for (String candidate : OPERATORS) {
			if (term.startsWith(candidate)) {
				operator = candidate;
				break;
			}
		}

		String text = term.substring(operator.length());

		if (text.isEmpty()) {
			throw new VersionParsingException("Missing version after '" + operator + "' in requirement " + requirement);
		}

		boolean exact = operator.isEmpty() || operator.equals("=");
		// Wildcards are read only where they make a range; elsewhere "1.x" is not a version.
		Version version = VersionParser.parse(text, exact);

		if (version instanceof SemanticVersionImpl semantic && exact && hasWildcard(semantic)) {
			return wildcardRange(semantic);
		}

		switch (operator) {
		case ">":
			return new VersionIntervalImpl(version, false, null, false);
		case ">=":
			return new VersionIntervalImpl(version, true, null, false);
		case "<":
			return new VersionIntervalImpl(null, false, version, false);
		case "<=":
			return new VersionIntervalImpl(null, false, version, true);
		case "~":
		case "^": {
			if (!(version instanceof SemanticVersion semantic)) {
				throw new VersionParsingException("'" + operator + "' needs a semantic version in requirement " + requirement);
			}

			// "~" keeps the minor line, or the major one when only a major is given; "^" always
			// keeps the major line.
			int kept = operator.equals("~") && semantic.getVersionComponentCount() > 1 ? 2 : 1;

			return new VersionIntervalImpl(version, true, nextLine(semantic, kept), false);
		}
		default:
			return new VersionIntervalImpl(version, true, version, true);
		}
	}

	private static boolean hasWildcard(SemanticVersionImpl version) {
		// Wildcards only ever trail, so the last component tells.
		int last = version.getVersionComponentCount() - 1;
		return version.getVersionComponent(last) == SemanticVersionImpl.COMPONENT_WILDCARD;
	}

	private static VersionInterval wildcardRange(SemanticVersionImpl version) {
		int fixed = 0;

		while (version.getVersionComponent(fixed) != SemanticVersionImpl.COMPONENT_WILDCARD) {
			fixed++;
		}

		// "x" or "*.x" fixes nothing, so every version is in range.
		if (fixed == 0) {
			return VersionInterval.INFINITE;
		}

		int[] low = new int[fixed];

		for (int i = 0; i < fixed; i++) {
			low[i] = version.getVersionComponent(i);
		}

		return new VersionIntervalImpl(new SemanticVersionImpl(low, null, null), true, nextLine(version, fixed), false);
	}

	/**
	 * The lowest version above the line of the first {@code kept} components: 1.2.3 with 2 kept
	 * gives 1.3-, which is below 1.3's prereleases too.
	 */
	private static SemanticVersion nextLine(SemanticVersion version, int kept) {
		int[] next = new int[kept];

		for (int i = 0; i < kept; i++) {
			next[i] = version.getVersionComponent(i);
		}

		next[kept - 1]++;

		return new SemanticVersionImpl(next, "", null);
	}

	/** A requirement: every term's interval must hold the version. */
	private static final class Predicate implements VersionPredicate {
		private final String text;
		private final List<VersionInterval> terms;
		private final VersionInterval interval;

		Predicate(String text, List<VersionInterval> terms) {
			this.text = text;
			this.terms = List.copyOf(terms);

			VersionInterval all = VersionInterval.INFINITE;

			// null once two terms share no version; and keeps it null from there on.
			for (VersionInterval term : terms) {
				all = VersionIntervalImpl.and(all, term);
			}

			this.interval = all;
		}

		@Override
		public boolean test(Version version) {
			for (VersionInterval term : terms) {
				if (!contains(term, version)) {
					return false;
				}
			}

			return true;
		}

		private static boolean contains(VersionInterval interval, Version version) {
			if (interval.getMin() != null) {
				int cmp = version.compareTo(interval.getMin());
				if (cmp < 0 || (cmp == 0 && !interval.isMinInclusive())) return false;
			}

			if (interval.getMax() != null) {
				int cmp = version.compareTo(interval.getMax());
				if (cmp > 0 || (cmp == 0 && !interval.isMaxInclusive())) return false;
			}

			return true;
		}

		@Override
		public VersionInterval getInterval() {
			return interval;
		}

		@Override
		public String toString() {
			return text;
		}
	}
}

/*
 * Checks that versions read through VersionParser order semantically, and that requirement
 * strings read through VersionPredicateParser accept exactly the versions they name.
 */
package io.github.jalberio.fabricated.fabricloader.version;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

import org.junit.jupiter.api.Test;

class VersionPredicateParserTest {
	@Test
	void ordersVersions() throws Exception {
		// The list is in ascending order: pre-releases sort before their release, alpha.2 comes
		// before alpha.10 by number, and 1.9.0 comes before 1.10.0.
		List<String> expected = List.of("1.0.0-alpha", "1.0.0-alpha.2", "1.0.0-alpha.10", "1.0.0-beta", "1.0.0",
				"1.2", "1.2.1", "1.9.0", "1.10.0");
		List<Version> versions = new ArrayList<>();

		for (String s : expected) {
			versions.add(VersionParser.parse(s, false));
		}

		// Reversing first means the sort must actually move every element to reach the expected
		// order.
		Collections.reverse(versions);
		Collections.sort(versions);
		assertEquals(expected, versions.stream().map(Version::getFriendlyString).toList());
		// 1.2 compares equal to 1.2.0+build.3, so a missing component counts as zero and build
		// metadata does not affect the order.
		assertEquals(0, VersionParser.parse("1.2", false).compareTo(VersionParser.parse("1.2.0+build.3", false)));
	}

	@Test
	void matchesPredicates() throws Exception {
		// Each row holds a requirement, a version and the expected result: ">=1.2" refuses
		// 1.2.0-beta because a pre-release sorts below 1.2, and "*" accepts even not-a-version.
		String[][] cases = {
				{">=1.2", "1.2", "true"}, {">=1.2", "1.2.0-beta", "false"},
				{"<2", "1.99", "true"}, {"<2", "2.0.0", "false"},
				{"~1.2.3", "1.2.9", "true"}, {"~1.2.3", "1.2.2", "false"}, {"~1.2.3", "1.3.0-beta", "false"},
				{"^1.2", "1.9", "true"}, {"^1.2", "2.0", "false"},
				{"1.20.x", "1.20", "true"}, {"1.20.x", "1.20.6", "true"}, {"1.20.x", "1.21", "false"},
				{">=1.0 <1.5", "1.4", "true"}, {">=1.0 <1.5", "1.5", "false"},
				{"*", "not-a-version", "true"},
		};

		for (String[] c : cases) {
			// The parser takes a list of requirement strings, and only the first predicate it
			// yields is tested.
			VersionPredicate predicate = VersionPredicateParser.parse(List.of(c[0])).iterator().next();
			assertEquals(Boolean.parseBoolean(c[2]), predicate.test(VersionParser.parse(c[1], false)), c[0] + " on " + c[1]);
		}
	}
}

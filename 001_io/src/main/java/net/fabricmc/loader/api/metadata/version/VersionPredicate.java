/*
 * One version requirement: whether a version meets it, and the interval of versions it accepts.
 */
package net.fabricmc.loader.api.metadata.version;

import net.fabricmc.loader.api.Version;

public interface VersionPredicate {
	boolean test(Version version);

	VersionInterval getInterval();
}

/*
 * A version made of dot-separated numeric components, with an optional prerelease key.
 */
package net.fabricmc.loader.api;

import java.util.Optional;

public interface SemanticVersion extends Version {
	int getVersionComponentCount();

	int getVersionComponent(int pos);

	Optional<String> getPrereleaseKey();
}

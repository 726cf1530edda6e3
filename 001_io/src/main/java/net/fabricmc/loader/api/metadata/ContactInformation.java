/*
 * Contact entries (homepage, issues, sources, email...) keyed by name. EMPTY is the one shared
 * instance for metadata that gives none.
 */
package net.fabricmc.loader.api.metadata;

import java.util.Map;
import java.util.Optional;

public interface ContactInformation {
	ContactInformation EMPTY = new ContactInformation() {
		@Override
		public Optional<String> get(String key) {
			return Optional.empty();
		}

		@Override
		public Map<String, String> asMap() {
			return Map.of();
		}
	};

	Optional<String> get(String key);

	Map<String, String> asMap();
}

/*
 * What a mod declares about itself: identity, version, side, dependencies, people, contact,
 * licence, icons and custom values.
 */
package net.fabricmc.loader.api.metadata;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
	String getType();

	String getId();

	Collection<String> getProvides();

	Version getVersion();

	ModEnvironment getEnvironment();

	Collection<ModDependency> getDependencies();

	String getName();

	String getDescription();

	Collection<Person> getAuthors();

	Collection<Person> getContributors();

	ContactInformation getContact();

	Collection<String> getLicense();

	Optional<String> getIconPath(int size);

	boolean containsCustomValue(String key);

	CustomValue getCustomValue(String key);

	Map<String, CustomValue> getCustomValues();

	@Deprecated
	boolean containsCustomElement(String key);
}

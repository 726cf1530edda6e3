/*
 * The objects mods share with one another through the loader, one store per game session. Keys
 * are "modid:name"; a mod may wait for a key to be put with whenAvailable.
 */
package net.fabricmc.loader.api;

import java.util.function.BiConsumer;

public interface ObjectShare {
	Object get(String key);

	void whenAvailable(String key, BiConsumer<String, Object> consumer);

	Object put(String key, Object value);

	Object putIfAbsent(String key, Object value);

	Object remove(String key);
}

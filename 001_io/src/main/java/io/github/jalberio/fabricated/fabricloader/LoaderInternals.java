package io.github.jalberio.fabricated.fabricloader;

import java.util.Map;

import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.ModContainer;

/**
 * The part of the loader's surface the launch engine drives.
 */
public interface LoaderInternals {
	/**
	 * Records an entrypoint of a mod.
	 *
	 * @param mod the declaring mod
	 * @param group the entrypoint group
	 * @param adapterName the language adapter's id
	 * @param value the entrypoint value
	 */
	void addEntrypoint(ModContainer mod, String group, String adapterName, String value);

	/**
	 * The language adapters installed so far, keyed by their ids.
	 *
	 * @return the map of adapters, keyed by id
	 */
	Map<String, LanguageAdapter> languageAdapters();
}

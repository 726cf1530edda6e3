/*
 * Turns a mod's value string into an instance of a requested type; getDefault returns one shared
 * adapter.
 */
package net.fabricmc.loader.api;

import io.github.jalberio.fabricated.fabricloader.DefaultLanguageAdapter;

public interface LanguageAdapter {
	static LanguageAdapter getDefault() {
		return DefaultLanguageAdapter.INSTANCE;
	}

	<T> T create(ModContainer mod, String value, Class<T> type) throws LanguageAdapterException;
}

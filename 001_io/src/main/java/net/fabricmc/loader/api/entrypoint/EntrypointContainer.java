/*
 * One declared entrypoint: the mod that declares it, the value string it was declared with, and
 * the object that value stands for.
 */
package net.fabricmc.loader.api.entrypoint;

import net.fabricmc.loader.api.ModContainer;

public interface EntrypointContainer<T> {
	T getEntrypoint();

	ModContainer getProvider();

	String getDefinition();
}

/*
 * The "main" entrypoint of a mod, run on both sides once the registries are open.
 */
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
	void onInitialize();
}

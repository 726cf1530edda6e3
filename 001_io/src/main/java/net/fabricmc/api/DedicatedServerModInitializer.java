/*
 * The "server" entrypoint of a mod, run after the main entrypoints on a dedicated server only.
 */
package net.fabricmc.api;

@FunctionalInterface
public interface DedicatedServerModInitializer {
	void onInitializeServer();
}

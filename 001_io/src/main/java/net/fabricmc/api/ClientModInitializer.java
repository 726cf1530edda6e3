/*
 * The "client" entrypoint of a mod, run after the main entrypoints on a client only.
 */
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
	void onInitializeClient();
}

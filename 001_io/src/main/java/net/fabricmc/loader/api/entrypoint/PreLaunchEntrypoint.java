/*
 * The "preLaunch" entrypoint of a mod, run before any other entrypoint.
 */
package net.fabricmc.loader.api.entrypoint;

@FunctionalInterface
public interface PreLaunchEntrypoint {
	void onPreLaunch();
}

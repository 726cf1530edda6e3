/*
 * Where the loader would keep the entrypoints mods declare. Fabricated keeps them in
 * FabricLoaderRuntime, which net.fabricmc.loader.impl.FabricLoaderImpl forwards to, so this holds
 * nothing: it stands only for the field that FabricLoaderImpl declares.
 */
package net.fabricmc.loader.impl.entrypoint;

public final class EntrypointStorage {
	public EntrypointStorage() {
	}
}

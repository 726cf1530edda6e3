/*
 * The loader as mods see it: entrypoints, mods, the game's side, directories and launch
 * arguments. getInstance hands back the loader the engine installed, and fails before install,
 * so no caller ever holds a null loader.
 */
package net.fabricmc.loader.api;

import io.github.jalberio.fabricated.fabricloader.FabricLoaderImpl;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

public interface FabricLoader {
	static FabricLoader getInstance() {
		// Read once, so the test and the return see the same instance.
		FabricLoader loader = FabricLoaderImpl.INSTANCE;

		if (loader == null) {
			throw new IllegalStateException("No Fabricated loader is installed: null");
		}

		return loader;
	}

	<T> List<T> getEntrypoints(String key, Class<T> type);

	<T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type);

	<T> void invokeEntrypoints(String key, Class<T> type, Consumer<? super T> invoker);

	ObjectShare getObjectShare();

	MappingResolver getMappingResolver();

	Optional<ModContainer> getModContainer(String id);

	Collection<ModContainer> getAllMods();

	boolean isModLoaded(String id);

	boolean isDevelopmentEnvironment();

	EnvType getEnvironmentType();

	String getRawGameVersion();

	@Deprecated
	Object getGameInstance();

	Path getGameDir();

	@Deprecated
	File getGameDirectory();

	Path getConfigDir();

	@Deprecated
	File getConfigDirectory();

	String[] getLaunchArguments(boolean sanitize);
}

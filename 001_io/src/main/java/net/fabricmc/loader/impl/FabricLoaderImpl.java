/*
 * Presents the FabricLoader API through one shared instance. Every query is forwarded to whatever
 * FabricLoader.getInstance() returns at the moment of the call. The adapter map reads through to
 * the language adapters kept by the io.github.jalberio.fabricated loader internals. No state is
 * kept here beyond the two fields. Every result, including those of the deprecated File-returning
 * directory getters, comes from a delegate at call time.
 */
package net.fabricmc.loader.impl;

import java.io.File;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.MappingResolver;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.ObjectShare;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.impl.entrypoint.EntrypointStorage;

public final class FabricLoaderImpl implements FabricLoader {
	/**
	 * The constructor is private, so this field holds the only instance the class ever creates.
	 */
	public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

	private final EntrypointStorage entrypointStorage = new EntrypointStorage();
	/**
	 * Wraps the backing adapters rather than copying them; put is rejected because the wrapper
	 * keeps AbstractMap's unsupported put.
	 */
	private final Map<String, LanguageAdapter> adapterMap = new LanguageAdapters();

	private FabricLoaderImpl() {
	}

	// Live view of the language adapters held by the backing loader
	private static final class LanguageAdapters extends AbstractMap<String, LanguageAdapter> {
		/**
		 * Fetched anew on every call, so the view never holds on to a map reference.
		 */
		private static Map<String, LanguageAdapter> adapters() {
			return io.github.jalberio.fabricated.fabricloader.FabricLoaderImpl.internals().languageAdapters();
		}

		@Override
		public Set<Entry<String, LanguageAdapter>> entrySet() {
			// AbstractMap builds size, iteration and value lookups on this set, so they all
			// reflect the backing map.
			return adapters().entrySet();
		}

		@Override
		public boolean containsKey(Object key) {
			// Overridden, as get is, so a lookup uses the backing map's own method instead of
			// AbstractMap's scan over entrySet.
			return adapters().containsKey(key);
		}

		@Override
		public LanguageAdapter get(Object key) {
			return adapters().get(key);
		}
	}

	/**
	 * Resolved on each call rather than stored, so every forwarding method below asks the current
	 * global instance.
	 */
	private static FabricLoader loader() {
		return FabricLoader.getInstance();
	}

	@Override
	public <T> List<T> getEntrypoints(String key, Class<T> type) {
		return loader().getEntrypoints(key, type);
	}

	@Override
	public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
		return loader().getEntrypointContainers(key, type);
	}

	@Override
	public <T> void invokeEntrypoints(String key, Class<T> type, Consumer<? super T> invoker) {
		loader().invokeEntrypoints(key, type, invoker);
	}

	@Override
	public ObjectShare getObjectShare() {
		return loader().getObjectShare();
	}

	@Override
	public MappingResolver getMappingResolver() {
		return loader().getMappingResolver();
	}

	@Override
	public Optional<ModContainer> getModContainer(String id) {
		return loader().getModContainer(id);
	}

	@Override
	public Collection<ModContainer> getAllMods() {
		return loader().getAllMods();
	}

	@Override
	public boolean isModLoaded(String id) {
		return loader().isModLoaded(id);
	}

	@Override
	public boolean isDevelopmentEnvironment() {
		return loader().isDevelopmentEnvironment();
	}

	@Override
	public EnvType getEnvironmentType() {
		return loader().getEnvironmentType();
	}

	@Override
	public String getRawGameVersion() {
		return loader().getRawGameVersion();
	}

	@Override
	public Object getGameInstance() {
		return loader().getGameInstance();
	}

	@Override
	public Path getGameDir() {
		return loader().getGameDir();
	}

	@Override
	@Deprecated
	public File getGameDirectory() {
		// Same directory as getGameDir, converted with Path.toFile, which throws
		// UnsupportedOperationException for a path outside the default file system.
		return loader().getGameDir().toFile();
	}

	@Override
	public Path getConfigDir() {
		return loader().getConfigDir();
	}

	@Override
	@Deprecated
	public File getConfigDirectory() {
		return loader().getConfigDir().toFile();
	}

	@Override
	public String[] getLaunchArguments(boolean sanitize) {
		// The sanitize flag is passed through unchanged; what it removes is decided by the
		// delegate.
		return loader().getLaunchArguments(sanitize);
	}
}

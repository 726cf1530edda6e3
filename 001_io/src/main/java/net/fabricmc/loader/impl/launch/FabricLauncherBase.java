/*
 * Answers launcher queries for the program from one shared anonymous instance. Environment,
 * development flag and runtime namespace come from FabricLoader.getInstance(). Class loading and
 * class path additions go to the io.github.jalberio.fabricated FabricLoaderImpl.
 */
package net.fabricmc.loader.impl.launch;

import io.github.jalberio.fabricated.fabricloader.FabricLoaderImpl;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

public abstract class FabricLauncherBase implements FabricLauncher {
	/**
	 * Anonymous subclass with no overrides, so every answer comes from the methods below.
	 */
	private static final FabricLauncher LAUNCHER = new FabricLauncherBase() {
	};

	protected FabricLauncherBase() {
	}

	public static FabricLauncher getLauncher() {
		return LAUNCHER;
	}

	@Override
	public EnvType getEnvironmentType() {
		return FabricLoader.getInstance().getEnvironmentType();
	}

	@Override
	public boolean isDevelopment() {
		return FabricLoader.getInstance().isDevelopmentEnvironment();
	}

	@Override
	public String getTargetNamespace() {
		return FabricLoader.getInstance().getMappingResolver().getCurrentRuntimeNamespace();
	}

	@Override
	public ClassLoader getTargetClassLoader() {
		return FabricLoaderImpl.gameClassLoader();
	}

	@Override
	public List<Path> getClassPath() {
		// Always an empty, immutable list: paths passed to addToClassPath never appear here, and
		// adding to it throws.
		return List.of();
	}

	@Override
	public void addToClassPath(Path path, String... allowedPrefixes) {
		// Allowed prefixes are ignored; the path is handed to the backing loader as is
		FabricLoaderImpl.addToClassPath(path);
	}

	@Override
	public Class<?> loadIntoTarget(String name) throws ClassNotFoundException {
		// initialize is false, so static initializers don't run until first real use;
		// ClassNotFoundException if the game loader can't find the name.
		return Class.forName(name, false, getTargetClassLoader());
	}
}

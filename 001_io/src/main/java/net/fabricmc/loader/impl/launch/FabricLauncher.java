/*
 * Describes a launcher: environment, development flag, target namespace and class loader, and a
 * class path that can be extended and loaded from.
 */
package net.fabricmc.loader.impl.launch;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;

public interface FabricLauncher {
	EnvType getEnvironmentType();
	boolean isDevelopment();
	String getTargetNamespace();
	ClassLoader getTargetClassLoader();
	List<Path> getClassPath();
	void addToClassPath(Path path, String... allowedPrefixes);
	Class<?> loadIntoTarget(String name) throws ClassNotFoundException;
}

/*
 * One loaded mod: its metadata, the roots its files are read from, where it came from, and the
 * mods it sits in or holds. findPath looks a file up in the roots in order and gives the first
 * one that exists; the name uses '/' whatever the root's file system.
 */
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
	ModMetadata getMetadata();

	List<Path> getRootPaths();

	default Optional<Path> findPath(String file) {
		for (Path root : getRootPaths()) {
			// "a/b.json" becomes "a\b.json" under a Windows directory root; jar roots keep '/'.
			Path path = root.resolve(file.replace("/", root.getFileSystem().getSeparator()));

			if (Files.exists(path)) {
				return Optional.of(path);
			}
		}

		return Optional.empty();
	}

	ModOrigin getOrigin();

	Optional<ModContainer> getContainingMod();

	Collection<ModContainer> getContainedMods();

	@Deprecated
	Path getRootPath();

	@Deprecated
	Path getPath(String file);
}

/*
 * Stand-in for ModLauncher's NamedPath: a name with the paths that make up one jar.
 */
package cpw.mods.modlauncher.api;

import java.nio.file.Path;

public record NamedPath(String name, Path... paths) {
}

/*
 * Stand-in for securemodules' JarMetadata: how a jar is described to the module system, its
 * module name, version and module descriptor.
 */
package cpw.mods.jarhandling;

import java.lang.module.ModuleDescriptor;

public interface JarMetadata {

    String name();

    /** The version; may be null. */
    String version();

    ModuleDescriptor descriptor();
}

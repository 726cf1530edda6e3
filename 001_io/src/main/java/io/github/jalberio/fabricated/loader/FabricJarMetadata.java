/*
 * Describes a Fabric mod jar to the module system as an automatic module, named and versioned from
 * the constructor arguments, with its packages and service providers read from the SecureJar. The
 * descriptor is built on the first descriptor call and cached for later calls.
 */
package io.github.jalberio.fabricated.loader;

import cpw.mods.jarhandling.JarMetadata;
import cpw.mods.jarhandling.SecureJar;

import java.lang.module.ModuleDescriptor;
import java.util.List;
import java.util.Set;

/**
 * Metadata for a Fabric mod jar, described as an automatic module.
 */
final class FabricJarMetadata implements JarMetadata {

    private final String name;
    private final String version;
    private final SecureJar jar;
    // built on first request and then reused
    private ModuleDescriptor descriptor;

    FabricJarMetadata(String name, String version, SecureJar jar) {
        this.name = name;
        this.version = version;
        this.jar = jar;
    }

    @Override
    public String name() {
        return this.name;
    }

    @Override
    public String version() {
        return this.version;
    }

    @Override
    public ModuleDescriptor descriptor() {
        if (this.descriptor != null) {
            return this.descriptor;
        }
        var packages = this.jar.getPackages();
        // The packages come from the jar itself, so the provider filter below keeps only
        // implementations the jar carries.
        var b = ModuleDescriptor.newAutomaticModule(this.name).packages(packages);
        // a version the module system can't parse leaves the module versionless
        try {
            // Example: a version such as beta, which does not start with a digit, is rejected by
            // the module system, so the module has no version while version() still returns the
            // raw string.
            b.version(this.version);
        } catch (IllegalArgumentException ignored) {
        }
        // only providers whose implementation sits in one of the jar's own packages are declared
        for (var p : jar.getProviders()) {
            // Example: impl a.b.Impl is kept when a.b is one of the jar's packages; a name with no
            // dot, or with only a leading dot, is dropped because lastIndexOf is not above zero.
            var own = p.providers().stream()
                    .filter(impl -> impl.lastIndexOf('.') > 0
                            && packages.contains(impl.substring(0, impl.lastIndexOf('.'))))
                    .toList();
            // A service left with no implementations of the jar's own is not declared at all.
            if (!own.isEmpty()) {
                b.provides(p.serviceName(), own);
            }
        }
        this.descriptor = b.build();
        return this.descriptor;
    }
}

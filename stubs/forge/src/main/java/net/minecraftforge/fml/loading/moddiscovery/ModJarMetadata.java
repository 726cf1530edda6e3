/*
 * Stand-in for FML's description of a mod jar to the module system, as createMod uses it: an
 * automatic module named after the first mod id of its mods.toml, else the manifest's
 * Automatic-Module-Name, else the file name without its version; versioned by the manifest's
 * Implementation-Version when the module system accepts it; with the jar's packages and the
 * services it provides from them. The descriptor is built on first request.
 */
package net.minecraftforge.fml.loading.moddiscovery;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import cpw.mods.jarhandling.JarMetadata;
import cpw.mods.jarhandling.SecureJar;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.module.ModuleDescriptor;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

final class ModJarMetadata implements JarMetadata {

    /** Where a version starts in a file name: a dash and a number. */
    private static final Pattern VERSION = Pattern.compile("-\\d+(\\.|$)");

    private final SecureJar jar;
    private String name;
    private ModuleDescriptor descriptor;

    ModJarMetadata(SecureJar jar) {
        this.jar = jar;
    }

    @Override
    public synchronized String name() {
        if (name == null) {
            String named = firstModId();
            if (named == null) {
                named = jar.moduleDataProvider().getManifest().getMainAttributes().getValue("Automatic-Module-Name");
            }
            name = named != null ? named : fromFileName(jar.getPrimaryPath().getFileName().toString());
        }
        return name;
    }

    private String firstModId() {
        Optional<InputStream> data = jar.moduleDataProvider().open("META-INF/mods.toml");
        if (data.isEmpty()) {
            return null;
        }
        try (InputStream stream = data.get()) {
            UnmodifiableConfig toml = new TomlParser().parse(new InputStreamReader(stream, StandardCharsets.UTF_8));
            if (toml.get("mods") instanceof List<?> mods) {
                for (Object mod : mods) {
                    if (mod instanceof UnmodifiableConfig entry && entry.get("modId") instanceof String id) {
                        return id;
                    }
                }
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** a-mod-1.2.jar gives a.mod: the extension and the version dropped, other characters as dots. */
    private static String fromFileName(String file) {
        String base = file.endsWith(".jar") ? file.substring(0, file.length() - 4) : file;
        var version = VERSION.matcher(base);
        if (version.find()) {
            base = base.substring(0, version.start());
        }
        return base.replaceAll("[^A-Za-z0-9]", ".").replaceAll("\\.{2,}", ".")
                .replaceAll("^\\.|\\.$", "");
    }

    @Override
    public String version() {
        return jar.moduleDataProvider().getManifest().getMainAttributes().getValue("Implementation-Version");
    }

    @Override
    public synchronized ModuleDescriptor descriptor() {
        if (descriptor == null) {
            var packages = jar.getPackages();
            var builder = ModuleDescriptor.newAutomaticModule(name()).packages(packages);
            if (version() != null) {
                try {
                    builder.version(version());
                } catch (IllegalArgumentException ignored) {
                    // a version the module system can't parse leaves the module versionless
                }
            }
            for (var provider : jar.getProviders()) {
                var own = provider.providers().stream()
                        .filter(impl -> impl.lastIndexOf('.') > 0
                                && packages.contains(impl.substring(0, impl.lastIndexOf('.'))))
                        .toList();
                if (!own.isEmpty()) {
                    builder.provides(provider.serviceName(), own);
                }
            }
            descriptor = builder.build();
        }
        return descriptor;
    }
}

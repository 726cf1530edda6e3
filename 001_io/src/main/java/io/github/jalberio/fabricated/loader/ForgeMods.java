/*
 * Turns the loader's mod files into pipeline inputs in two passes. The first pass reads each
 * file's declared mods and merges in the provides lists parsed from its mods.toml. For files not
 * declaring the game, Forge or Fabricated, it also registers a class source backed by the
 * SecureJar and, when nested is set, a provider with the jar's packages. The second pass runs only
 * when nested is set: it reads every nested mods.toml of a file carrying Jar-in-Jar metadata and
 * adds those mods, providers and class sources that read through the nesting chain. A read failure
 * on one file is logged and that file is skipped.
 */
package io.github.jalberio.fabricated.loader;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlParser;

import cpw.mods.jarhandling.SecureJar;

import io.github.jalberio.fabricated.core.Pipeline;
import io.github.jalberio.fabricated.core.archive.ArchiveLimits;
import io.github.jalberio.fabricated.core.bytecode.InstalledClasses;
import io.github.jalberio.fabricated.core.json.JsonException;
import io.github.jalberio.fabricated.core.mixin.NativeModMixins;
import io.github.jalberio.fabricated.core.resolve.NativeModules;
import io.github.jalberio.fabricated.core.resolve.NestedNeoForgeJars;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Forge mods among the loader's mod files: the mods they declare, the
 * classes they ship, and the mods nested in them with Jar-in-Jar.
 */
final class ForgeMods {

    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    /**
     * Mod ids that mark a file as the game or Forge; such a file, like one declaring fabricated,
     * contributes mods but no class source.
     */
    private static final Set<String> GAME = Set.of("minecraft", "forge");

    /**
     * Result of of: all declared mods in discovery order, the class sources (InstalledClasses.NONE
     * when nested is off), the providers, and the packages of nested libraries.
     */
    record Found(List<Pipeline.NeoForgeMod> mods, InstalledClasses classes,
                 List<NativeModules.Provider> providers, Set<String> libraryPackages) {}

    private ForgeMods() {
    }

    /**
     * The mods declared by the files. Their classes are added after
     * {@code installed}, and nested mods, providers and library packages are
     * only collected when {@code nested} is set; otherwise no classes are
     * returned.
     */
    static Found of(Iterable<IModFile> files, boolean nested, boolean clientSide, List<InstalledClasses.Jar> installed) {
        var mods = new ArrayList<Pipeline.NeoForgeMod>();
        // The caller's jars come first, and the files' jars are appended after them in file order.
        var jars = new ArrayList<>(installed);
        var providers = new ArrayList<NativeModules.Provider>();
        // One parser serves both the provides lookup and every nested mods.toml.
        var parser = new TomlParser();
        for (var file : files) {
            var infos = modInfos(file);
            // Files that declare no mods skip reading mods.toml altogether.
            var provides = infos.isEmpty() ? Map.<String, List<String>>of() : provides(file, parser);
            var fromFile = new ArrayList<Pipeline.NeoForgeMod>();
            for (var info : infos) {
                // The minecraft entry is not added as a mod, but it still counts in the GAME check
                // below, which looks at infos, not fromFile.
                if (info.getModId().equals("minecraft")) {
                    continue;
                }
                // Each mod carries its properties with its provides entries added, and the file
                // path as its only source.
                fromFile.add(new Pipeline.NeoForgeMod(info.getModId(),
                        info.getVersion().toString(),
                        info.getDisplayName(),
                        PlatformMods.withProvides(
                                PlatformMods.plain(info.getModProperties()),
                                provides.getOrDefault(info.getModId(), List.of())),
                        List.of(file.getFilePath())));
            }
            mods.addAll(fromFile);
            // A jar declaring the game, Forge or Fabricated itself adds no classes.
            if (!infos.isEmpty() && infos.stream().noneMatch(info ->
                    GAME.contains(info.getModId()) || info.getModId().equals("fabricated"))) {
                var jar = file.getSecureJar();
                // The class source is named after the first declared mod; class names come as
                // internal names, so a/b/C is looked up as a/b/C.class.
                jars.add(new InstalledClasses.Jar(infos.get(0).getDisplayName(),
                        name -> contains(jar, name + ".class"),
                        name -> read(jar, name + ".class"),
                        // The mixin configs the jar's manifest names.
                        () -> NativeModMixins.manifestMixins(
                                entry -> readText(jar, entry), clientSide),
                        false,
                        InstalledClasses.fingerprint(file.getFilePath(), "")));
                if (nested && !fromFile.isEmpty()) {
                    // The provider is tied to the file's first mod and covers the jar's packages
                    // as filtered by PlatformMods.internal.
                    providers.add(new NativeModules.Provider(
                            fromFile.get(0),
                            file.getFileName(),
                            PlatformMods.internal(jar.getPackages())));
                }
            }
        }
        if (!nested) {
            return new Found(mods, InstalledClasses.NONE, List.of(), Set.of());
        }
        var libraryPackages = new HashSet<String>();
        for (var file : files) {
            var path = file.getFilePath();
            // The metadata check goes through the SecureJar, but the nested read below goes
            // through the path, so a path that is not a regular file is skipped too.
            if (!contains(file.getSecureJar(), "META-INF/jarjar/metadata.json")
                    || !Files.isRegularFile(path)) {
                continue;
            }
            try {
                // Every nested jar is searched for META-INF/mods.toml within the default archive
                // limits.
                var contents = NestedNeoForgeJars.readAll(
                        path, ArchiveLimits.DEFAULTS, "META-INF/mods.toml");
                libraryPackages.addAll(contents.libraryPackages());
                for (var found : contents.mods()) {
                    // The nested jar's own version is passed along, with the outer file's path as
                    // the mods' source.
                    var declared = PlatformMods.declared(
                            parser.parse(found.text()), found.jarVersion(), path);
                    mods.addAll(declared);
                    // A nested mods.toml declaring no mods, or a nested jar with no classes, adds
                    // its mods but no provider or class source.
                    if (declared.isEmpty() || found.classes().isEmpty()) {
                        continue;
                    }
                    var ownClasses = found.classes();
                    providers.add(new NativeModules.Provider(
                            declared.get(0), found.origin(),
                            PlatformMods.packagesOf(ownClasses)));
                    // Each class or file read reopens the outer archive and follows found.chain.
                    // The fingerprint joins the chain with '!', so a chain of a.jar then b.jar
                    // gives a.jar!b.jar, and two nested jars in one file stay distinct.
                    jars.add(new InstalledClasses.Jar(declared.get(0).displayName(),
                            ownClasses::contains,
                            name -> NestedNeoForgeJars.readClass(
                                    path, found.chain(), name, ArchiveLimits.DEFAULTS),
                            () -> NativeModMixins.manifestMixins(
                                    entry -> NestedNeoForgeJars.readFile(
                                            path, found.chain(), entry, ArchiveLimits.DEFAULTS), clientSide),
                            false,
                            InstalledClasses.fingerprint(path, String.join("!", found.chain()))));
                }
            } catch (IOException | JsonException | ParsingException e) {
                // Mods already added from this file before the failure stay in the list.
                LOGGER.warn("Could not read the mods nested in {}: {}",
                        file.getFileName(), e.toString());
            }
        }
        // The library packages are returned as an immutable copy.
        return new Found(mods, new InstalledClasses(jars), providers, Set.copyOf(libraryPackages));
    }

    /** The `provides` entries per modId in the file's mods.toml. */
    private static Map<String, List<String>> provides(final IModFile file, final TomlParser parser) {
        final var result = new LinkedHashMap<String, List<String>>();
        try {
            // A missing or oversized mods.toml gives no provides entries.
            final var data = readText(file.getSecureJar(), "META-INF/mods.toml");
            if (data == null) {
                return result;
            }
            final var config = parser.parse(new String(data, StandardCharsets.UTF_8));
            // Only the mods array is read; each entry with a string modId maps to its provides
            // strings, and a repeated modId keeps the last entry's list.
            if (!(config.get("mods") instanceof List<?> mods)) {
                return result;
            }
            for (final var entry : mods) {
                if (entry instanceof UnmodifiableConfig mod
                        && mod.get("modId") instanceof String id) {
                    result.put(id, PlatformMods.strings(mod.get("provides")));
                }
            }
        } catch (IOException | ParsingException e) {
            // Failures here are only logged at debug level, leaving the file's mods without
            // provides.
            LOGGER.debug("Could not read the mods.toml of {}", file.getFileName(), e);
        }
        return result;
    }

    /** A file without mod file info declares no mods. */
    static List<IModInfo> modInfos(IModFile file) {
        // getModInfos is not asked of a file with no mod file info.
        if (file.getModFileInfo() == null) {
            return List.of();
        }
        return file.getModInfos();
    }

    static boolean contains(SecureJar jar, String path) {
        return jar.moduleDataProvider().findFile(path).isPresent();
    }

    static byte[] read(SecureJar jar, String path) throws IOException {
        Optional<InputStream> data = jar.moduleDataProvider().open(path);
        if (data.isEmpty()) {
            // A missing entry gives null rather than an exception; the class source passes this on
            // as the class bytes.
            return null;
        }
        try (var stream = data.get()) {
            return stream.readAllBytes();
        }
    }

    /** The file's bytes, or null when it is missing or larger than 1 MiB. */
    private static byte[] readText(SecureJar jar, String path) throws IOException {
        Optional<InputStream> data = jar.moduleDataProvider().open(path);
        if (data.isEmpty()) {
            return null;
        }
        try (var stream = data.get()) {
            // Reading one byte past 1 MiB tells a file of exactly 1 MiB, which is kept, from a
            // larger one, which is dropped, without reading all of it.
            var result = stream.readNBytes(1048577);
            return result.length > 1048576 ? null : result;
        }
    }

}

/*
 * Supplies the Forge-specific inputs of the translation pipeline. descriptor picks a platform
 * descriptor by Minecraft version. vanillaGame looks for the game classes in Mojang's names among
 * Forge's library directories before falling back to VanillaGameJar. mappingFiles and compose
 * serve IntermediaryMappings, composing the bundled Intermediary table with Mojang's mapping file.
 * For a .tsrg file, field descriptors are read lazily with ASM from the official jar beside it,
 * one class at a time. registerInjectionPoints registers Fabricated's injection point with Mixin.
 */
package io.github.jalberio.fabricated.loader;

import io.github.jalberio.fabricated.core.Pipeline;
import io.github.jalberio.fabricated.core.archive.SafeArchive;
import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.cache.TranslationCache;
import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.mixin.ConstructorPoint;
import io.github.jalberio.fabricated.core.remap.MappingComposer;
import io.github.jalberio.fabricated.core.remap.MappingException;
import io.github.jalberio.fabricated.core.remap.MappingTable;
import io.github.jalberio.fabricated.core.remap.OfficialClasses;
import io.github.jalberio.fabricated.core.translate.ModsTomlWriter;
import io.github.jalberio.fabricated.core.translate.PlatformDescriptor;
import io.github.jalberio.fabricated.core.translate.TranslationEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.injection.InjectionPoint;

/**
 * The Forge-specific parts of the translation: the platform descriptor, the
 * vanilla game jar and the mapping files.
 */
final class ForgeStack {

    static final boolean OVERLAY_FIRST = false;

    private ForgeStack() {
    }

    /**
     * Pack metadata for Minecraft 1.21.1: pack format 48, with supported
     * formats 34 to 48.
     */
    private static final PlatformDescriptor FORGE_52 = new PlatformDescriptor.Forge() {

        @Override
        public byte[] packMetadata(final ModsTomlWriter.Spec spec) {
            // The LinkedHashMap keeps description, pack_format and supported_formats in that order
            // in the written JSON.
            var pack = new LinkedHashMap<String, Object>();
            pack.put("description", spec.displayName());
            pack.put("pack_format", 48);
            // The supported range is written as a two-element list, lowest then highest format.
            pack.put("supported_formats", List.of(34, 48));
            // The JSON ends with a newline and is encoded as UTF-8.
            return (Json.write(Map.of("pack", pack), true) + "\n")
                    .getBytes(StandardCharsets.UTF_8);
        }
    };

    /**
     * Every other version, null included, gets PlatformDescriptor.FORGE.
     */
    static PlatformDescriptor descriptor(final String minecraftVersion) {
        // Minecraft 1.21.1 gets its own pack metadata.
        return "1.21.1".equals(minecraftVersion) ? FORGE_52 : PlatformDescriptor.FORGE;
    }

    /** The game is the one file. */
    static List<Path> gameFiles(Path gameJar) {
        return List.of(gameJar);
    }

    /**
     * The vanilla game classes in Mojang's names: an installed official jar,
     * else the unpacked jar (not when working in Intermediary), else the
     * vanilla jar, read through Mojang's mappings when working in Intermediary.
     */
    static Pipeline.VanillaGame vanillaGame(Path clientJar, String minecraftVersion, boolean client,
                                            TranslationEnvironment.Namespace workingNamespace,
                                            String mojangMappingsPath, TranslationCache cache,
                                            List<SafeArchive> archives) {
        var needIntermediary = workingNamespace == TranslationEnvironment.Namespace.INTERMEDIARY;
        // Directories are searched in the order ForgeLibraries gives, and within each one
        // official.jar comes before unpacked.jar; the first regular file found wins, so an
        // official jar in a later directory loses to an unpacked jar in an earlier one.
        for (var libraries : ForgeLibraries.directories(clientJar)) {
            var official = ForgeLibraries.gameFile(libraries, client, minecraftVersion, "official.jar");
            if (Files.isRegularFile(official)) {
                return ForgeLibraries.installedGame(official, "Mojang's names", archives);
            }
            // The unpacked game jar is in Mojang's names too, but is not used
            // when working in Intermediary.
            if (!needIntermediary) {
                var unpacked = ForgeLibraries.gameFile(libraries, client, minecraftVersion, "unpacked.jar");
                if (Files.isRegularFile(unpacked)) {
                    return ForgeLibraries.installedGame(unpacked, "Mojang's names", archives);
                }
            }
        }
        var vanilla = VanillaGameJar.find(clientJar, minecraftVersion, client, cache, archives);
        // An empty vanilla source is returned as it is, since it has no classes to read through
        // mappings.
        if (!needIntermediary || vanilla.classes() == ClassBytesSource.EMPTY) {
            return vanilla;
        }
        // Working in Intermediary: read the vanilla classes in Mojang's names
        // through Mojang's mappings.
        return new Pipeline.VanillaGame(
                new OfficialClasses(vanilla.classes(),
                        () -> {
                            try {
                                // The mapping file is located and opened only when OfficialClasses
                                // asks for it; a MappingException from locating it is rethrown as
                                // an IOException that keeps its message and cause.
                                return Files.newBufferedReader(
                                        IntermediaryMappings.locateMojangMappings(minecraftVersion, client, mojangMappingsPath, clientJar),
                                        StandardCharsets.UTF_8);
                            } catch (MappingException e) {
                                throw new IOException(e.getMessage(), e);
                            }
                        }),
                vanilla.location() + ", in Mojang's names through its mappings");
    }

    /** Only Mojang's mappings are composed with Intermediary. */
    static List<Path> mappingFiles(String minecraftVersion, Path mojangMappings, Path gameJar) {
        // Always a one-element list, which compose relies on by reading its first entry.
        return List.of(mojangMappings);
    }

    /**
     * Composes Intermediary with Mojang's mappings; for a .tsrg file, field
     * descriptors come from the official jar beside it when there is one.
     */
    static MappingTable compose(Reader intermediary, List<Path> files) throws MappingException, IOException {
        var mojang = files.get(0);
        // The official jar's name comes from the mapping file's name: client-mappings.tsrg becomes
        // client-official.jar in the same directory.
        var official = mojang.resolveSibling(mojang.getFileName().toString()
                .replace("-mappings.tsrg", "-official.jar"));
        // The ZipFile resource may be null when the mappings are not .tsrg or no official jar
        // exists. Both resources close once compose returns, so the field descriptor lookup works
        // only during that call.
        try (var mappings = Files.newBufferedReader(mojang, StandardCharsets.UTF_8);
             var game = mojang.toString().endsWith(".tsrg") && Files.isRegularFile(official)
                     ? new ZipFile(official.toFile()) : null) {
            return MappingComposer.compose(intermediary, mappings,
                    game == null ? MappingComposer.FieldDescriptors.NONE : fieldDescriptors(game));
        }
    }

    /** Field descriptors by owner and name, each class read from the jar once. */
    private static MappingComposer.FieldDescriptors fieldDescriptors(ZipFile game) {
        var classes = new HashMap<String, Map<String, String>>();
        // Each owner's fields are read on first request and cached, including an empty map for a
        // class the jar lacks, so every owner is looked up in the zip at most once.
        return (owner, name) -> {
            var fields = classes.get(owner);
            if (fields == null) {
                classes.put(owner, fields = fields(game, owner));
            }
            // A field the class does not declare yields null.
            return fields.get(name);
        };
    }

    /** A class the jar does not carry has no fields there. */
    private static Map<String, String> fields(ZipFile game, String owner) throws IOException {
        ZipEntry entry = game.getEntry(owner + ".class");
        if (entry == null) {
            return Map.of();
        }
        byte[] bytes;
        try (InputStream in = game.getInputStream(entry)) {
            bytes = in.readAllBytes();
        }
        var fields = new HashMap<String, String>();
        // Only field declarations are needed, so code, debug info and frames are skipped, and
        // visitField returns null so field annotations and attributes are not visited.
        new ClassReader(bytes).accept(
                new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public FieldVisitor visitField(int access, String name, String descriptor,
                                                   String signature, Object value) {
                        fields.put(name, descriptor);
                        return null;
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG
                        | ClassReader.SKIP_FRAMES);
        return fields;
    }

    /** Registers with Mixin the injection point the translator puts into constructors. */
    static void registerInjectionPoints() {
        InjectionPoint.register(ConstructorInjectionPoint.class, ConstructorPoint.NAMESPACE);
    }
}

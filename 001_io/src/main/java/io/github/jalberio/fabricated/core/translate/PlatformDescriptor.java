/*
 * Describes what changes between target loaders: the mod descriptor's path and text, manifest
 * attributes, pack metadata, packages the loader provides, mods the translation replaces, and
 * several feature switches. The default methods describe NeoForge, so NEOFORGE supplies only the
 * two abstract members. Forge overrides most defaults, and its protected constructor lets
 * subclasses reuse it while FORGE stays the shared instance.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.accesswidener.AccessTransformerConverter;
import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.mixin.PlatformCoremods;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** What differs between the loaders a Fabric mod is translated to. */
public interface PlatformDescriptor {

    /** NeoForge, with the defaults. */
    PlatformDescriptor NEOFORGE = new PlatformDescriptor() {
        @Override
        public String path() {
            return "META-INF/neoforge.mods.toml";
        }

        @Override
        public String write(ModsTomlWriter.Spec spec) {
            return ModsTomlWriter.write(spec);
        }
    };

    /** Forge: mixin configs declared in the manifest, no {@code enumextensions.json}, no NeoForge
     * loot-modifier formats. */
    PlatformDescriptor FORGE = new Forge();

    /** Base for Forge targets. */
    class Forge implements PlatformDescriptor {

        /**
         * Protected, so Forge variants extend this class instead of creating new plain instances.
         */
        protected Forge() {
        }

        @Override
        public String loaderName() {
            return "Forge";
        }

        @Override
        public String path() {
            return "META-INF/mods.toml";
        }

        @Override
        public String write(ModsTomlWriter.Spec spec) {
            return ModsTomlWriter.writeForge(spec);
        }

        @Override
        public Map<String, String> manifestAttributes(ModsTomlWriter.Spec spec) {
            // With no mixin configs, no MixinConfigs attribute is written at all.
            if (spec.mixins().isEmpty()) {
                return Map.of();
            }
            // Config names are comma-joined in spec order, for example
            // "a.mixins.json,b.mixins.json".
            return Map.of("MixinConfigs", spec.mixins().stream().map(ModsTomlWriter.MixinConfigSpec::config)
                    .collect(Collectors.joining(",")));
        }

        @Override
        public boolean enumExtensions() {
            return false; // Forge has no enumextensions.json
        }

        @Override
        public boolean readsNeoForgeLootModifiers() {
            return false;
        }

        @Override
        public Map<String, String> privateFields() {
            return AccessTransformerConverter.FORGE_PRIVATE_FIELDS;
        }

        @Override
        public boolean handsOffConstructorArguments() {
            return true;
        }

        @Override
        public PlatformCoremods coremods(String minecraftVersion) {
            return PlatformCoremods.forge(minecraftVersion);
        }

        @Override
        public Map<String, String> replacedMods() {
            // Only one mod is replaced here, unlike the default's two.
            return Map.of("modmenu", "Fabricated shows the config screens Fabric mods offer through Mod "
                    + "Menu's API in Forge's mod list; Mod Menu's own screens, which hook the title screen "
                    + "Forge patches, aren't loaded");
        }

        @Override
        public List<String> providedPackages() {
            // An empty list makes no package count as loader-owned.
            return List.of();
        }

        @Override
        public byte[] packMetadata(ModsTomlWriter.Spec spec) {
            // A LinkedHashMap keeps description ahead of the format range in the written JSON.
            Map<String, Object> pack = new LinkedHashMap<>();
            pack.put("description", spec.displayName());
            pack.put("min_format", 82);
            pack.put("max_format", 2048);
            // Written pretty-printed, with a trailing newline, as UTF-8 bytes.
            return (Json.write(Map.of("pack", pack), true) + "\n").getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Mod ids the translation replaces, with the reason. */
    default Map<String, String> replacedMods() {
        return Map.of(
                "forgeconfigapiport",
                "Fabricated provides Forge Config API Port's Fabric API on NeoForge's own config system, which the port copies",
                "modmenu",
                "Fabricated shows the config screens Fabric mods offer through Mod Menu's API in NeoForge's mod list");
    }

    /**
     * Package prefixes (internal names, trailing slash) the loader itself provides: bundled
     * copies of them are left to the platform.
     */
    default List<String> providedPackages() {
        // The trailing slash matters because loader ownership is tested by prefix on the package
        // path plus "/".
        return List.of("net/neoforged/");
    }

    /** The platform's user-facing name. */
    default String loaderName() {
        return "NeoForge";
    }

    /** Attributes to add to the translated jar's manifest. */
    default Map<String, String> manifestAttributes(ModsTomlWriter.Spec spec) {
        return Map.of();
    }

    /** Whether the platform reads {@code enumextensions.json}. */
    default boolean enumExtensions() {
        return true;
    }

    /** Whether NeoForge's own global-loot-modifier formats are read. */
    default boolean readsNeoForgeLootModifiers() {
        return true;
    }

    /** The platform's private Minecraft fields, for the translated access transformer. */
    default Map<String, String> privateFields() {
        return AccessTransformerConverter.NEOFORGE_PRIVATE_FIELDS;
    }

    /** The platform's coremods for {@code minecraftVersion}. */
    default PlatformCoremods coremods(String minecraftVersion) {
        return PlatformCoremods.neoForge(minecraftVersion);
    }

    /** Whether the mod constructor's arguments are left to the loader. */
    default boolean handsOffConstructorArguments() {
        return false;
    }

    /** Path of the descriptor inside the translated jar. */
    String path();

    /** The descriptor's text for {@code spec}. */
    String write(ModsTomlWriter.Spec spec);

    /** The {@code pack.mcmeta} to write into the translated jar, or {@code null} for none. */
    default byte[] packMetadata(ModsTomlWriter.Spec spec) {
        // Returning null means no pack.mcmeta is written, which is the default; Forge overrides it
        // to supply one.
        return null;
    }
}

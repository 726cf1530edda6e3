/*
 * Filters a pack's overlay directories by the conditions written in its pack.mcmeta. The metadata
 * is parsed to a JSON object, and its top-level keys, Forge's list and a supplier that lazily
 * decodes the section are handed to FabricOverlays, which produces the result. The nested Upstream
 * class holds the codec that decodes the section's entries and tests each condition, so Fabric
 * resource-condition classes are touched only when that supplier runs. When the module is off, no
 * metadata is given, or the file can't be read or isn't a JSON object, Forge's list passes through
 * untouched.
 */
package io.github.jalberio.fabricated.forge.resource;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.jalberio.fabricated.core.runtime.FabricOverlays;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.resource.conditions.v1.ResourceCondition;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Honors the conditions of Fabric's {@code "fabric:overlays"} section on a
 * Forge client.
 *
 * <p>This is done only when {@code fabric-resource-conditions-api-v1} is
 * loaded, since its condition system decides whether an overlay applies.
 * Otherwise the overlay list Forge discovered is returned unchanged.</p>
 */
public final class FabricOverlayConditions {

    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");
    /**
     * Read once at class initialization, so every call gets the same answer.
     */
    private static final boolean ENABLED =
            FabricLoader.getInstance().isModLoaded("fabric-resource-conditions-api-v1");
    private static final FabricOverlays OVERLAYS = new FabricOverlays(null);

    private FabricOverlayConditions() {
    }

    /**
     * Replaces the overlay-directory list of one pack's metadata.
     *
     * @param pack the ID of a Forge pack generated from {@code pack.mcmeta}
     * @param overlays the directories that Forge discovered in that metadata
     * @param metadata the pack's resolved metadata resource, or {@code null}
     * @return the overlay directories to use; {@code overlays} if the metadata
     *         is absent or unreadable
     */
    public static List<String> overlays(
            String pack, List<String> overlays, @Nullable IoSupplier<InputStream> metadata) {
        if(!ENABLED || metadata == null) {
            return overlays;
        }
        JsonObject root;
        // Closing the reader also closes the stream that metadata.get() opened. Malformed JSON
        // throws from parseReader, and a root that is an array or primitive throws from
        // getAsJsonObject; both are RuntimeExceptions that fall back to Forge's list.
        try (Reader reader = new InputStreamReader(metadata.get(), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return overlays;
        }
        // The supplier defers decoding, and any loading of Fabric condition classes, until
        // FabricOverlays invokes it; a section that fails to decode surfaces there as an
        // IllegalArgumentException, and warnings go to this class's logger.
        return OVERLAYS.overlays(
                pack,
                overlays,
                root.keySet(),
                () -> Upstream.applied(root.get("fabric:overlays")),
                LOGGER::warn);
    }

    /**
     * Reads Resource-Loader's {@code "fabric:overlays"} section: a list of
     * {@code "entries"}, each with a {@code "directory"} string and its
     * resource {@code "condition"} object. Conditions are evaluated without a
     * registry lookup.
     */
    private static final class Upstream {

        /**
         * matches() requires the whole name to fit, so "v1_extra.2" passes, while "data/x" (slash)
         * and "" (the + needs one character) fail.
         */
        private static final Pattern DIRECTORY =
                Pattern.compile("[-_a-zA-Z0-9.]+");
        /**
         * Decodes an object shaped like {"entries":[{"directory":"...","condition":{...}}]}; each
         * directory string is checked by directory() on decode and written back unchanged on
         * encode.
         */
        private static final Codec<List<Entry>> SECTION =
                RecordCodecBuilder.<Entry>create(instance -> instance.group(
                        Codec.STRING.comapFlatMap(Upstream::directory, directory -> directory)
                                .fieldOf("directory")
                                .forGetter(Entry::directory),
                        ResourceCondition.CODEC.fieldOf("condition")
                                .forGetter(Entry::condition)).apply(
                                instance,
                                Entry::new)).listOf().fieldOf("entries").codec();

        private record Entry(String directory, ResourceCondition condition) {
        }

        private static DataResult<String> directory(String name) {
            return DIRECTORY.matcher(name).matches()
                    ? DataResult.success(name)
                    : DataResult.error(() -> "Directory name is invalid: " + name);
        }

        static List<String> applied(JsonElement section) {
            List<String> applied = new ArrayList<>();
            // getOrThrow turns any decode error, even one invalid directory among valid entries,
            // into an IllegalArgumentException, so a partial list is never returned.
            for (var entry : SECTION.parse(JsonOps.INSTANCE, section).getOrThrow(IllegalArgumentException::new)) {
                // Entries keep their file order, and a directory listed twice with passing
                // conditions appears twice in the result.
                if (entry.condition().test(null)) {
                    applied.add(entry.directory());
                }
            }
            return applied;
        }
    }
}

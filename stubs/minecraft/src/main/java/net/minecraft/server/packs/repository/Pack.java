/*
 * Stand-in for Minecraft's Pack: here only how a pack's metadata is read, which is what Forge's mod
 * packs are made from. readPackMetadata opens the pack and reads the overlay directories its
 * pack.mcmeta lists under "overlays"; the game keeps those whose formats take its version, and the
 * stand-in takes them all. A pack without pack.mcmeta has no metadata (null).
 */
package net.minecraft.server.packs.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.IoSupplier;

public class Pack {
    private Pack() {
    }

    public static Metadata readPackMetadata(PackLocationInfo location, ResourcesSupplier resources) {
        try (PackResources pack = resources.openPrimary(location)) {
            IoSupplier<InputStream> mcmeta = pack.getRootResource("pack.mcmeta");
            if (mcmeta == null) {
                return null;
            }
            JsonObject root;
            try (Reader reader = new InputStreamReader(mcmeta.get(), StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(reader).getAsJsonObject();
            }
            List<String> overlays = new ArrayList<>();
            if (root.has("overlays")) {
                for (JsonElement entry : root.getAsJsonObject("overlays").getAsJsonArray("entries")) {
                    overlays.add(entry.getAsJsonObject().get("directory").getAsString());
                }
            }
            return new Metadata(overlays);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Opens a pack's files. */
    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);
    }

    /** What a pack's metadata says, here the overlay directories that apply. */
    public record Metadata(List<String> overlays) {
    }
}

/*
 * Stand-in for FML's ModFileParser: reads a mod file's META-INF/mods.toml with night-config. It
 * keeps the file's modLoader and, for each [[mods]] entry with a string modId, the version (1 when
 * missing, ${file.jarVersion} replaced by the manifest's Implementation-Version when it has one), the display name
 * (the id when missing) and the mod's own [modproperties.<id>] table. A file without mods.toml has
 * no metadata. The host reads the mods.toml it makes itself for the game's mod file the same way.
 */
package net.minecraftforge.fml.loading.moddiscovery;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;

public final class ModFileParser {

    private static final String JAR_VERSION = "${file.jarVersion}";

    private ModFileParser() {
    }

    /** The file's mods.toml, parsed; null when the file has none. */
    public static IModFileInfo modsTomlParser(IModFile file) {
        Optional<InputStream> data = file.getSecureJar().moduleDataProvider().open("META-INF/mods.toml");
        if (data.isEmpty()) {
            return null;
        }
        try (InputStream stream = data.get()) {
            return parse(file, new TomlParser().parse(new InputStreamReader(stream, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the mods.toml of " + file.getFileName(), e);
        }
    }

    /** For the host: {@code toml}, a mods.toml the file doesn't carry, as the file's metadata. */
    public static IModFileInfo modsTomlParser(IModFile file, String toml) {
        return parse(file, new TomlParser().parse(toml));
    }

    private static IModFileInfo parse(IModFile file, UnmodifiableConfig toml) {
        String jarVersion = file.getSecureJar().moduleDataProvider().getManifest().getMainAttributes()
                .getValue("Implementation-Version");
        List<ModFileInfo.Mod> mods = new ArrayList<>();
        if (toml.get("mods") instanceof List<?> entries) {
            for (Object entry : entries) {
                if (!(entry instanceof UnmodifiableConfig mod) || !(mod.get("modId") instanceof String id)) {
                    continue;
                }
                String version = mod.get("version") instanceof String v ? v : "1";
                String displayName = mod.get("displayName") instanceof String n ? n : id;
                Map<String, Object> properties =
                        toml.get(List.of("modproperties", id)) instanceof UnmodifiableConfig table
                                ? table.valueMap() : Map.of();
                if (JAR_VERSION.equals(version) && jarVersion != null) {
                    version = jarVersion;
                }
                mods.add(new ModFileInfo.Mod(id, version, displayName, properties));
            }
        }
        return new ModFileInfo(file, toml.get("modLoader") instanceof String loader ? loader : null, mods);
    }
}

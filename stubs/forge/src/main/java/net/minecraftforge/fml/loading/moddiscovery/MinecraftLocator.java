/*
 * Stand-in for FML's MinecraftLocator: hands the host the platform's own mod files, the game
 * (modId minecraft, over the game jar the host runs) and Forge (modId forge, over the jar holding
 * this class). Like FML, it gives each the mods.toml it writes itself, with the versions the host
 * set in FMLLoader. Their classes are the host's own, on its class path.
 */
package net.minecraftforge.fml.loading.moddiscovery;

import cpw.mods.jarhandling.SecureJar;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.forgespi.locating.IModLocator;
import net.minecraftforge.forgespi.locating.ModFileFactory;

public final class MinecraftLocator extends AbstractModProvider implements IModLocator {

    @Override
    public String name() {
        return "minecraft";
    }

    @Override
    public List<ModFileOrException> scanMods() {
        var versions = FMLLoader.versionInfo();
        return List.of(
                new ModFileOrException(platformFile(gameJar(), """
                        modLoader = "minecraft"
                        loaderVersion = "1"
                        license = "Mojang Studios, All Rights Reserved"
                        [[mods]]
                        modId = "minecraft"
                        version = "%s"
                        displayName = "Minecraft"
                        """.formatted(versions.mcVersion())), null),
                new ModFileOrException(platformFile(jarOf(MinecraftLocator.class), """
                        modLoader = "javafml"
                        loaderVersion = "[0,)"
                        license = "LGPL v2.1"
                        [[mods]]
                        modId = "forge"
                        version = "%s"
                        displayName = "Forge"
                        """.formatted(versions.forgeVersion())), null));
    }

    /** The game jar: where the game's server class lies. */
    public static Path gameJar() {
        return jarOf(MinecraftServer.class);
    }

    private static Path jarOf(Class<?> type) {
        try {
            return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Could not tell where " + type.getName() + " lies", e);
        }
    }

    private IModFile platformFile(Path jar, String modsToml) {
        return ModFileFactory.FACTORY.build(SecureJar.from(ModJarMetadata::new, null, jar), this,
                file -> ModFileParser.modsTomlParser(file, modsToml));
    }
}

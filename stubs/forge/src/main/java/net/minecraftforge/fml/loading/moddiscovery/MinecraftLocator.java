/*
 * Stand-in for FML's MinecraftLocator: hands the host the platform's own mod files, the game
 * (modId minecraft, over the game jar the host runs) and Forge (modId forge, over the jar holding
 * this class). Like FML, it gives each the mods.toml it writes itself, with the versions the host
 * set in FMLLoader. Their jars lie on the host's class path; gameModule unites the game's and
 * Forge's classes in the one module the game layer has for them, as FML does: the classes the host
 * itself runs on (ModLauncher, securemodules, the Forge SPI, FML's loading, fmlcore and javafml, the
 * event bus, the dist markers, the stand-in Mixin service and the build's Intermediary generator)
 * stay out of it, on the host's class path. The Fabric API is no part of it: Fabricated's in-game
 * mod carries it.
 */
package net.minecraftforge.fml.loading.moddiscovery;

import cpw.mods.jarhandling.JarMetadata;
import cpw.mods.jarhandling.SecureJar;

import java.io.IOException;
import java.lang.module.ModuleDescriptor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;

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
                new ModFileOrException(platformFile(jarOf(MinecraftLocator.class.getName()), """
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
        return jarOf("net.minecraft.server.MinecraftServer");
    }

    /** The game's module in the game layer, named minecraft: the game and Forge. */
    public static SecureJar gameModule() {
        List<String> host = List.of("META-INF/", "cpw/", "org/", "net/fabricmc/intermediary/", "net/minecraftforge/fml/",
                "net/minecraftforge/forgespi/", "net/minecraftforge/installer/", "net/minecraftforge/eventbus/",
                "net/minecraftforge/api/");
        return SecureJar.from(jar -> new JarMetadata() {
            @Override
            public String name() {
                return "minecraft";
            }

            @Override
            public String version() {
                return FMLLoader.versionInfo().mcVersion();
            }

            @Override
            public ModuleDescriptor descriptor() {
                return ModuleDescriptor.newAutomaticModule(name()).packages(jar.getPackages()).build();
            }
        }, (entry, base) -> host.stream().noneMatch(entry::startsWith), gameJar(),
                jarOf(MinecraftLocator.class.getName()));
    }

    /** The jar or folder of the host's class path that holds the class, which is not loaded. */
    private static Path jarOf(String className) {
        String resource = className.replace('.', '/') + ".class";
        URL url = MinecraftLocator.class.getClassLoader().getResource(resource);
        try {
            if (url == null) {
                throw new IOException("not on the host's class path");
            }
            if (url.openConnection() instanceof JarURLConnection jar) {
                return Path.of(jar.getJarFileURL().toURI());
            }
            Path file = Path.of(url.toURI());
            return file.getRoot().resolve(file.subpath(0, file.getNameCount() - resource.split("/").length));
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not tell where " + className + " lies", e);
        }
    }

    private IModFile platformFile(Path jar, String modsToml) {
        return ModFileFactory.FACTORY.build(SecureJar.from(ModJarMetadata::new, null, jar), this,
                file -> ModFileParser.modsTomlParser(file, modsToml));
    }
}

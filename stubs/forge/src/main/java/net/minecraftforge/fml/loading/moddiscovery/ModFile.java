/*
 * Stand-in for FML's mod file, as ModFileFactory.FACTORY builds it: a jar, the provider that
 * found it, and the parser that reads its metadata once, on the first request.
 */
package net.minecraftforge.fml.loading.moddiscovery;

import cpw.mods.jarhandling.SecureJar;

import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;
import net.minecraftforge.forgespi.locating.IModProvider;
import net.minecraftforge.forgespi.locating.ModFileFactory;

public final class ModFile implements IModFile {

    private final SecureJar jar;
    private final IModProvider provider;
    private final ModFileFactory.ModFileInfoParser parser;
    private boolean parsed;
    private IModFileInfo info;

    public ModFile(SecureJar jar, IModProvider provider, ModFileFactory.ModFileInfoParser parser) {
        this.jar = jar;
        this.provider = provider;
        this.parser = parser;
    }

    @Override
    public SecureJar getSecureJar() {
        return jar;
    }

    @Override
    public Path getFilePath() {
        return jar.getPrimaryPath();
    }

    @Override
    public String getFileName() {
        return getFilePath().getFileName().toString();
    }

    @Override
    public String getType() {
        String type = jar.moduleDataProvider().getManifest().getMainAttributes().getValue("FMLModType");
        return type != null ? type : "MOD";
    }

    @Override
    public synchronized IModFileInfo getModFileInfo() {
        // This stub parses on the first call and keeps the result, even null; FML's ModFile fills
        // its metadata in identifyMods and only returns it here.
        if (!parsed) {
            info = parser.build(this);
            parsed = true;
        }
        return info;
    }

    @Override
    public List<IModInfo> getModInfos() {
        IModFileInfo fileInfo = getModFileInfo();
        return fileInfo == null ? List.of() : fileInfo.getMods();
    }

    @Override
    public String toString() {
        return getFileName() + " (" + provider.name() + ")";
    }
}

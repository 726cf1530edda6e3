/*
 * Stand-in for FML's mod file metadata, as ModFileParser reads it: the file, its modLoader and
 * its mods. The module name is the first mod's id, else the jar's module name. Public, with
 * getFile public, because Fabricated reads getFile() by reflection on LoadingModList's elements.
 */
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.List;
import java.util.Map;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;

public final class ModFileInfo implements IModFileInfo {

    private final IModFile file;
    private final String modLoader;
    private final List<IModInfo> mods;

    ModFileInfo(IModFile file, String modLoader, List<Mod> mods) {
        this.file = file;
        this.modLoader = modLoader;
        this.mods = mods.stream().<IModInfo>map(mod -> new ModInfo(mod, this)).toList();
    }

    @Override
    public List<IModInfo> getMods() {
        return mods;
    }

    @Override
    public String getModLoader() {
        return modLoader;
    }

    @Override
    public String moduleName() {
        return mods.isEmpty() ? file.getSecureJar().name() : mods.get(0).getModId();
    }

    @Override
    public IModFile getFile() {
        return file;
    }

    @Override
    public String toString() {
        return file.getFileName();
    }

    /** A [[mods]] entry as read. */
    record Mod(String id, String version, String displayName, Map<String, Object> properties) {
    }

    private record ModInfo(Mod mod, IModFileInfo owner) implements IModInfo {

        @Override
        public String getModId() {
            return mod.id();
        }

        @Override
        public String getVersion() {
            return mod.version();
        }

        @Override
        public String getDisplayName() {
            return mod.displayName();
        }

        @Override
        public Map<String, Object> getModProperties() {
            return mod.properties();
        }

        @Override
        public IModFileInfo getOwningFile() {
            return owner;
        }

        @Override
        public String toString() {
            return mod.id();
        }
    }
}

/*
 * Stand-in for FML's LoadingModList: the mod files the launch loads and the errors mod loading
 * ran into, published by the host once discovery is done. Fabricated reaches it by reflection:
 * static get(), then getErrors() and getModFiles(), and getFile() on each element, so the element
 * class and those methods are public.
 */
package net.minecraftforge.fml.loading;

import java.util.List;
import java.util.Objects;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;

public final class LoadingModList {

    private static volatile LoadingModList instance;

    private final List<IModFileInfo> modFiles;
    private final List<EarlyLoadingException> errors;

    private LoadingModList(List<IModFileInfo> modFiles, List<EarlyLoadingException> errors) {
        this.modFiles = modFiles;
        this.errors = errors;
    }

    /** For the host: publishes the list of the files with metadata among {@code files}. */
    public static LoadingModList of(List<IModFile> files, List<EarlyLoadingException> errors) {
        instance = new LoadingModList(files.stream().map(IModFile::getModFileInfo).filter(Objects::nonNull).toList(),
                List.copyOf(errors));
        return instance;
    }

    /** The published list; null before the host publishes one. */
    public static LoadingModList get() {
        return instance;
    }

    /** The metadata of each mod file; {@link IModFileInfo#getFile()} gives the file. */
    public List<IModFileInfo> getModFiles() {
        return modFiles;
    }

    public List<EarlyLoadingException> getErrors() {
        return errors;
    }
}

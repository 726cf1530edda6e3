/*
 * Stand-in for the Forge SPI's ModFileScanData: what the host learned from scanning one mod file,
 * the file's metadata and its annotations, and where language providers leave their loaders. The
 * host adds the metadata, visits the data with the provider, then reads the loaders back by mod id.
 * The annotation set can be added to.
 */
package net.minecraftforge.forgespi.language;

import java.lang.annotation.ElementType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Type;

public class ModFileScanData {

    private final List<IModFileInfo> modInfos = new ArrayList<>();
    private final Set<AnnotationData> annotations = new LinkedHashSet<>();
    private final Map<String, IModLanguageProvider.IModLanguageLoader> languageLoaders = new LinkedHashMap<>();

    /** The metadata of the scanned file. */
    public List<IModFileInfo> getIModInfoData() {
        return modInfos;
    }

    /** For the host: the metadata of the scanned file. */
    public void addModFileInfo(IModFileInfo info) {
        modInfos.add(info);
    }

    /** The loaders a language provider offers, by mod id; a later one for an id replaces the earlier. */
    public void addLanguageLoader(Map<String, ? extends IModLanguageProvider.IModLanguageLoader> loaders) {
        languageLoaders.putAll(loaders);
    }

    /** For the host: the loaders language providers left, by mod id. */
    public Map<String, IModLanguageProvider.IModLanguageLoader> getLanguageLoaders() {
        return Map.copyOf(languageLoaders);
    }

    /** The annotations found; can be added to. */
    public Set<AnnotationData> getAnnotations() {
        return annotations;
    }

    /** An annotation on a class or one of its members. */
    public record AnnotationData(Type annotationType, ElementType targetType, Type clazz, String memberName,
                                 Map<String, Object> annotationData) {
    }
}

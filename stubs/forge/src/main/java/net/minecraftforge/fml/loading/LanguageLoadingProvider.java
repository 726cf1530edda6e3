/*
 * Stand-in for FML's LanguageLoadingProvider: loads the language providers, the host's own
 * (javafml) and those of the mod files of type LANGPROVIDER (one class loader over their jars, the
 * host's as its parent, asked with ServiceLoader), by the modLoader name each serves, and scans
 * the mod files: each file with metadata gets its scan data, with the annotations on its classes
 * (class-level ones, with their plain values), which the provider its modLoader names visits and
 * leaves its language loaders in.
 */
package net.minecraftforge.fml.loading;

import cpw.mods.jarhandling.SecureJar;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.annotation.ElementType;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.javafmlmod.FMLJavaModLanguageProvider;
import net.minecraftforge.fml.loading.moddiscovery.ModDiscoverer;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModLanguageProvider;
import net.minecraftforge.forgespi.language.ModFileScanData;
import net.minecraftforge.forgespi.locating.IModFile;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LanguageLoadingProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger("FML");

    /** The mod file type of a jar holding language providers. */
    public static final String LANGPROVIDER = "LANGPROVIDER";

    private final ClassLoader loader;
    private final Map<String, IModLanguageProvider> providers = new LinkedHashMap<>();

    /** The host's language provider and those of the LANGPROVIDER files among {@code files}. */
    public LanguageLoadingProvider(List<IModFile> files, ClassLoader parent) {
        IModLanguageProvider javafml = new FMLJavaModLanguageProvider();
        providers.put(javafml.name(), javafml);
        URL[] jars = files.stream().filter(file -> LANGPROVIDER.equals(file.getType()))
                .map(LanguageLoadingProvider::url).toArray(URL[]::new);
        this.loader = new URLClassLoader("PLUGIN", jars, parent);
        for (IModLanguageProvider provider : ModDiscoverer.providers(IModLanguageProvider.class, loader)) {
            LOGGER.info("Found language provider {}", provider.name());
            providers.put(provider.name(), provider);
        }
    }

    private static URL url(IModFile file) {
        try {
            return file.getFilePath().toUri().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Not a file: " + file.getFilePath(), e);
        }
    }

    /** The class loader of the language providers. */
    public ClassLoader loader() {
        return loader;
    }

    /** The provider serving {@code modLoader}, or null. */
    public IModLanguageProvider provider(String modLoader) {
        return providers.get(modLoader);
    }

    /**
     * The scan data of {@code file}: its metadata and its classes' annotations, visited by the
     * provider its modLoader names, when there is one.
     */
    public ModFileScanData scan(IModFile file) {
        ModFileScanData scan = new ModFileScanData();
        IModFileInfo info = file.getModFileInfo();
        if (info == null) {
            return scan;
        }
        scan.addModFileInfo(info);
        scanClasses(file.getSecureJar(), scan.getAnnotations());
        IModLanguageProvider provider = provider(info.getModLoader());
        if (provider != null) {
            provider.getFileVisitor().accept(scan);
        }
        return scan;
    }

    /** Adds the annotations on the jar's classes, each with the values that are not arrays, enums or annotations. */
    private static void scanClasses(SecureJar jar, Set<ModFileScanData.AnnotationData> annotations) {
        for (String entry : jar.getClassEntries()) {
            try (InputStream in = jar.moduleDataProvider().open(entry).orElseThrow()) {
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                    private Type clazz;

                    @Override
                    public void visit(int version, int access, String name, String signature, String superName,
                                      String[] interfaces) {
                        clazz = Type.getObjectType(name);
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        Map<String, Object> values = new LinkedHashMap<>();
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String name, Object value) {
                                values.put(name, value);
                            }

                            @Override
                            public void visitEnd() {
                                annotations.add(new ModFileScanData.AnnotationData(Type.getType(descriptor),
                                        ElementType.TYPE, clazz, clazz.getClassName(), Map.copyOf(values)));
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + entry + " of " + jar.getPrimaryPath(), e);
            }
        }
    }
}

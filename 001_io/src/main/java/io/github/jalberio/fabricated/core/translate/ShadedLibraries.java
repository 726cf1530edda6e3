/*
 * Puts references to relocated library classes back under their original names when the platform
 * supplies a class only there. `apply` first checks the bytes for the prefix, then sends every
 * name in the class through ASM's `ClassRemapper`, stripping the prefix where `unshaded` says the
 * platform lacks the relocated class but has the original. Answers are cached per name in a
 * concurrent map that persists across calls, so one instance can serve many classes and threads.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Undoes the relocation of libraries under {@code org/spongepowered/include/} for classes the platform ships only at their
 * original name.
 */
final class ShadedLibraries {

    /** The package prefix relocated libraries sit under. */
    static final String SHADED = "org/spongepowered/include/";

    private final ClassBytesSource platform;
    /**
     * Cached answers keyed by relocated name; a read failure is cached as false as well.
     */
    private final Map<String, Boolean> unshaded = new ConcurrentHashMap<>();

    ShadedLibraries(ClassBytesSource platform) { this.platform = platform; }

    /** The class with its relocated references restored, or null if none was restored. */
    byte[] apply(byte[] classFile) {
        // Classes that never mention the prefix are skipped without remapping.
        if (!io.github.jalberio.fabricated.core.bytecode.ClassFiles.contains(classFile, SHADED)) return null;
        boolean[] changed = {false};
        // Flag 0 recomputes nothing; renaming types leaves stack sizes as they were, and
        // `ClassRemapper` renames frame types along with everything else.
        var writer = new ClassWriter(0);
        new ClassReader(classFile).accept(new ClassRemapper(writer, new Remapper() {
            @Override public String map(String name) {
                // Example: `org/spongepowered/include/com/x/Y` becomes `com/x/Y` only if the
                // platform lacks the first name and has the second.
                if (name.startsWith(SHADED) && unshaded.computeIfAbsent(name, n -> unshaded(n))) {
                    changed[0] = true;
                    return name.substring(SHADED.length());
                }
                return name;
            }
        }), 0);
        return changed[0] ? writer.toByteArray() : null;
    }

    /** Whether the platform lacks the relocated class but ships it at its original name. */
    private boolean unshaded(String relocated) {
        // An `IOException` counts as not shipped, so the name keeps its relocated form.
        try {
            return platform.read(relocated) == null
                    && platform.read(relocated.substring(SHADED.length())) != null;
        } catch (java.io.IOException e) { return false; }
    }
}

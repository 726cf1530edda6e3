/*
 * Stand-in for fmlcore's ModLoader: here only the list of loading warnings mods post, which the
 * host shows once loading is done.
 */
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

public final class ModLoader {

    private static final List<ModLoadingWarning> WARNINGS = new ArrayList<>();

    private ModLoader() {
    }

    public static void addWarning(ModLoadingWarning warning) {
        synchronized (WARNINGS) {
            WARNINGS.add(warning);
        }
    }

    /** For the host: the warnings posted so far, in order. */
    public static List<ModLoadingWarning> getWarnings() {
        synchronized (WARNINGS) {
            return List.copyOf(WARNINGS);
        }
    }
}

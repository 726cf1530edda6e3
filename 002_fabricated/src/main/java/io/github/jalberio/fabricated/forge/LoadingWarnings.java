/*
 * Routes every loading warning through ModLoader.addWarning, so changing how warnings are posted
 * means changing one method.
 */
package io.github.jalberio.fabricated.forge;

import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModLoadingWarning;

/** The single place Fabricated posts Forge loading warnings. */
final class LoadingWarnings {
    private LoadingWarnings() {}

    static void add(ModLoadingWarning warning) {
        ModLoader.addWarning(warning);
    }
}

/*
 * Acts as a Forge mod locator that first refuses the launch when conflicting mods sit in the mods
 * folder, then lets FabricJars claim placeholders there, and finally offers Forge one mod file:
 * the language provider jar extracted from the bundled nested jars.
 */
package io.github.jalberio.fabricated.loader;

import java.io.IOException;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.locating.IModLocator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The locator that hands Forge Fabricated's language provider. */
public final class FabricModLocator extends ForgeModProvider implements IModLocator {

    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    @Override
    public String name() {
        return "fabricated";
    }

    @Override
    public List<IModLocator.ModFileOrException> scanMods() {
        // Refuse the launch when conflicting mods are installed.
        String refusal = ConflictingMods.refusal(FMLPaths.MODSDIR.get());
        if(refusal != null) throw ConflictingMods.stop(refusal);

        FabricJars.claimPlaceholders(FMLPaths.MODSDIR.get());

        try
        {
            // createMod comes from ForgeModProvider and wraps the extracted jar as Forge's mod
            // file.
            return List.of(createMod(NestedJars.extract("lang-provider.jar")));
        } catch(IOException | RuntimeException e)
        {
            // Not rethrown: the launch goes on without Fabric mods.
            LOGGER.error("Fabricated could not hand Forge its language provider; Fabric mods will not be loaded this launch",
                    e);
            // An empty list lets Forge finish its scan with this locator contributing nothing.
            return List.of();
        }
    }
}

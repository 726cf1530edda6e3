/*
 * Stand-in for fmlcore's ModList: the containers of the mods the game loaded, by mod id, as the
 * host sets them once the mods are constructed.
 */
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ModList {

    private static final ModList INSTANCE = new ModList();

    private volatile Map<String, ModContainer> containers = Map.of();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** For the host: the loaded mods' containers; a later one with an id replaces the earlier. */
    public void setLoadedMods(List<? extends ModContainer> loaded) {
        Map<String, ModContainer> byId = new LinkedHashMap<>();
        for (ModContainer container : loaded) {
            byId.put(container.getModId(), container);
        }
        containers = byId;
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }
}

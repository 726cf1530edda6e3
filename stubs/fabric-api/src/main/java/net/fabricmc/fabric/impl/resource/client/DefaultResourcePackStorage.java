/*
 * Stand-in for the Fabric API's DefaultResourcePackStorage: the built-in resource packs of mods
 * that are enabled by default. process adds each such pack to the game's selected packs the first
 * time it is offered; a pack offered before is left as the player chose, so turning it off sticks.
 */
package net.fabricmc.fabric.impl.resource.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class DefaultResourcePackStorage {

    private static final Set<String> DEFAULT_ENABLED = new LinkedHashSet<>();
    private static final Set<String> OFFERED = new HashSet<>();

    private DefaultResourcePackStorage() {
    }

    /** For the resource loader: a mod's built-in pack, by id, that is enabled by default. */
    public static synchronized void addDefaultEnabled(String packId) {
        DEFAULT_ENABLED.add(packId);
    }

    /** The selected packs with the default-enabled packs not offered before added at the end. */
    public static synchronized List<String> process(Collection<String> selected) {
        List<String> packs = new ArrayList<>(selected);
        for (String pack : DEFAULT_ENABLED) {
            if (OFFERED.add(pack) && !packs.contains(pack)) {
                packs.add(pack);
            }
        }
        return packs;
    }
}

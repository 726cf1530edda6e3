/*
 * Stand-in for Minecraft's Options: the client settings the code reads, the enabled resource packs
 * and whether leaves are drawn cut out.
 */
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    public List<String> resourcePacks = new ArrayList<>();
    private final OptionInstance<Boolean> cutoutLeaves = new OptionInstance<>(true);

    public OptionInstance<Boolean> cutoutLeaves() {
        return cutoutLeaves;
    }
}

/*
 * Stand-in for Minecraft's ReloadableServerRegistries: what a data pack reload of the reloadable
 * registries yields. Its reload method is a mixin target named only by string, so only the result
 * type is here.
 */
package net.minecraft.server;

import net.minecraft.core.LayeredRegistryAccess;

public class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    public record LoadResult(LayeredRegistryAccess<RegistryLayer> layers) {
    }
}

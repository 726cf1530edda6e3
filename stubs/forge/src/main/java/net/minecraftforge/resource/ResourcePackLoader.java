/*
 * Stand-in for Forge's ResourcePackLoader, which makes a pack of each mod file's resources. Only
 * the method the mod's mixin targets is here; the game's version builds each mod pack's location
 * (its id, title, source and known pack) in it, which this stand-in has no packs to do.
 */
package net.minecraftforge.resource;

public final class ResourcePackLoader {

    private ResourcePackLoader() {
    }

    /** Finds the mod files' packs. */
    public static void findPacks() {
    }
}

/*
 * Stand-in for Minecraft's PackResources: the files of one open pack, here those at its root (such
 * as pack.mcmeta), each supplied as a stream to open, or null when the pack has no such file.
 */
package net.minecraft.server.packs;

import java.io.InputStream;

import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    IoSupplier<InputStream> getRootResource(String... path);

    @Override
    void close();
}

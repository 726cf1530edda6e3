/*
 * Stand-in for Minecraft's ResourceManager: finds resource files by id across the loaded packs.
 */
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /** The file with this id from the pack that wins, or empty when no pack has it. */
    Optional<Resource> getResource(Identifier id);
}

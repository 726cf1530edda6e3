/*
 * Stand-in for Minecraft's PackLocationInfo: what a pack is known by, its id, title, source and,
 * for a pack the game knows, its known-pack identity.
 */
package net.minecraft.server.packs;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.repository.PackSource;

public record PackLocationInfo(String id, Component title, PackSource source, Optional<KnownPack> knownPack) {
}

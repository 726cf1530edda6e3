/*
 * Stand-in for Minecraft's KnownPack: names a pack both sides may already have (namespace, id,
 * version), so its contents need not be sent.
 */
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
}

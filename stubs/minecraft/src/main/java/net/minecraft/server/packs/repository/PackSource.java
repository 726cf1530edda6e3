/*
 * Stand-in for Minecraft's PackSource: where a pack comes from; named only as a parameter type.
 */
package net.minecraft.server.packs.repository;

public interface PackSource {
}

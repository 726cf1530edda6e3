/*
 * Stand-in for Minecraft's RepositorySource: something that finds packs for a PackRepository;
 * named only as a type.
 */
package net.minecraft.server.packs.repository;

public interface RepositorySource {
}

/*
 * The objects mods share with one another through the loader, one store per game session.
 */
package net.fabricmc.loader.api;

public interface ObjectShare {
}

/*
 * Tells which naming scheme the running game's classes are seen in.
 */
package net.fabricmc.loader.api;

public interface MappingResolver {
	String getCurrentRuntimeNamespace();
}

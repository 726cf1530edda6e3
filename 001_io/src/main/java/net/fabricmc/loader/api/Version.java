/*
 * A mod or game version, ordered against other versions and shown through its friendly string.
 */
package net.fabricmc.loader.api;

public interface Version extends Comparable<Version> {
	String getFriendlyString();
}

/*
 * Thrown when a version or version requirement string cannot be read.
 */
package net.fabricmc.loader.api;

public class VersionParsingException extends Exception {
	public VersionParsingException(String message) {
		super(message);
	}
}

/*
 * Checked failure of reading a mod's metadata: a fabric.mod.json that is not valid JSON or breaks
 * the schema. The message names what is wrong.
 */
package io.github.jalberio.fabricated.core.metadata;

/** Mod metadata that could not be read. */
public final class MetadataException extends Exception {
	private static final long serialVersionUID = 1L;

	public MetadataException(String message) {
		super(message);
	}

	public MetadataException(String message, Throwable cause) {
		super(message, cause);
	}
}

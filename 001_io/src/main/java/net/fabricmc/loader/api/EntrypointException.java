/*
 * Unchecked failure to create an entrypoint, naming the entrypoint key and the mod that declared
 * it; the underlying failure is the cause.
 */
package net.fabricmc.loader.api;

public class EntrypointException extends RuntimeException {
	public EntrypointException(String key, String modId, Throwable cause) {
		super("Could not create entrypoint '" + key + "' provided by '" + modId + "'", cause);
	}
}

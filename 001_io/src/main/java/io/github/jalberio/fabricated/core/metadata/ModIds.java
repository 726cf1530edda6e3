/*
 * Holds the reserved mod ids and the rule that converts a Fabric id into a NeoForge one.
 */
package io.github.jalberio.fabricated.core.metadata;

import java.util.Set;

/** Mod id namespace rules and the NeoForge id mapping. */
public final class ModIds {
	/** Reserved mod ids. */
	public static final Set<String> RESERVED = Set.of(
			"minecraft", "neoforge", "java", "fabricloader", "fabric_loader", "fabricated", "mcp", "forge");
	public static final String FABRICATED = "fabricated";

	private ModIds() {
	}

	/** Maps a Fabric id to a NeoForge id by replacing {@code -} with {@code _}. */
	public static String toNeoForgeId(String fabricId) {
		// Example: "my-mod" becomes "my_mod"; all other characters are left unchanged.
		return fabricId.replace('-', '_');
	}
}

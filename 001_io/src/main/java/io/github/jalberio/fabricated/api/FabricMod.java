/*
 * Immutable record of one discovered Fabric mod, with its Fabric and NeoForge ids and a status;
 * reason and suggestion explain that status, and isLoaded is the only derived value.
 */
package io.github.jalberio.fabricated.api;

/**
 * Immutable description of a Fabric mod and the NeoForge id it was loaded under.
 *
 * @param id the Fabric {@code id} field
 * @param neoForgeId the NeoForge id the mod's content was loaded under
 * @param version the mod's own version string
 * @param name display name
 * @param source where the mod was loaded from
 */
public record FabricMod(
    String id,
    String neoForgeId,
    String version,
    String name,
    String source,
    Status status,
    String reason,
    String suggestion
) {
    /**
     * Only LOADED makes isLoaded true; FAILED, DISABLED and SKIPPED all read as not loaded.
     */
    public enum Status { LOADED, FAILED, DISABLED, SKIPPED }

    /** True when the mod's status is {@code LOADED}. */
    public boolean isLoaded() { return status == Status.LOADED; }
}

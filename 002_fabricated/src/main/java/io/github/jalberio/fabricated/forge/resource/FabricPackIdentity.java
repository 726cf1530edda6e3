/*
 * Fills in a missing known-pack identity for mod packs using FabricatedState's Fabric container
 * lookup. Example: name "mod:foo", an empty forge value and a Fabric container "foo" at version
 * 1.2.0 give KnownPack("vanilla", "mod:foo", "1.2.0").
 */
package io.github.jalberio.fabricated.forge.resource;

import io.github.jalberio.fabricated.loader.FabricatedState;

import java.util.Optional;

import net.minecraft.server.packs.repository.KnownPack;

/**
 * Gives Fabric mods' built-in packs a known-pack identity.
 *
 * <p>A pack with the ID {@code mod:<mod-id>} for which Forge reported no
 * known pack, and whose mod ID names a Fabric container, gets a known pack in
 * the {@code vanilla} namespace with the mod's version. Any identity Forge
 * reported is kept as is.</p>
 */
public final class FabricPackIdentity {

    private static final String KNOWN_PACK_NAMESPACE = "vanilla";
    private static final String MOD_PACK_PREFIX = "mod:";

    private FabricPackIdentity() {
    }

    public static Optional<KnownPack> of(String name, Optional<KnownPack> forge) {
        // FabricatedState.get() can return null here, in which case Forge's value passes through.
        FabricatedState state = FabricatedState.get();
        if (state == null || forge.isPresent() || !name.startsWith(MOD_PACK_PREFIX)) {
            return forge;
        }
        // Only the text after the prefix is looked up, but the KnownPack ID keeps the full name,
        // prefix included; with no matching container the still-empty forge value is returned.
        return state.fabricContainer(name.substring(MOD_PACK_PREFIX.length()))
                .map(container -> new KnownPack(
                        KNOWN_PACK_NAMESPACE,
                        name,
                        container.getMetadata().getVersion().getFriendlyString()))
                .or(() -> forge);
    }
}

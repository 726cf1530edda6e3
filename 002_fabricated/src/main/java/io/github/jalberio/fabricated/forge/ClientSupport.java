/*
 * Keeps the client classes behind two entry points: init defers ModMenuBridge registration until
 * the Fabric entrypoints have run, and gameInstance hands out the client game object typed as
 * Object.
 */
package io.github.jalberio.fabricated.forge;

import io.github.jalberio.fabricated.loader.FabricatedState;

import net.minecraft.client.Minecraft;

/**
 * Client-only wiring: only FabricatedMod's client branch calls in here, so the dedicated server
 * never resolves a client class.
 */
final class ClientSupport {
    private ClientSupport() {}

    static void init(FabricatedState state) {
        // Mod Menu integration, once the Fabric entrypoints have run.
        state.api().afterEntrypoints(() -> ModMenuBridge.register(state));
    }

    /** The client's game instance. */
    static Object gameInstance() {
        return Minecraft.getInstance();
    }
}

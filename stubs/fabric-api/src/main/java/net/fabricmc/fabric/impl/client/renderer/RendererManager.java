/*
 * Stand-in for the Fabric API's RendererManager: holds the one registered renderer.
 */
package net.fabricmc.fabric.impl.client.renderer;

import java.util.Objects;

import net.fabricmc.fabric.api.client.renderer.v1.Renderer;

public final class RendererManager {

    private static volatile Renderer renderer;

    private RendererManager() {
    }

    public static Renderer getRenderer() {
        Renderer current = renderer;
        if (current == null) {
            throw new IllegalStateException("No Fabric renderer is registered");
        }
        return current;
    }

    public static synchronized void registerRenderer(Renderer renderer) {
        Objects.requireNonNull(renderer, "renderer");
        if (RendererManager.renderer != null) {
            throw new IllegalStateException("A Fabric renderer is already registered: " + RendererManager.renderer);
        }
        RendererManager.renderer = renderer;
    }
}

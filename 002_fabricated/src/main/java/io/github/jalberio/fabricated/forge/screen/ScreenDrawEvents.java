/*
 * register adds two listeners to Forge's screen render buses that fire Fabric's before- and
 * after-extract events, passing the screen, graphics, mouse position and partial tick from each
 * Forge event. Each call to register adds another pair of listeners, so a second call would fire
 * every Fabric event twice per frame.
 */
package io.github.jalberio.fabricated.forge.screen;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraftforge.client.event.ScreenEvent;

/**
 * Brackets a Forge client screen's draw pass with Fabric Screen API's draw
 * events, when {@code fabric-screen-api-v1} is loaded.
 */
public final class ScreenDrawEvents {

    private ScreenDrawEvents() {
    }

    public static void register() {
        // The check runs when register is called, so without the module nothing is added and
        // Upstream is never loaded.
        if (FabricLoader.getInstance().isModLoaded("fabric-screen-api-v1")) {
            Upstream.register();
        }
    }

    /**
     * Touches Fabric Screen API classes only when the module is loaded.
     */
    private static final class Upstream {

        static void register() {
            // Fabric's before-draw event runs late in Pre and its after-draw
            // event runs early in Post
            ScreenEvent.Render.Pre.BUS.addListener(
                    (byte) -127,
                    event -> ScreenEvents.beforeExtract(event.getScreen())
                            .invoker()
                            .beforeExtract(
                                    event.getScreen(),
                                    event.getGuiGraphics(),
                                    event.getMouseX(),
                                    event.getMouseY(),
                                    event.getPartialTick()));
            ScreenEvent.Render.Post.BUS.addListener(
                    (byte) 127,
                    event -> ScreenEvents.afterExtract(event.getScreen())
                            .invoker()
                            .afterExtract(
                                    event.getScreen(),
                                    event.getGuiGraphics(),
                                    event.getMouseX(),
                                    event.getMouseY(),
                                    event.getPartialTick()));
        }
    }
}

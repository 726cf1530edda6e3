/*
 * Posts a screen's Forge render events around its draw pass, with the Fabric Screen API loaded and
 * the bridge registered as Fabricated's mod registers it: the screen's Fabric before- and
 * after-draw listeners get the frame's screen, graphics, mouse position and partial tick, the
 * before one after Forge's own Pre listeners and the after one ahead of Forge's Post listeners.
 */
package io.github.jalberio.fabricated.forge.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.jalberio.fabricated.forge.IsolatedBuses;
import io.github.jalberio.fabricated.loader.PublishedLaunch;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreenDrawEventsTest {

    @Test
    void fabricDrawEventsBracketTheScreensDrawPass(@TempDir Path logs) throws Exception {
        try (var launch = PublishedLaunch.publish(logs, Set.of(), "fabric-screen-api-v1");
                var buses = IsolatedBuses.isolate(ScreenEvent.Render.Pre.BUS, ScreenEvent.Render.Post.BUS)) {
            ScreenDrawEvents.register();
            var screen = new Screen() {};
            var graphics = new GuiGraphics();
            List<String> calls = new ArrayList<>();
            ScreenEvent.Render.Pre.BUS.addListener(event -> calls.add("forge pre"));
            ScreenEvent.Render.Post.BUS.addListener(event -> calls.add("forge post"));
            ScreenEvents.beforeExtract(screen).register((s, g, x, y, tick) ->
                    calls.add("before " + (s == screen) + " " + (g == graphics) + " " + x + "," + y + " " + tick));
            ScreenEvents.afterExtract(screen).register((s, g, x, y, tick) ->
                    calls.add("after " + (s == screen) + " " + (g == graphics) + " " + x + "," + y + " " + tick));

            ScreenEvent.Render.Pre.BUS.post(new ScreenEvent.Render.Pre(screen, graphics, 12, 34, 0.5f));
            calls.add("screen draws");
            ScreenEvent.Render.Post.BUS.post(new ScreenEvent.Render.Post(screen, graphics, 12, 34, 0.5f));

            assertEquals(List.of("forge pre", "before true true 12,34 0.5", "screen draws",
                    "after true true 12,34 0.5", "forge post"), calls);
        }
    }
}

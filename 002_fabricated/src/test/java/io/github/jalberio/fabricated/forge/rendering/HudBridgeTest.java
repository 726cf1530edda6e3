/*
 * Posts Forge's AddGuiOverlayLayersEvent with a HUD layer tree, with fabric-rendering-v1 loaded,
 * the bridge registered as Fabricated's mod registers it and Fabric HUD elements attached around
 * the crosshair and the hotbar, then draws the tree: the Fabric elements draw in their places
 * around Forge's layers, and the hotbar's only while the player is not spectating, as read at
 * each frame.
 */
package io.github.jalberio.fabricated.forge.rendering;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.jalberio.fabricated.forge.IsolatedBuses;
import io.github.jalberio.fabricated.loader.PublishedLaunch;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.GameType;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HudBridgeTest {

    @Test
    void fabricElementsDrawAroundForgesLayers(@TempDir Path logs) throws Exception {
        var aim = Identifier.fromNamespaceAndPath("examplemod", "aim");
        var ammo = Identifier.fromNamespaceAndPath("examplemod", "ammo");
        var minecraft = Minecraft.getInstance();
        // Kept so the finally block can put back the game's own game mode after the test swaps in
        // a fresh one.
        var gameMode = minecraft.gameMode;
        try (var launch = PublishedLaunch.publish(logs, Set.of(), "fabric-rendering-v1");
                var buses = IsolatedBuses.isolate(AddGuiOverlayLayersEvent.BUS)) {
            // The bridge's listener must be on the bus before the event is posted below, or the
            // post would reach no listener to add the Fabric elements.
            HudBridge.register();
            List<String> drawn = new ArrayList<>();
            // Each element and layer only records its name, so the list shows the draw order
            // across Forge's layers and the Fabric elements.
            HudElementRegistry.attachElementBefore(VanillaHudElements.CROSSHAIR, aim, (g, d) -> drawn.add("aim"));
            HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR, ammo, (g, d) -> drawn.add("ammo"));
            // Two sub-stacks under the root, each holding one Forge layer: the crosshair inside
            // the pre-sleep stack and the item hotbar inside the hotbar-and-decorations stack.
            var root = new ForgeLayeredDraw(ForgeLayeredDraw.VANILLA_ROOT)
                    .add(ForgeLayeredDraw.PRE_SLEEP_STACK, new ForgeLayeredDraw(ForgeLayeredDraw.PRE_SLEEP_STACK)
                            .add(ForgeLayeredDraw.CROSSHAIR, (g, d) -> drawn.add("crosshair")))
                    .add(ForgeLayeredDraw.HOTBAR_AND_DECOS, new ForgeLayeredDraw(ForgeLayeredDraw.HOTBAR_AND_DECOS)
                            .add(ForgeLayeredDraw.ITEM_HOTBAR, (g, d) -> drawn.add("hotbar")));
            // A fresh game mode, not spectating; the second frame below switches this same object
            // to spectator.
            minecraft.gameMode = new MultiPlayerGameMode();

            AddGuiOverlayLayersEvent.BUS.post(new AddGuiOverlayLayersEvent(root));
            var graphics = new GuiGraphics();
            var delta = new DeltaTracker() {};
            root.render(graphics, delta);
            // aim lands just before the crosshair and ammo just after the hotbar.
            assertEquals(List.of("aim", "crosshair", "hotbar", "ammo"), drawn);

            drawn.clear();
            // Changed without posting the event again, so the second frame shows that the hotbar
            // element's visibility is read when drawing, not when the tree is built.
            minecraft.gameMode.setLocalMode(GameType.SPECTATOR);
            root.render(graphics, delta);
            // Only the Fabric element attached after the hotbar drops out; Forge's own hotbar
            // layer still draws.
            assertEquals(List.of("aim", "crosshair", "hotbar"), drawn);
        } finally {
            minecraft.gameMode = gameMode;
            // The registry outlives this test, so both elements are removed even when an assertion
            // fails.
            HudElementRegistry.removeElement(aim);
            HudElementRegistry.removeElement(ammo);
        }
    }
}

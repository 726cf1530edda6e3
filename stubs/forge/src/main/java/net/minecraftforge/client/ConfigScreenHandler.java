/*
 * Stand-in for Forge's ConfigScreenHandler: a mod's config screen in the mod list. A mod offers a
 * ConfigScreenFactory as an extension of its container; the mod list's config button calls it with
 * the game and the mod list screen as parent, and opens the screen it answers.
 */
package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ConfigScreenHandler {

    private ConfigScreenHandler() {
    }

    /** Builds a mod's config screen from the game and the parent screen. */
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }
}

/*
 * Stand-in for the Fabric API's HudElementRegistry: where mods put their HUD elements, next to the
 * game's own (VanillaHudElements) or to ones attached before, and where they replace or remove
 * elements.
 */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.function.Function;

import net.fabricmc.fabric.impl.client.rendering.hud.HudElementRegistryImpl;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {

    private HudElementRegistry() {
    }

    /** Draws the element just before {@code beforeThis}. */
    public static void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        HudElementRegistryImpl.attach(beforeThis, id, element, true);
    }

    /** Draws the element just after {@code afterThis}. */
    public static void attachElementAfter(Identifier afterThis, Identifier id, HudElement element) {
        HudElementRegistryImpl.attach(afterThis, id, element, false);
    }

    /** Draws what {@code replacer} makes of the element instead of it. */
    public static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        HudElementRegistryImpl.replace(id, replacer);
    }

    public static void removeElement(Identifier id) {
        HudElementRegistryImpl.remove(id);
    }
}

/*
 * Stand-in for the Fabric API's HudElementRegistryImpl: the elements mods attach around the game's
 * own HUD elements. Each vanilla element has a root layer: the vanilla element in the middle, with
 * the elements attached before it drawn first and those attached after it drawn after, each in the
 * place it was attached at. Replacing the vanilla element wraps what the game hands the root layer
 * to draw.
 */
package net.fabricmc.fabric.impl.client.rendering.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;

public final class HudElementRegistryImpl {

    private static final Map<Identifier, RootLayer> ROOTS = new LinkedHashMap<>();

    static {
        for (Identifier vanilla : List.of(
                VanillaHudElements.MISC_OVERLAYS,
                VanillaHudElements.CROSSHAIR,
                VanillaHudElements.SPECTATOR_MENU,
                VanillaHudElements.HOTBAR,
                VanillaHudElements.MOUNT_HEALTH,
                VanillaHudElements.INFO_BAR,
                VanillaHudElements.EXPERIENCE_LEVEL,
                VanillaHudElements.HELD_ITEM_TOOLTIP,
                VanillaHudElements.SPECTATOR_TOOLTIP,
                VanillaHudElements.MOB_EFFECTS,
                VanillaHudElements.BOSS_BAR,
                VanillaHudElements.SLEEP,
                VanillaHudElements.DEMO_TIMER,
                VanillaHudElements.SCOREBOARD,
                VanillaHudElements.OVERLAY_MESSAGE,
                VanillaHudElements.TITLE_AND_SUBTITLE,
                VanillaHudElements.CHAT,
                VanillaHudElements.PLAYER_LIST)) {
            ROOTS.put(vanilla, new RootLayer(vanilla));
        }
    }

    private HudElementRegistryImpl() {
    }

    /** The root layer of a vanilla element, or null for an id that is not one. */
    public static synchronized RootLayer getRoot(Identifier vanilla) {
        return ROOTS.get(vanilla);
    }

    /** Attaches the element next to another (a vanilla element or an attached one). */
    public static synchronized void attach(Identifier target, Identifier id, HudElement element, boolean before) {
        if (find(id) != null) {
            throw new IllegalArgumentException("A HUD element " + id + " is already attached");
        }
        RootLayer root = find(target);
        if (root == null) {
            throw new IllegalArgumentException("No HUD element " + target + " to attach " + id + " to");
        }
        int at = root.indexOf(target);
        root.entries.add(before ? at : at + 1, new Entry(id, element));
    }

    /** Replaces an element with what {@code replacer} makes of it. */
    public static synchronized void replace(Identifier id, Function<HudElement, HudElement> replacer) {
        RootLayer root = find(id);
        if (root == null) {
            throw new IllegalArgumentException("No HUD element " + id + " to replace");
        }
        Entry entry = root.entries.get(root.indexOf(id));
        if (entry.element() == null) {
            root.vanillaReplacer = root.vanillaReplacer.andThen(replacer);
        } else {
            root.entries.set(root.indexOf(id), new Entry(id, replacer.apply(entry.element())));
        }
    }

    /** Removes an attached element, or stops drawing a vanilla one. */
    public static synchronized void remove(Identifier id) {
        RootLayer root = find(id);
        if (root == null) {
            throw new IllegalArgumentException("No HUD element " + id + " to remove");
        }
        if (root.id.equals(id)) {
            root.vanillaReplacer = vanilla -> (graphics, deltaTracker) -> {
            };
        } else {
            root.entries.remove(root.indexOf(id));
        }
    }

    private static RootLayer find(Identifier id) {
        for (RootLayer root : ROOTS.values()) {
            if (root.indexOf(id) >= 0) {
                return root;
            }
        }
        return null;
    }

    /** An element of a root layer; the vanilla element itself has none of its own. */
    private record Entry(Identifier id, HudElement element) {
    }

    public static final class RootLayer {

        private final Identifier id;
        private final List<Entry> entries = new ArrayList<>();
        private Function<HudElement, HudElement> vanillaReplacer = Function.identity();

        private RootLayer(Identifier id) {
            this.id = id;
            entries.add(new Entry(id, null));
        }

        private int indexOf(Identifier element) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).id().equals(element)) {
                    return i;
                }
            }
            return -1;
        }

        /** Draws the attached elements and, in its place, the vanilla element the game hands in. */
        public void render(GuiGraphics graphics, DeltaTracker deltaTracker, HudElement vanilla) {
            List<Entry> drawn;
            Function<HudElement, HudElement> replacer;
            synchronized (HudElementRegistryImpl.class) {
                drawn = List.copyOf(entries);
                replacer = vanillaReplacer;
            }
            for (Entry entry : drawn) {
                (entry.element() == null ? replacer.apply(vanilla) : entry.element()).render(graphics, deltaTracker);
            }
        }
    }
}

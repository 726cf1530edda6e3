/*
 * Stand-in for Forge's ForgeLayeredDraw: the in-game HUD as a named stack of layers drawn in
 * order, where a layer can itself be a stack. The constants name the vanilla root, its stacks and
 * the vanilla layers in them. locateStack finds a stack by name in the tree, and replace swaps a
 * layer of a stack in place, keeping its position.
 */
package net.minecraftforge.client.gui.overlay;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;

public final class ForgeLayeredDraw implements ForgeLayer {

    public static final Identifier VANILLA_ROOT = Identifier.withDefaultNamespace("root");
    public static final Identifier PRE_SLEEP_STACK = Identifier.withDefaultNamespace("pre_sleep");
    public static final Identifier POST_SLEEP_STACK = Identifier.withDefaultNamespace("post_sleep");
    public static final Identifier HOTBAR_AND_DECOS = Identifier.withDefaultNamespace("hotbar_and_decorations");

    public static final Identifier CAMERA_OVERLAY = Identifier.withDefaultNamespace("camera_overlay");
    public static final Identifier CROSSHAIR = Identifier.withDefaultNamespace("crosshair");
    public static final Identifier SPECTATOR_HOTBAR = Identifier.withDefaultNamespace("spectator_hotbar");
    public static final Identifier ITEM_HOTBAR = Identifier.withDefaultNamespace("item_hotbar");
    public static final Identifier VEHICLE_HEALTH = Identifier.withDefaultNamespace("vehicle_health");
    public static final Identifier BACKGROUND = Identifier.withDefaultNamespace("background");
    public static final Identifier EXPERIENCE_LEVEL = Identifier.withDefaultNamespace("experience_level");
    public static final Identifier SELECTED_ITEM_NAME = Identifier.withDefaultNamespace("selected_item_name");
    public static final Identifier SPECTATOR_ACTION = Identifier.withDefaultNamespace("spectator_action");
    public static final Identifier POTION_EFFECTS = Identifier.withDefaultNamespace("potion_effects");
    public static final Identifier BOSS_OVERLAY = Identifier.withDefaultNamespace("boss_overlay");
    public static final Identifier SLEEP_OVERLAY = Identifier.withDefaultNamespace("sleep_overlay");
    public static final Identifier DEMO_OVERLAY = Identifier.withDefaultNamespace("demo_overlay");
    public static final Identifier SCOREBOARD = Identifier.withDefaultNamespace("scoreboard");
    public static final Identifier HOTBAR_MESSAGE = Identifier.withDefaultNamespace("hotbar_message");
    public static final Identifier TITLE_OVERLAY = Identifier.withDefaultNamespace("title_overlay");
    public static final Identifier CHAT_OVERLAY = Identifier.withDefaultNamespace("chat_overlay");
    public static final Identifier TAB_LIST = Identifier.withDefaultNamespace("tab_list");

    private final Identifier name;
    private final Map<Identifier, ForgeLayer> layers = new LinkedHashMap<>();

    public ForgeLayeredDraw(Identifier name) {
        this.name = name;
    }

    /** Adds a layer (or a stack) on top of this stack's layers. */
    public ForgeLayeredDraw add(Identifier layer, ForgeLayer draw) {
        if (layers.putIfAbsent(layer, draw) != null) {
            throw new IllegalArgumentException("Stack " + name + " already has a layer " + layer);
        }
        return this;
    }

    /** The stack of the name: this one or one inside it, searched depth first. */
    public Optional<ForgeLayeredDraw> locateStack(Identifier stack) {
        if (name.equals(stack)) {
            return Optional.of(this);
        }
        for (ForgeLayer layer : layers.values()) {
            if (layer instanceof ForgeLayeredDraw inner) {
                Optional<ForgeLayeredDraw> found = inner.locateStack(stack);
                if (found.isPresent()) {
                    return found;
                }
            }
        }
        return Optional.empty();
    }

    /** This stack's own layer of the name, or null when it has none. */
    public ForgeLayer getLayer(Identifier layer) {
        return layers.get(layer);
    }

    /** Replaces a layer of the named stack, in its place. */
    public void replace(Identifier stack, Identifier layer, ForgeLayer draw) {
        ForgeLayeredDraw owner = locateStack(stack)
                .orElseThrow(() -> new IllegalArgumentException("No stack " + stack + " in " + name));
        if (!owner.layers.containsKey(layer)) {
            throw new IllegalArgumentException("Stack " + stack + " has no layer " + layer);
        }
        owner.layers.put(layer, draw);
    }

    /** Draws every layer, in the order they were added. */
    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        for (ForgeLayer layer : layers.values()) {
            layer.render(graphics, deltaTracker);
        }
    }
}

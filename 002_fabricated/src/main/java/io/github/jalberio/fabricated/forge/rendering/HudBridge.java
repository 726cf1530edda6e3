/*
 * Replaces selected layers of Forge's vanilla HUD with layers that also run the Fabric HUD
 * elements attached to them. register subscribes wrapLayers to AddGuiOverlayLayersEvent. On each
 * event, FabricHud.find resolves Fabric's registry by reflection into method handles, and each
 * LAYERS entry whose stack and layer exist is passed to FabricHud.wrap. wrap turns the Forge layer
 * into a Fabric element through a generated lambda and returns a layer that hands this element to
 * the matching Fabric root layer. Each entry's condition is read at draw time and decides, every
 * frame, whether the root layer draws or only the vanilla layer does.
 */
package io.github.jalberio.fabricated.forge.rendering;

import java.lang.invoke.LambdaConversionException;
import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.GameType;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayer;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the Fabric HUD elements that {@code fabric-rendering-v1} attaches to
 * vanilla ones from Forge's HUD layers.
 *
 * <p>Each vanilla layer Forge builds is replaced with one that draws through
 * Fabric's HUD registry, so Fabric's elements run around the original.
 */
public final class HudBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    /** The module whose HUD we are wrapping. */
    private static final String MODULE = "fabric-rendering-v1";

    /** The registry of HUD elements. */
    private static final String REGISTRY = "net.fabricmc.fabric.impl.client.rendering.hud.HudElementRegistryImpl";

    /** The functional interface that draws a HUD element. */
    private static final String ELEMENT = "net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement";

    /** The constants naming the vanilla HUD elements in Fabric's registry. */
    private static final String VANILLA_ELEMENTS = "net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements";

    /**
     * Conditions under which Fabric's elements around a layer are drawn; when
     * one fails, only the vanilla layer is drawn.
     */
    private static final BooleanSupplier SPECTATING = () -> Minecraft.getInstance().gameMode.getPlayerMode() == GameType.SPECTATOR;

    /**
     * Negates SPECTATING at draw time; both read the current game mode on every call rather than a
     * value fixed when the layer was wrapped.
     */
    private static final BooleanSupplier NOT_SPECTATING = () -> !SPECTATING.getAsBoolean();

    /**
     * True only when the game mode reports experience and the player has at least one level; at
     * level 0 the vanilla layer draws alone.
     */
    private static final BooleanSupplier EXPERIENCE_SHOWN = () -> {
        var minecraft = Minecraft.getInstance();
        return minecraft.gameMode.hasExperience() && minecraft.player.experienceLevel > 0;
    };

    /**
     * Holds only when the game mode is spectator and the local player also reports being a
     * spectator.
     */
    private static final BooleanSupplier SPECTATOR_TOOLTIP_SHOWN = () -> SPECTATING.getAsBoolean()
            && Minecraft.getInstance().player.isSpectator();

    /**
     * Each of Forge's layers that Fabric attaches elements to, keyed to the HUD
     * id Fabric files it under.
     */
    private static final List<Wrap> LAYERS = List.of(
            new Wrap(ForgeLayeredDraw.PRE_SLEEP_STACK, ForgeLayeredDraw.CAMERA_OVERLAY, "misc_overlays", null),
            new Wrap(ForgeLayeredDraw.PRE_SLEEP_STACK, ForgeLayeredDraw.CROSSHAIR, "crosshair", null),
            new Wrap(ForgeLayeredDraw.HOTBAR_AND_DECOS, ForgeLayeredDraw.SPECTATOR_HOTBAR, "spectator_menu", SPECTATING),
            new Wrap(ForgeLayeredDraw.HOTBAR_AND_DECOS, ForgeLayeredDraw.ITEM_HOTBAR, "hotbar", NOT_SPECTATING),
            new Wrap(ForgeLayeredDraw.HOTBAR_AND_DECOS, ForgeLayeredDraw.VEHICLE_HEALTH, "mount_health", null),
            new Wrap(ForgeLayeredDraw.HOTBAR_AND_DECOS, ForgeLayeredDraw.BACKGROUND, "info_bar", null),
            new Wrap(ForgeLayeredDraw.HOTBAR_AND_DECOS, ForgeLayeredDraw.EXPERIENCE_LEVEL, "experience_level", EXPERIENCE_SHOWN),
            new Wrap(ForgeLayeredDraw.HOTBAR_AND_DECOS, ForgeLayeredDraw.SELECTED_ITEM_NAME, "held_item_tooltip", NOT_SPECTATING),
            new Wrap(ForgeLayeredDraw.HOTBAR_AND_DECOS, ForgeLayeredDraw.SPECTATOR_ACTION, "spectator_tooltip", SPECTATOR_TOOLTIP_SHOWN),
            new Wrap(ForgeLayeredDraw.PRE_SLEEP_STACK, ForgeLayeredDraw.POTION_EFFECTS, "status_effects", null),
            new Wrap(ForgeLayeredDraw.PRE_SLEEP_STACK, ForgeLayeredDraw.POTION_EFFECTS, "mob_effects", null),
            new Wrap(ForgeLayeredDraw.PRE_SLEEP_STACK, ForgeLayeredDraw.BOSS_OVERLAY, "boss_bar", null),
            new Wrap(ForgeLayeredDraw.VANILLA_ROOT, ForgeLayeredDraw.SLEEP_OVERLAY, "sleep", null),
            new Wrap(ForgeLayeredDraw.POST_SLEEP_STACK, ForgeLayeredDraw.DEMO_OVERLAY, "demo_timer", null),
            new Wrap(ForgeLayeredDraw.POST_SLEEP_STACK, ForgeLayeredDraw.SCOREBOARD, "scoreboard", null),
            new Wrap(ForgeLayeredDraw.POST_SLEEP_STACK, ForgeLayeredDraw.HOTBAR_MESSAGE, "overlay_message", null),
            new Wrap(ForgeLayeredDraw.POST_SLEEP_STACK, ForgeLayeredDraw.TITLE_OVERLAY, "title_and_subtitle", null),
            new Wrap(ForgeLayeredDraw.POST_SLEEP_STACK, ForgeLayeredDraw.CHAT_OVERLAY, "chat", null),
            new Wrap(ForgeLayeredDraw.POST_SLEEP_STACK, ForgeLayeredDraw.TAB_LIST, "player_list", null));

    /**
     * Only static members; never instantiated.
     */
    private HudBridge() {
    }

    /** Wraps Forge's HUD layers when they are built, if {@code fabric-rendering-v1} is loaded. */
    public static void register() {
        // Without the module nothing is subscribed, so Forge's layers are left as built and none
        // of FabricHud's reflection runs.
        if (!FabricLoader.getInstance().isModLoaded(MODULE)) {
            return;
        }

        // Subscribes wrapLayers at priority -127, so it receives every posting of the event.
        AddGuiOverlayLayersEvent.BUS.addListener((byte) -127, HudBridge::wrapLayers);
    }

    /**
     * Receives Forge's assembled layer tree. find runs again on every call, and when it returns
     * null every layer is left as Forge built it.
     */
    private static void wrapLayers(AddGuiOverlayLayersEvent event) {
        var hud = FabricHud.find();
        if (hud == null) {
            return;
        }

        var root = event.getLayeredDraw();
        int wrapped = 0;
        for (var wrap : LAYERS) {
            // A missing stack or a missing layer skips only that entry, so the remaining entries
            // are still wrapped.
            var stack = root.locateStack(wrap.stack()).orElse(null);
            var vanilla = stack == null ? null : stack.getLayer(wrap.layer());
            if (vanilla == null) {
                continue;
            }

            try {
                // The element name becomes an id in the default namespace, e.g. "hotbar" becomes
                // minecraft:hotbar, which wrap then looks up among the registry's constants.
                var layer = hud.wrap(Identifier.withDefaultNamespace(wrap.element()), vanilla, wrap.condition());
                // `wrap` hands back the vanilla layer when Fabric has nothing
                // to draw around it; there is then nothing to replace.
                if (layer == vanilla) {
                    continue;
                }

                // The replacement is made in place, so a later entry for the same layer gets the
                // wrapped layer from getLayer. POTION_EFFECTS appears twice, and when both
                // status_effects and mob_effects resolve, the second wrap goes around the first.
                root.replace(wrap.stack(), wrap.layer(), layer);
                wrapped++;
            } catch (RuntimeException e) {
                // A failure on one entry is logged, and the loop goes on with the remaining
                // entries.
                LOGGER.error("Fabric HUD elements around {} will not be drawn", wrap.element(), e);
            }
        }
        // Counts only layers actually replaced, not entries that wrap handed back unchanged.
        LOGGER.debug("Fabric HUD elements run from {} of Forge's HUD layers", wrapped);
    }

    /** The abstract method of a functional interface. */
    private static Method functionalMethod(Class<?> type) throws NoSuchMethodException {
        // getMethods includes inherited public methods, so an abstract method declared on a
        // superinterface also counts; the abstract filter drops default and static methods.
        var methods = Arrays.stream(type.getMethods())
                .filter(method -> Modifier.isAbstract(method.getModifiers()))
                .toList();
        // Zero or several abstract methods leave no single method to bind; this is reported as
        // NoSuchMethodException so that find's catch treats it like any other shape mismatch.
        if (methods.size() != 1) {
            throw new NoSuchMethodException(type.getName() + " has " + methods.size() + " abstract methods");
        }
        return methods.get(0);
    }

    /**
     * Lets callers write throw rethrow(t) inside a catch of Throwable. Unchecked exceptions come
     * back unchanged, Errors are thrown from here directly, and checked exceptions come back
     * wrapped in IllegalStateException.
     */
    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException e) {
            return e;
        }
        if (t instanceof Error e) {
            throw e;
        }
        return new IllegalStateException(t);
    }

    /** A place in the HUD that Fabric's elements run around. */
    private record Wrap(Identifier stack, Identifier layer, String element, @Nullable BooleanSupplier condition) {
    }

    /**
     * Fabric's HUD registry, reached through method handles so that nothing here
     * links against it as Java types.
     */
    private record FabricHud(MethodHandle getRoot, MethodHandle draw, MethodHandle element,
                             MethodHandle layerDraw, Map<Identifier, Identifier> vanillaIds) {
        /** Reaches fabric-rendering-v1's HUD registry, or returns {@code null} if it cannot. */
        static @Nullable FabricHud find() {
            // All of Fabric's classes are resolved through the loader that loaded HudBridge.
            var loader = HudBridge.class.getClassLoader();

            Class<?> registry;
            try {
                // Initialises the registry class. A missing class is the only failure that returns
                // null without logging.
                registry = Class.forName(REGISTRY, true, loader);
            } catch (ClassNotFoundException e) {
                // Without the registry there is nothing to wrap.
                return null;
            }

            try {
                // Loaded without initialisation, because these classes are needed only as types
                // for matching signatures and building the lambda.
                var element = Class.forName(ELEMENT, false, loader);
                var root = Class.forName(REGISTRY + "$RootLayer", false, loader);

                // ForgeLayer's single abstract method is the layer's draw call. The graphics type
                // is taken from its first parameter instead of being named directly.
                var layerDraw = functionalMethod(ForgeLayer.class);
                var graphics = layerDraw.getParameterTypes()[0];
                var drawType = MethodType.methodType(void.class, graphics, DeltaTracker.class);

                // publicLookup sees only public members of public classes, so getRoot and the
                // drawing method must be public for these lookups to succeed.
                var lookup = MethodHandles.publicLookup();
                // asType erases the RootLayer return type to Object, so wrap can call the handle
                // with invokeExact without naming RootLayer.
                var getRoot = lookup.findStatic(registry, "getRoot",
                        MethodType.methodType(root, Identifier.class)).asType(MethodType.methodType(Object.class, Identifier.class));

                // The (graphics, deltaTracker, element) drawing method, with the
                // graphics type taken from ForgeLayer's own method.
                var rootDraw = Arrays.stream(root.getMethods())
                        .filter(method -> method.getReturnType() == void.class
                                && Arrays.equals(method.getParameterTypes(),
                                        new Class<?>[] {graphics, DeltaTracker.class, element}))
                        .findFirst()
                        .orElseThrow(() -> new NoSuchMethodException(root.getName() + " has no drawing method"));
                // Adapted to take Object for the root, the graphics and the element, which matches
                // the (Object) casts at wrap's invokeExact calls. A mismatched static type at a
                // call site would throw WrongMethodTypeException.
                var draw = lookup.unreflect(rootDraw).asType(MethodType.methodType(void.class,
                        Object.class, Object.class, DeltaTracker.class, Object.class));

                // The drawing method of a Forge layer.
                var forgeDraw = lookup.findVirtual(ForgeLayer.class, layerDraw.getName(), drawType);

                // Turns a Forge layer into a Fabric element that draws it.
                var factory = LambdaMetafactory.metafactory(MethodHandles.lookup(),
                        functionalMethod(element).getName(),
                        MethodType.methodType(element, ForgeLayer.class), drawType, forgeDraw, drawType)
                        .getTarget().asType(MethodType.methodType(Object.class, ForgeLayer.class));

                // The ids Fabric files its vanilla HUD elements under, read from
                // the static Identifier constants that name them.
                var vanillaIds = new HashMap<Identifier, Identifier>();
                // The class is initialised so that its static constants hold their values;
                // getFields returns only public fields, inherited ones included.
                for (var field : Class.forName(VANILLA_ELEMENTS, true, loader).getFields()) {
                    // Non-static fields, and static fields holding anything other than an
                    // Identifier, are ignored. Each id maps to itself, so wrap gets back the
                    // registry's own constant for an equal id.
                    if (Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof Identifier id) {
                        vanillaIds.put(id, id);
                    }
                }

                // element is the lambda factory: it captures a ForgeLayer and returns an instance
                // of Fabric's element interface whose method forwards (graphics, deltaTracker) to
                // that layer's draw. layerDraw is ForgeLayer's draw, retyped to take the graphics
                // as Object.
                return new FabricHud(getRoot, draw, factory,
                        forgeDraw.asType(MethodType.methodType(void.class, ForgeLayer.class, Object.class, DeltaTracker.class)),
                        vanillaIds);
            } catch (ReflectiveOperationException | LambdaConversionException | LinkageError e) {
                // Any other lookup or linking failure is logged, and no layer is wrapped for this
                // event.
                LOGGER.error("fabric-rendering-v1's HUD registry has an unexpected shape; "
                        + "Fabric HUD elements attached to vanilla ones will not be drawn", e);
                return null;
            }
        }

        /**
         * Returns {@code vanilla} with {@code element}'s Fabric elements run
         * around it, finding the root layer by the element's id. Returns
         * {@code vanilla} itself if Fabric has no root layer for that id.
         *
         * @param condition when it fails, only {@code vanilla} is drawn; with
         *     {@code null}, Fabric's elements are always drawn
         */
        ForgeLayer wrap(Identifier element, ForgeLayer vanilla, @Nullable BooleanSupplier condition) {
            // An id that is not one of the VanillaHudElements constants leaves the layer
            // unwrapped.
            var constant = vanillaIds.get(element);
            if (constant == null) {
                return vanilla;
            }

            Object root;
            Object vanillaElement;
            try {
                // invokeExact needs the call's static types to match the handle exactly: the
                // argument is an Identifier and the result is stored as an Object, matching how
                // getRoot was retyped in find.
                root = getRoot.invokeExact(constant);
                // A null root means Fabric has no root layer for this id. The layer is then
                // returned unchanged, and wrapLayers skips the replacement.
                if (root == null) {
                    return vanilla;
                }
                // The vanilla layer is converted into a Fabric element once, here, and captured by
                // the returned layer instead of being rebuilt each frame.
                vanillaElement = this.element.invokeExact(vanilla);
            } catch (Throwable t) {
                throw rethrow(t);
            }

            // The returned layer captures root, vanillaElement, vanilla and condition; the
            // condition is evaluated on every draw.
            return (graphics, deltaTracker) -> {
                try {
                    // When the condition fails, only the vanilla layer is drawn.
                    if (condition == null || condition.getAsBoolean()) {
                        // The root layer receives the vanilla layer as its element argument and
                        // does the drawing; the Object cast keeps the call's type equal to the
                        // retyped handle.
                        draw.invokeExact(root, (Object) graphics, deltaTracker, vanillaElement);
                    } else {
                        // Calls the vanilla layer's own draw directly, bypassing the root layer
                        // and anything attached to it.
                        layerDraw.invokeExact(vanilla, (Object) graphics, deltaTracker);
                    }
                } catch (Throwable t) {
                    // Any Throwable from invokeExact goes through rethrow, because the layer's
                    // draw method cannot declare checked exceptions.
                    throw rethrow(t);
                }
            };
        }
    }
}

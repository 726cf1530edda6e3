/*
 * Wraps the open screen's key press, key release and character handlers where the keyboard handler
 * calls them, so ScreenInputEvents and ScreenCharEvents run Fabric's screen keyboard events around
 * them.
 */
package io.github.jalberio.fabricated.forge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.jalberio.fabricated.forge.screen.ScreenCharEvents;
import io.github.jalberio.fabricated.forge.screen.ScreenInputEvents;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Each wrapper replaces one Screen call inside KeyboardHandler and passes that call on as an
 * Operation, so the events class can run the screen's own handler between Fabric's events.
 */
@Mixin(KeyboardHandler.class)
abstract class KeyboardHandlerScreenMixin {

    /**
     * The boolean this returns takes the place of the screen's own keyPressed result at the call
     * inside keyPress.
     */
    @WrapOperation(method = "keyPress", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/Screen;keyPressed(Lnet/minecraft/client/input/KeyEvent;)Z"))
    private boolean fabricated$keyPressed(Screen screen, KeyEvent event, Operation<Boolean> keyPressed) {
        return ScreenInputEvents.keyPressed(screen, event, keyPressed);
    }

    /**
     * Key releases also go through keyPress, so this wrapper targets the same method as the one
     * above; the two are told apart only by their target descriptors.
     */
    @WrapOperation(method = "keyPress", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/Screen;keyReleased(Lnet/minecraft/client/input/KeyEvent;)Z"))
    private boolean fabricated$keyReleased(Screen screen, KeyEvent event, Operation<Boolean> keyReleased) {
        return ScreenInputEvents.keyReleased(screen, event, keyReleased);
    }

    /**
     * Characters come through charTyped rather than keyPress, and are handled by ScreenCharEvents
     * instead of ScreenInputEvents.
     */
    @WrapOperation(method = "charTyped", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/Screen;charTyped(Lnet/minecraft/client/input/CharacterEvent;)Z"))
    private boolean fabricated$charTyped(Screen screen, CharacterEvent event, Operation<Boolean> charTyped) {
        return ScreenCharEvents.charTyped(screen, event, charTyped);
    }
}

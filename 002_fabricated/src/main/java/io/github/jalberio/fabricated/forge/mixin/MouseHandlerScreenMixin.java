/*
 * Wraps the open screen's mouse click, release and drag handlers where the mouse handler calls
 * them, so ScreenInputEvents runs Fabric's screen mouse events around them.
 */
package io.github.jalberio.fabricated.forge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.jalberio.fabricated.forge.screen.ScreenInputEvents;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Merged into MouseHandler as a mixin and never instantiated itself, so each private method below
 * becomes a member of MouseHandler.
 */
@Mixin(MouseHandler.class)
abstract class MouseHandlerScreenMixin {

    /**
     * Only the call to Screen.mouseClicked inside onButton is replaced; the Operation carries out
     * that original call, so ScreenInputEvents decides whether and when the screen sees the click.
     */
    @WrapOperation(method = "onButton", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/Screen;mouseClicked(Lnet/minecraft/client/input/MouseButtonEvent;Z)Z"))
    private boolean fabricated$mouseClicked(Screen screen, MouseButtonEvent event, boolean doubleClick,
                                            Operation<Boolean> mouseClicked) {
        // Whatever ScreenInputEvents returns is what onButton receives as the screen's answer to
        // the click.
        return ScreenInputEvents.mouseClicked(screen, event, doubleClick, mouseClicked);
    }

    /**
     * Same host method as the click, but it matches only the release call, which takes no
     * double-click flag.
     */
    @WrapOperation(method = "onButton", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/Screen;mouseReleased(Lnet/minecraft/client/input/MouseButtonEvent;)Z"))
    private boolean fabricated$mouseReleased(Screen screen, MouseButtonEvent event, Operation<Boolean> mouseReleased) {
        return ScreenInputEvents.mouseReleased(screen, event, mouseReleased);
    }

    /**
     * Here the host is onDrag, and dragX and dragY pass through to ScreenInputEvents unchanged.
     */
    @WrapOperation(method = "onDrag", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/Screen;mouseDragged(Lnet/minecraft/client/input/MouseButtonEvent;DD)Z"))
    private boolean fabricated$mouseDragged(Screen screen, MouseButtonEvent event, double dragX, double dragY,
                                            Operation<Boolean> mouseDragged) {
        // Its boolean replaces mouseDragged's result in onDrag.
        return ScreenInputEvents.mouseDragged(screen, event, dragX, dragY, mouseDragged);
    }
}

/*
 * Adds the same set-aside-and-restore step to NamespacedWrapper.freeze, calling keep at HEAD and
 * restore at RETURN through the PendingHolders interface.
 */
package io.github.jalberio.fabricated.forge.mixin;

import io.github.jalberio.fabricated.forge.PendingHolders;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraftforge.registries.NamespacedWrapper")
abstract class NamespacedWrapperPendingHoldersMixin {

    /**
     * The cast succeeds only if the wrapper's class implements PendingHolders; otherwise it throws
     * ClassCastException.
     */
    @Inject(method = "freeze", at = @At("HEAD"))
    private void fabricated$beforeFreeze(CallbackInfoReturnable<?> cir) {
        ((PendingHolders) this).fabricated$keepPendingHolders();
    }

    /**
     * RETURN hooks run only on a normal return, so if freeze throws, the set-aside holders are not
     * put back by this call.
     */
    @Inject(method = "freeze", at = @At("RETURN"))
    private void fabricated$afterFreeze(CallbackInfoReturnable<?> cir) {
        ((PendingHolders) this).fabricated$restorePendingHolders();
    }
}

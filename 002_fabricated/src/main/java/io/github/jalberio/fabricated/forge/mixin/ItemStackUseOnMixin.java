/*
 * At the start of ItemStack.useOn, asks InteractionEvents.useOn for Fabric's USE_ON result; a
 * non-null result is the use's result and the item's own use does not run.
 */
package io.github.jalberio.fabricated.forge.mixin;

import io.github.jalberio.fabricated.forge.interaction.InteractionEvents;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
abstract class ItemStackUseOnMixin {

    @Inject(method = "useOn", at = @At("HEAD"), cancellable = true)
    private void fabricated$useOn(UseOnContext context, CallbackInfoReturnable<InteractionResult> cir) {
        InteractionResult result = InteractionEvents.useOn(context);
        if (result != null) {
            cir.setReturnValue(result);
        }
    }
}

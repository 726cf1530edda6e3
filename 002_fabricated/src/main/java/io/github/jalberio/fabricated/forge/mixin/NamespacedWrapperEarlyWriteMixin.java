/*
 * Lets register on Forge's NamespacedWrapper go through while the wrapper is locked, but only
 * while MainEntrypoints reports pending. In that case the underlying ForgeRegistry is unfrozen for
 * the one call. Afterwards the delegate is frozen again if it was frozen before, and the wrapper's
 * lock flag is restored.
 */
package io.github.jalberio.fabricated.forge.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import io.github.jalberio.fabricated.forge.MainEntrypoints;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.registries.ForgeRegistry;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "net.minecraftforge.registries.NamespacedWrapper")
abstract class NamespacedWrapperEarlyWriteMixin {
    @Shadow boolean locked;
    @Shadow @Final private ForgeRegistry<?> delegate;

    @WrapMethod(
            method = "register(Lnet/minecraft/resources/ResourceKey;Ljava/lang/Object;" +
                    "Lnet/minecraft/core/RegistrationInfo;)Lnet/minecraft/core/Holder$Reference;")
    private Holder.Reference<?> fabricated$openForEarlyWrite(ResourceKey<?> key, Object value,
                                                             RegistrationInfo info,
                                                             Operation<Holder.Reference<?>> register) {
        // While main entrypoints are pending, writes pass through a locked registry,
        // which is locked again afterwards.
        if (!locked || !MainEntrypoints.pending()) {
            return register.call(key, value, info);
        }
        // Recorded before unfreezing, so only a delegate that was frozen on entry is frozen again;
        // one that was open stays open.
        boolean frozen = delegate.isLocked();
        delegate.unfreeze();
        locked = false;
        // The finally block also runs when register throws, so a failed write never leaves the
        // delegate unfrozen or the wrapper unlocked.
        try {
            return register.call(key, value, info);
        } finally {
            if (frozen) {
                delegate.freeze();
            }
            // This branch is reached only when locked was true, so this puts back the value the
            // flag had on entry.
            locked = true;
        }
    }
}

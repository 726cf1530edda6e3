/*
 * Gives MappedRegistry the PendingHolders operations, which carry unbound intrusive holders across
 * freeze. At freeze HEAD, while main entrypoints are pending, the holders are copied aside and the
 * live map is emptied; at RETURN they are put back and the copy is dropped. Once entrypoints are
 * no longer pending, the leftovers go to MainEntrypoints.dropLeftoverHolders, and the map is
 * emptied only when it returns true.
 */
package io.github.jalberio.fabricated.forge.mixin;

import io.github.jalberio.fabricated.forge.MainEntrypoints;
import io.github.jalberio.fabricated.forge.PendingHolders;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MappedRegistry.class)
abstract class MappedRegistryPendingHoldersMixin<T> implements PendingHolders {

    @Shadow
    private Map<T, Holder.Reference<T>> unregisteredIntrusiveHolders;

    @Shadow
    public abstract ResourceKey<? extends Registry<T>> key();

    /**
     * Holds the set-aside holders between keep and restore. Null means nothing is held, which also
     * makes a repeated restore a no-op.
     */
    @Unique
    private Map<T, Holder.Reference<T>> fabricated$pendingHolders;

    @Override
    public void fabricated$keepPendingHolders() {
        // A null or empty map needs no handling, and the stored copy stays null.
        if (unregisteredIntrusiveHolders == null || unregisteredIntrusiveHolders.isEmpty()) {
            return;
        }
        if (MainEntrypoints.pending()) {
            // Set the holders aside across the freeze; they are put back afterwards.
            fabricated$pendingHolders = new IdentityHashMap<>(unregisteredIntrusiveHolders);
            unregisteredIntrusiveHolders.clear();
        } else if (MainEntrypoints.dropLeftoverHolders(key(), unregisteredIntrusiveHolders.values())) {
            unregisteredIntrusiveHolders.clear();
        }
    }

    @Override
    public void fabricated$restorePendingHolders() {
        if (fabricated$pendingHolders == null) {
            return;
        }
        // If the live map is null at restore, the held copy is dropped rather than put back.
        if (unregisteredIntrusiveHolders != null) {
            unregisteredIntrusiveHolders.putAll(fabricated$pendingHolders);
        }
        fabricated$pendingHolders = null;
    }

    @Inject(method = "freeze", at = @At("HEAD"))
    private void fabricated$beforeFreeze(CallbackInfoReturnable<?> cir) {
        fabricated$keepPendingHolders();
    }

    @Inject(method = "freeze", at = @At("RETURN"))
    private void fabricated$afterFreeze(CallbackInfoReturnable<?> cir) {
        fabricated$restorePendingHolders();
    }
}

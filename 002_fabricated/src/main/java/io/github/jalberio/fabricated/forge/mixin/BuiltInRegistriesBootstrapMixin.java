/*
 * Wraps the freeze that BuiltInRegistries.bootStrap runs: BuiltInRegistriesFreeze defers it while
 * the Fabric main entrypoints are pending, and otherwise the freeze runs as the game has it.
 */
package io.github.jalberio.fabricated.forge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.jalberio.fabricated.forge.BuiltInRegistriesFreeze;

import net.minecraft.core.registries.BuiltInRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BuiltInRegistries.class)
abstract class BuiltInRegistriesBootstrapMixin {

    @WrapOperation(method = "bootStrap", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/core/registries/BuiltInRegistries;freeze()V"))
    private static void fabricated$deferFreeze(Operation<Void> freeze) {
        if (!BuiltInRegistriesFreeze.deferBootstrapFreeze()) {
            freeze.call();
        }
    }
}

/*
 * Runs BuiltInRegistriesFreeze.beforeFreezeData at the start of every GameData.freezeData call,
 * before any of Forge's own freezing work.
 */
package io.github.jalberio.fabricated.forge.mixin;

import io.github.jalberio.fabricated.forge.BuiltInRegistriesFreeze;

import net.minecraftforge.registries.GameData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameData.class)
abstract class GameDataFreezeMixin {

    /**
     * The injection is not cancellable, so freezeData always carries on after the hook.
     */
    @Inject(method = "freezeData", at = @At("HEAD"))
    private static void fabricated$freezeBuiltInRegistries(CallbackInfo ci) {
        BuiltInRegistriesFreeze.beforeFreezeData();
    }
}

/*
 * Hooks both ends of ReloadableServerRegistries.reload so LootBridge sees a reload start and
 * finish. The HEAD hook passes the incoming resource manager to LootBridge.startReload and returns
 * it unchanged. The registries the tables load against go to LootBridge.loadingRegistries as
 * reload reads them. The RETURN hook reads that manager back and chains a step onto the returned
 * future that hands the completed result to LootBridge.allLoaded. The result then passes on
 * unchanged.
 */
package io.github.jalberio.fabricated.forge.loot.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.jalberio.fabricated.forge.loot.LootBridge;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ReloadableServerRegistries.class)
abstract class ReloadableServerRegistriesMixin {

    @ModifyVariable(method = "reload", at = @At("HEAD"), argsOnly = true)
    private static ResourceManager fabricated$startReload(ResourceManager manager) {
        LootBridge.startReload(manager);
        return manager;
    }

    @ModifyExpressionValue(method = "reload", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/core/LayeredRegistryAccess;getAccessForLoading(Ljava/lang/Object;)" +
                    "Lnet/minecraft/core/RegistryAccess$Frozen;"))
    private static RegistryAccess.Frozen fabricated$loadingRegistries(RegistryAccess.Frozen registries) {
        LootBridge.loadingRegistries(registries);
        return registries;
    }

    @ModifyReturnValue(method = "reload", at = @At("RETURN"))
    private static <T> CompletableFuture<T> fabricated$afterReload(CompletableFuture<T> future) {
        // The manager is read once, when reload returns, and captured by the callback, so
        // allLoaded gets that value whenever the future completes.
        ResourceManager manager = LootBridge.reloadingManager();
        return future.thenApply(result -> {
            LootBridge.allLoaded(manager, result);
            return result;
        });
    }
}

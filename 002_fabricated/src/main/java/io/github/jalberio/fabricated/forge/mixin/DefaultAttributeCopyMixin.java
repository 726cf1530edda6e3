/*
 * Takes over Fabric's createFromExistingSupplier, when that class is loaded, so it builds the copy
 * through AttributeSupplier.Builder's constructor that takes an existing supplier.
 */
package io.github.jalberio.fabricated.forge.mixin;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.fabricmc.fabric.impl.object.builder.FabricDefaultAttributeRegistryImpl",
        remap = false)
abstract class DefaultAttributeCopyMixin {

    /**
     * Setting a return value at HEAD cancels the call, so the original body never runs and each
     * call yields a fresh builder seeded from the given supplier.
     */
    @Inject(method = "createFromExistingSupplier", at = @At("HEAD"), cancellable = true)
    private static void fabricated$copyWithForge(AttributeSupplier supplier,
            CallbackInfoReturnable<AttributeSupplier.Builder> cir) {
        cir.setReturnValue(new AttributeSupplier.Builder(supplier));
    }
}

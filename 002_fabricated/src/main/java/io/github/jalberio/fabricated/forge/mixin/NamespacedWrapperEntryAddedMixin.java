/*
 * Wraps NamespacedWrapper.register so RegistryEntryAddedBridge is told of each key that was absent
 * before the call. The report carries the numeric id and key that the delegate ForgeRegistry gives
 * the value. The holder from the real register is returned unchanged.
 */
package io.github.jalberio.fabricated.forge.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import io.github.jalberio.fabricated.forge.RegistryEntryAddedBridge;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.registries.ForgeRegistry;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "net.minecraftforge.registries.NamespacedWrapper")
abstract class NamespacedWrapperEntryAddedMixin<T> {

    @Shadow @Final private ForgeRegistry<T> delegate;

    @WrapMethod(
            method = "register(Lnet/minecraft/resources/ResourceKey;Ljava/lang/Object;" +
                    "Lnet/minecraft/core/RegistrationInfo;)Lnet/minecraft/core/Holder$Reference;")
    private Holder.Reference<T> fabricated$entryAdded(ResourceKey<T> key, T value,
                                                      RegistrationInfo info,
                                                      Operation<Holder.Reference<T>> register) {
        // The mixin is applied onto NamespacedWrapper, so this is the wrapper itself, viewed here
        // as a vanilla Registry.
        @SuppressWarnings("unchecked")
        Registry<T> self = (Registry<T>) this;

        // Read before register runs, since afterwards the key is present; replacing an existing
        // key reports nothing.
        boolean added = !self.containsKey(key);
        Holder.Reference<T> holder = register.call(key, value, info);

        if (added) {
            // The key passed on comes from the delegate's lookup by value, not from the
            // ResourceKey argument.
            RegistryEntryAddedBridge.added(self, delegate.getID(value), delegate.getKey(value), value);
        }

        return holder;
    }
}

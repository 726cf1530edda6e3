/*
 * Wraps both ForgeRegistry.register overloads so RegistryEntryAddedBridge is told only of keys
 * that were absent before the call. Each wrapper checks containsKey, delegates, and then for a new
 * key calls fire. fire finds the vanilla registry with the same identifier in
 * BuiltInRegistries.REGISTRY and reports the entry with Forge's numeric id.
 */
package io.github.jalberio.fabricated.forge.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import io.github.jalberio.fabricated.forge.RegistryEntryAddedBridge;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraftforge.registries.ForgeRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ForgeRegistry.class)
abstract class ForgeRegistryEntryAddedMixin<V> {

    @WrapMethod(method = "register(Lnet/minecraft/resources/Identifier;Ljava/lang/Object;)V")
    private void fabricated$entryAdded(Identifier key, V value, Operation<Void> register) {
        // Must be read before register runs, since afterwards the key is present; re-registering
        // an existing key, even with a different value, reports nothing.
        boolean added = !fabricated$self().containsKey(key);
        register.call(key, value);
        if (added) {
            fabricated$fire(key, value);
        }
    }

    @WrapMethod(method = "register(ILnet/minecraft/resources/Identifier;Ljava/lang/Object;)V")
    private void fabricated$entryAddedWithId(int id, Identifier key, V value,
            Operation<Void> register) {
        boolean added = !fabricated$self().containsKey(key);
        register.call(id, key, value);
        if (added) {
            fabricated$fire(key, value);
        }
    }

    @Unique
    @SuppressWarnings("unchecked")
    private ForgeRegistry<V> fabricated$self() {
        return (ForgeRegistry<V>) (Object) this;
    }

    @Unique
    private void fabricated$fire(Identifier key, V value) {
        ForgeRegistry<V> self = fabricated$self();
        // A registry with no matching entry in BuiltInRegistries.REGISTRY gives null and is
        // skipped below.
        Registry<V> vanilla = (Registry<V>) BuiltInRegistries.REGISTRY
                .getValue(self.getRegistryKey().identifier());
        // Reference comparison: the entry is reported only when the vanilla registry resolves the
        // key to this same instance, so a missing or different object there means no report.
        if (vanilla == null || vanilla.getValue(key) != value) {
            return;
        }
        RegistryEntryAddedBridge.added(vanilla, self.getID(value), key, value);
    }
}

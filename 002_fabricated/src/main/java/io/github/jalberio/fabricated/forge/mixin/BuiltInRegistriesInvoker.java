/*
 * Exposes BuiltInRegistries.freeze as a static call; the AssertionError body never runs, because
 * Mixin replaces it with the real invocation.
 */
package io.github.jalberio.fabricated.forge.mixin;

import net.minecraft.core.registries.BuiltInRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(BuiltInRegistries.class)
public interface BuiltInRegistriesInvoker {

    @Invoker("freeze")
    static void fabricated$freeze() {
        throw new AssertionError();
    }
}

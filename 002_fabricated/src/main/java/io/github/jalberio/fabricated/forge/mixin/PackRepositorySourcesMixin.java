/*
 * Before each addPackFinder call on a PackRepository, swaps its sources set for a LinkedHashSet
 * copy whenever it is some other set type, so the call that follows always runs against a
 * LinkedHashSet.
 */
package io.github.jalberio.fabricated.forge.mixin;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.RepositorySource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PackRepository.class)
abstract class PackRepositorySourcesMixin {

    @Shadow @Final @Mutable private Set<RepositorySource> sources;

    @Inject(method = "addPackFinder", at = @At("HEAD"), remap = false)
    private void fabricated$keepSourcesMutable(RepositorySource finder, CallbackInfo ci) {
        // After the first swap the field is already a LinkedHashSet, so later calls copy nothing;
        // the copy takes the old set's iteration order.
        if (!(this.sources instanceof LinkedHashSet)) {
            this.sources = new LinkedHashSet<>(this.sources);
        }
    }
}

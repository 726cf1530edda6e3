/*
 * Accessor mixin that reads Particle's level field, the client level, through fabricated$level.
 */
package io.github.jalberio.fabricated.forge.rendering.mixin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link Particle}'s level. */
@Mixin(Particle.class)
public interface ParticleLevelAccessor {
    @Accessor("level")
    ClientLevel fabricated$level();
}

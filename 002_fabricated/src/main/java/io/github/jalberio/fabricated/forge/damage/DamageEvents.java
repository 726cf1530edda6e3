/*
 * Forwards a living entity's finished damage to Fabric's AFTER_DAMAGE event on Forge, but only
 * when the fabric-entity-events-v1 module is loaded. LivingEntityDamageMixin calls afterDamage at
 * the end of hurtServer with the amounts it recorded.
 */
package io.github.jalberio.fabricated.forge.damage;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Bridge for Fabric Entity Events' {@code AFTER_DAMAGE} on Forge.
 */
public final class DamageEvents {

    /**
     * Read once at class initialization, so for the whole run it decides whether Upstream is ever
     * touched.
     */
    private static final boolean ENABLED = FabricLoader.getInstance().isModLoaded("fabric-entity-events-v1");

    private DamageEvents() {
    }

    /**
     * Fires upstream's {@code AFTER_DAMAGE} when the module is loaded and the entity is still alive.
     */
    public static void afterDamage(LivingEntity entity, DamageSource source, float baseDamageTaken, float damageTaken,
                                   boolean blocked) {
        // Entities the hit has killed are skipped, so listeners only hear about entities that
        // survived it.
        if (ENABLED && !entity.isDeadOrDying()) {
            Upstream.afterDamage(entity, source, baseDamageTaken, damageTaken, blocked);
        }
    }

    /**
     * Holds the {@code fabric-entity-events-v1} references, so they are only loaded once the
     * {@link #ENABLED} check has passed.
     */
    private static final class Upstream {

        static void afterDamage(LivingEntity entity, DamageSource source, float baseDamageTaken, float damageTaken,
                                boolean blocked) {
            ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(entity, source, baseDamageTaken, damageTaken, blocked);
        }
    }
}

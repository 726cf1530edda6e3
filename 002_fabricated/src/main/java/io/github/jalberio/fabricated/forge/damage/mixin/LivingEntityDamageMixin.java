/*
 * Records the damage handed to applyItemBlocking during LivingEntity.hurtServer, and whether any
 * of it was blocked, then hands both to DamageEvents at the method's tail. The two unique fields
 * are per-entity scratch state: the wrapped call writes them and the tail injection reads them.
 * The method wrapper snapshots and restores them around each hurtServer call.
 */
package io.github.jalberio.fabricated.forge.damage.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.jalberio.fabricated.forge.damage.DamageEvents;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Captures the damage handed to {@code applyItemBlocking} and whether any of it was blocked, and
 * fires {@code AFTER_DAMAGE} at the end of {@code hurtServer}.
 *
 * <p>{@code hurtServer} may be called again while it runs, so each call saves the outer call's
 * values and puts them back when it returns.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityDamageMixin {

    /**
     * Holds the amount seen by the most recent applyItemBlocking call on this entity, which is the
     * pre-blocking damage reported as the base amount.
     */
    @Unique
    private float fabricated$damageDealt;
    @Unique
    private boolean fabricated$blocked;

    @WrapMethod(method = "hurtServer")
    private boolean fabricated$keepOuterDamage(ServerLevel level, DamageSource source, float damage,
                                               Operation<Boolean> hurtServer) {
        // The snapshot is taken before the inner call, so a nested hurtServer on the same entity
        // cannot change what the outer call's tail reports.
        float damageDealt = fabricated$damageDealt;
        boolean blocked = fabricated$blocked;
        try {
            return hurtServer.call(level, source, damage);
        } finally {
            // The restore is done in finally, so it also runs when hurtServer throws.
            fabricated$damageDealt = damageDealt;
            fabricated$blocked = blocked;
        }
    }

    @WrapOperation(method = "hurtServer",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;applyItemBlocking(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)F"))
    private float fabricated$noteDamageDealt(LivingEntity entity, ServerLevel level, DamageSource source, float damage,
                                             Operation<Float> applyItemBlocking) {
        float damageBlocked = applyItemBlocking.call(entity, level, source, damage);
        // Records the damage before blocking. For example, 10 damage with 4 blocked stores 10 as
        // the base damage and sets blocked to true.
        fabricated$damageDealt = damage;
        fabricated$blocked = damageBlocked > 0.0F;
        return damageBlocked;
    }

    @Inject(method = "hurtServer", at = @At("TAIL"))
    private void fabricated$afterDamage(ServerLevel level, DamageSource source, float damage, CallbackInfoReturnable<Boolean> cir) {
        // The damage argument is loaded from the parameter's local slot at the tail, so it carries
        // whatever value hurtServer left there. The fields supply the pre-blocking amount.
        DamageEvents.afterDamage((LivingEntity) (Object) this, source, fabricated$damageDealt, damage, fabricated$blocked);
    }
}

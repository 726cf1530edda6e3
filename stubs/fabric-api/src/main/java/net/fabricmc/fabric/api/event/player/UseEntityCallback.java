/*
 * Stand-in for the Fabric API's UseEntityCallback: a player uses (right-clicks) an entity, at the
 * point the hit result gives. The first listener answering other than PASS decides, and the rest
 * are not asked; PASS from all lets the use go on as usual.
 */
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

@FunctionalInterface
public interface UseEntityCallback {

    Event<UseEntityCallback> EVENT = EventFactory.createArrayBacked(UseEntityCallback.class,
            listeners -> (player, level, hand, entity, hitResult) -> {
                for (UseEntityCallback listener : listeners) {
                    InteractionResult result = listener.interact(player, level, hand, entity, hitResult);
                    if (result != InteractionResult.PASS) {
                        return result;
                    }
                }
                return InteractionResult.PASS;
            });

    /** {@code hitResult} is where the entity was hit, or null when the use has no point. */
    InteractionResult interact(Player player, Level level, InteractionHand hand, Entity entity, EntityHitResult hitResult);
}

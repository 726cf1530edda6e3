/*
 * Stand-in for the Fabric API's ItemEvents: events of items being used. USE_ON is an item used on a
 * block: the first listener answering a result decides, and the rest are not asked; null from all
 * (or no listener) leaves the item's own use to run.
 */
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

public final class ItemEvents {

    /** Superseded by the item API's own hooks; kept for mods that still listen. */
    @Deprecated
    public static final Event<UseOn> USE_ON = EventFactory.createArrayBacked(UseOn.class, listeners -> context -> {
        for (UseOn listener : listeners) {
            InteractionResult result = listener.useOn(context);
            if (result != null) {
                return result;
            }
        }
        return null;
    });

    private ItemEvents() {
    }

    @FunctionalInterface
    public interface UseOn {

        /** The result of the use, or null to leave it to the next listener and then the item. */
        InteractionResult useOn(UseOnContext context);
    }
}

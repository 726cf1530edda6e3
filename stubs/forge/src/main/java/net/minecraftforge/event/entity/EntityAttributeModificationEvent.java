/*
 * Stand-in for Forge's EntityAttributeModificationEvent: posted once the default attributes of
 * the entity types are built, so mods can change them before the game uses them.
 */
package net.minecraftforge.event.entity;

import net.minecraftforge.eventbus.api.bus.EventBus;

public final class EntityAttributeModificationEvent {

    public static final EventBus<EntityAttributeModificationEvent> BUS =
            EventBus.create(EntityAttributeModificationEvent.class);
}

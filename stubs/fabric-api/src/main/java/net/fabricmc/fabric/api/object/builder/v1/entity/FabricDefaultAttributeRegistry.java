/*
 * Stand-in for the Fabric API's FabricDefaultAttributeRegistry: where a mod gives a living entity
 * type of its own its default attributes. They reach the game's table when the implementation's
 * invokeModify runs.
 */
package net.fabricmc.fabric.api.object.builder.v1.entity;

import net.fabricmc.fabric.impl.object.builder.FabricDefaultAttributeRegistryImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

public final class FabricDefaultAttributeRegistry {

    private FabricDefaultAttributeRegistry() {
    }

    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier attributes) {
        FabricDefaultAttributeRegistryImpl.register(type, attributes);
    }
}

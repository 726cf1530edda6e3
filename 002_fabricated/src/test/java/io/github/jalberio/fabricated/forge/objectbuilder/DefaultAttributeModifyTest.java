/*
 * DefaultAttributeModify as FabricatedMod wires it: once register() has attached its listener,
 * Forge's EntityAttributeModificationEvent puts the default attributes a Fabric mod registered
 * into the game's table.
 */
package io.github.jalberio.fabricated.forge.objectbuilder;

import static org.junit.jupiter.api.Assertions.*;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;

import org.junit.jupiter.api.Test;

class DefaultAttributeModifyTest {

    @Test
    void fabricDefaultAttributesReachTheGameOnForgesEvent() {
        DefaultAttributeModify.register();
        EntityType<LivingEntity> type = new EntityType<>();
        AttributeSupplier attributes = new AttributeSupplier();
        FabricDefaultAttributeRegistry.register(type, attributes);
        assertFalse(DefaultAttributes.hasSupplier(type));

        EntityAttributeModificationEvent.BUS.post(new EntityAttributeModificationEvent());
        assertSame(attributes, DefaultAttributes.getSupplier(type));
    }
}

/*
 * Stand-in for the Fabric API's FabricDefaultAttributeRegistryImpl: keeps the default attributes
 * mods registered, by entity type (a later registration for a type replaces the earlier one), and
 * invokeModify writes them all into Minecraft's DefaultAttributes table. That table is private;
 * the stand-in, which applies no mixins, reaches it by reflection.
 */
package net.fabricmc.fabric.impl.object.builder;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

public final class FabricDefaultAttributeRegistryImpl {

    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> REGISTERED = new LinkedHashMap<>();

    private FabricDefaultAttributeRegistryImpl() {
    }

    public static synchronized void register(EntityType<? extends LivingEntity> type, AttributeSupplier attributes) {
        REGISTERED.put(type, attributes);
    }

    /** Puts every registered type's attributes into the game's defaults. */
    public static synchronized void invokeModify() {
        table().putAll(REGISTERED);
    }

    @SuppressWarnings("unchecked")
    private static Map<EntityType<? extends LivingEntity>, AttributeSupplier> table() {
        try {
            Field suppliers = DefaultAttributes.class.getDeclaredField("SUPPLIERS");
            suppliers.setAccessible(true);
            return (Map<EntityType<? extends LivingEntity>, AttributeSupplier>) suppliers.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Minecraft's default attributes can't be reached", e);
        }
    }
}

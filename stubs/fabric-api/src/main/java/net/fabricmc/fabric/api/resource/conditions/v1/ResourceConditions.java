/*
 * Stand-in for the Fabric API's ResourceConditions: the registry of condition types, with the
 * built-in logical ones: fabric:true, fabric:not (field "value"), fabric:and and fabric:or (field
 * "values", a list).
 */
package net.fabricmc.fabric.api.resource.conditions.v1;

import net.fabricmc.fabric.impl.resource.conditions.ResourceConditionsImpl;
import net.minecraft.resources.Identifier;

public final class ResourceConditions {

    private ResourceConditions() {
    }

    /** Registers a type under its id; an id can be registered once. */
    public static void register(ResourceConditionType<?> type) {
        ResourceConditionsImpl.register(type);
    }

    /** The type of the id, or null. */
    public static ResourceConditionType<?> getConditionType(Identifier id) {
        return ResourceConditionsImpl.type(id);
    }
}

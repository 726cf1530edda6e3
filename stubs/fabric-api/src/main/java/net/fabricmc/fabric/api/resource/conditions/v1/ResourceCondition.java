/*
 * Stand-in for the Fabric API's ResourceCondition: a condition a data file (or a pack's overlay)
 * is loaded under. In JSON it is an object whose "condition" field names its type, with the type's
 * own fields beside it. test answers whether it holds, with the registries' info when there is any
 * (null when the condition is tested without them).
 */
package net.fabricmc.fabric.api.resource.conditions.v1;

import com.mojang.serialization.Codec;

import net.fabricmc.fabric.impl.resource.conditions.ResourceConditionsImpl;
import net.minecraft.resources.RegistryOps;

public interface ResourceCondition {

    /** Reads and writes any registered condition type, by the "condition" field. */
    Codec<ResourceCondition> CODEC = ResourceConditionsImpl.CONDITION_CODEC;

    ResourceConditionType<?> getType();

    boolean test(RegistryOps.RegistryInfoLookup registryInfo);
}

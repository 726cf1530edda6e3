/*
 * Stand-in for the Fabric API's ResourceConditionType: a kind of resource condition, its id (what
 * the "condition" field names) and how its own fields read and write.
 */
package net.fabricmc.fabric.api.resource.conditions.v1;

import com.mojang.serialization.MapCodec;

import net.minecraft.resources.Identifier;

public interface ResourceConditionType<T extends ResourceCondition> {

    static <T extends ResourceCondition> ResourceConditionType<T> create(Identifier id, MapCodec<T> codec) {
        return new ResourceConditionType<>() {
            @Override
            public Identifier id() {
                return id;
            }

            @Override
            public MapCodec<T> codec() {
                return codec;
            }

            @Override
            public String toString() {
                return "ResourceConditionType[" + id + "]";
            }
        };
    }

    Identifier id();

    MapCodec<T> codec();
}

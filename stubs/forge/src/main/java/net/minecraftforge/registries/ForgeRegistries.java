/*
 * Stand-in for Forge's ForgeRegistries: here only the keys of the registries the mod names, the
 * game's attribute registry and Forge's fluid type registry.
 */
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.fluids.FluidType;

public final class ForgeRegistries {

    private ForgeRegistries() {
    }

    public static final class Keys {

        public static final ResourceKey<Registry<Attribute>> ATTRIBUTES =
                ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("attribute"));
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES =
                ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("forge", "fluid_type"));

        private Keys() {
        }
    }
}

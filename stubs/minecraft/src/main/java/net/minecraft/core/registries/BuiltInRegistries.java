/*
 * Stand-in for Minecraft's BuiltInRegistries: the root registry of registries and the block, fluid
 * and item registries in it, filled with the stand-in's vanilla entries. As on Forge, each registry
 * in the root is a NamespacedWrapper over the ForgeRegistry RegistryManager has for its key. They
 * start open; bootStrap, at the game's start, freezes them through the private freeze, which a
 * mixin also invokes: it freezes the root and every registry in it.
 */
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.registries.NamespacedWrapper;
import net.minecraftforge.registries.RegistryManager;

public final class BuiltInRegistries {
    private static final ResourceKey<Registry<Registry<?>>> ROOT =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root"));
    private static final MappedRegistry<Registry<?>> WRITABLE_REGISTRY = new MappedRegistry<>(ROOT);

    public static final Registry<Registry<?>> REGISTRY = WRITABLE_REGISTRY;
    public static final Registry<Block> BLOCK;
    public static final Registry<Fluid> FLUID;
    public static final Registry<Item> ITEM;

    static {
        MappedRegistry<Block> blocks = registerSimple(Registries.BLOCK);
        add(blocks, "air", Blocks.AIR);
        BLOCK = blocks;

        MappedRegistry<Fluid> fluids = registerSimple(Registries.FLUID);
        add(fluids, "empty", Fluids.EMPTY);
        add(fluids, "flowing_water", Fluids.FLOWING_WATER);
        add(fluids, "water", Fluids.WATER);
        add(fluids, "flowing_lava", Fluids.FLOWING_LAVA);
        add(fluids, "lava", Fluids.LAVA);
        FLUID = fluids;

        MappedRegistry<Item> items = registerSimple(Registries.ITEM);
        add(items, "air", Items.AIR);
        ITEM = items;
    }

    private BuiltInRegistries() {
    }

    private static <T> MappedRegistry<T> registerSimple(ResourceKey<Registry<T>> key) {
        MappedRegistry<T> registry = new NamespacedWrapper<>(RegistryManager.ACTIVE.createRegistry(key, true));
        WRITABLE_REGISTRY.register(ResourceKey.create(ROOT, key.identifier()), registry, RegistrationInfo.BUILT_IN);
        return registry;
    }

    private static <T> void add(MappedRegistry<T> registry, String name, T value) {
        registry.register(ResourceKey.create(registry.key(), Identifier.withDefaultNamespace(name)), value,
                RegistrationInfo.BUILT_IN);
    }

    public static void bootStrap() {
        freeze();
    }

    private static void freeze() {
        WRITABLE_REGISTRY.freeze();
        for (Registry<?> registry : REGISTRY) {
            ((MappedRegistry<?>) registry).freeze();
        }
    }
}

/*
 * Stand-in for the Fabric API's FluidStorage: the lookups of fluid storages, the one a block
 * offers on a side (null for no side) and the one an item (a bucket, a tank item) offers in a
 * container. Amounts are in droplets, 81 to the millibucket.
 */
package net.fabricmc.fabric.api.transfer.v1.fluid;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.lookup.v1.item.ItemApiLookup;
import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

public final class FluidStorage {

    public static final BlockApiLookup<Storage<FluidVariant>, Direction> SIDED = BlockApiLookup.get(
            Identifier.fromNamespaceAndPath("fabric", "sided_fluid_storage"), Storage.asClass(), Direction.class);

    public static final ItemApiLookup<Storage<FluidVariant>, ContainerItemContext> ITEM = ItemApiLookup.get(
            Identifier.fromNamespaceAndPath("fabric", "item_fluid_storage"), Storage.asClass(), ContainerItemContext.class);

    private FluidStorage() {
    }
}

/*
 * Stand-in for the Fabric API's ItemApiLookup: finds an API (A, such as a storage) offered by an
 * item stack, given a context (C, such as the container the stack sits in). Providers are
 * registered for items; fallback providers are asked, in order, for any stack whose item's own
 * provider found nothing. The first answer that is not null is the lookup's answer. Lookups are
 * shared by id.
 */
package net.fabricmc.fabric.api.lookup.v1.item;

import net.fabricmc.fabric.impl.lookup.item.ItemApiLookupImpl;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface ItemApiLookup<A, C> {

    /** The lookup of the id, made on first ask; asking again with other classes fails. */
    static <A, C> ItemApiLookup<A, C> get(Identifier lookupId, Class<A> apiClass, Class<C> contextClass) {
        return ItemApiLookupImpl.get(lookupId, apiClass, contextClass);
    }

    /** The API of the stack, or null. */
    A find(ItemStack itemStack, C context);

    /** Asks the provider for stacks of the items; an item can have one provider. */
    void registerForItems(ItemApiProvider<A, C> provider, Item... items);

    /** Asks the provider for any stack, after the item's own provider. */
    void registerFallback(ItemApiProvider<A, C> fallbackProvider);

    @FunctionalInterface
    interface ItemApiProvider<A, C> {

        /** The API of the stack, or null. */
        A find(ItemStack itemStack, C context);
    }
}

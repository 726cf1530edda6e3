/*
 * Stand-in for the Fabric API's ItemApiLookupImpl: the item lookup, with its providers by item and
 * its fallback providers in order.
 */
package net.fabricmc.fabric.impl.lookup.item;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.lookup.v1.item.ItemApiLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemApiLookupImpl<A, C> implements ItemApiLookup<A, C> {

    private static final Map<Identifier, ItemApiLookupImpl<?, ?>> LOOKUPS = new ConcurrentHashMap<>();

    private final Identifier id;
    private final Class<A> apiClass;
    private final Class<C> contextClass;
    private final Map<Item, ItemApiProvider<A, C>> providers = new ConcurrentHashMap<>();
    private final List<ItemApiProvider<A, C>> fallbackProviders = new CopyOnWriteArrayList<>();

    private ItemApiLookupImpl(Identifier id, Class<A> apiClass, Class<C> contextClass) {
        this.id = id;
        this.apiClass = apiClass;
        this.contextClass = contextClass;
    }

    @SuppressWarnings("unchecked")
    public static <A, C> ItemApiLookup<A, C> get(Identifier lookupId, Class<A> apiClass, Class<C> contextClass) {
        ItemApiLookupImpl<?, ?> lookup = LOOKUPS.computeIfAbsent(lookupId, id -> new ItemApiLookupImpl<>(id, apiClass, contextClass));
        if (lookup.apiClass != apiClass || lookup.contextClass != contextClass) {
            throw new IllegalArgumentException("Item lookup " + lookupId + " is of " + lookup.apiClass.getName() + " with "
                    + lookup.contextClass.getName() + ", not " + apiClass.getName() + " with " + contextClass.getName());
        }
        return (ItemApiLookup<A, C>) lookup;
    }

    @Override
    public A find(ItemStack itemStack, C context) {
        ItemApiProvider<A, C> provider = providers.get(itemStack.getItem());
        if (provider != null) {
            A found = provider.find(itemStack, context);
            if (found != null) {
                return found;
            }
        }
        for (ItemApiProvider<A, C> fallback : fallbackProviders) {
            A found = fallback.find(itemStack, context);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void registerForItems(ItemApiProvider<A, C> provider, Item... items) {
        // An empty item list registers nothing in this stub, while Fabric API throws
        // IllegalArgumentException for it.
        for (Item item : items) {
            // A second provider for an item throws here, while Fabric API logs a warning and keeps
            // the first one.
            if (providers.putIfAbsent(item, provider) != null) {
                throw new IllegalArgumentException("Item " + item + " already has a provider in lookup " + id);
            }
        }
    }

    @Override
    public void registerFallback(ItemApiProvider<A, C> fallbackProvider) {
        fallbackProviders.add(fallbackProvider);
    }
}

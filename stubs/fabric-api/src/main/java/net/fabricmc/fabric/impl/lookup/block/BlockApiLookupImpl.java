/*
 * Stand-in for the Fabric API's BlockApiLookupImpl: the block lookup, with its providers by block
 * and its fallback providers in a list that can be changed in place (added to at the front, for
 * one that must be asked first).
 */
package net.fabricmc.fabric.impl.lookup.block;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockApiLookupImpl<A, C> implements BlockApiLookup<A, C> {

    private static final Map<Identifier, BlockApiLookupImpl<?, ?>> LOOKUPS = new ConcurrentHashMap<>();

    private final Identifier id;
    private final Class<A> apiClass;
    private final Class<C> contextClass;
    private final Map<Block, BlockApiProvider<A, C>> providers = new ConcurrentHashMap<>();
    private final List<BlockApiProvider<A, C>> fallbackProviders = new CopyOnWriteArrayList<>();

    private BlockApiLookupImpl(Identifier id, Class<A> apiClass, Class<C> contextClass) {
        this.id = id;
        this.apiClass = apiClass;
        this.contextClass = contextClass;
    }

    @SuppressWarnings("unchecked")
    public static <A, C> BlockApiLookup<A, C> get(Identifier lookupId, Class<A> apiClass, Class<C> contextClass) {
        BlockApiLookupImpl<?, ?> lookup = LOOKUPS.computeIfAbsent(lookupId, id -> new BlockApiLookupImpl<>(id, apiClass, contextClass));
        if (lookup.apiClass != apiClass || lookup.contextClass != contextClass) {
            throw new IllegalArgumentException("Block lookup " + lookupId + " is of " + lookup.apiClass.getName() + " with "
                    + lookup.contextClass.getName() + ", not " + apiClass.getName() + " with " + contextClass.getName());
        }
        return (BlockApiLookup<A, C>) lookup;
    }

    @Override
    public A find(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        if (state == null) {
            state = blockEntity != null ? blockEntity.getBlockState() : level.getBlockState(pos);
        }
        if (blockEntity == null && state.hasBlockEntity()) {
            blockEntity = level.getBlockEntity(pos);
        }
        BlockApiProvider<A, C> provider = providers.get(state.getBlock());
        if (provider != null) {
            A found = provider.find(level, pos, state, blockEntity, context);
            if (found != null) {
                return found;
            }
        }
        for (BlockApiProvider<A, C> fallback : fallbackProviders) {
            A found = fallback.find(level, pos, state, blockEntity, context);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void registerForBlocks(BlockApiProvider<A, C> provider, Block... blocks) {
        // An empty block list registers nothing here, whereas the Fabric API rejects it with an
        // exception.
        for (Block block : blocks) {
            // A block that already has a provider throws here, while the Fabric API only logs a
            // warning and keeps the first provider; blocks earlier in the same call stay
            // registered.
            if (providers.putIfAbsent(block, provider) != null) {
                throw new IllegalArgumentException("Block " + block + " already has a provider in lookup " + id);
            }
        }
    }

    @Override
    public void registerFallback(BlockApiProvider<A, C> fallbackProvider) {
        fallbackProviders.add(fallbackProvider);
    }

    /** The fallback providers, in the order they are asked; changes to the list take effect. */
    public List<BlockApiProvider<A, C>> getFallbackProviders() {
        return fallbackProviders;
    }
}

/*
 * Stand-in for the Fabric API's BlockApiLookup: finds an API (A, such as a storage) offered at a
 * block in a level, given a context (C, such as the side asked from). Providers are registered for
 * blocks; fallback providers are asked, in order, for any block whose own provider found nothing.
 * The first answer that is not null is the lookup's answer. Lookups are shared by id.
 */
package net.fabricmc.fabric.api.lookup.v1.block;

import net.fabricmc.fabric.impl.lookup.block.BlockApiLookupImpl;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockApiLookup<A, C> {

    /** The lookup of the id, made on first ask; asking again with other classes fails. */
    static <A, C> BlockApiLookup<A, C> get(Identifier lookupId, Class<A> apiClass, Class<C> contextClass) {
        return BlockApiLookupImpl.get(lookupId, apiClass, contextClass);
    }

    /**
     * The API at the position, or null. {@code state} and {@code blockEntity} may be null; they are
     * then read from the level.
     */
    A find(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context);

    /** Asks the provider for the blocks' positions; a block can have one provider. */
    void registerForBlocks(BlockApiProvider<A, C> provider, Block... blocks);

    /** Asks the provider for any block, after the block's own provider. */
    void registerFallback(BlockApiProvider<A, C> fallbackProvider);

    @FunctionalInterface
    interface BlockApiProvider<A, C> {

        /** The API at the position, or null; {@code blockEntity} is null when there is none. */
        A find(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context);
    }
}

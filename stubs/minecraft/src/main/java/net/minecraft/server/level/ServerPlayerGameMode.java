/*
 * Stand-in for Minecraft's ServerPlayerGameMode, in Forge's shape: how a player on the server
 * breaks blocks. destroyBlock breaks the block at a position through Forge's removeBlock, which
 * sets air there. Forge's patch posts its block-break event before any of this, and the game's
 * checks (game mode, tool, harvest) come in between; the stand-in has neither.
 */
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ServerPlayerGameMode {
    protected ServerLevel level;
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = (ServerLevel) player.level();
    }

    /** Breaks the block at the position; true once the break was handled. */
    public boolean destroyBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        removeBlock(pos, state, true);
        return true;
    }

    /** Removes the block, which drops its items when canHarvest; true when it was removed. */
    private boolean removeBlock(BlockPos pos, BlockState state, boolean canHarvest) {
        return level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }
}

/*
 * Stand-in for Minecraft's BlockEntity, in Forge's shape (a capability provider): the data a block
 * keeps at one position of a level.
 */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public class BlockEntity extends CapabilityProvider<BlockEntity> {
    private final BlockPos worldPosition;
    private final BlockState blockState;
    private Level level;
    private boolean remove;

    public BlockEntity(BlockPos pos, BlockState blockState) {
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    /** The level holding it, or null before it is placed. */
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    /** The packet that brings a client's copy up to date, or null when there is nothing to send. */
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }
}

/*
 * Stand-in for Minecraft's Level: a world kept as maps of block states and block entities by
 * position (air where nothing was set) and a list of the entities added to it. Blocks can be set
 * between heights -64 and 319 and within 30,000,000 blocks of the centre horizontally.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public abstract class Level implements LevelReader {
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;
    private static final int MAX_HORIZONTAL = 30_000_000;

    private final boolean isClientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() < MAX_Y
                && Math.abs(pos.getX()) < MAX_HORIZONTAL && Math.abs(pos.getZ()) < MAX_HORIZONTAL;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Sets the block; the update flags are not used. False when the position is out of bounds. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos)) {
            return false;
        }
        if (state.getBlock() == Blocks.AIR) {
            blocks.remove(pos.immutable());
        } else {
            blocks.put(pos.immutable(), state);
        }
        return true;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }
}

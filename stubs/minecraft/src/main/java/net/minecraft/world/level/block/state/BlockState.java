/*
 * Stand-in for Minecraft's BlockState, in Forge's shape (isBed and setBedOccupied added): a block
 * with a value for each of its properties. A block makes one state for every combination of values
 * up front, so setValue returns one of those and equal states are the same object. Tags are read
 * from the entry's holder in the block registry.
 */
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states;

    /**
     * One state of {@code owner}; {@code states} is the owner's table of all its states by their
     * values.
     */
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values,
            Map<Map<Property<?>, Comparable<?>>, BlockState> states) {
        this.owner = owner;
        this.values = values;
        this.states = states;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag);
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!hasProperty(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return states.get(changed);
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    /** The stand-in has no fluid blocks, so every block holds no fluid. */
    public FluidState getFluidState() {
        return Fluids.EMPTY.defaultFluidState();
    }

    /** The stand-in's blocks give no light. */
    public int getLightEmission() {
        return 0;
    }

    /** Forge's: whether an entity can sleep in this block. */
    public boolean isBed(BlockGetter level, BlockPos pos, LivingEntity sleeper) {
        return owner instanceof BedBlock;
    }

    /** Forge's: marks the bed at the position occupied or free. */
    public void setBedOccupied(Level level, BlockPos pos, LivingEntity sleeper, boolean occupied) {
        if (hasProperty(BedBlock.OCCUPIED)) {
            level.setBlock(pos, setValue(BedBlock.OCCUPIED, occupied), 3);
        }
    }

    @Override
    public String toString() {
        return owner + (values.isEmpty() ? "" : values.toString());
    }
}

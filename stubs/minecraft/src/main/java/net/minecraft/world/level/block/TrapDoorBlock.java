/*
 * Stand-in for Minecraft's TrapDoorBlock: a trapdoor, facing one of the four horizontal directions.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class TrapDoorBlock extends Block {
    public static final EnumProperty<Direction> FACING =
            EnumProperty.create("facing", Direction.class, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    public TrapDoorBlock() {
        super(FACING);
    }
}

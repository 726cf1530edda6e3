/*
 * Stand-in for Minecraft's BedBlock: a bed, free or occupied.
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class BedBlock extends Block {
    public static final BooleanProperty OCCUPIED = BooleanProperty.create("occupied");

    public BedBlock() {
        super(OCCUPIED);
    }
}

/*
 * Stand-in for the Fabric API's BlockFunctionalityTags: the block tags the block API gives a
 * meaning, here the blocks an open trapdoor above makes climbable.
 */
package net.fabricmc.fabric.api.block.v1;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class BlockFunctionalityTags {

    public static final TagKey<Block> CAN_CLIMB_TRAPDOOR_ABOVE =
            TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("fabric", "can_climb_trapdoor_above"));

    private BlockFunctionalityTags() {
    }
}

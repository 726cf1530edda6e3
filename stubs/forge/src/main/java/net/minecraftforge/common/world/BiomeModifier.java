/*
 * Stand-in for Forge's BiomeModifier: a change data packs make to a biome, applied to the biome's
 * info when the server loads its biomes.
 */
package net.minecraftforge.common.world;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

@FunctionalInterface
public interface BiomeModifier {

    /** The biome's info with this change made. */
    ModifiableBiomeInfo.BiomeInfo modify(Holder<Biome> biome, ModifiableBiomeInfo.BiomeInfo info);
}

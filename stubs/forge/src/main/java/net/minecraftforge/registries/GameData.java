/*
 * Stand-in for Forge's GameData: freezing and unfreezing the registries' data as a whole, the
 * game's registries and Forge's alike, and the block state to point of interest map Forge keeps
 * as POI types register.
 */
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.block.state.BlockState;

public final class GameData {

    private GameData() {
    }

    /** Opens every registry for writing again. */
    public static void unfreezeData() {
        ((MappedRegistry<?>) BuiltInRegistries.REGISTRY).unfreeze();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            ((MappedRegistry<?>) registry).unfreeze();
        }
        for (ForgeRegistry<?> registry : RegistryManager.ACTIVE.registries()) {
            registry.unfreeze();
        }
    }

    /** Closes every registry for writing. */
    public static void freezeData() {
        for (ForgeRegistry<?> registry : RegistryManager.ACTIVE.registries()) {
            registry.freeze();
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            ((MappedRegistry<?>) registry).freeze();
        }
        ((MappedRegistry<?>) BuiltInRegistries.REGISTRY).freeze();
    }

    public static final class PoiTypeCallbacks {

        private static final Map<BlockState, Holder<PoiType>> STATE_TO_POI = new HashMap<>();

        private PoiTypeCallbacks() {
        }

        /** The POI type of each block state that has one; the map itself, to be changed. */
        public static Map<BlockState, Holder<PoiType>> getStateToPoi() {
            return STATE_TO_POI;
        }
    }
}

/*
 * Stand-in for Forge's GameData: freezing and unfreezing the registries' data as a whole, the
 * game's registries and Forge's alike, the block state to point of interest map Forge keeps
 * as POI types register, and the RegisterEvent for each registry, which the host has it post on
 * the mod buses through the game layer.
 */
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;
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

    /**
     * Posts RegisterEvent for each registry, in the order of {@link #registries()}, on each of
     * {@code modBuses}, the registry open only while its event runs.
     */
    public static void postRegisterEvents(List<BusGroup> modBuses) {
        for (ForgeRegistry<?> registry : registries()) {
            RegisterEvent event = new RegisterEvent(registry.getRegistryKey(), registry);
            registry.unfreeze();
            for (BusGroup modBus : modBuses) {
                RegisterEvent.getBus(modBus).post(event);
            }
            registry.freeze();
        }
    }

    /**
     * The registries Forge manages, made frozen (or the ones already made), in the order Forge
     * posts their events: the game's, in the order the game made them, with the attributes' among
     * them (after the others when the game has none), then Forge's own fluid types.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<ForgeRegistry<?>> registries() {
        List<ResourceKey<? extends Registry<?>>> vanilla = new ArrayList<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            vanilla.add(registry.key());
        }
        if (!vanilla.contains(ForgeRegistries.Keys.ATTRIBUTES)) {
            vanilla.add(ForgeRegistries.Keys.ATTRIBUTES);
        }
        List<ForgeRegistry<?>> registries = new ArrayList<>();
        for (ResourceKey<? extends Registry<?>> key : vanilla) {
            registries.add(RegistryManager.ACTIVE.createRegistry((ResourceKey) key, true));
        }
        registries.add(RegistryManager.ACTIVE.createRegistry(ForgeRegistries.Keys.FLUID_TYPES, false));
        registries.forEach(ForgeRegistry::freeze);
        return registries;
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

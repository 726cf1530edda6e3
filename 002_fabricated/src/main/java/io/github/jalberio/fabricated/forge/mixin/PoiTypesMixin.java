/*
 * Before PoiTypes.registerBlockStates runs for a type, removes from Forge's state-to-POI callback
 * map each given block state that is already mapped to that same type. States mapped to a
 * different type stay in the map.
 */
package io.github.jalberio.fabricated.forge.mixin;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.GameData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PoiTypes.class)
abstract class PoiTypesMixin {

    @Inject(method = "registerBlockStates", at = @At("HEAD"))
    private static void fabricated$withoutCallbackEntries(Holder<PoiType> type, Set<BlockState> states, CallbackInfo ci) {
        Map<BlockState, Holder<PoiType>> byState = GameData.PoiTypeCallbacks.getStateToPoi();
        for (BlockState state : states) {
            Holder<PoiType> mapped = byState.get(state);
            // Matches on the PoiType object behind each holder, so two different holders of the
            // same type count as a match.
            if (mapped != null && mapped.value() == type.value()) {
                // Removes from the map while looping over the states set, never over the map
                // itself.
                byState.remove(state);
            }
        }
    }
}

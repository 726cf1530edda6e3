/*
 * Before ForgeRegistry builds a snapshot, each of its id, name, key and owner bimaps is scanned
 * for entries that iteration shows but containsValue cannot find. Those entries are put back under
 * the same key so the value is indexed again.
 */
package io.github.jalberio.fabricated.forge.mixin;

import com.google.common.collect.BiMap;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraftforge.registries.ForgeRegistry;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ForgeRegistry.class, remap = false)
abstract class ForgeRegistryRekeyMixin<V> {
    @Shadow @Final private BiMap<Integer, V> ids;
    @Shadow @Final private BiMap<?, V> names;
    @Shadow @Final private BiMap<?, V> keys;
    @Shadow @Final private BiMap<?, V> owners;

    @Inject(method = "makeSnapshot", at = @At("HEAD"))
    private void fabricated$rekeyChangedValues(CallbackInfoReturnable<?> cir) {
        fabricated$rekey(ids);
        fabricated$rekey(names);
        fabricated$rekey(keys);
        fabricated$rekey(owners);
    }

    @Unique
    private static <K, W> void fabricated$rekey(BiMap<K, W> map) {
        // An entry seen by iteration yet not found by containsValue means the value no longer
        // matches where it was indexed, for example because its hash changed. Copies are taken so
        // the list does not depend on the live entries.
        List<Map.Entry<K, W>> lost = map.entrySet().stream()
                .filter(e -> !map.containsValue(e.getValue()))
                .map(e -> Map.entry(e.getKey(), e.getValue()))
                .toList();
        // Skips a map with nothing lost. It also skips a map where two values are now equal, shown
        // by the value set being smaller than the map, since re-putting could then hit BiMap's
        // unique-value rule.
        if (lost.isEmpty() || new HashSet<>(map.values()).size() != map.size()) {
            return;
        }
        for (Map.Entry<K, W> entry : lost) {
            map.put(entry.getKey(), entry.getValue());
        }
    }
}

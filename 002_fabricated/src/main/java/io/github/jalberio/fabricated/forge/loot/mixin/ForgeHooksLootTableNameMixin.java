/*
 * Wraps the loot table id assignment inside ForgeHooks.onJsonDataParsed so a table that already
 * carries the incoming id is not assigned it again. Any other id still goes through the original
 * setter.
 */
package io.github.jalberio.fabricated.forge.loot.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ForgeHooks.class)
abstract class ForgeHooksLootTableNameMixin {

    @WrapOperation(method = "onJsonDataParsed",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/storage/loot/LootTable;setLootTableId(" +
                            "Lnet/minecraft/resources/Identifier;)V"))
    private static void fabricated$nameOnce(LootTable table, Identifier name,
                                            Operation<Void> setLootTableId) {
        // The comparison runs on the incoming name, so a table whose current id is null counts as
        // different and is assigned.
        if (!name.equals(table.getLootTableId())) {
            setLootTableId.call(table, name);
        }
    }
}

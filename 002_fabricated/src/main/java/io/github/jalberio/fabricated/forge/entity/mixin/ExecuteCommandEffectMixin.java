/*
 * Wraps ExecuteCommand.execute's call to ContextChain.runExecutable so that each executable runs
 * through EffectCommandContext. Effect events fired while the executable runs can therefore tell
 * which command caused them.
 */
package io.github.jalberio.fabricated.forge.entity.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.brigadier.ResultConsumer;
import com.mojang.brigadier.context.CommandContext;

import io.github.jalberio.fabricated.forge.entity.EffectCommandContext;

import net.minecraft.commands.execution.tasks.ExecuteCommand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Runs each executable of a command chain inside the command's effect event context.
 */
@Mixin(ExecuteCommand.class)
abstract class ExecuteCommandEffectMixin {

    /**
     * remap is off because the target is a Brigadier method, which has no Minecraft mapping.
     */
    @WrapOperation(method = "execute",
        at = @At(value = "INVOKE", remap = false, target = "Lcom/mojang/brigadier/context/ContextChain;runExecutable(Lcom/mojang/brigadier/context/CommandContext;Ljava/lang/Object;Lcom/mojang/brigadier/ResultConsumer;Z)I"))
    private int fabricated$runExecutable(CommandContext<?> executable, Object source, ResultConsumer<?> resultConsumer,
                                         boolean forked, Operation<Integer> runExecutable) {
        // The lambda makes the original call with unchanged arguments and returns its result; only
        // the surrounding effect context differs.
        return EffectCommandContext.run(executable, () -> runExecutable.call(executable, source, resultConsumer, forked));
    }
}

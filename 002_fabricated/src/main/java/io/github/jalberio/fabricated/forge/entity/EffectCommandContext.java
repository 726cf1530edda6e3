/*
 * Runs one command executable so that, when the entity events module is loaded, MobEffectUtil
 * holds an effect event context naming the command for the duration of the call.
 * ExecuteCommandEffectMixin routes every executable through run. Without the module, the supplier
 * simply runs and its result is returned.
 */
package io.github.jalberio.fabricated.forge.entity;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.List;
import java.util.function.IntSupplier;

import net.fabricmc.fabric.impl.entity.event.effect.EffectEventContextImpl;
import net.fabricmc.fabric.impl.entity.event.effect.MobEffectUtil;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Runs command executables inside an effect event context named after the command's root literal,
 * so effect events can tell which command caused them.
 */
public final class EffectCommandContext {

    /**
     * Checked once at class init. When false, Upstream and its Fabric implementation imports are
     * never loaded.
     */
    private static final boolean ENABLED = FabricLoader.getInstance().isModLoaded("fabric-entity-events-v1");

    private EffectCommandContext() {
    }

    /**
     * Runs {@code run}, inside the command's effect event context when the module is loaded.
     */
    public static int run(CommandContext<?> executable, IntSupplier run) {
        return ENABLED ? Upstream.run(executable, run) : run.getAsInt();
    }

    /**
     * Holds the {@code fabric-entity-events-v1} references, so they are only loaded once the
     * {@link #ENABLED} check has passed.
     */
    private static final class Upstream {

        /**
         * Pushes a context named after the first node when it is a literal, and pops it afterwards.
         */
        static int run(CommandContext<?> executable, IntSupplier run) {
            List<? extends ParsedCommandNode<?>> nodes = executable.getNodes();
            // A command with no parsed nodes, or whose first node is not a literal, runs with no
            // context pushed. For example, a chain starting with the literal "effect" pushes a
            // context named "effect".
            if (!nodes.isEmpty() && nodes.get(0).getNode() instanceof LiteralCommandNode<?> command) {
                MobEffectUtil.pushContext(new EffectEventContextImpl(true, command.getName()));
                try {
                    return run.getAsInt();
                } finally {
                    // Popping in finally keeps pushes and pops paired even when the command
                    // throws.
                    MobEffectUtil.popContext();
                }
            }
            return run.getAsInt();
        }
    }
}

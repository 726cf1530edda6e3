/*
 * Stand-in for Brigadier's Command: what a command node runs once its input has parsed; the int
 * it returns is the command's result, handed back by CommandDispatcher.execute.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}

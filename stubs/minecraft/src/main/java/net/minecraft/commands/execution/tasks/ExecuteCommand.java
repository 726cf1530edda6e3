/*
 * Stand-in for Minecraft's ExecuteCommand: the task that runs a parsed command chain. A mixin
 * targets it by a call inside it, named only by string, so the stand-in is empty.
 */
package net.minecraft.commands.execution.tasks;

public class ExecuteCommand<T> {
}

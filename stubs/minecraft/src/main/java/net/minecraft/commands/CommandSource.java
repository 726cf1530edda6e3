/*
 * Stand-in for Minecraft's CommandSource: whoever receives the messages a command sends back (the
 * server console, a player).
 */
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    void sendSystemMessage(Component message);
}

/*
 * Stand-in for Minecraft's CommandSourceStack: the source a command runs for: where its replies
 * go, and the player who sent it, null for the console.
 */
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource source;
    private final ServerPlayer player;

    public CommandSourceStack(CommandSource source, ServerPlayer player) {
        this.source = source;
        this.player = player;
    }

    /** The player who sent the command, or null when no player did. */
    public ServerPlayer getPlayer() {
        return player;
    }

    /** Sends a reply; the stand-in has no operators to tell, so the flag is not used. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        source.sendSystemMessage(message);
    }
}

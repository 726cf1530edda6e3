/*
 * Stand-in for the dedicated server's console, on the game's side: the host reaches it through
 * the game layer. registerCommands makes the server's command dispatcher and posts
 * RegisterCommandsEvent with it, as Forge does when the game makes its commands; run reads
 * commands from standard input, one a line (the leading / may be left out), and runs each through
 * the dispatcher for the console, whose replies print to standard output, as does why a command
 * does not parse. It stops at stop or at the end of input.
 */
package net.minecraftforge.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.event.RegisterCommandsEvent;

public final class ServerConsole {

    private ServerConsole() {
    }

    /** A new dispatcher, with the commands the mods registered on it. */
    public static CommandDispatcher<CommandSourceStack> registerCommands() {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(dispatcher));
        return dispatcher;
    }

    /** Reads and runs the commands typed at the console until stop or the end of input. */
    public static void run(CommandDispatcher<CommandSourceStack> dispatcher) {
        CommandSourceStack console = new CommandSourceStack(message -> System.out.println(message.getString()), null);
        System.out.println("Ready: type a command, such as /fabricated, or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String command = line.strip();
                command = command.startsWith("/") ? command.substring(1) : command;
                if (command.equals("stop")) {
                    break;
                }
                if (command.isEmpty()) {
                    continue;
                }
                try {
                    dispatcher.execute(command, console);
                } catch (CommandSyntaxException e) {
                    System.out.println(e.getMessage());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the console", e);
        }
        System.out.println("Stopping the server");
    }
}

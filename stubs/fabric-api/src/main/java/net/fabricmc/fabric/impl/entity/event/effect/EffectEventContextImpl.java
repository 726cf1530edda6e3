/*
 * Stand-in for the Fabric API's EffectEventContextImpl: why mob effects are being added or removed
 * right now: whether a command does it, and the name of that command.
 */
package net.fabricmc.fabric.impl.entity.event.effect;

public final class EffectEventContextImpl {

    private final boolean command;
    private final String commandName;

    public EffectEventContextImpl(boolean command, String commandName) {
        this.command = command;
        this.commandName = commandName;
    }

    public boolean isCommand() {
        return command;
    }

    public String commandName() {
        return commandName;
    }
}

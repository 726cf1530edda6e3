/*
 * Stand-in for Minecraft's KeyMapping: a named key binding that mods register for the controls
 * screen.
 */
package net.minecraft.client;

public class KeyMapping {
    private final String name;

    public KeyMapping(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

/*
 * Stand-in for Minecraft's SoundEvent: a sound, named by its id.
 */
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public class SoundEvent {
    private final Identifier location;

    public SoundEvent(Identifier location) {
        this.location = location;
    }

    public Identifier location() {
        return location;
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}

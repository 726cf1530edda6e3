/*
 * Stand-in for Minecraft's Particle: a particle, which knows the client level it is in.
 */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    protected final ClientLevel level;

    protected Particle(ClientLevel level) {
        this.level = level;
    }
}

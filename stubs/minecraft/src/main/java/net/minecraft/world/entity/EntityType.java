/*
 * Stand-in for Minecraft's EntityType: a kind of entity, the key the game keeps per-kind data
 * (such as default attributes) under. The stand-in's types carry nothing else.
 */
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
    public EntityType() {
    }
}

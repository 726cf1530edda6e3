/*
 * Stand-in for Minecraft's Attribute: an entity attribute, named as the element type of Forge's
 * attribute registry.
 */
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}

/*
 * Stand-in for Minecraft's AttributeSupplier: an entity type's default attributes. A mixin only
 * builds a Builder from an existing supplier (Forge's constructor), so that is all there is.
 */
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
    public static class Builder {
        public Builder(AttributeSupplier supplier) {
        }
    }
}

/*
 * Stand-in for Minecraft's Material: a texture in an atlas. Only its baked form, which a block
 * model gives as its particle, is handed around here.
 */
package net.minecraft.client.resources.model;

public final class Material {
    private Material() {
    }

    /** A material looked up in its atlas. */
    public static final class Baked {
    }
}

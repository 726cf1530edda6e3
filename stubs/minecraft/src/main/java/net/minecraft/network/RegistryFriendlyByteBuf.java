/*
 * Stand-in for Minecraft's RegistryFriendlyByteBuf: the buffer registry-aware codecs (such as
 * Ingredient's) read and write; the stand-in's codecs use the built-in registries, so it adds
 * nothing to FriendlyByteBuf.
 */
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}

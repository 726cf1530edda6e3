/*
 * Stand-in for Minecraft's Component: a piece of chat text, either literal text or a translation
 * key. The stand-in has no language files, so a translation reads as its key.
 */
package net.minecraft.network.chat;

public interface Component {
    /** The plain text. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key);
    }
}

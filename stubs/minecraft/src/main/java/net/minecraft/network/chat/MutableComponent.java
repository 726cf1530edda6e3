/*
 * Stand-in for Minecraft's MutableComponent: the component Component.literal and
 * Component.translatable make.
 */
package net.minecraft.network.chat;

import java.util.Objects;

public class MutableComponent implements Component {
    private final String text;
    private final String key;

    MutableComponent(String text, String key) {
        this.text = text;
        this.key = key;
    }

    @Override
    public String getString() {
        return text != null ? text : key;
    }

    /**
     * Unlike Minecraft, which also compares style and siblings, only text and key are compared.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent component
                && Objects.equals(text, component.text) && Objects.equals(key, component.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key);
    }

    @Override
    public String toString() {
        return text != null ? "literal{" + text + "}" : "translation{key='" + key + "'}";
    }
}

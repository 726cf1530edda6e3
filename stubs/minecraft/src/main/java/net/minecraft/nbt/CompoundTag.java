/*
 * Stand-in for Minecraft's CompoundTag: named NBT values; the code only asks whether one is empty.
 */
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, String> tags = new LinkedHashMap<>();

    public void putString(String key, String value) {
        tags.put(key, value);
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }
}

/*
 * Stand-in for Minecraft's TagEntry: one line of a tag file, an element id or, with a leading '#',
 * another tag. The codec reads and writes the string form.
 */
package net.minecraft.tags;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.resources.Identifier;

public class TagEntry {
    public static final Codec<TagEntry> CODEC = Codec.STRING.comapFlatMap(TagEntry::read, TagEntry::toString);

    private final Identifier id;
    private final boolean tag;

    private TagEntry(Identifier id, boolean tag) {
        this.id = id;
        this.tag = tag;
    }

    private static DataResult<TagEntry> read(String string) {
        boolean tag = string.startsWith("#");
        try {
            return DataResult.success(new TagEntry(Identifier.parse(tag ? string.substring(1) : string), tag));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Not a valid tag entry " + string + ": " + e.getMessage());
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TagEntry entry && tag == entry.tag && id.equals(entry.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode() * 2 + (tag ? 1 : 0);
    }

    @Override
    public String toString() {
        return (tag ? "#" : "") + id;
    }
}

/*
 * Stand-in for Minecraft's TagFile, in Forge's shape: a tag file's entries ("values"), whether it
 * replaces earlier files ("replace", false when absent) and the entries it removes (Forge's
 * "remove", none when absent). CODEC reads and writes the file.
 */
package net.minecraft.tags;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.List;

public record TagFile(List<TagEntry> entries, boolean replace, List<TagEntry> remove) {
    private static final MapCodec<List<TagEntry>> VALUES = TagEntry.CODEC.listOf().fieldOf("values");
    private static final MapCodec<Boolean> REPLACE = Codec.BOOL.lenientOptionalFieldOf("replace", false);
    private static final MapCodec<List<TagEntry>> REMOVE = TagEntry.CODEC.listOf().lenientOptionalFieldOf("remove", List.of());

    public static final Codec<TagFile> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<TagFile> parse(DynamicOps<T> ops, T input) {
            return VALUES.decode(ops, input).flatMap(entries -> REPLACE.decode(ops, input).flatMap(replace ->
                    REMOVE.decode(ops, input).map(remove -> new TagFile(entries, replace, remove))));
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, TagFile file) {
            return VALUES.encode(file.entries(), ops, new LinkedHashMap<>())
                    .flatMap(map -> REPLACE.encode(file.replace(), ops, map))
                    .flatMap(map -> REMOVE.encode(file.remove(), ops, map))
                    .map(ops::createMap);
        }
    };
}

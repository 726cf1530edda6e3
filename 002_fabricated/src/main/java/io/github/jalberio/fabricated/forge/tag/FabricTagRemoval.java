/*
 * Wraps a tag-file codec so a tag file may also carry a fabric:remove list, whose entries are
 * merged into the file's own remove list after the wrapped codec has decoded the file. When
 * encoding, the fabric:remove getter always yields an empty list, so the file's removals are
 * written only through the wrapped codec's fields.
 */
package io.github.jalberio.fabricated.forge.tag;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.tags.TagEntry;
import net.minecraft.tags.TagFile;

/**
 * Accepts Fabric's {@code fabric:remove} field in tag files. Its entries are appended to the
 * tag file's own remove list.
 */
public final class FabricTagRemoval {
	private FabricTagRemoval() {}

	public static Codec<TagFile> codec(Codec<TagFile> forge) {
		return RecordCodecBuilder.create(i -> i.group(
				MapCodec.assumeMapUnsafe(forge).forGetter(Function.identity()),
				TagEntry.CODEC.listOf().lenientOptionalFieldOf("fabric:remove", List.of()).forGetter(file -> List.of()))
			.apply(i, FabricTagRemoval::merge));
	}

	/**
	 * Returns the file itself when there is nothing to add. Otherwise the file's removals come
	 * first and the Fabric ones follow: remove [a] plus fabric:remove [b, c] gives [a, b, c].
	 */
	private static TagFile merge(TagFile file, List<TagEntry> fabricRemove) {
		if (fabricRemove.isEmpty()) {
			return file;
		}
		List<TagEntry> remove = new ArrayList<>(file.remove());
		remove.addAll(fabricRemove);
		// The entries and replace flag pass through untouched, and the merged list is copied so
		// the new file does not share the mutable working list.
		return new TagFile(file.entries(), file.replace(), List.copyOf(remove));
	}
}

/*
 * A tag file read through the game's tag-file codec, with the mod's mixins applied: Fabric's
 * fabric:remove entries join the file's own (Forge's) remove list.
 */
package io.github.jalberio.fabricated.forge.tag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import io.github.jalberio.fabricated.forge.MixinGame;

import java.util.List;
import java.util.concurrent.Callable;

import net.minecraft.tags.TagFile;

import org.junit.jupiter.api.Test;

class FabricTagRemovalHooksTest {

	@Test
	void tagFilesCarryFabricsRemovals() throws Exception {
		MixinGame.run(Read.class);
	}

	static final class Read implements Callable<Void> {
		@Override
		public Void call() {
			TagFile file = TagFile.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
					"{\"values\": [\"a:b\"], \"remove\": [\"a:c\"], \"fabric:remove\": [\"a:d\", \"#a:e\"]}"))
					.getOrThrow(IllegalStateException::new);
			assertEquals(List.of("a:b"), file.entries().stream().map(Object::toString).toList());
			assertEquals(List.of("a:c", "a:d", "#a:e"), file.remove().stream().map(Object::toString).toList());
			return null;
		}
	}
}

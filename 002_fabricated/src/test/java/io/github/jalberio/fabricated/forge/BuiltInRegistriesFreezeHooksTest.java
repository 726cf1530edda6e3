/*
 * The built-in registries' bootstrap freeze, in the game with the mod's mixins applied: while the
 * Fabric main entrypoints are pending, BuiltInRegistries.bootStrap freezes them with their tags
 * bound to empty (BuiltInRegistriesFreeze defers the real freeze), Forge's freeze of the registry
 * data runs the deferred freeze once they ran, and a bootstrap after them freezes as the game does.
 */
package io.github.jalberio.fabricated.forge;

import static org.junit.jupiter.api.Assertions.*;

import io.github.jalberio.fabricated.loader.PublishedLaunch;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.GameData;

import org.junit.jupiter.api.Test;

class BuiltInRegistriesFreezeHooksTest {

    @Test
    void theBootstrapFreezeWaitsForTheMainEntrypoints() throws Exception {
        MixinGame.run(Bootstrap.class);
    }

    static final class Bootstrap implements Callable<Void> {
        @Override
        @SuppressWarnings("unchecked")
        public Void call() throws Exception {
            try (var launch = PublishedLaunch.publish(MixinGame.logs(), Set.of())) {
                var air = (Holder.Reference<Block>) BuiltInRegistries.BLOCK.wrapAsHolder(Blocks.AIR);
                var blocks = (MappedRegistry<Block>) BuiltInRegistries.BLOCK;
                var early = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("examplemod", "early"));
                air.bindTags(List.of(BlockTags.LEAVES));

                BuiltInRegistries.bootStrap();
                assertFalse(air.is(BlockTags.LEAVES));

                MainEntrypoints.markRan();
                assertThrows(IllegalStateException.class, () -> blocks.register(early, new Block(), RegistrationInfo.BUILT_IN));
                GameData.freezeData();
                air.bindTags(List.of(BlockTags.LEAVES));
                BuiltInRegistries.bootStrap();
                assertTrue(air.is(BlockTags.LEAVES));
                assertThrows(IllegalStateException.class, () -> blocks.register(early, new Block(), RegistrationInfo.BUILT_IN));
            }
            return null;
        }
    }
}

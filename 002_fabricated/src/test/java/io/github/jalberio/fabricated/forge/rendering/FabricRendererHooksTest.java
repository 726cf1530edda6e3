/*
 * Blocks drawn by Fabric's block renderer and block particles, with Fabric's renderer API loaded
 * and the mod's rendering mixins applied (their config is taken up once the launch says the
 * renderer API is there, as its plugin asks). In a chunk section a Fabric model whose emitQuads
 * throws is reported and drawn from its parts; a model keeping Fabric's default playback is drawn
 * from the parts it collects with Forge's model data; an entity's block whose parts throw is
 * reported and what it left on the emitter is cleared. A block particle is taken from the level
 * through Fabric's model unless the model gives Forge's particle and isn't drawn by Fabric.
 */
package io.github.jalberio.fabricated.forge.rendering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.jalberio.fabricated.forge.MixinGame;
import io.github.jalberio.fabricated.loader.FabricatedState;
import io.github.jalberio.fabricated.loader.PublishedLaunch;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadTransform;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadView;
import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;
import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModelPart;
import net.fabricmc.fabric.impl.client.indigo.renderer.render.BlockRenderContext;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.Mixins;

/**
 * The two methods each give one Callable class to MixinGame.run. Blocks and Particles publish the
 * same launch and add the same mixin config, then differ only in the work they run.
 */
class FabricRendererHooksTest {

    @Test
    void fabricsBlockRendererDrawsThroughFabricatedsGuardsAndDefaultPlayback() throws Exception {
        MixinGame.run(Blocks.class);
    }

    @Test
    void blockParticlesComeFromTheLevelUnlessForgeGivesThem() throws Exception {
        MixinGame.run(Particles.class);
    }

    static final class Blocks implements Callable<Void> {
        @Override
        public Void call() throws Exception {
            try (var launch = PublishedLaunch.publish(MixinGame.logs(), Set.of(), "fabric-renderer-api-v1")) {
                Mixins.addConfiguration("fabricated-rendering.mixins.json");
                return new DrawBlocks().call();
            }
        }
    }

    static final class Particles implements Callable<Void> {
        @Override
        public Void call() throws Exception {
            try (var launch = PublishedLaunch.publish(MixinGame.logs(), Set.of(), "fabric-renderer-api-v1")) {
                Mixins.addConfiguration("fabricated-rendering.mixins.json");
                return new UpdateSprites().call();
            }
        }
    }

    /**
     * drawn is one log shared by the parts, the models and the emitter. The final equality
     * therefore checks the order of clears, model-data requests and part emits across all three
     * models.
     */
    static final class DrawBlocks implements Callable<Void> {
        final List<String> drawn = new ArrayList<>();
        /**
         * A single emitter is used for all three buffer calls, so each clear it records comes from
         * one of them.
         */
        final Emitter emitter = new Emitter();
        final BlockState state = new Block().defaultBlockState();
        /**
         * Returns false for every side, the same for all three models.
         */
        final Predicate<Direction> none = side -> false;

        @Override
        public Void call() {
            // One context buffers all three models, one after another.
            var context = new BlockRenderContext();
            // Throwing's emitQuads throws, giving "cleared" then "broken's part" in drawn: the
            // emitter is cleared and the model is then drawn from the parts it collects.
            context.bufferModel(emitter, new Throwing(), new ClientLevel(), new BlockPos(1, 2, 3), state,
                    RandomSource.create(0), none);
            // WithModelData doesn't override emitQuads, giving "model data" then "default part":
            // Forge's model data is requested before its part is drawn.
            context.bufferModel(emitter, new WithModelData(), new ClientLevel(), new BlockPos(1, 2, 3), state,
                    RandomSource.create(0), none);
            // PartsThrow's part is never drawn; its only trace is the final "cleared".
            context.bufferEntityModel(emitter, new PartsThrow(), state, RandomSource.create(0), none);

            // The trace in order: "cleared" and "broken's part" from Throwing, "model data" and
            // "default part" from WithModelData, then "cleared" from PartsThrow.
            assertEquals(List.of("cleared", "broken's part", "model data", "default part", "cleared"), drawn);
            List<String> reported = FabricatedState.get().report().lines("Rendering");
            // Two reports, one for Throwing and one for PartsThrow; WithModelData raises none. The
            // first names the chunk renderer followed by " at ", and the second names the entity
            // renderer followed by " (".
            assertEquals(2, reported.size());
            assertTrue(reported.get(0).contains(Throwing.class.getName() + " (a class outside any mod) threw while"
                    + " drawn in " + FabricBlockRendering.RENDERER + " at "), reported.get(0));
            assertTrue(reported.get(1).contains(PartsThrow.class.getName() + " (a class outside any mod) threw while"
                    + " drawn in " + FabricBlockRendering.ENTITY + " ("), reported.get(1));
            return null;
        }

        /**
         * A part that emits no quads and only logs its name when asked to emit, so drawn shows
         * which parts were drawn.
         */
        record Part(List<String> drawn, String name) implements BlockStateModelPart, FabricBlockStateModelPart {
            @Override
            public void emitQuads(QuadEmitter emitter, Predicate<Direction> cullTest) {
                drawn.add(name);
            }
        }

        /** A Fabric model that throws as it emits its own quads. */
        final class Throwing implements BlockStateModel, FabricBlockStateModel {
            @Override
            public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
                parts.add(new Part(drawn, "broken's part"));
            }

            @Override
            public void emitQuads(QuadEmitter emitter, BlockAndTintGetter blockView, BlockPos pos, BlockState state,
                    RandomSource random, Predicate<Direction> cullTest) {
                // Throws before any quad is emitted.
                throw new IllegalStateException("the quads are broken");
            }
        }

        /** A model keeping Fabric's default playback, which asks Forge for its model data. */
        final class WithModelData implements BlockStateModel, FabricBlockStateModel {
            @Override
            public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
                parts.add(new Part(drawn, "default part"));
            }

            @Override
            public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
                // Logged before the data is returned unchanged, which shows where model data is
                // asked for relative to the part.
                drawn.add("model data");
                return data;
            }
        }

        /** A model whose parts throw once collected. */
        final class PartsThrow implements BlockStateModel, FabricBlockStateModel {
            @Override
            public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
                // Added before the throw. The name never shows up in drawn, so a part collected
                // this way is not drawn.
                parts.add(new Part(drawn, "a part never drawn"));
                throw new IllegalStateException("the parts are broken");
            }
        }

        /** An emitter whose transform depth can be measured, as Indigo's can. */
        final class Emitter implements QuadEmitter, FabricBlockRendering.TransformDepth {
            /**
             * Starts at 0. Each push adds one and each pop takes one away.
             */
            int depth;

            @Override
            public void pushTransform(QuadTransform transform) {
                depth++;
            }

            @Override
            public void popTransform() {
                depth--;
            }

            @Override
            public QuadEmitter copyFrom(QuadView quad) {
                return this;
            }

            @Override
            public QuadEmitter emit() {
                return this;
            }

            @Override
            public void clear() {
                drawn.add("cleared");
            }

            @Override
            public MutableQuadView chunkLayer(ChunkSectionLayer layer) {
                return this;
            }

            @Override
            public int fabricated$transformDepth() {
                return depth;
            }
        }
    }

    /**
     * asked logs which of the two particle lookups each model receives, in the order of the
     * updateSprite calls.
     */
    static final class UpdateSprites implements Callable<Void> {
        final List<Object> asked = new ArrayList<>();

        @Override
        public Void call() {
            ClientLevel level = new ClientLevel();
            BlockPos pos = new BlockPos(1, 2, 3);
            BlockState forge = new Block().defaultBlockState();
            BlockState fabric = new Block().defaultBlockState();
            // Models are chosen by state identity: forge gets ForgeParticle, and any other state
            // gets FabricParticle.
            var particle = new TerrainParticle(level, state -> state == forge ? new ForgeParticle() : new FabricParticle());
            // ForgeParticle doesn't override emitQuads, so Forge's particleMaterial(ModelData) is
            // the one asked.
            particle.updateSprite(forge, pos);
            // FabricParticle overrides emitQuads, so the particle is asked from the level with the
            // level, pos and state.
            particle.updateSprite(fabric, pos);

            // One entry each: Forge's particle for forge, then [level, pos, fabric] for fabric.
            // FabricParticle's inherited Forge method is never reached.
            assertEquals(List.of("Forge's particle", List.of(level, pos, fabric)), asked);
            return null;
        }

        /** A model, not drawn by Fabric, giving Forge's particle with the block's model data. */
        class ForgeParticle implements BlockStateModel, FabricBlockStateModel {
            /**
             * Collects no parts; only the particle lookups matter here.
             */
            @Override
            public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
            }

            @Override
            public Material.Baked particleMaterial(ModelData data) {
                asked.add("Forge's particle");
                return new Material.Baked();
            }
        }

        /** The same, drawn by Fabric, which takes its particle from the level. */
        final class FabricParticle extends ForgeParticle {
            @Override
            public void emitQuads(QuadEmitter emitter, BlockAndTintGetter blockView, BlockPos pos, BlockState state,
                    RandomSource random, Predicate<Direction> cullTest) {
            }

            @Override
            public Material.Baked particleMaterial(BlockAndTintGetter blockView, BlockPos pos, BlockState state) {
                asked.add(List.of(blockView, pos, state));
                return new Material.Baked();
            }
        }
    }
}

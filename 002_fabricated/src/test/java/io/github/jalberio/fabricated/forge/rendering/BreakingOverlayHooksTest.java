/*
 * Blocks' breaking overlays submitted by the game's level renderer, with Fabric's renderer API
 * loaded and the mod's rendering mixins applied (their config is taken up once the launch says the
 * renderer API is there, as its plugin asks): each overlay goes to Fabric's collector with a mesh
 * of the quads the block's Fabric model emits itself, besides the model's parts, and not to the
 * game's own submission; a model whose parts throw is reported and its overlay has no parts.
 */
package io.github.jalberio.fabricated.forge.rendering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.jalberio.fabricated.forge.MixinGame;
import io.github.jalberio.fabricated.loader.FabricatedState;
import io.github.jalberio.fabricated.loader.PublishedLaunch;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.renderer.v1.Renderer;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.Mesh;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadTransform;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadView;
import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;
import net.fabricmc.fabric.api.client.renderer.v1.render.FabricOrderedSubmitNodeCollector;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.state.level.BlockBreakingRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.Mixins;

/**
 * The JUnit method passes only Launch's class to MixinGame.run. Everything drawn is built inside
 * Draw while the launch is published.
 */
class BreakingOverlayHooksTest {

    @Test
    void theOverlayCarriesTheQuadsAFabricModelEmits() throws Exception {
        MixinGame.run(Launch.class);
    }

    /**
     * Draw runs inside the try, so the launch stays published while the overlays are submitted.
     * The mixin config is added after the publish.
     */
    static final class Launch implements Callable<Void> {
        @Override
        public Void call() throws Exception {
            try (var launch = PublishedLaunch.publish(MixinGame.logs(), Set.of(), "fabric-renderer-api-v1")) {
                Mixins.addConfiguration("fabricated-rendering.mixins.json");
                return new Draw().call();
            }
        }
    }

    /**
     * submitted is the one log the collector appends to. part is the single part object every
     * model adds, so the check can find that exact object in the submitted parts.
     */
    static final class Draw implements Callable<Void> {
        final List<Object> submitted = new ArrayList<>();
        final BlockStateModelPart part = new BlockStateModelPart() {};

        @Override
        public Void call() {
            // Registered before the LevelRenderer is built. Each mutableMesh call gets its own
            // quads list, and an emit on its emitter appends the emitter to that list.
            Renderer.register(new Renderer() {
                @Override
                public MutableMesh mutableMesh() {
                    List<Object> quads = new ArrayList<>();
                    QuadEmitter emitter = new Quads(quads::add);
                    return new MutableMesh() {
                        @Override
                        public QuadEmitter emitter() {
                            return emitter;
                        }

                        @Override
                        public void clear() {
                            quads.clear();
                        }

                        @Override
                        public Mesh immutableCopy() {
                            // List.copyOf takes a snapshot, so clearing the mutable mesh later
                            // does not change the quad count the collector reads from the Copy.
                            return new Copy(List.copyOf(quads));
                        }
                    };
                }

                @Override
                public QuadEmitter quadEmitter(Consumer<MutableQuadView> consumer) {
                    return new Quads(consumer);
                }
            });
            var collector = new Collector();
            BlockState state = new Block().defaultBlockState();
            BlockState broken = new Block().defaultBlockState();

            // Models are chosen by state identity: broken gets PartsThrow, and any other state
            // gets FabricModel. The two overlays carry progress 7 and 3.
            new LevelRenderer(blockState -> blockState == broken ? new PartsThrow() : new FabricModel())
                    .submitBlockDestroyAnimation(new PoseStack(), collector, List.of(
                            new BlockBreakingRenderState(new BlockPos(1, 2, 3), state, 7),
                            new BlockBreakingRenderState(new BlockPos(4, 5, 6), broken, 3)));

            // Read as two groups of four. The first overlay has parts [part], 2 quads from the two
            // emits, progress 7 and false. The second has no parts, although PartsThrow added one
            // before throwing, still has 2 quads, progress 3 and false. The game's own marker
            // string never appears.
            assertEquals(List.of(List.of(part), 2, 7, false, List.of(), 2, 3, false), submitted);
            // Exactly one Rendering line: the one for PartsThrow, which is described as a class
            // outside any mod.
            List<String> reported = FabricatedState.get().report().lines("Rendering");
            assertEquals(1, reported.size());
            assertTrue(reported.get(0).contains(PartsThrow.class.getName() + " (a class outside any mod) threw while drawn"
                    + " in the breaking overlay"), reported.get(0));
            return null;
        }

        /**
         * Holds the snapshot of emitted quads that the collector counts.
         */
        record Copy(List<Object> quads) implements Mesh {
        }

        /** An emitter handing each quad it emits to the consumer. */
        record Quads(Consumer<MutableQuadView> consumer) implements QuadEmitter {
            /**
             * Transforms do nothing here, because only the number of emits is checked.
             */
            @Override
            public void pushTransform(QuadTransform transform) {
            }

            @Override
            public void popTransform() {
            }

            @Override
            public QuadEmitter copyFrom(QuadView quad) {
                return this;
            }

            @Override
            public QuadEmitter emit() {
                // Each emit hands over the emitter itself, so the mesh's size equals the number of
                // emit calls.
                consumer.accept(this);
                return this;
            }

            @Override
            public void clear() {
            }

            @Override
            public MutableQuadView chunkLayer(ChunkSectionLayer layer) {
                return this;
            }
        }

        /** A model whose parts are one, and which emits two quads of its own. */
        class FabricModel implements BlockStateModel, FabricBlockStateModel {
            @Override
            public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
                parts.add(part);
            }

            @Override
            public void emitQuads(QuadEmitter emitter, BlockAndTintGetter blockView, BlockPos pos, BlockState state,
                    RandomSource random, Predicate<Direction> cullTest) {
                // Two emits, which is where the 2 in both submitted groups comes from.
                emitter.emit();
                emitter.emit();
            }
        }

        /** A model of the same kind whose parts throw once collected. */
        final class PartsThrow extends FabricModel {
            @Override
            public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
                // The part is added before the throw. The overlay still shows an empty parts list,
                // so what a throwing collectParts left behind is not kept.
                parts.add(part);
                throw new IllegalStateException("the parts are broken");
            }
        }

        /**
         * Implements both submission paths. The plain one records only a marker string, whose
         * absence shows every overlay took the Fabric path with a mesh.
         */
        final class Collector implements SubmitNodeCollector, FabricOrderedSubmitNodeCollector {
            @Override
            public void submitBreakingBlockModel(PoseStack poseStack, List<BlockStateModelPart> parts, int progress,
                    boolean translucent) {
                submitted.add("the game's own submission");
            }

            @Override
            public void submitBreakingBlockModel(PoseStack poseStack, List<BlockStateModelPart> parts, Mesh mesh,
                    int progress, boolean translucent) {
                // Flattens each submission into parts, quad count, progress and translucency, so
                // submitted reads in groups of four.
                submitted.addAll(List.of(parts, ((Copy) mesh).quads().size(), progress, translucent));
            }
        }
    }
}

/*
 * Draws block models through Fabric's renderer while catching failures in mods' own emitQuads.
 * Each model class is classified once through ClassValue caches. A class whose public emitQuads is
 * declared outside FabricBlockStateModel and Minecraft counts as Fabric, and its shared ModelClass
 * carries a broken flag that FrapiFailures sets. emit runs the model's emitQuads inside a try; if
 * it throws, emit rewinds the emitter to its recorded transform depth, or drops the per-thread
 * forwarder when the depth can't be measured, marks the class broken and redraws the block from
 * its collected parts. Later calls see the broken state and go straight to the parts.
 */
package io.github.jalberio.fabricated.forge.rendering;

import io.github.jalberio.fabricated.forge.rendering.FrapiFailures.ModelClass;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.renderer.v1.Renderer;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadTransform;
import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModel;
import net.fabricmc.fabric.api.client.renderer.v1.model.FabricBlockStateModelPart;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.extensions.IForgeBlockStateModel;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelDataManager;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws block models through Fabric's renderer with a guard: a Fabric model whose {@code emitQuads}
 * throws is marked broken and drawn from its parts instead, and the quads and transforms it left on
 * the emitter are cleared.
 *
 * <p>A model reads as one of three states:
 * <ol>
 *   <li>{@link FrapiFailures#NONE}: not a Fabric model that emits its own quads;</li>
 *   <li>{@link FrapiFailures#FABRIC}: a Fabric model drawn by its own {@code emitQuads};</li>
 *   <li>{@link FrapiFailures#BROKEN}: a Fabric model that threw, drawn from its parts.</li>
 * </ol>
 */
public final class FabricBlockRendering {

    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    /** Whether Fabric's renderer API is installed. */
    public static final boolean ENABLED = FabricLoader.getInstance().isModLoaded("fabric-renderer-api-v1");

    /** Names Fabric's block renderer as the place a model failed. */
    public static final String RENDERER = "Fabric's block renderer (a chunk section or a moving block)";

    /** Names an entity drawing a block it carries or shows as the place a model failed. */
    public static final String ENTITY = "an entity (a block it carries or shows)";

    /** Names the breaking overlay as the place a model failed. */
    public static final String BREAKING = "the breaking overlay";

    /**
     * Whether the model's particle may be taken from the level: true unless the class overrides
     * Forge's {@code particleMaterial} and isn't drawn by Fabric.
     */
    public static boolean levelAwareParticle(BlockStateModel model) {
        // Example: a class that overrides particleMaterial and that Fabric draws itself (state
        // FABRIC) gives !true || true = true. The same override on a NONE model gives false, and
        // so does a class whose methods couldn't be resolved, since FORGE_PARTICLE counts it as
        // overriding.
        return !FORGE_PARTICLE.get(model.getClass()) || state(model) != FrapiFailures.NONE;
    }

    /**
     * What a single model reads as: its class decides, and a {@link Composite} answers for itself
     * otherwise.
     */
    public static int state(BlockStateModel model) {
        if (!ENABLED) {
            return FrapiFailures.NONE;
        }
        // The entry is computed once per class and shared, so a broken flag set through one
        // instance applies to every model of that class. A Fabric class answers before the
        // Composite check, so a composite that overrides emitQuads itself is judged by its class.
        ModelClass type = MODEL_CLASSES.get(model.getClass());
        if (type.fabric()) {
            return type.broken() ? FrapiFailures.BROKEN : FrapiFailures.FABRIC;
        }
        // Only classes that aren't Fabric defer to a composite's own answer.
        return model instanceof Composite composite ? composite.fabricated$state() : FrapiFailures.NONE;
    }

    /** What a set of parts reads as together; stops once one part is broken. */
    public static int state(List<BlockStateModel> parts) {
        // Starts at NONE, the smallest state, so an empty list reads as NONE. combine keeps the
        // larger state: NONE, FABRIC, NONE gives FABRIC, while NONE then BROKEN returns BROKEN
        // without looking at later parts.
        int state = FrapiFailures.NONE;
        for (BlockStateModel part : parts) {
            state = FrapiFailures.combine(state, state(part));
            if (state == FrapiFailures.BROKEN) {
                return FrapiFailures.BROKEN;
            }
        }
        return state;
    }

    /**
     * Emits the model through Fabric's emitter. A model that throws is marked broken, what it left
     * on the emitter is cleared, and it is drawn from its parts instead.
     */
    public static void emit(BlockStateModel model, QuadEmitter emitter, BlockAndTintGetter level, BlockPos pos,
                            BlockState state, RandomSource random, Predicate<@Nullable Direction> cullTest, String where) {
        int modelState = state(model);
        // Models of an unguarded class are emitted directly, outside the try and without a
        // forwarder.
        if (modelState == FrapiFailures.NONE) {
            ((FabricBlockStateModel) model).emitQuads(emitter, level, pos, state, random, cullTest);
            return;
        }
        // A class already marked broken never has its emitQuads called again; it goes straight to
        // the fallback.
        if (modelState == FrapiFailures.BROKEN) {
            emitInstead(model, emitter, level, pos, state, random, cullTest, where);
            return;
        }
        // restore later pops back to the depth recorded here. -1 means the emitter can't report
        // its depth, so the model draws into a forwarder whose finished quads are copied onto the
        // real emitter one at a time.
        int depth = depth(emitter);
        Forwarding forwarding = depth < 0 ? Forwarding.to(emitter) : null;
        try {
            ((FabricBlockStateModel) model)
                    .emitQuads(forwarding == null ? emitter : forwarding.emitter, level, pos, state, random, cullTest);
        } catch (VirtualMachineError fatal) {
            // VirtualMachineErrors such as OutOfMemoryError pass through untouched; every other
            // Throwable, including other Errors, counts as the model's failure.
            throw fatal;
        } catch (Throwable e) {
            // The emitter is rewound and cleared before the fallback draws into it, so transforms
            // or a half-built quad left by the failed call don't affect the parts' quads.
            restore(emitter, depth);
            markBroken(model, e, where + " at " + pos, state);
            emitInstead(model, emitter, level, pos, state, random, cullTest, where);
        } finally {
            if (forwarding != null) {
                // Clearing the target frees this forwarder, so the next Forwarding.to on this
                // thread can reuse it. This runs whether the draw succeeded or threw.
                forwarding.target = null;
            }
        }
    }

    /**
     * How a model class looks to Fabricated, decided once: a Fabric model that emits its own quads
     * if its {@code emitQuads} is declared by neither {@link FabricBlockStateModel} nor a Minecraft
     * class.
     */
    private static final ClassValue<ModelClass> MODEL_CLASSES = new ClassValue<>() {
        @Override
        protected ModelClass computeValue(Class<?> type) {
            Class<?> owner;
            try {
                // getMethod sees public methods, including inherited ones and interface defaults,
                // so the declaring class is the one whose code a call would reach. A model that
                // keeps FabricBlockStateModel's default, or inherits a Minecraft class's
                // emitQuads, is NOT_FABRIC.
                owner = type.getMethod(EMIT, QuadEmitter.class, BlockAndTintGetter.class, BlockPos.class, BlockState.class,
                        RandomSource.class, Predicate.class).getDeclaringClass();
            } catch (NoSuchMethodException e) {
                return ModelClass.NOT_FABRIC;
            } catch (LinkageError e) {
                // A type the class's methods name can't be loaded: draw it unguarded and say so.
                LOGGER.warn("Block models of class {} are drawn without Fabricated's guard: " +
                        "a type their methods name is missing ({})", type.getName(), e.toString());
                return ModelClass.NOT_FABRIC;
            }
            if (owner != FabricBlockStateModel.class && !owner.getName().startsWith("net.minecraft.")) {
                LOGGER.debug("Block models of class {} emit their own quads; Fabricated guards them", type.getName());
                // The declaring class's name is kept so FrapiFailures can tell a throw inside this
                // class's own emitQuads from one in code it calls.
                return new ModelClass(true, owner.getName());
            }
            return ModelClass.NOT_FABRIC;
        }
    };

    /**
     * Whether the class overrides Forge's {@code particleMaterial(ModelData)}; a class whose methods
     * can't be resolved counts as overriding it.
     */
    private static final ClassValue<Boolean> FORGE_PARTICLE = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                // A class that inherits Forge's default gives false, as does
                // NoSuchMethodException; a LinkageError gives true, so such a class is treated as
                // overriding.
                return type.getMethod("particleMaterial", ModelData.class).getDeclaringClass() != IForgeBlockStateModel.class;
            } catch (NoSuchMethodException e) {
                return false;
            } catch (LinkageError e) {
                return true;
            }
        }
    };

    /**
     * Whether the class overrides Forge's {@code getModelData} or its {@code collectParts} with model
     * data, so the default playback must supply real model data.
     */
    private static final ClassValue<Boolean> FORGE_MODEL_DATA = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                // Either override is enough: a model that only overrides the model-data
                // collectParts still needs the data fetched from the level. A class whose methods
                // can't be resolved falls back to plain collectParts.
                return type.getMethod("getModelData", BlockAndTintGetter.class, BlockPos.class, BlockState.class, ModelData.class)
                        .getDeclaringClass() != IForgeBlockStateModel.class
                        || type.getMethod("collectParts", RandomSource.class, List.class, ModelData.class)
                        .getDeclaringClass() != IForgeBlockStateModel.class;
            } catch (NoSuchMethodException | LinkageError e) {
                return false;
            }
        }
    };

    /** Puts the quads of forced-opaque models on the solid layer. */
    private static final QuadTransform OPAQUE = quad -> {
        // Returning true keeps the quad; only its layer changes.
        quad.chunkLayer(ChunkSectionLayer.SOLID);
        return true;
    };

    /**
     * Per-thread scratch lists for a model's parts, reused so drawing doesn't allocate one each time.
     * The default playback has its own, since it may run while the other is in use.
     */
    private static final ThreadLocal<List<BlockStateModelPart>> PARTS = ThreadLocal.withInitial(ArrayList::new);
    /**
     * emitDefault trims this list back only to the size it found. A call nested inside another on
     * the same thread therefore leaves the outer call's parts in place.
     */
    private static final ThreadLocal<List<BlockStateModelPart>> DEFAULT_PARTS = ThreadLocal.withInitial(ArrayList::new);

    private FabricBlockRendering() {}

    /**
     * Emits the model's parts as the default playback does, with Forge's model data where the model
     * uses it, and on the solid layer when the block is forced opaque.
     */
    public static void emitDefault(BlockStateModel model, QuadEmitter emitter, BlockAndTintGetter level, BlockPos pos,
                                   BlockState state, RandomSource random, Predicate<@Nullable Direction> cullTest) {
        // The cutout-leaves option is read on every call, so a change takes effect with the next
        // block drawn.
        boolean opaque = ModelBlockRenderer.forceOpaque(Minecraft.getInstance().options.cutoutLeaves().get(), state);
        if (opaque) {
            // The transform is pushed before any part emits and popped in finally, so the
            // emitter's transform depth is the same after the call as before, even on a throw.
            emitter.pushTransform(OPAQUE);
        }
        List<BlockStateModelPart> parts = DEFAULT_PARTS.get();
        // Marks where this call's parts begin. If the list already holds 4 parts from an outer
        // call, this call emits and later removes only index 4 onward.
        int first = parts.size();
        try {
            if (FORGE_MODEL_DATA.get(model.getClass())) {
                ModelDataManager manager = level.getModelDataManager();
                // The model data the level's manager holds for this position goes through the
                // model's getModelData, and the result goes to collectParts. A level with no
                // manager supplies ModelData.EMPTY.
                model.collectParts(random, parts, model.getModelData(level, pos, state,
                        manager == null ? ModelData.EMPTY : manager.getAtOrEmpty(pos)));
            } else {
                model.collectParts(random, parts);
            }
            for (int i = first; i < parts.size(); i++) {
                ((FabricBlockStateModelPart) parts.get(i)).emitQuads(emitter, cullTest);
            }
        } finally {
            // Drops the parts this call added, even if emitting threw.
            while (parts.size() > first) {
                parts.remove(parts.size() - 1);
            }
            if (opaque) {
                emitter.popTransform();
            }
        }
    }

    /**
     * Draws a broken model without its own {@code emitQuads}: a composite emits each of its parts,
     * any other model is drawn from its parts.
     */
    private static void emitInstead(BlockStateModel model, QuadEmitter emitter, BlockAndTintGetter level, BlockPos pos,
                                    BlockState state, RandomSource random, Predicate<@Nullable Direction> cullTest, String where) {
        // A composite draws its parts itself through fabricated$emitEach; any other model falls
        // back to the plain parts it collects.
        if (model instanceof Composite composite) {
            composite.fabricated$emitEach(emitter, level, pos, state, random, cullTest, where);
        } else {
            emitParts(model, emitter, random, cullTest, where + " at " + pos, state);
        }
    }

    /**
     * Emits the parts the model collects. If collecting or emitting throws, what was left on the
     * emitter is cleared and the failure is reported once per class.
     */
    public static void emitParts(BlockStateModel model, QuadEmitter emitter, RandomSource random,
                                 Predicate<@Nullable Direction> cullTest, String where, BlockState state) {
        // The shared per-thread list is read from index 0, so it must be empty on entry. The clear
        // in finally empties it again whether drawing finished or threw.
        List<BlockStateModelPart> parts = PARTS.get();
        int depth = depth(emitter);
        // Same choice as in emit: with a measurable emitter the parts draw straight into it;
        // otherwise they draw into a forwarder that restore can drop.
        Forwarding forwarding = depth < 0 ? Forwarding.to(emitter) : null;
        QuadEmitter into = forwarding == null ? emitter : forwarding.emitter;
        try {
            model.collectParts(random, parts);
            for (int i = 0; i < parts.size(); i++) {
                ((FabricBlockStateModelPart) parts.get(i)).emitQuads(into, cullTest);
            }
        } catch (VirtualMachineError fatal) {
            throw fatal;
        } catch (Throwable e) {
            restore(emitter, depth);
            // No further fallback exists here. The block's remaining parts are not drawn, and only
            // the first such failure of each class is reported.
            FrapiFailures.partsThrew(model.getClass(), e, where, state);
        } finally {
            parts.clear();
            if (forwarding != null) {
                forwarding.target = null;
            }
        }
    }

    /**
     * Collects the model's parts into the list. If that throws, the parts it added are removed, the
     * failure is reported once per class, and false is returned.
     */
    public static boolean collectParts(BlockStateModel model, RandomSource random, List<BlockStateModelPart> parts,
                                       String where, BlockState state) {
        // The starting size lets a failing model's partial additions be cut off. A list of 3 that
        // grew to 5 before the throw has subList(3, 5) cleared, leaving the caller's 3.
        int size = parts.size();
        try {
            model.collectParts(random, parts);
            return true;
        } catch (VirtualMachineError fatal) {
            throw fatal;
        } catch (Throwable e) {
            parts.subList(size, parts.size()).clear();
            FrapiFailures.partsThrew(model.getClass(), e, where, state);
            return false;
        }
    }

    /**
     * Finds the Fabric models inside a model that threw and leaves it to {@link FrapiFailures} to
     * decide which of them are put down.
     */
    public static void markBroken(BlockStateModel model, Throwable error, String where, BlockState state) {
        List<BlockStateModel> fabricModels = new ArrayList<>();
        // The search starts at depth 0; fabricModels stops opening nested composites after 8
        // levels.
        fabricModels(model, fabricModels, 0);
        // The class cache and method name are passed so FrapiFailures can look up each model's
        // emitQuads owner when deciding whom to blame.
        FrapiFailures.putDown(model, fabricModels, MODEL_CLASSES, EMIT, error, where, state);
    }

    /** The Fabric models worth naming as broken, reaching inside composites to find them. */
    private static void fabricModels(BlockStateModel model, List<BlockStateModel> out, int depth) {
        // A Fabric model is collected as it is and not searched further, even if it is also a
        // composite; only composites that aren't Fabric are opened.
        if (MODEL_CLASSES.get(model.getClass()).fabric()) {
            out.add(model);
        } else if (model instanceof Composite composite && depth < 8) {
            List<BlockStateModel> parts;
            try {
                parts = composite.fabricated$parts();
            } catch (RuntimeException | LinkageError e) {
                // A composite whose parts can't be listed names no models.
                return;
            }
            for (BlockStateModel part : parts) {
                fabricModels(part, out, depth + 1);
            }
        }
    }

    /** The emitter's transform depth, or -1 if it can't be measured. */
    public static int depth(QuadEmitter emitter) {
        // Only emitters that implement TransformDepth can be measured. emit and emitParts take -1
        // as the signal to use a forwarder.
        return emitter instanceof TransformDepth measurable ? measurable.fabricated$transformDepth() : -1;
    }

    /**
     * Pops the transforms a throwing draw left on the emitter and clears it. Without a known depth,
     * this thread's forwarder is dropped instead.
     */
    public static void restore(QuadEmitter emitter, int depth) {
        // Without a depth, the draw went into a forwarder. Removing this thread's entry means that
        // forwarder, with any transforms the model pushed on it, is never reused; the next lookup
        // builds a fresh one.
        if (depth < 0) {
            FORWARDING.remove();
            return;
        }
        try {
            // Pops one transform at a time until the recorded depth is back: recorded 1 and now 3
            // gives two pops. clear then resets the emitter's pending quad.
            while (depth(emitter) > depth) {
                emitter.popTransform();
            }
            emitter.clear();
        } catch (RuntimeException e) {
            LOGGER.warn("Could not reset Fabric's emitter after a block model threw: later blocks it " +
                    "draws may be transformed wrongly", e);
        }
    }

    /** A model made of other models, which answers for its own state and parts. */
    public interface Composite {
        /** The combined state of its parts. */
        int fabricated$state();

        /** The models it is made of. */
        List<BlockStateModel> fabricated$parts();

        /** Emits each of its parts in turn. */
        void fabricated$emitEach(QuadEmitter emitter, BlockAndTintGetter level, BlockPos pos,
                                        BlockState state, RandomSource random,
                                        Predicate<@Nullable Direction> cullTest, String where);
    }

    /** Selects the models drawn for a block state. */
    public interface ModelSelector {
        List<BlockStateModel> fabricated$selectModels(BlockState state);
    }

    /**
     * The same method name is used by the class lookup in MODEL_CLASSES and passed to
     * FrapiFailures.putDown to assign blame.
     */
    private static final String EMIT = "emitQuads";

    // ---------- draw depth and the shared forwarder ----------

    /** An emitter that can tell how many transforms are pushed on it. */
    public interface TransformDepth {
        int fabricated$transformDepth();
    }

    /**
     * An emitter of its own whose quads are copied to a target emitter, used where the target's
     * transform depth can't be measured, so a throwing draw leaves nothing on the target.
     */
    private static final class Forwarding implements Consumer<MutableQuadView> {
        /**
         * The renderer's emitter hands each quad it emits to accept. It is created along with the
         * forwarder, so building a forwarder needs Fabric's renderer.
         */
        final QuadEmitter emitter = Renderer.get().quadEmitter(this);
        @Nullable QuadEmitter target; // set while a draw uses this forwarder

        static Forwarding to(QuadEmitter target) {
            Forwarding forwarding = FORWARDING.get();
            // A fresh forwarder made here is not stored in FORWARDING, so it is dropped after this
            // draw.
            if (forwarding.target != null) {
                // This thread's forwarder is in use by an outer draw: use a fresh one.
                forwarding = new Forwarding();
            }
            forwarding.target = target;
            return forwarding;
        }

        @Override
        public void accept(MutableQuadView quad) {
            // copyFrom takes the finished quad's data, and emit sends it through the target's own
            // transforms, so only completed quads ever reach the target.
            target.copyFrom(quad);
            target.emit();
        }
    }

    // ---------- the shared forwarder shuttle ----------

    /** This thread's reusable forwarder. */
    private static final ThreadLocal<Forwarding> FORWARDING = ThreadLocal.withInitial(Forwarding::new);

}

/*
 * Keeps the shared record of which Fabric model classes have failed and reports each failure once.
 * putDown uses ThrowSite and each model's emitQuads owner to decide whom a throw is blamed on. The
 * class whose own emitQuads threw is marked broken; a throw from a wrapped model is only reported;
 * otherwise every Fabric model found is marked. Marking sets a class's broken flag for good and
 * increments a global generation under one lock, so a state stored with cache in an earlier
 * generation reads as -1 through cachedState. Reports go to the log and, when Fabricated's state
 * exists, to its written report.
 */
package io.github.jalberio.fabricated.forge.rendering;

import io.github.jalberio.fabricated.core.runtime.ThrowSite;
import io.github.jalberio.fabricated.forge.ForgeModList;
import io.github.jalberio.fabricated.loader.FabricatedState;

import java.lang.invoke.MethodHandle;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraftforge.fml.ModContainer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records Fabric rendering failures, reports each once, and counts a generation that changes each
 * time a model class is marked broken.
 */
public final class FrapiFailures {

    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    /** Guards the sets below and the broken flags. */
    private static final Object LOCK = new Object();

    /**
     * Each set holds the keys already reported for one kind of failure. add returning false under
     * LOCK is what stops a second report of the same key.
     */
    private static final Set<String> UNATTRIBUTED = new HashSet<>();
    private static final Set<String> WRAPPED = new HashSet<>();
    private static final Set<String> PARTS_THREW = new HashSet<>();

    /** Forge's {@code ModList.getModContainerById}, or null if it couldn't be found; then failures name modules. */
    private static final @Nullable MethodHandle CONTAINER_BY_ID = containerById();

    /** Incremented each time a model class is marked broken. */
    private static volatile int generation = 0;

    /** Not a Fabric model that emits its own quads. */
    public static final int NONE = 0;

    /** A Fabric model drawn by its own {@code emitQuads}. */
    public static final int FABRIC = 1;

    /** A Fabric model that threw, drawn from its parts. */
    public static final int BROKEN = 2;

    private FrapiFailures() {}

    /** How a model class is drawn: whether it emits its own quads with Fabric, and whether that broke. */
    public static final class ModelClass {
        /** A class that doesn't emit its own quads. */
        public static final ModelClass NOT_FABRIC = new ModelClass(false, null);

        private final boolean fabric;
        /** The class declaring its {@code emitQuads}, used to tell where a throw came from. */
        private final @Nullable String emitter;
        /** Set once and never cleared; read from every render thread. */
        private volatile boolean broken;

        public ModelClass(boolean fabric, @Nullable String emitter) {
            this.fabric = fabric;
            this.emitter = emitter;
        }

        public boolean fabric() {
            return fabric;
        }

        /**
         * True only for a Fabric class that hasn't been marked broken.
         */
        public boolean drawn() {
            return fabric && !broken;
        }

        public boolean broken() {
            return broken;
        }
    }

    // ---------- the generation tick ----------

    /** The current generation. */
    public static int generation() {
        return generation;
    }

    /** The state stored in a cache word, or -1 if it was stored in another generation. */
    public static int cachedState(int cache, int generation) {
        // The generation is stored plus one above two state bits, so a zero cache word never
        // matches, not even in generation 0. cache(2, 3) is (4 << 2) | 2 = 18, and cachedState(18,
        // 3) sees 18 >>> 2 = 4 and returns 18 & 3 = 2. After one more marking, cachedState(18, 4)
        // expects 5 and returns -1.
        return cache >>> 2 == generation + 1 ? cache & 3 : -1;
    }

    /** A state stored where {@link #cachedState(int, int)} will find it. */
    public static int cache(int state, int generation) {
        // state must be 0 to 3 to stay within its two bits.
        return (generation + 1) << 2 | state;
    }

    /** The combined state of two models: the larger one. */
    public static int combine(int a, int b) {
        return Math.max(a, b);
    }

    /**
     * Marks the models whose own {@code emitQuads} threw as broken; failing that, reports the model
     * a Fabric model wraps that threw; failing that, marks every Fabric model found, or reports the
     * drawn model's class if none was found.
     */
    public static void putDown(Object drawn, List<?> fabricModels, ClassValue<ModelClass> classes, String method,
                               Throwable error, String where, Object block) {
        // marked records whether any model took OWN blame. wrapper and wrapped keep only the first
        // CALLED blame, because later ones fail the wrapped == null check.
        boolean marked = false;
        Class<?> wrapper = null;
        StackTraceElement wrapped = null;
        for (Object fabricModel : fabricModels) {
            ModelClass type = classes.get(fabricModel.getClass());
            ThrowSite.Blame blame = ThrowSite.blame(error, method, type.emitter);
            if (blame.kind() == ThrowSite.Kind.OWN) {
                markBroken(fabricModel.getClass(), type, error, where, block);
                marked = true;
            } else if (blame.kind() == ThrowSite.Kind.CALLED && wrapped == null) {
                wrapper = fabricModel.getClass();
                wrapped = blame.nearest();
            }
        }
        // OWN blame wins: a CALLED blame seen in the same pass is dropped.
        if (marked) {
            return;
        }
        if (wrapped != null) {
            wrappedThrew(wrapper, wrapped, error, where, block);
            return;
        }
        // When no model is blamed at all, every Fabric model found is marked broken.
        for (Object fabricModel : fabricModels) {
            markBroken(fabricModel.getClass(), classes.get(fabricModel.getClass()), error, where, block);
        }
        // With no Fabric models found, the throw is only logged and nothing is marked.
        if (fabricModels.isEmpty()) {
            unattributed(drawn.getClass(), error, where, block);
        }
    }

    /**
     * Marks the class broken, once, and reports the throwing class and its mod, where it was drawn,
     * on which block, and how it is drawn from now on.
     */
    public static void markBroken(Class<?> type, ModelClass model, Throwable error, String where, Object block) {
        // A class that isn't Fabric, such as NOT_FABRIC, has nothing to mark.
        if (!model.fabric) {
            return;
        }
        // The check and the set happen under the lock, so only one thread marks a class,
        // increments the generation and reports. The log and report writing run after the lock is
        // released.
        synchronized (LOCK) {
            if (model.broken) {
                return;
            }
            model.broken = true;
            generation++;
        }
        String text = "Fabric block models of class " + type.getName() + " (" + modOf(type)
                + ") threw while drawn in " + where + " (" + block + "): " + error
                + ". They are drawn from the parts they give from now on, which may look different or be empty;" +
                " update the mod, or report it to its author.";
        LOGGER.error("{}", text, error);
        report(text);
    }

    /** Reports, once per thrower and wrapper, a throw from a model that a Fabric model wraps. */
    static void wrappedThrew(Class<?> wrapper, StackTraceElement thrower, Throwable error, String where, Object block) {
        synchronized (LOCK) {
            // The key pairs the throwing class with the wrapper, so the same thrower inside a
            // different wrapper is reported again. Nothing is marked broken here.
            if (!WRAPPED.add(thrower.getClassName() + " in " + wrapper.getName())) {
                return;
            }
        }
        String text = "A model wrapped by a Fabric block model of class " + wrapper.getName() + " ("
                + modOf(wrapper) + ") threw while drawn in " + where + " (" + block + "), in class "
                + thrower.getClassName() + " (" + modOf(thrower.getModuleName()) + "): " + error
                + ". That block is drawn from its parts each time it throws; the wrapper's other blocks keep their"
                + " own drawing. Update the mod the class that threw belongs to, or report it to its author.";
        LOGGER.error("{}", text, error);
        report(text);
    }

    /** Logs, once per class, a throw for which no Fabric model could be named. */
    public static void unattributed(Class<?> type, Throwable error, String where, Object block) {
        synchronized (LOCK) {
            if (!UNATTRIBUTED.add(type.getName())) {
                return;
            }
        }
        // Logged only, not added to Fabricated's report. The error, passed after the three
        // placeholder arguments, is logged by SLF4J as the exception with its stack trace.
        LOGGER.error("Drawing a block model of class {} with Fabric's renderer threw in {} ({}), and no Fabric model in it could be named:" +
                " it is drawn from its parts each time it throws", type.getName(), where, block, error);
    }

    /** Reports, once per class, a throw while the model's parts were collected or drawn. */
    public static void partsThrew(Class<?> type, Throwable error, String where, Object block) {
        synchronized (LOCK) {
            if (!PARTS_THREW.add(type.getName())) {
                return;
            }
        }
        String text = "The parts of block models of class " + type.getName() + " (" + modOf(type)
                + ") threw while drawn in " + where + " (" + block + "): " + error
                + ". Nothing more of such a block is drawn there; update the mod, or report it to its author.";
        LOGGER.error("{}", text, error);
        report(text);
    }

    /** Adds the text to Fabricated's report and writes the report out. */
    private static void report(String text) {
        // Skipped when Fabricated's state doesn't exist; otherwise the whole report is written out
        // again after each added line.
        FabricatedState state = FabricatedState.get();
        if (state != null) {
            state.report().line("Rendering", text);
            state.writeReport();
        }
    }

    /** Names the mod or module a class belongs to; never returns null. */
    static String modOf(Class<?> type) {
        return modOf(type.getModule().getName());
    }

    static String modOf(@Nullable String module) {
        if (module == null) {
            // The unnamed module: no mod answers for it.
            return "a class outside any mod";
        }
        if (CONTAINER_BY_ID == null) {
            return "module " + module;
        }
        try {
            // invokeExact needs the call's static type to match the handle exactly, here String in
            // and Optional out. A mismatch throws, and the catch below falls back to naming the
            // module. A found mod reads as "mod", its display name, a comma and the module name.
            return ((Optional<ModContainer>) CONTAINER_BY_ID.invokeExact(module))
                    .map(container -> "mod " + container.getModInfo().getDisplayName() + ", " + module)
                    .orElse("module " + module);
        } catch (Throwable e) {
            if (e instanceof VirtualMachineError fatal) {
                throw fatal;
            }
            return "module " + module;
        }
    }

    private static @Nullable MethodHandle containerById() {
        try {
            // On failure CONTAINER_BY_ID stays null for the whole run, so every report names
            // modules instead of mods.
            return ForgeModList.containerById();
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("Forge's ModList has no public getModContainerById: rendering failures name modules, not mods ({})",
                    e.toString());
            return null;
        }
    }
}

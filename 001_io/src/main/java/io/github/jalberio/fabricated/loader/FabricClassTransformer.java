/*
 * A ModLauncher transformer that hands each targeted class node to FabricClassTransforms, first
 * the pre-mixin pass and then default-bridge declaration, and returns the same node, changed in
 * place. It votes yes for every class and changes nothing while no FabricatedState exists. It also
 * runs GameLayerCheck at most once, the first time the supplier yields a game layer while a state
 * exists.
 */
package io.github.jalberio.fabricated.loader;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies {@link FabricClassTransforms} to the game classes it targets.
 *
 * <p>it also runs the game-layer check ({@link GameLayerCheck}) once, on the first transform
 * after the game layer exists.
 */
final class FabricClassTransformer implements ITransformer<ClassNode> {

    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    private final Set<Target> targets;
    private final Supplier<Optional<ModuleLayer>> gameLayer;
    private final AtomicBoolean layerChecked = new AtomicBoolean();

    FabricClassTransformer(Set<String> classes, Supplier<Optional<ModuleLayer>> gameLayer) {
        // Each internal class name becomes a class target, and duplicates collapse in the set.
        this.targets = classes.stream().map(Target::targetClass).collect(Collectors.toUnmodifiableSet());
        this.gameLayer = gameLayer;
    }

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        var state = FabricatedState.get();
        // the check runs once, as soon as the game layer is there
        if (state != null && !layerChecked.get()) {
            gameLayer.get().ifPresent(game -> {
                if (layerChecked.compareAndSet(false, true)) {
                    GameLayerCheck.run(game, state.injectedInterfaces());
                }
            });
        }
        // A node without a name is passed through untouched.
        if (state != null && input.name != null) {
            // each change is logged at debug beside the class's name
            BiConsumer<String, String> audit = (activity, detail) ->
                    LOGGER.debug("{} in {}: {}", activity, input.name, detail);
            FabricClassTransforms.beforeMixin(state, input, audit);
            FabricClassTransforms.declareDefaultBridges(state, input, audit);
        }
        return input;
    }

    @Override
    public TransformerVoteResult castVote(ITransformerVotingContext context) {
        return TransformerVoteResult.YES;
    }

    @Override
    public Set<Target> targets() {
        return targets;
    }
}

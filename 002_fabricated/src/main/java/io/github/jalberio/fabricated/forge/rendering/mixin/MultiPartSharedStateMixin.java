/*
 * Adds ModelSelector to SharedBakedState by forwarding fabricated$selectModels to the class's own
 * selectModels. MultiPartModelMixin can then pick sub-models without naming that class.
 */
package io.github.jalberio.fabricated.forge.rendering.mixin;

import io.github.jalberio.fabricated.forge.rendering.FabricBlockRendering;

import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes {@code SharedBakedState.selectModels}, the lookup that chooses the sub-models. */
@Mixin(targets = "net.minecraft.client.renderer.block.dispatch.multipart.MultiPartModel$SharedBakedState")
abstract class MultiPartSharedStateMixin implements FabricBlockRendering.ModelSelector {
    /**
     * Declared abstract so that Mixin binds it to the target's existing selectModels instead of
     * adding a body.
     */
    @Shadow
    public abstract List<BlockStateModel> selectModels(BlockState state);

    @Override
    public List<BlockStateModel> fabricated$selectModels(BlockState state) {
        return selectModels(state);
    }
}

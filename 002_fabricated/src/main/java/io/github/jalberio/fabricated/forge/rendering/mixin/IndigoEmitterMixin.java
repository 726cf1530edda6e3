/*
 * Gives Indigo's mutable quad view the TransformDepth interface and answers it with the current
 * size of the view's own transform list. @Pseudo lets the target be named only as a string, so the
 * mixin applies only when that class is present.
 */
package io.github.jalberio.fabricated.forge.rendering.mixin;

import io.github.jalberio.fabricated.forge.rendering.FabricBlockRendering;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadTransform;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Adds {@link FabricBlockRendering.TransformDepth} to Indigo's emitter,
 * reporting the depth of its quad transform stack.
 *
 * <p>Optional: without {@code fabric-renderer-indigo} the target is absent and
 * this mixin is skipped.
 */
@Pseudo
@Mixin(targets = "net.fabricmc.fabric.impl.client.indigo.renderer.mesh.MutableQuadViewImpl", remap = false)
abstract class IndigoEmitterMixin implements FabricBlockRendering.TransformDepth {
    @Shadow(remap = false)
    @Final
    private ObjectArrayList<QuadTransform> transformStack;

    @Override
    public int fabricated$transformDepth() {
        // Counts every entry in the list, so an emitter with no transforms reports 0.
        return transformStack.size();
    }
}

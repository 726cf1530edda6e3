/*
 * Fabricated's hooks in Mixin as it applies mixins, one class in the three roles Mixin takes hooks
 * in. As the plugin of Fabricated's mixin config, onLoad adds it to Mixin's transformer as an
 * extension: Mixin creates its transformer only as the first class loads, and loads the configs'
 * plugins from there, before it picks the extensions it runs. As that extension, postApply runs on
 * each class once Mixin has applied its mixins to it, and carries out there what the translator
 * marked in the mixins for later: the injectors of interface mixins (InterfaceInjects) and the
 * constructor hand-offs (ConstructorHandoffs), with the locals at an instruction as Mixin finds
 * them. As Mixin's error handler, which the loader registers, it records a mixin of a translated
 * mod that fails as Mixin applies it, so that the next launch leaves it out, and leaves Mixin's
 * handling of the failure as it was.
 */
package io.github.jalberio.fabricated.loader;

import io.github.jalberio.fabricated.core.mixin.ConstructorHandoffs;
import io.github.jalberio.fabricated.core.mixin.InterfaceInjects;
import io.github.jalberio.fabricated.core.mixin.MixinFailures;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.ext.Extensions;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;
import org.spongepowered.asm.util.Locals;

/** What Fabricated does as Mixin applies mixins: the steps after Mixin's, and the record of failed mixins. */
public final class MixinHooks implements IMixinConfigPlugin, IExtension, IMixinErrorHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    // --- the config plugin ---------------------------------------------------------------------

    /** Adds this hook to Mixin's transformer, once however many configs name it. */
    @Override
    public void onLoad(String mixinPackage) {
        if (MixinEnvironment.getCurrentEnvironment().getActiveTransformer() instanceof IMixinTransformer transformer
                && transformer.getExtensions() instanceof Extensions extensions
                && extensions.getExtensions().stream().noneMatch(MixinHooks.class::isInstance))
            extensions.add(this);
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    /** The config's mixins all apply. */
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    // --- the extension -------------------------------------------------------------------------

    @Override
    public boolean checkActive(MixinEnvironment environment) {
        return true;
    }

    @Override
    public void preApply(ITargetClassContext context) {
    }

    /** The marked injectors and hand-offs, carried out in the class Mixin has just applied its mixins to. */
    @Override
    public void postApply(ITargetClassContext context) {
        ClassNode target = context.getClassNode();
        // The descriptors of the locals Mixin finds at an instruction, by slot.
        InterfaceInjects.apply(target, (method, insn) -> {
            LocalVariableNode[] locals = Locals.getLocalsAt(target, method, insn, Locals.Settings.DEFAULT);
            return locals == null ? null
                    : Arrays.stream(locals).map(local -> local == null ? null : local.desc).toArray(String[]::new);
        }, LOGGER::warn);
        ConstructorHandoffs.apply(target);
    }

    @Override
    public void export(MixinEnvironment environment, String name, boolean force, ClassNode classNode) {
    }

    // --- the error handler ---------------------------------------------------------------------

    @Override
    public ErrorAction onPrepareError(IMixinConfig config, Throwable th, IMixinInfo mixin, ErrorAction action) {
        recorded(th);
        return action;
    }

    @Override
    public ErrorAction onApplyError(String targetClassName, Throwable th, IMixinInfo mixin, ErrorAction action) {
        recorded(th);
        return action;
    }

    /** Records the mixin the failure names, when it is a translated mod's. */
    private static void recorded(Throwable th) {
        FabricatedState state = FabricatedState.get();
        String recorded = state == null ? null : state.recordMixinFailure(MixinFailures.find(th));
        if (recorded != null)
            LOGGER.error("The mixin {} failed as Mixin applied it; Fabricated leaves it out from the next launch, "
                    + "see logs/{} then", recorded, "fabric-bridge-report.txt");
    }
}

/*
 * Mixin config plugin that applies Fabricated's renderer-guard mixins only when Fabric's renderer
 * API is installed. onLoad asks Fabric Loader once and stores the answer, and shouldApplyMixin
 * returns that answer for every target and mixin, so the guards are applied together or not at
 * all.
 */
package io.github.jalberio.fabricated.forge.rendering;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies Fabricated's renderer guards only when Fabric's renderer API is installed.
 */
public final class FrapiMixinPlugin implements IMixinConfigPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

    private static final String MODULE = "fabric-renderer-api-v1";

    /** Whether Fabric's renderer API is installed; fixed once {@link #onLoad} has run. */
    private boolean enabled;

    @Override
    public void onLoad(String mixinPackage) {
        try {
            this.enabled = FabricLoader.getInstance().isModLoaded(MODULE);
        } catch (RuntimeException | LinkageError e) {
            // Without an answer the guards stay out.
            LOGGER.warn("Fabricated could not ask whether Fabric's renderer API is installed; its guards in {}"
                    + " stay out", mixinPackage, e);
            this.enabled = false;
        }
        if (!enabled) {
            LOGGER.debug("Fabric's renderer API isn't installed: Fabricated's guards in {} stay out", mixinPackage);
        }
    }

    @Override
    public String getRefMapperConfig() {
        // Null leaves the refmap to the mixin config.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // The target and mixin names are ignored; only the stored answer decides.
        return this.enabled;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those the config lists.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}

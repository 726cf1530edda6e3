/*
 * Stand-in for Mixin's ModLauncher service: the Mixin host service of the stand-in host. On the
 * real host, Forge runs Mixin under its ModLauncher service, so Mixin is bootstrapped before the
 * loader asks for MixinBootstrap; the stand-in host has no such service, and without one
 * MixinBootstrap fails to initialise. This one holds only what Mixin needs to start and to read
 * class nodes: classes and their bytes come from the thread's context class loader, else the
 * host's; the side is FML's (SideAgent); there is no class tracker or audit trail, and
 * getClassNode runs no transformer whatever it is asked. As the real host's
 * service does, it keeps the factory of Mixin's transformer Mixin offers it, and the consumer that
 * moves Mixin to a phase; transformer() makes Mixin's transformer from that factory once, moving
 * Mixin to its default phase first, as the real host does before the first class loads.
 */
package org.spongepowered.asm.service.modlauncher;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.IMixinPlatformAgent;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.MixinPlatformManager;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

public final class StandInMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {

    private static final String NAME = "ModLauncher (stand-in host)";

    private final IContainerHandle primaryContainer = new ContainerHandleVirtual(NAME);

    private IMixinTransformerFactory transformerFactory;
    private IConsumer<MixinEnvironment.Phase> phaseConsumer;
    private IMixinTransformer transformer;

    @Override
    public String getName() {
        return NAME;
    }

    /** The stand-in host has no other Mixin service, so this one always serves. */
    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of(SideAgent.class.getName());
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return primaryContainer;
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return loader().getResourceAsStream(name);
    }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) transformerFactory = factory;
        super.offer(internal);
    }

    @Override
    public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);
        this.phaseConsumer = phaseConsumer;
    }

    /** Mixin's transformer, made the first time it is asked for, in Mixin's default phase. */
    public synchronized IMixinTransformer transformer() {
        if (transformer == null) {
            phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
            transformer = transformerFactory.createTransformer();
        }
        return transformer;
    }

    // --- IClassProvider ------------------------------------------------------------------------

    /** The host keeps no class path of its own for Mixin. */
    @Override
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return findClass(name, true);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, StandInMixinService.class.getClassLoader());
    }

    // --- IClassBytecodeProvider ----------------------------------------------------------------

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /** The class's bytes as its loader holds them: dotted or internal names, no transformer run. */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        String resource = name.replace('.', '/') + ".class";
        try (InputStream in = loader().getResourceAsStream(resource)) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, readerFlags);
            return node;
        }
    }

    /** The thread's context class loader, else the host's. */
    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : StandInMixinService.class.getClassLoader();
    }

    /**
     * The service agent that gives Mixin the side: FML's Dist once the host has set it (CLIENT,
     * else SERVER), none before. It takes no container.
     */
    public static final class SideAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {

        @Override
        public IMixinPlatformAgent.AcceptResult accept(MixinPlatformManager manager, IContainerHandle handle) {
            return IMixinPlatformAgent.AcceptResult.REJECTED;
        }

        @Override
        public void init() {
        }

        @Override
        public String getSideName() {
            Dist dist = FMLLoader.getDist();
            if (dist == null) return null;
            return dist.isClient() ? "CLIENT" : "SERVER";
        }

        @Override
        public Collection<IContainerHandle> getMixinContainers() {
            return List.of();
        }
    }
}

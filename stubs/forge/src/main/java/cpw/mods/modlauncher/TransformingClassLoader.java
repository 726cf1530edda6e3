/*
 * Stand-in for ModLauncher's class loader of the game layer: one loader for every module of the
 * layer, which defines each class of the modules' packages itself, from the module's jar, and asks
 * its parent for every other class. As a class loads, the transformers the transformation services
 * offered that target it (by internal name) and vote YES change it, in the order offered, then the
 * served Mixin's transformer (through the stand-in Mixin service) applies the mixins. A class
 * neither the modules nor the parent hold is asked of the fallback class loader, once one is set.
 * Resources are looked up in the parent, then in the modules, then in the fallback.
 */
package cpw.mods.modlauncher;

import cpw.mods.jarhandling.SecureJar;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.modlauncher.StandInMixinService;

public final class TransformingClassLoader extends ClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private static final ITransformerVotingContext CONTEXT = new ITransformerVotingContext() {
    };

    private final List<SecureJar> jars;
    private final Map<String, SecureJar> packages = new HashMap<>();
    @SuppressWarnings("rawtypes")
    private final List<ITransformer> transformers;
    private volatile ClassLoader fallback;

    /** The loader of {@code jars}' modules, over {@code parent}, running {@code transformers}. */
    @SuppressWarnings("rawtypes")
    public TransformingClassLoader(List<SecureJar> jars, ClassLoader parent, List<ITransformer> transformers) {
        super("TRANSFORMER", parent);
        this.jars = List.copyOf(jars);
        this.transformers = List.copyOf(transformers);
        for (SecureJar jar : jars) {
            jar.getPackages().forEach(name -> packages.put(name, jar));
        }
    }

    /** The loader asked for the classes and resources no module nor the parent holds. */
    public void setFallbackClassLoader(ClassLoader fallback) {
        this.fallback = fallback;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                SecureJar jar = module(name);
                type = jar != null ? define(jar, name) : fromParent(name);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    /** The jar of the module whose package holds the class, or null. */
    private SecureJar module(String name) {
        return packages.get(name.lastIndexOf('.') < 0 ? "" : name.substring(0, name.lastIndexOf('.')));
    }

    private Class<?> fromParent(String name) throws ClassNotFoundException {
        try {
            return getParent().loadClass(name);
        } catch (ClassNotFoundException e) {
            ClassLoader last = fallback;
            if (last == null) {
                throw e;
            }
            return last.loadClass(name);
        }
    }

    @Override
    protected Class<?> findClass(String moduleName, String name) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type != null) {
                return type;
            }
            SecureJar jar = module(name);
            try {
                return jar != null && jar.name().equals(moduleName) ? define(jar, name) : null;
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    /** Defines the class from its module's jar, transformed. */
    private Class<?> define(SecureJar jar, String name) throws ClassNotFoundException {
        Optional<InputStream> in = jar.moduleDataProvider().open(name.replace('.', '/') + ".class");
        if (in.isEmpty()) {
            throw new ClassNotFoundException(name);
        }
        byte[] bytes;
        try (InputStream stream = in.get()) {
            bytes = transform(name, stream.readAllBytes());
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** The class after the transformers that target it, then after Mixin. */
    @SuppressWarnings("unchecked")
    private byte[] transform(String name, byte[] bytes) {
        ITransformer.Target target = ITransformer.Target.targetClass(name.replace('.', '/'));
        ClassNode node = null;
        for (ITransformer<ClassNode> transformer : (List<ITransformer<ClassNode>>) (List<?>) transformers) {
            if (transformer.targets().contains(target) && transformer.castVote(CONTEXT) == TransformerVoteResult.YES) {
                if (node == null) {
                    node = new ClassNode();
                    new ClassReader(bytes).accept(node, 0);
                }
                node = transformer.transform(node, CONTEXT);
            }
        }
        if (node != null) {
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            bytes = writer.toByteArray();
        }
        return ((StandInMixinService) MixinService.getService()).transformer().transformClassBytes(name, name, bytes);
    }

    @Override
    protected URL findResource(String moduleName, String name) throws IOException {
        for (SecureJar jar : jars) {
            if (jar.name().equals(moduleName)) {
                return url(jar.moduleDataProvider().findFile(name));
            }
        }
        return null;
    }

    @Override
    protected URL findResource(String name) {
        for (SecureJar jar : jars) {
            URL url = url(jar.moduleDataProvider().findFile(name));
            if (url != null) {
                return url;
            }
        }
        ClassLoader last = fallback;
        return last != null ? last.getResource(name) : null;
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        List<URL> urls = new ArrayList<>();
        for (SecureJar jar : jars) {
            URL url = url(jar.moduleDataProvider().findFile(name));
            if (url != null) {
                urls.add(url);
            }
        }
        ClassLoader last = fallback;
        if (last != null) {
            urls.addAll(Collections.list(last.getResources(name)));
        }
        return Collections.enumeration(urls);
    }

    private static URL url(Optional<URI> uri) {
        try {
            return uri.isPresent() ? uri.get().toURL() : null;
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
    }
}

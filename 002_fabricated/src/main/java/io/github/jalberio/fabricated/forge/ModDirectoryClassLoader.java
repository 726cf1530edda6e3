/*
 * Context class loader for the time a Fabric mod's entrypoint runs. Fabric mods may ask the
 * context class loader for a directory, such as "assets/<mod>/", and walk what it returns; the
 * module class loaders Forge gives mods answer no directories. This loader asks its parent first
 * and, when the parent has nothing, answers with the directories of that name inside the Fabric
 * mods' roots, through FabricLoaderRuntime.fabricModDirectories. contextHook gives the hook
 * EntrypointRunner calls around each mod: enter puts such a loader, over the thread's current
 * one, in place, and exit puts the previous one back.
 */
package io.github.jalberio.fabricated.forge;

import io.github.jalberio.fabricated.core.runtime.EntrypointRunner;
import io.github.jalberio.fabricated.core.runtime.FabricLoaderRuntime;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Answers {@code getResource(s)} for directories of Fabric mods, on top of its parent. */
final class ModDirectoryClassLoader extends ClassLoader {
    private final FabricLoaderRuntime runtime;

    private ModDirectoryClassLoader(ClassLoader parent, FabricLoaderRuntime runtime) {
        super("fabricated-mod-directories", parent);
        this.runtime = runtime;
    }

    /** The hook that sets this loader as the context class loader around each mod's entrypoints. */
    static EntrypointRunner.ContextHook contextHook(FabricLoaderRuntime runtime) {
        return new EntrypointRunner.ContextHook() {
            /**
             * One loader per parent, so the mods of a phase share it; a HashMap, since the parent
             * may be null.
             */
            private final Map<ClassLoader, ModDirectoryClassLoader> loaders = new HashMap<>();
            /** The context class loader enter replaced; the runner calls enter and exit in pairs. */
            private ClassLoader previous;

            @Override
            public void enter(String modId) {
                Thread thread = Thread.currentThread();
                previous = thread.getContextClassLoader();
                thread.setContextClassLoader(
                        loaders.computeIfAbsent(previous, parent -> new ModDirectoryClassLoader(parent, runtime)));
            }

            @Override
            public void exit() {
                Thread.currentThread().setContextClassLoader(previous);
                previous = null;
            }
        };
    }

    /** Reached only when the parent has no such resource. */
    @Override
    protected URL findResource(String name) {
        try {
            List<URL> found = directories(name);
            return found.isEmpty() ? null : found.get(0);
        } catch (MalformedURLException e) {
            // A mod root whose file system has no URL form; as if the directory weren't there.
            return null;
        }
    }

    /** Added after the parent's resources of that name. */
    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        return Collections.enumeration(directories(name));
    }

    /** The directories named {@code name} in the Fabric mods' roots, as URLs. */
    private List<URL> directories(String name) throws MalformedURLException {
        List<URL> urls = new ArrayList<>();
        for (Path directory : runtime.fabricModDirectories(name)) {
            urls.add(directory.toUri().toURL());
        }
        return urls;
    }
}

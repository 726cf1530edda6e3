/*
 * The game with Fabricated's mixins applied, for the tests of the mod's mixin hooks. Mixin is
 * started once per JVM on the stand-in Mixin service, as the client, in its default phase, with
 * the mod's mixin configs, the service's transformer (one per JVM) and MixinExtras. A class
 * loader then defines the game's, the stand-ins', the project's and the tests' own classes
 * from the test class path, each passed through that transformer, as the game layer has them;
 * every other class (Mixin, MixinExtras, the libraries, JUnit) is the test class path's. run
 * instantiates a test's scenario in that loader and calls it there, with the loader as the
 * thread's context class loader, so everything it touches, Fabricated's published state included,
 * is that game's and no other test's. logs gives a scenario a directory for its launch's logs.
 */
package io.github.jalberio.fabricated.forge;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.modlauncher.StandInMixinService;

public final class MixinGame {

    /** The mod's mixin configs the hooks under test are in. */
    private static final List<String> CONFIGS = List.of("fabricated.mixins.json", "fabricated-loot.mixins.json");

    /** Packages of the classes the game layer holds. */
    private static final List<String> GAME = List.of(
            "io.github.jalberio.", "net.minecraft.", "net.minecraftforge.", "net.fabricmc.", "com.mojang.", "cpw.mods.");

    private static GameLoader loader;

    private MixinGame() {
    }

    /** Runs the scenario, a class with a no-argument constructor, in the game. */
    public static void run(Class<? extends Callable<?>> scenario) throws Exception {
        ClassLoader game = loader();
        Thread thread = Thread.currentThread();
        ClassLoader context = thread.getContextClassLoader();
        thread.setContextClassLoader(game);
        try {
            Constructor<?> constructor = Class.forName(scenario.getName(), true, game).getDeclaredConstructor();
            constructor.setAccessible(true);
            ((Callable<?>) constructor.newInstance()).call();
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception failure ? failure : e;
        } finally {
            thread.setContextClassLoader(context);
        }
    }

    /** A new empty directory, deleted with what it holds when the JVM exits. */
    public static Path logs() throws IOException {
        Path logs = Files.createTempDirectory("fabricated-game");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (var files = Files.walk(logs)) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            } catch (IOException e) {
                // Left in the temporary directory.
            }
        }));
        return logs;
    }

    private static synchronized ClassLoader loader() throws ReflectiveOperationException {
        if (loader == null) {
            MixinBootstrap.init();
            MixinEnvironment environment = MixinEnvironment.getDefaultEnvironment();
            environment.setSide(MixinEnvironment.Side.CLIENT);
            for (String config : CONFIGS) {
                Mixins.addConfiguration(config);
            }
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            IMixinTransformer transformer = ((StandInMixinService) MixinService.getService()).transformer();
            // MixinExtras registers its injectors with the transformer, so it starts after it.
            MixinExtrasBootstrap.init();
            loader = new GameLoader(MixinGame.class.getClassLoader(), transformer);
        }
        return loader;
    }

    /** Defines the game's classes itself, with the mixins applied; asks its parent for the rest. */
    private static final class GameLoader extends ClassLoader {
        private final IMixinTransformer transformer;

        GameLoader(ClassLoader parent, IMixinTransformer transformer) {
            super("fabricated-game", parent);
            this.transformer = transformer;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (GAME.stream().noneMatch(name::startsWith)) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type == null) {
                    byte[] bytes;
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        if (in == null) {
                            throw new ClassNotFoundException(name);
                        }
                        bytes = transformer.transformClassBytes(name, name, in.readAllBytes());
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                    type = defineClass(name, bytes, 0, bytes.length);
                }
                if (resolve) {
                    resolveClass(type);
                }
                return type;
            }
        }
    }
}

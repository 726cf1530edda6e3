/*
 * Holds the process-wide state that links the loader API to the engine: the installed loader, the
 * game class loader, the per-mod class loader lookup and the classpath hook. Each sits in a
 * volatile static field, so other threads see updates. DefaultLanguageAdapter finds mod classes
 * through classLoaderFor. Until install replaces it, the default lookup reads gameClassLoader() on
 * every call, so a donation takes effect whenever it arrives. addToClassPath throws until
 * classPathAppender has installed a hook.
 */
package io.github.jalberio.fabricated.fabricloader;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * The linkage between the Fabric loader API and the Fabricated engine.
 *
 * <p>The engine installs the single {@link FabricLoader} instance through
 * {@link #install}, sets the game's class loader through
 * {@link #gameClassLoader(ClassLoader)} and the jar hook through
 * {@link #classPathAppender}, and the installed instance is handed back
 * through {@link #internals()}.
 */
public final class FabricLoaderImpl {
	/** The installed loader; null until the engine installs one. */
	public static volatile FabricLoader INSTANCE;

	// set once, by the first non-null donation
	private static volatile ClassLoader gameClassLoader;

	// how a mod's class loader is found; by default every mod shares the game's
	// class loader
	private static volatile Function<ModContainer, ClassLoader> classLoaderLookup = mod -> gameClassLoader();

	// how a jar gets onto the classpath; refuses until an appender is installed
	private static volatile Consumer<Path> classPathAppender = path -> {
		throw new UnsupportedOperationException("The game's class loader takes no jars yet: " + path);
	};

	private FabricLoaderImpl() {
	}

	/**
	 * Installs the single loader instance. A different instance may not be
	 * installed over the top; re-installing the same one is idempotent.
	 *
	 * @param loader the loader the API talks to
	 * @param classLoaders the lookup from a mod to its loading class loader
	 */
	public static synchronized void install(FabricLoader loader, Function<ModContainer, ClassLoader> classLoaders) {
		Objects.requireNonNull(loader, "loader");
		Objects.requireNonNull(classLoaders, "classLoaders");

		// This is an identity test: installing the same object again passes and only swaps in the
		// new class loader lookup.
		if (INSTANCE != null && INSTANCE != loader) {
			throw new IllegalStateException("A different FabricLoader implementation is already installed: "
					+ INSTANCE);
		}

		INSTANCE = loader;
		classLoaderLookup = classLoaders;
	}

	/**
	 * Donates the class loader the engine loaded the game with. First call
	 * wins; later calls are ignored once a loader is bound. A null donation
	 * while none is bound is rejected.
	 *
	 * @param loader the class loader donated by the engine
	 */
	public static void gameClassLoader(ClassLoader loader) {
		// The null check sits inside this branch, so a null argument is silently ignored once a
		// loader is bound.
		if (gameClassLoader == null) {
			gameClassLoader = Objects.requireNonNull(loader, "loader");
		}
	}

	/**
	 * The class loader that loaded the game. Falls back to the current
	 * thread's context class loader, then to this class's loader, when none
	 * was donated.
	 *
	 * @return the game class loader
	 */
	public static ClassLoader gameClassLoader() {
		ClassLoader loader = gameClassLoader;

		if (loader == null) {
			// Before any donation the answer depends on the calling thread's context loader, so
			// different threads can get different loaders.
			loader = Thread.currentThread().getContextClassLoader();
		}

		// This class's own loader answers only when both the donation and the context loader are
		// null.
		return loader != null ? loader : FabricLoaderImpl.class.getClassLoader();
	}

	/**
	 * Installs the hook that puts a jar on the classpath.
	 *
	 * @param appender the hook, taking the jar to add
	 */
	public static void classPathAppender(Consumer<Path> appender) {
		// Later calls replace the hook; unlike the game class loader, there is no first-call-wins
		// rule.
		classPathAppender = Objects.requireNonNull(appender, "appender");
	}

	/**
	 * Hands a jar to the installed classpath hook.
	 *
	 * @param path the jar to add
	 */
	public static void addToClassPath(Path path) {
		// Null is rejected before it reaches the hook, so a hook never receives a null path.
		classPathAppender.accept(Objects.requireNonNull(path, "path"));
	}

	/**
	 * Resolves which class loader loads a mod's declared classes.
	 *
	 * @param mod the mod
	 * @return its class loader
	 */
	public static ClassLoader classLoaderFor(ModContainer mod) {
		// With the default lookup the mod argument is ignored and every mod gets the game class
		// loader.
		return classLoaderLookup.apply(mod);
	}

	/**
	 * The installed loader's engine-side surface.
	 *
	 * @return the loader's internals
	 * @throws IllegalStateException if the installed loader has no such surface
	 */
	public static LoaderInternals internals() {
		// A null INSTANCE also fails this test, so calling before install throws with "null" in
		// the message.
		if (INSTANCE instanceof LoaderInternals internals) {
			return internals;
		}

		throw new IllegalStateException("No Fabricated loader is installed: " + INSTANCE);
	}
}

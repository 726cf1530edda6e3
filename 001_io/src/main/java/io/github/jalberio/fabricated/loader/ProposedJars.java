/*
 * A class loader that is installed once as the game class loader's fallback and that also receives
 * every path Fabric mods append to the class path through FabricLoaderImpl. install finds
 * setFallbackClassLoader by reflection and registers add as the appender. add refuses jars
 * containing fabric.mod.json and shows a warning whose text depends on whether DownloadedMods
 * looked for that path. Any other path is appended as a URL. The given fallback loader is the
 * parent, so it is asked before the added jars.
 */
package io.github.jalberio.fabricated.loader;

import io.github.jalberio.fabricated.core.resolve.DownloadedMods;
import io.github.jalberio.fabricated.fabricloader.FabricLoaderImpl;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The game class loader's fallback, holding the jars Fabric mods add to the class path as the game runs. Jars that are
 * Fabric mods themselves aren't loaded; they get a warning instead.
 */
final class ProposedJars extends URLClassLoader {

  private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

  static {
    // Registration happens in the static initialiser, which lets the loader lock per class name
    // and load different classes on several threads at once.
    ClassLoader.registerAsParallelCapable();
  }

  /**
   * Guarded by install's class lock. It is set before the attempt, so a failed install is never
   * retried.
   */
  private static boolean installed;

  private final Path gameDir;
  private final Consumer<String> warning;

  private ProposedJars(final ClassLoader parent, final Path gameDir, final Consumer<String> warning) {
    // The loader starts with no URLs; jars arrive only through add.
    super("fabricated-proposed-jars", new URL[0], parent);
    this.gameDir = gameDir;
    this.warning = warning;
  }

  /**
   * Installs the loader once as the game loader's fallback and as Fabric's class path appender. A game loader that
   * takes no fallback loader only gets a warning.
   */
  static synchronized void install(final ClassLoader game, final ClassLoader fallback, final Path gameDir, final Consumer<String> warning) {
    if (installed) {
      return;
    }
    installed = true;
    try {
      // getMethod finds only public methods. A game loader without the method ends in the catch
      // below and is only logged.
      final Method setFallback = game.getClass().getMethod("setFallbackClassLoader", ClassLoader.class);
      final ProposedJars jars = new ProposedJars(fallback, gameDir, warning);
      setFallback.invoke(game, jars);
      // The appender is registered only after the fallback has been set, so a failed fallback
      // leaves no appender either.
      FabricLoaderImpl.classPathAppender(jars::add);
    } catch (ReflectiveOperationException | RuntimeException e) {
      LOGGER.warn(
          "Fabric mods can't add jars to the class path: the game's class loader ({}) takes no fallback loader",
          game.getClass().getName(),
          e);
    }
  }

  private void add(final Path path) {
    if (isFabricMod(path)) {
      // Too late to join the game's mods: only warn.
      final String text = DownloadedMods.isLookedFor(path, gameDir)
          ? "A Fabric mod's loader downloaded " + path.getFileName() + " and added it as the game started, when no mod can join the game's mods any"
              + " more. Fabricated loads it from the next launch: restart the game to use it."
          : "A Fabric mod added " + path.getFileName() + ", a Fabric mod itself, as the game ran, when no mod can join the game's mods any more;"
              + " Fabricated doesn't load it.";
      LOGGER.warn("{} ({})", text, path);
      // A failure in the warning callback is logged and contained, so the path is still refused
      // rather than the appender's caller seeing the exception.
      try {
        warning.accept(text);
      } catch (RuntimeException e) {
        LOGGER.warn("Could not show the warning on the loading screen", e);
      }
      return;
    }
    try {
      addURL(path.toUri().toURL());
      LOGGER.info("A Fabric mod added {} to the class path", path.getFileName());
    } catch (MalformedURLException e) {
      // A path that can't form a URL reaches the appender's caller as an IllegalArgumentException.
      throw new IllegalArgumentException("Not a file: " + path, e);
    }
  }

  /**
   * A jar is a Fabric mod exactly when it carries Fabric's manifest.
   */
  static boolean isFabricMod(final Path path) {
    // Any failure to read the jar, including a file that isn't a zip, counts as not a Fabric mod.
    // The path is then added as a plain jar.
    try (var zip = new ZipFile(path.toFile())) {
      return zip.getEntry("fabric.mod.json") != null;
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }
}

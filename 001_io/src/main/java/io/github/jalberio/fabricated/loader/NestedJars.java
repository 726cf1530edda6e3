/*
 * Writes nested jars into the translation cache and returns their paths. extract reads a named
 * entry from Fabricated's own jar through FabricatedInfo and stores it with storeNested. For the
 * game-mod jar it first asks the cache by the digest the build recorded, so a warm cache never
 * reads the entry's bytes, and afterwards it compares the stored file's digest with that record.
 * withoutStandingDown rebuilds the game mod in memory and stores the result the same way. Both
 * treat a returned path that isn't a regular file as a failure.
 */
package io.github.jalberio.fabricated.loader;

import io.github.jalberio.fabricated.core.archive.DeterministicJarWriter;
import io.github.jalberio.fabricated.core.archive.SafeArchive;
import io.github.jalberio.fabricated.core.cache.TranslationCache;
import io.github.jalberio.fabricated.core.config.FabricatedConfig;
import io.github.jalberio.fabricated.core.mixin.MixinConfigFile;
import io.github.jalberio.fabricated.core.resolve.NativeModules;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The nested jars Fabricated writes during a load: a named jar out of its own jar, and the in-game mod's jar without
 * the modules that stand down. Both are stored through the translation cache.
 */
final class NestedJars {

  private static final Logger LOGGER = LoggerFactory.getLogger("Fabricated");

  /** The nested language provider jar. */
  static final String LANG_PROVIDER = "lang-provider.jar";

  /** The nested in-game mod jar. */
  static final String GAME_MOD = "game-mod.jar";

  private NestedJars() {}

  /** The named nested jar out of Fabricated's own jar. */
  static Path extract(final String name) throws IOException {
    // The config is read on every call and decides whether the fresh cache, rooted at the game
    // directory, is enabled and verifies integrity.
    final FabricatedConfig config = FabricatedConfig.load(FMLPaths.CONFIGDIR.get());
    return extract(name, new TranslationCache(FMLPaths.GAMEDIR.get(), config.cacheEnabled(), config.verifyIntegrity()));
  }

  static Path extract(final String name, final TranslationCache cache) throws IOException {
    // The digest the build recorded names the bytes this load needs, so the cache can answer
    // without the jar's bytes.
    final String recorded = name.equals(GAME_MOD) ? FabricatedInfo.get().gameModSha256() : "";
    if (!recorded.isEmpty()) {
      final Optional<Path> stored = cache.storedNested(recorded);
      if (stored.isPresent()) {
        return stored.get();
      }
    }

    // A null result means the entry is absent from Fabricated's jar. There is nothing to store
    // then, so it is an error.
    final byte[] data = FabricatedInfo.readOptional(name);
    if (data == null) {
      throw new IOException("The Fabricated jar is missing " + name);
    }
    // The regular-file check turns a path with no file behind it into an IOException instead of
    // handing the caller a path it can't open.
    final Path path = cache.storeNested(data);
    if (!Files.isRegularFile(path)) {
      throw new IOException("Could not extract " + name);
    }
    // A mismatch only warns: the jar just stored is still returned and used.
    if (!recorded.isEmpty() && !TranslationCache.nestedSha(path).equals(recorded)) {
      LOGGER.warn("Fabricated's {} isn't the one its build recorded: the Fabricated jar may be damaged", name);
    }
    return path;
  }

  /** The in-game mod's jar with the modules the stand-down drops taken out, written deterministically into the cache. */
  static Path withoutStandingDown(
      final SafeArchive gameMod,
      final NativeModules.StandDown standDown,
      final Map<String, MixinConfigFile> configs,
      final TranslationCache cache) throws IOException {
    // The whole rebuilt jar is held in memory before storing. Deterministic writing makes equal
    // inputs give equal bytes.
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    DeterministicJarWriter.write(out, NativeModules.withoutStandingDown(gameMod, standDown, configs));
    final Path path = cache.storeNested(out.toByteArray());
    if (!Files.isRegularFile(path)) {
      throw new IOException("Could not write the in-game mod without the modules other mods provide");
    }
    return path;
  }
}

/*
 * Holds the loader state for one game session and answers the FabricLoader API from it. addMod,
 * addEntrypoints, addLanguageAdapters and setClassLoader fill the tables. getEntrypoints,
 * invokeEntrypoints and EntrypointRunner read them through declared and instantiate, which
 * resolves adapters lazily and caches one instance per mod, adapter, value and type. Writes to the
 * tables happen under the instance lock. Lookups such as getAllMods read an immutable snapshot
 * that is rebuilt after each change. install hands this object and a per-mod class-loader lookup
 * to FabricLoaderImpl.
 */
package io.github.jalberio.fabricated.core.runtime;

import io.github.jalberio.fabricated.core.metadata.FabricModMetadata;
import io.github.jalberio.fabricated.fabricloader.DefaultLanguageAdapter;
import io.github.jalberio.fabricated.fabricloader.FabricLoaderImpl;
import io.github.jalberio.fabricated.fabricloader.LoaderInternals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.EntrypointException;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.LanguageAdapterException;
import net.fabricmc.loader.api.MappingResolver;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.ObjectShare;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

/**
 * The live implementation of the FabricLoader interface.
 *
 * <h2>Entrypoints are declared, not scanned</h2>
 * Entrypoints come from what each mod declares in its metadata; nothing else is instantiated.
 *
 * <h2>Ordering</h2>
 * Entrypoints run in declaration order. {@link #declared} returns the declarations for a key.
 */
public final class FabricLoaderRuntime implements FabricLoader, LoaderInternals {
  private final EnvType envType;
  private final Path gameDir;
  private final Path configDir;
  private final String rawGameVersion;
  private final boolean development;
  private final MappingResolver mappingResolver;
  /**
   * Called again on every getLaunchArguments call.
   */
  private final Supplier<String[]> launchArguments;

  /** A declared entrypoint - mod, key, and the adapter-typed value - prior to instantiation. */
  public record Declared(ModContainerImpl mod, String key, FabricModMetadata.EntrypointSpec spec) {}

  /** A language adapter class declared by a mod. */
  private record AdapterDeclaration(String className, ModContainerImpl owner) {}

  /**
   * A lazy entrypoint container: instantiates on {@code getEntrypoint()} through the adapter named in the
   * declaration. Failures propagate as Fabric's {@code EntrypointException}.
   */
  private final class LazyEntrypoint<T> implements EntrypointContainer<T> {
    private final String key;
    private final Declared declared;
    private final Class<T> type;

    LazyEntrypoint(String key, Declared declared, Class<T> type) {
      this.key = key;
      this.declared = declared;
      this.type = type;
    }

    @Override
    public T getEntrypoint() {
      try {
        // instantiate() gives every container of this entrypoint one shared instance
        return instantiate(declared, type);
      } catch (Exception e) {
        throw new EntrypointException(key, declared.mod().getMetadata().getId(), e);
      }
    }

    @Override
    public ModContainer getProvider() {
      return declared.mod();
    }

    @Override
    public String getDefinition() {
      return declared.spec().value();
    }
  }

  private final ObjectShare objectShare = new ObjectShareImpl();
  /**
   * Maps each id, extra ids included, to its container, so one container can sit under several
   * keys. Guarded by the instance lock.
   */
  private final Map<String, ModContainerImpl> modsById = new LinkedHashMap<>();

  /** Immutable copies of the mod tables, read without locking. Nulled by every mutation and rebuilt
   * lazily, so a burst of additions costs one copy. */
  private record Snapshot(Map<String, ModContainerImpl> byId, List<ModContainer> all) {}

  /**
   * null means stale. It starts as an empty snapshot, so lookups before any addMod need no lock.
   */
  private volatile Snapshot snapshot = new Snapshot(Map.of(), List.of());
  /**
   * Concurrent because the class-loader lookup from install and fabricModDirectories read it
   * without the instance lock.
   */
  private final Map<ModContainerImpl, ClassLoader> classLoaders = new ConcurrentHashMap<>();
  /**
   * Key to declarations in the order they were added; guarded by the instance lock.
   */
  private final Map<String, List<Declared>> entrypoints = new LinkedHashMap<>();
  private final Map<String, AdapterDeclaration> adapterDeclarations = new LinkedHashMap<>();
  /**
   * Created adapters. Concurrent because adapter() reads it and fills it outside the lock.
   */
  private final Map<String, LanguageAdapter> adapters = new ConcurrentHashMap<>();
  /**
   * Entrypoint instances keyed by the string built in instantiate.
   */
  private final Map<String, Object> instances = new ConcurrentHashMap<>();
  private volatile Object gameInstance;

  public FabricLoaderRuntime(
      EnvType envType,
      Path gameDir,
      Path configDir,
      String rawGameVersion,
      boolean development,
      MappingResolver mappingResolver,
      Supplier<String[]> launchArguments) {
    this.envType = envType;
    this.gameDir = gameDir;
    this.configDir = configDir;
    this.rawGameVersion = rawGameVersion;
    this.development = development;
    this.mappingResolver = mappingResolver;
    this.launchArguments = launchArguments;
    // Fabric's built-in adapter
    adapters.put("default", DefaultLanguageAdapter.INSTANCE);
  }

  /** Installs this runtime as Fabric's singleton. The per-mod class-loader function reads the live
   * {@link #classLoaders} map, so mods added later resolve correctly. */
  public void install() {
    FabricLoaderImpl.install(
        this,
        mod -> {
          // A container this runtime did not create, or one with no loader yet, falls back to the
          // current game class loader.
          ClassLoader cl = mod instanceof ModContainerImpl impl ? classLoaders.get(impl) : null;
          return cl != null ? cl : FabricLoaderImpl.gameClassLoader();
        });
  }

  /**
   * Registers a mod - keyed by its metadata id and by every extra id given -
   * first registration of an id wins.
   */
  public synchronized void addMod(ModContainerImpl container, Collection<String> extraIds) {
    // If an id is already taken, the earlier owner keeps it; the container is still stored under
    // its other ids.
    modsById.putIfAbsent(container.getMetadata().getId(), container);
    for (String id : extraIds) {
      modsById.putIfAbsent(id, container);
    }
    // Marks the snapshot stale; the next read rebuilds it.
    snapshot = null;
  }

  private Snapshot snapshot() {
    // The volatile is read once, so a concurrent invalidation cannot turn the returned value into
    // null.
    Snapshot current = snapshot;
    if (current != null) {
      return current;
    }
    synchronized (this) {
      // Checked again under the lock, because another thread may have rebuilt the snapshot
      // already, or a mutation may have cleared it again.
      if (snapshot == null) {
        // The LinkedHashSet collapses a container held under several ids into one entry, in
        // first-registration order; a container under ids a and b appears once in all.
        snapshot = new Snapshot(Map.copyOf(modsById), List.copyOf(new LinkedHashSet<>(modsById.values())));
      }
      return snapshot;
    }
  }

  /**
   * Removes the mod registered under {@code id}, under all of its ids, together with its entrypoints,
   * language adapter declarations and class loader. An unknown id is ignored.
   */
  public synchronized void removeMod(String id) {
    // id may be any of the mod's ids, extra ones included.
    ModContainerImpl container = modsById.get(id);
    if (container == null) {
      return;
    }
    // The identity test drops every id the container was stored under.
    modsById.values().removeIf(c -> c == container);
    snapshot = null;
    // drop the mod from every table that could feed a later phase
    entrypoints.values().forEach(list -> list.removeIf(d -> d.mod() == container));
    adapterDeclarations.forEach((adapterId, a) -> { if (a.owner() == container) adapters.remove(adapterId); });
    adapterDeclarations.values().removeIf(a -> a.owner() == container);
    classLoaders.remove(container);
    String instancePrefix = container.getMetadata().getId() + "|";
    instances.keySet().removeIf(k -> k.startsWith(instancePrefix));
  }

  /** Records a mod's class loader and hands it to {@code FabricLoaderImpl} as the game class loader. */
  public void setClassLoader(ModContainerImpl container, ClassLoader loader) {
    classLoaders.put(container, loader);
    // Each call replaces FabricLoaderImpl's game class loader, so the last mod given a loader sets
    // it.
    FabricLoaderImpl.gameClassLoader(loader);
  }

  /**
   * The directories named {@code name} inside the root paths of every mod that has a class loader. A
   * trailing {@code "/"} is tolerated; an empty name, a leading slash, or a last component containing a
   * dot yields nothing.
   */
  public List<Path> fabricModDirectories(String name) {
    // Only one trailing slash is dropped: "assets/" becomes "assets".
    String dir = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    // Only the last component is checked for a dot: "a/b.c" yields nothing, while "a.b/c" is
    // searched.
    if (dir.isEmpty() || dir.startsWith("/") || dir.substring(dir.lastIndexOf('/') + 1).contains(".")) {
      return List.of();
    }
    List<Path> found = new ArrayList<>();
    // The snapshot lists each container once, even when it has extra ids.
    for (ModContainer mod : snapshot().all()) {
      if (!(mod instanceof ModContainerImpl impl) || !classLoaders.containsKey(impl)) {
        continue; // removed, or not yet given its loader
      }
      for (Path root : impl.getRootPaths()) {
        // normalize collapses "..", so a name such as "x/../../y" ends up outside the root and
        // fails the check below.
        Path path = root.resolve(dir).normalize();
        // keeps the result inside the mod's root
        if (path.startsWith(root) && Files.isDirectory(path)) {
          found.add(path);
        }
      }
    }
    return found;
  }

  /** Declares entrypoints for a mod, as read from its metadata. */
  public synchronized void addEntrypoints(
      ModContainerImpl mod, Map<String, List<FabricModMetadata.EntrypointSpec>> declared) {
    // Declarations are appended in call order, so the order across mods is the order of the
    // addEntrypoints calls.
    for (var e : declared.entrySet()) {
      for (var spec : e.getValue()) {
        entrypoints.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(new Declared(mod, e.getKey(), spec));
      }
    }
  }

  @Override
  public synchronized void addEntrypoint(ModContainer mod, String key, String adapter, String value) {
    // only mods registered through addMod may declare entrypoints
    if (!(mod instanceof ModContainerImpl impl) || !modsById.containsValue(impl)) {
      throw new IllegalArgumentException("Not a mod Fabricated loaded: " + mod);
    }
    // A declaration added here comes after all earlier ones for the key.
    entrypoints.computeIfAbsent(key, k -> new ArrayList<>())
        .add(new Declared(impl, key, new FabricModMetadata.EntrypointSpec(adapter, value)));
  }

  @Override
  public Map<String, LanguageAdapter> languageAdapters() {
    // A read-only view of the live map; adapters created later show up in it.
    return Collections.unmodifiableMap(adapters);
  }

  /** Registers the language adapters mods declared - first declaration of an id wins. */
  public synchronized void addLanguageAdapters(ModContainerImpl mod, Map<String, String> declared) {
    for (var e : declared.entrySet()) {
      // For an id that is already declared, a later mod's class name is ignored.
      adapterDeclarations.putIfAbsent(e.getKey(), new AdapterDeclaration(e.getValue(), mod));
    }
  }

  /**
   * Creates every declared adapter up front. Returns one message per adapter that could not be created.
   */
  public List<String> createLanguageAdapters() {
    List<String> ids;
    synchronized (this) {
      // The ids are copied under the lock and the adapters are created outside it, since adapter()
      // loads classes and runs constructors.
      ids = List.copyOf(adapterDeclarations.keySet());
    }
    List<String> failures = new ArrayList<>();
    for (String id : ids) {
      try {
        // The adapter is cached in adapters; the returned value is not needed here.
        adapter(id);
      } catch (LanguageAdapterException e) {
        // The message plus the cause's toString, when there is a cause.
        failures.add(e.getMessage() + (e.getCause() != null ? ": " + e.getCause() : ""));
      }
    }
    return failures;
  }

  /** Sets the instance {@code getGameInstance()} returns. */
  public void setGameInstance(Object instance) {
    gameInstance = instance;
  }

  /** Every entrypoint declared for a key, in declaration order across mods. */
  public synchronized List<Declared> declared(String key) {
    // A copy, so callers can iterate while other threads add or remove declarations.
    return List.copyOf(entrypoints.getOrDefault(key, List.of()));
  }

  /**
   * Resolves the adapter the declaration names and instantiates the entrypoint, caching the instance per
   * mod, adapter, value and type. A construction failure propagates and is not cached; a {@code null}
   * result is not cached either, so the next call constructs again.
   */
  public <T> T instantiate(Declared declared, Class<T> type) throws LanguageAdapterException {
    // Mod "a", adapter "default", value "x.Main" and type Runnable give
    // "a|default|x.Main|java.lang.Runnable".
    String cacheKey = declared.mod().getMetadata().getId() + "|" + declared.spec().adapter() + "|"
        + declared.spec().value() + "|" + type.getName();
    // Locks the declaration object, so concurrent calls for the same Declared construct it only
    // once.
    synchronized (declared) {
      Object existing = instances.get(cacheKey);
      if (existing != null) {
        return type.cast(existing);
      }
      T created = adapter(declared.spec().adapter()).create(declared.mod(), declared.spec().value(), type);
      if (created != null) {
        instances.put(cacheKey, created);
      }
      return created;
    }
  }

  /**
   * The adapter registered under {@code id}, creating it from its declaration on first use. Unknown ids
   * and classes that cannot be loaded or constructed surface as {@code LanguageAdapterException}.
   */
  private LanguageAdapter adapter(String id) throws LanguageAdapterException {
    // Fast path without the lock for adapters already created or registered in the constructor.
    LanguageAdapter existing = adapters.get(id);
    if (existing != null) {
      return existing;
    }
    AdapterDeclaration declaration;
    synchronized (this) {
      declaration = adapterDeclarations.get(id);
    }
    if (declaration == null) {
      throw new LanguageAdapterException("Unknown language adapter '" + id + "'");
    }
    String className = declaration.className();
    try {
      // The class is initialized with the loader FabricLoaderImpl gives for the owning mod, so
      // static initializers run here.
      Class<?> cls = Class.forName(className, true, FabricLoaderImpl.classLoaderFor(declaration.owner()));
      LanguageAdapter created = (LanguageAdapter) cls.getDeclaredConstructor().newInstance();
      // If another thread stored an adapter first, that one is returned and this one is dropped,
      // so every caller gets one adapter per id.
      LanguageAdapter raced = adapters.putIfAbsent(id, created);
      return raced != null ? raced : created;
    } catch (ReflectiveOperationException | ClassCastException | LinkageError cause) {
      throw new LanguageAdapterException("Could not create language adapter "
          + className + " for '" + id + "'", cause);
    }
  }

  @Override
  public <T> List<T> getEntrypoints(String key, Class<T> type) {
    List<T> ret = new ArrayList<>();
    EntrypointException failure = null;
    // every declaration is tried; the first failure is thrown at the end with the rest suppressed
    for (Declared d : declared(key)) {
      try {
        // a null result is left out
        T instance = instantiate(d, type);
        if (instance != null) {
          ret.add(instance);
        }
      } catch (Throwable t) {
        EntrypointException e = new EntrypointException(key, d.mod().getMetadata().getId(), t);
        if (failure == null) {
          failure = e;
        } else {
          failure.addSuppressed(e);
        }
      }
    }
    if (failure != null) {
      // Instances built before the failure are not returned to the caller.
      throw failure;
    }
    return ret;
  }

  @Override
  public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
    // Nothing is instantiated here. Each container builds on getEntrypoint and shares the cache
    // with getEntrypoints.
    List<EntrypointContainer<T>> ret = new ArrayList<>();
    for (Declared d : declared(key)) {
      ret.add(new LazyEntrypoint<>(key, d, type));
    }
    return ret;
  }

  @Override
  public <T> void invokeEntrypoints(String key, Class<T> type, Consumer<? super T> invoker) {
    // every container is invoked; the first failure is thrown at the end with the rest suppressed
    RuntimeException failure = null;
    for (EntrypointContainer<T> c : getEntrypointContainers(key, type)) {
      try {
        invoker.accept(c.getEntrypoint());
      } catch (Throwable t) {
        // An EntrypointException from getEntrypoint passes through as it is; a failure from the
        // invoker itself is wrapped with the key and provider.
        RuntimeException e = t instanceof EntrypointException ee
            ? ee
            : new RuntimeException("Could not execute entrypoint stage '" + key
                + "' provided by '" + c.getProvider().getMetadata().getId() + "'", t);
        if (failure == null) {
          failure = e;
        } else {
          failure.addSuppressed(e);
        }
      }
    }
    if (failure != null) {
      throw failure;
    }
  }

  @Override
  public ObjectShare getObjectShare() {
    return objectShare;
  }

  @Override
  public MappingResolver getMappingResolver() {
    return mappingResolver;
  }

  @Override
  public Optional<ModContainer> getModContainer(String id) {
    // A null id throws NullPointerException instead of returning an empty result.
    return Optional.ofNullable(lookup(Objects.requireNonNull(id, "id")));
  }

  private ModContainer lookup(String id) {
    Map<String, ModContainerImpl> mods = snapshot().byId();
    ModContainer mod = mods.get(id);
    // A hyphenated id falls back to its underscore form, so "my-mod" also finds "my_mod"; the
    // reverse is not tried.
    if (mod == null && id.indexOf('-') >= 0) {
      mod = mods.get(id.replace('-', '_'));
    }
    return mod;
  }

  @Override
  public Collection<ModContainer> getAllMods() {
    // An immutable list with each container once, in first-registration order.
    return snapshot().all();
  }

  @Override
  public boolean isModLoaded(String id) {
    return lookup(Objects.requireNonNull(id, "id")) != null;
  }

  @Override
  public boolean isDevelopmentEnvironment() {
    return development;
  }

  @Override
  public EnvType getEnvironmentType() {
    return envType;
  }

  @Override
  public String getRawGameVersion() {
    return rawGameVersion;
  }

  @Override
  @Deprecated
  public Object getGameInstance() {
    return gameInstance;
  }

  @Override
  public Path getGameDir() {
    return gameDir;
  }

  @Override
  @Deprecated
  public File getGameDirectory() {
    return gameDir.toFile();
  }

  @Override
  public Path getConfigDir() {
    return configDir;
  }

  @Override
  @Deprecated
  public File getConfigDirectory() {
    return configDir.toFile();
  }

  @Override
  public String[] getLaunchArguments(boolean sanitize) {
    // The clone is what gets returned when sanitize is false, so callers may change it.
    String[] args = launchArguments.get().clone();
    if (!sanitize) {
      return args;
    }
    // drops session arguments so they do not reach mods
    List<String> ret = new ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if (arg.startsWith("--")) {
        int eq = arg.indexOf('=');
        // The name is the part after "--" up to any '=', lowercased: "--accessToken=x" gives
        // "accesstoken".
        String name = (eq < 0 ? arg.substring(2) : arg.substring(2, eq)).toLowerCase(Locale.ROOT);
        if (SENSITIVE_ARGUMENTS.contains(name)) {
          // "--username X" drops both tokens, while "--username=X" drops one.
          if (eq < 0) {
            i++; // assume the separate-value form
          }
          continue;
        }
      }
      // Arguments without "--", and flags not in the list, are kept in their original order.
      ret.add(arg);
    }
    return ret.toArray(String[]::new);
  }

  /**
   * Compared against the lowercased name, so every entry must be lowercase.
   */
  private static final Set<String> SENSITIVE_ARGUMENTS = Set.of(
      "accesstoken",
      "clientid",
      "profileproperties",
      "proxypass",
      "proxyuser",
      "username",
      "userproperties",
      "uuid",
      "xuid");
}

package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.accesswidener.AccessTransformerConverter;
import io.github.jalberio.fabricated.core.accesswidener.AccessWidenerException;
import io.github.jalberio.fabricated.core.accesswidener.AccessWidenerFile;
import io.github.jalberio.fabricated.core.accesswidener.AccessWidenerParser;
import io.github.jalberio.fabricated.core.archive.ArchiveException;
import io.github.jalberio.fabricated.core.archive.ArchiveLimits;
import io.github.jalberio.fabricated.core.archive.DeterministicJarWriter;
import io.github.jalberio.fabricated.core.archive.Hashing;
import io.github.jalberio.fabricated.core.archive.SafeArchive;
import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.bytecode.ClassIndex;
import io.github.jalberio.fabricated.core.bytecode.EnvironmentStripper;
import io.github.jalberio.fabricated.core.bytecode.SeamConflicts;
import io.github.jalberio.fabricated.core.cache.TranslationCache;
import io.github.jalberio.fabricated.core.config.FabricatedConfig;
import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;
import io.github.jalberio.fabricated.core.metadata.FabricModMetadata;
import io.github.jalberio.fabricated.core.metadata.ModIds;
import io.github.jalberio.fabricated.core.mixin.MixinConfigFile;
import io.github.jalberio.fabricated.core.mixin.MixinPreflight;
import io.github.jalberio.fabricated.core.mixin.PreflightFinding;
import io.github.jalberio.fabricated.core.mixin.Refmap;
import io.github.jalberio.fabricated.core.remap.JarRemapper;
import io.github.jalberio.fabricated.core.remap.MappingException;
import io.github.jalberio.fabricated.core.remap.MappingTable;
import io.github.jalberio.fabricated.core.remap.Supertypes;
import io.github.jalberio.fabricated.core.remap.TokenRemapper;
import io.github.jalberio.fabricated.core.resolve.Candidate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModEnvironment;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Translates one Fabric mod into a NeoForge overlay for the current game. In the intermediary
 * namespace the mod's bytecode is remapped to Minecraft's names first; its access widener becomes
 * an access transformer. The overlay, and the remapped jar where there is one, are cached, keyed by
 * the input jar plus the environment.
 */
public final class ModTranslator {

  public static final String AT_PATH = "META-INF/accesstransformer.cfg";
  static final String PACK_METADATA = "pack.mcmeta";

  static String overlay(String neoId) {
    return neoId + "-overlay.jar";
  }

  static String remapped(String neoId) {
    return neoId + ".jar";
  }

  private final TranslationEnvironment env;
  private final TranslationCache cache;
  private final ArchiveLimits limits;
  private final PlatformRenames renames;
  private final PlatformStatics statics;
  private final ShadedLibraries shaded;
  private final RetypedFields retyped;
  private final PrivateFieldReads privateReads;
  /** Decided once, not per class. */
  private final boolean addedConfigsNeedEnvironment;

  public ModTranslator(TranslationEnvironment env, TranslationCache cache, ArchiveLimits limits) {
    this.env = env;
    this.cache = cache;
    this.limits = limits;
    this.renames = PlatformRenames.of(
        env.untransformable(),
        env.game(),
        env.descriptor()
            .replacedMods()
            .containsKey(
                "forgeconfigapiport"));
    this.statics = new PlatformStatics(env.untransformable());
    this.shaded = new ShadedLibraries(env.untransformable());
    this.retyped = RetypedFields.of(env.game());
    this.privateReads = PrivateFieldReads.of(
        env.game(),
        env.descriptor().privateFields(),
        env.bridgedFields());
    this.addedConfigsNeedEnvironment = MixinCompat.addedConfigsWithoutEnvironment(
        env.runtimeMixinVersion());
  }

  private MappingTable mappings() throws TranslationException {
    try {
      return env.mappings().table();
    } catch (MappingException e) {
      throw new TranslationException(
          "The mappings to Minecraft's names could not be loaded: " + e.getMessage(),
          "Reinstall "
              + env.descriptor().loaderName()
              + " with its installer (it leaves the mapping files among the libraries), or set "
              + "\"mojangMappingsPath\" in config/fabricated.json.");
    }
  }

  /**
   * Translates {@code candidate}. {@code loadAfter} holds the NeoForge ids of mods this one is to
   * load after.
   */
  public TranslatedMod translate(
      Candidate candidate,
      FabricatedConfig.ModOverride override,
      Set<String> plannedSkips,
      List<String> loadAfter)
      throws TranslationException {
    String neoId = ModIds.toNeoForgeId(candidate.id());
    if (ModIds.RESERVED.contains(neoId)) {
      throw new TranslationException(
          "Mod id '"
              + candidate.id()
              + "' cannot be used on "
              + env.descriptor().loaderName(),
          "Report this to the mod author.");
    }
    List<String> after = loadAfter.stream().sorted().distinct().toList();

    String key =
        Hashing.sha256(
            String.join(
                "|",
                candidate.sha256(),
                env.minecraftVersion(),
                env.neoForgeVersion(),
                env.side(),
                env.fabricatedBuild(),
                Integer.toString(TranslationEnvironment.TRANSLATION_SCHEMA),
                "java " + Runtime.version().feature(),
                env.mappingsHash(),
                env.runtimeMixinVersion(),
                String.valueOf(env.mixinExtrasVersion()),
                override.fingerprint(),
                String.join(",", after),
                candidate.metadata().mixins().toString(),
                env.unsupportedPackages()
                    .toString(),
                env.vanilla() == ClassBytesSource.EMPTY
                    ? "no vanilla"
                    : "vanilla",
                SeamConflicts.key(
                    env.seamsKept()))); // What was left out changes the result.
    String entryName = TranslationCache.entryName(neoId, key);
    Optional<TranslationCache.Entry> hit =
        env.namespace() == TranslationEnvironment.Namespace.INTERMEDIARY
            ? cache.lookup(entryName, overlay(neoId), remapped(neoId))
            : cache.lookup(entryName, overlay(neoId));
    if (hit.isPresent() && installedUnchanged(hit.get())) return fromCache(candidate, neoId, hit.get());

    int permits = memoryPermits(candidate.path());
    MEMORY.acquireUninterruptibly(permits);
    try {
      return doTranslate(candidate, neoId, override, plannedSkips, after, entryName);
    } finally {
      MEMORY.release(permits);
    }
  }

  /**
   * The memory budget of all translations, in MiB: a quarter of the maximum heap, at least 64 MiB.
   * Each translation holds an estimate of its peak out of it, so an unusually large mod waits
   * rather than failing part-way through.
   */
  private static final int MEMORY_MIB = (int) Math.max(64, Math.min(
      Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 4 / (1024 * 1024)));

  private static final Semaphore MEMORY =
      new Semaphore(MEMORY_MIB);

  /**
   * The estimated peak of translating this jar, in MiB: four times its declared uncompressed size
   * when it is remapped, ten times its size otherwise.
   */
  private int memoryPermits(Path jar) {
    long bytes;
    try {
      if (env.namespace() == TranslationEnvironment.Namespace.INTERMEDIARY) {
        try (SafeArchive archive = SafeArchive.open(jar, limits)) {
          bytes =
              4L
                  * Math.max(
                      archive.declaredUncompressedSize(), Files.size(jar));
        }
      } else {
        bytes = 10L * Files.size(jar);
      }
    } catch (IOException e) {
      bytes = 0;
    }
    return (int) Math.max(1, Math.min(MEMORY_MIB, bytes / (1024L * 1024L)));
  }

  private TranslatedMod doTranslate(
      Candidate candidate,
      String neoId,
      FabricatedConfig.ModOverride override,
      Set<String> plannedSkips,
      List<String> after,
      String entryName)
      throws TranslationException {
    long start = System.nanoTime();

    try (SafeArchive archive = SafeArchive.open(candidate.path(), limits)) {
      Map<String, byte[]> remapped = null;
      List<String> notes = new ArrayList<>();
      TokenRemapper tokens = null;
      MappingTable table = null;
      if (env.namespace() == TranslationEnvironment.Namespace.INTERMEDIARY) {
        table = mappings();
        tokens = new TokenRemapper(table);
        Set<String> refmaps = collectRefmapPaths(candidate.metadata(), archive);
        Supertypes game =
            env.game() == null
                ? Supertypes.NONE
                : Supertypes.ofRuntime(env.game()::supertypes, table);
        JarRemapper.Result result = new JarRemapper(table, game).remap(archive, refmaps);
        remapped = result.files();
        if (!result.strippedSignatureFiles().isEmpty()) {
          notes.add(
              "Removed jar signature files (signatures cannot survive remapping): "
                  + result.strippedSignatureFiles());
        }
        notes.addAll(result.leftOutMembers());
      }
      Map<String, byte[]> view = remapped;

      // The checks read the same entries many times, so reads of the jar itself are remembered,
      // missing entries included.
      Map<String, byte[]> read = new HashMap<>();
      FileView files =
          view != null
              ? view::get
              : path -> {
                  byte[] data = read.get(path);
                  if (data == null && !read.containsKey(path)) {
                    data = archive.read(path);
                    read.put(path, data);
                  }
                  return data;
                };

      Map<String, byte[]> overlay = new TreeMap<>();
      List<PreflightFinding> findings = new ArrayList<>();
      Map<String, String> installedClasses = new TreeMap<>();
      List<EnumExtensions.Entry> enumEntries = new ArrayList<>();
      Set<String> enumTargets = new HashSet<>();
      Set<DefaultBridge> bridges = new LinkedHashSet<>();
      ClassLookup lookup = new ClassLookup(path -> overlay.containsKey(path) ? overlay.get(path) : files.read(path));
      Function<String, ClassNode> classes = lookup::node;
      Set<String> widened = new TreeSet<>();
      Set<String> seams = new TreeSet<>();
      if (!retyped.isEmpty()) { // Before anything reads the types.
        notes.addAll(retyped.apply(
            remapped != null ? remapped : overlay,
            remapped != null ? remapped.keySet() : archive.classEntryNames(),
            collectRefmapPaths(candidate.metadata(), archive),
            files));
      }
      if (!privateReads.isEmpty()) { // After the retyping, so the types agree.
        notes.addAll(privateReads.apply(
            remapped != null ? remapped : overlay,
            remapped != null ? remapped.keySet() : archive.classEntryNames(),
            files));
      }

      // Early risers, before the configs are chosen.
      Collection<String> classEntries =
          remapped != null ? remapped.keySet() : archive.classEntryNames();
      List<FabricModMetadata.MixinEntry> generatedConfigs =
          earlyRisers(
              candidate,
              files,
              classEntries,
              overlay,
              classes,
              findings,
              table != null ? table::mapClass : UnaryOperator.identity());

      // An entrypoint this game's Java can't load.
      String newerEntrypoint = newerJavaEntrypoint(candidate.metadata(), files);
      if (newerEntrypoint != null) throw newerJava("its entrypoint " + newerEntrypoint);

      List<ModsTomlWriter.MixinConfigSpec> mixinSpecs =
          processMixins(
              candidate,
              override,
              plannedSkips,
              files,
              classEntries,
              overlay,
              findings,
              installedClasses,
              enumEntries,
              enumTargets,
              lookup,
              bridges,
              notes,
              widened,
              seams,
              generatedConfigs);

      if (!enumEntries.isEmpty())
        overlay.put(
            "META-INF/fabricated/enum_extensions.json",
            EnumExtensions.json(enumEntries).getBytes(StandardCharsets.UTF_8));

      // Pack sections and data conditions for NeoForge are left out; NeoForge's and Forge's
      // biome and structure modifiers, and NeoForge's loot modifiers, are turned off.
      Set<String> rewritten = new TreeSet<>();
      int conditioned = 0, modifiers = 0, lootModifiers = 0;
      boolean lootModifiersOff =
          env.descriptor().readsNeoForgeLootModifiers()
              && candidate.metadata().getDependencies().stream()
                  .noneMatch(d -> d.getKind().isPositive()
                      && d.getModId().startsWith("porting_lib"));
      for (String name : view != null ? view.keySet() : archive.entryNames()) {
        if (name.equals(PACK_METADATA) || name.endsWith("/" + PACK_METADATA)) {
          byte[] text = files.read(name);
          byte[] edited = text == null ? null : withoutNeoForgeSections(text);
          if (edited == null) continue;
          overlay.put(name, edited); // A jar can carry more than one pack, each at its own root.
          rewritten.add(name);
          notes.add(
              "Its "
                  + name
                  + " has sections for NeoForge (its NeoForge build's), which Fabric ignores; left"
                  + " out");
          continue;
        }
        if (name.endsWith(".json") && (name.startsWith("data/") || name.contains("/data/"))) {
          Matcher modifier = PLATFORM_MODIFIER.matcher(name);
          if (modifier.matches()) {
            overlay.put(
                name,
                switch (modifier.group(2)) {
                  case "forge/biome_modifier" -> NO_FORGE_BIOME_MODIFIER;
                  case "neoforge/biome_modifier" -> NO_BIOME_MODIFIER;
                  default -> NO_STRUCTURE_MODIFIER;
                });
            rewritten.add(name);
            modifiers++;
            continue;
          }
          if (lootModifiersOff && LOOT_MODIFIER.matcher(name).matches()) {
            overlay.put(
                name,
                name.endsWith(LOOT_MODIFIER_LIST) ? NO_LOOT_MODIFIER_LIST : NO_LOOT_MODIFIER);
            rewritten.add(name);
            lootModifiers++;
            continue;
          }
          byte[] data = view != null ? view.get(name) : archive.read(name);
          byte[] edited = data == null ? null : withoutNeoForgeConditions(data);
          if (edited == null) continue;
          overlay.put(name, edited);
          rewritten.add(name);
          conditioned++;
        }
      }
      if (conditioned > 0)
        notes.add(
            conditioned
                + " data file(s) have conditions for NeoForge (its NeoForge build's), which Fabric"
                + " ignores; left out");
      if (modifiers > 0)
        notes.add(
            modifiers
                + " NeoForge or Forge biome or structure modifier(s) (its build's for that loader), which Fabric ignores; turned off");
      if (lootModifiers > 0)
        notes.add(
            lootModifiers
                + " NeoForge global loot modifier file(s) (its NeoForge build's), which Fabric"
                + " ignores; turned off");

      // Access widener → access transformer.
      List<AccessWidenerFile.InjectedInterface> injections = List.of();
      int atLines = 0;
      String tweakerPath = candidate.metadata().classTweaker();
      if (tweakerPath != null) {
        byte[] data = files.read(tweakerPath);
        if (data == null) {
          notes.add(
              "Access widener " + tweakerPath + " declared in fabric.mod.json is missing; ignored");
        } else {
          String text = new String(data, StandardCharsets.UTF_8);
          if (tokens != null) text = tokens.remap(text);
          AccessWidenerFile parsed = AccessWidenerParser.parse(text);
          checkNamespace(parsed.namespace(), candidate);
          checkEnumExtensions(parsed, candidate, enumEntries, enumTargets);
          AccessTransformerConverter.Result at =
              AccessTransformerConverter.convert(
                  parsed,
                  env.game(),
                  env.descriptor().privateFields(),
                  env.descriptor().loaderName());
          notes.addAll(at.warnings());
          injections = at.injectedInterfaces();
          atLines = at.lineCount();
          if (!at.isEmpty())
            overlay.put(AT_PATH, at.accessTransformer().getBytes(StandardCharsets.UTF_8));
        }
      }
      // The members pre-flight found need widening.
      if (!widened.isEmpty()) {
        byte[] existing = overlay.get(AT_PATH);
        String text =
            (existing == null
                    ? "# Generated by Fabricated. Do not edit.\n"
                    : new String(existing, StandardCharsets.UTF_8))
                + String.join("\n", widened)
                + "\n";
        overlay.put(AT_PATH, text.getBytes(StandardCharsets.UTF_8));
        atLines += widened.size();
      }
      // The mod's overrides of methods the loader declares final and vanilla doesn't.
      Set<String> overridable =
          platformFinals(
              remapped != null ? remapped.keySet() : archive.classEntryNames(),
              files,
              env.game(),
              env.vanilla(),
              env.descriptor().loaderName(),
              notes);
      for (AccessWidenerFile.InjectedInterface injected : injections) {
        addBridges(
            DefaultBridge.of(
                injected.target(), List.of(injected.interfaceName()), lookup::outline),
            List.of(injected.interfaceName()),
            bridges,
            notes);
      }

      // Adapt the classes' references to the loader's members: in the remapped jar where there is
      // one, else in the overlay.
      int renamed = remapped != null
          ? applyRenames(overlay, remapped, remapped.keySet(), files, notes)
          : applyRenames(overlay, overlay, archive.classEntryNames(), archive::read, notes);
      if (renamed > 0)
        notes.add(
            renamed
                + " class(es) use NeoForge members as Forge Config API Port's copy of NeoForge declares them; the references are adapted to NeoForge's own");

      // Strip what belongs to the other side; the classes stripped are stripped again as they load.
      Set<String> environmentClasses = stripEnvironment(overlay, remapped,
          remapped != null ? remapped.keySet() : archive.classEntryNames(),
          files, env.clientSide() ? EnvType.CLIENT : EnvType.SERVER);

      // mods.toml and the overlay's manifest.
      FabricModMetadata md = candidate.metadata();
      ModsTomlWriter.Spec spec =
          new ModsTomlWriter.Spec(
              neoId,
              md.getVersion().getFriendlyString(),
              md.getName(),
              md.getDescription(),
              List.copyOf(md.getAuthors()),
              List.copyOf(md.getContributors()),
              List.copyOf(md.getLicense()),
              url(md.getContact().get("homepage").orElse(null), "homepage", notes),
              url(md.getContact().get("issues").orElse(null), "issues", notes),
              md.getIconPath(256).filter(archive::contains).orElse(null),
              mixinSpecs,
              overlay.containsKey(AT_PATH),
              overlay.containsKey("META-INF/fabricated/enum_extensions.json"),
              after,
              modProperties(md, notes),
              options(md));
      overlay.put(
          env.descriptor().path(), env.descriptor().write(spec).getBytes(StandardCharsets.UTF_8));
      overlay.put(
          "META-INF/MANIFEST.MF",
          overlayManifest(neoId, env.descriptor().manifestAttributes(spec)));
      // Pack metadata is written only where the mod has none.
      byte[] packMetadata = env.descriptor().packMetadata(spec);
      if (packMetadata != null
          && !overlay.containsKey(PACK_METADATA)
          && !archive.contains(PACK_METADATA))
        overlay.put(PACK_METADATA, packMetadata);

      // The mod's own jar carries the rewritten data files too.
      Map<String, byte[]> ownJar = remapped;
      if (!rewritten.isEmpty()) {
        if (ownJar == null) ownJar = JarRemapper.unsignedCopy(archive);
        for (String name : rewritten) ownJar.put(name, overlay.get(name));
      }

      Map<String, byte[]> outputs = new LinkedHashMap<>();
      outputs.put(overlay(neoId), jarBytes(overlay));
      if (ownJar != null) outputs.put(remapped(neoId), jarBytes(ownJar));

      long millis = (System.nanoTime() - start) / 1_000_000;
      Map<String, Object> meta = new LinkedHashMap<>();
      meta.put("modId", candidate.id());
      meta.put("version", md.getVersion().getFriendlyString());
      meta.put("source", candidate.origin());
      meta.put("sourceSha256", candidate.sha256());
      meta.put("minecraft", env.minecraftVersion());
      meta.put("neoforge", env.neoForgeVersion());
      meta.put("side", env.side());
      meta.put("millis", millis);
      meta.put("accessTransformers", atLines);
      meta.put("notes", notes);
      meta.put(
          "findings", findings.stream().map(ModTranslator::findingToJson).toList());
      meta.put(
          "injectedInterfaces",
          injections.stream().map(ModTranslator::injectionToJson).toList());
      meta.put("defaultBridges", bridges.stream().map(ModTranslator::bridgeToJson).toList());
      meta.put("environmentClasses", List.copyOf(environmentClasses));
      meta.put("overridableMethods", List.copyOf(overridable));
      meta.put("restoredSeams", List.copyOf(seams));
      meta.put("installedClasses", installedClasses);

      TranslationCache.Entry entry = cache.store(entryName, outputs, meta);
      Path jar = ownJar != null ? entry.file(remapped(neoId)) : candidate.path();
      return new TranslatedMod(
          candidate,
          neoId,
          jar,
          entry.file(overlay(neoId)),
          List.copyOf(findings),
          atLines,
          List.copyOf(notes),
          injections,
          List.copyOf(bridges),
          environmentClasses,
          overridable,
          Set.copyOf(seams),
          false,
          millis);
    } catch (ArchiveException e) {
      throw new TranslationException(
          "The jar is unsafe or corrupt: " + e.getMessage(),
          "Re-download the mod from its official page.");
    } catch (MappingException e) {
      throw new TranslationException(
          "Remapping failed: " + e.getMessage(),
          "The mod may use bytecode Fabricated cannot process; report it.",
          List.of(),
          e);
    } catch (AccessWidenerException e) {
      throw new TranslationException(
          "Invalid access widener: " + e.getMessage(), "Report this to the mod author.");
    } catch (IOException e) {
      throw new TranslationException(
          "I/O error while translating: " + e.getMessage(),
          "Check disk space and permissions of the game directory.",
          List.of(),
          e);
    }
  }

  /**
   * Removes the members the other side's annotations mark from the mod's classes: the overlay's
   * copies, and the remapped jar's where there is one; without one, the jar's classes not yet in
   * the overlay are added to it stripped. Yields the internal names of the classes anything was
   * stripped from.
   */
  private static Set<String> stripEnvironment(
      Map<String, byte[]> overlay,
      Map<String, byte[]> remapped,
      Collection<String> entries,
      FileView files,
      EnvType side)
      throws ArchiveException {
    Set<String> classes = new TreeSet<>();
    for (String name : List.copyOf(entries)) {
      if (!name.endsWith(".class") || name.startsWith("META-INF/")) continue;
      boolean changed = false;
      if (overlay.containsKey(name)) {
        byte[] stripped = stripped(overlay.get(name), side);
        if (stripped != null) overlay.put(name, stripped);
        changed = stripped != null;
      }
      if (remapped != null) {
        byte[] stripped = stripped(remapped.get(name), side);
        if (stripped != null) remapped.put(name, stripped);
        changed |= stripped != null;
      } else if (!overlay.containsKey(name)) {
        byte[] stripped = stripped(files.read(name), side);
        if (stripped != null) overlay.put(name, stripped);
        changed |= stripped != null;
      }
      if (changed) classes.add(name.substring(0, name.length() - ".class".length()));
    }
    return classes;
  }

  /** The stripped bytes, or null when there was nothing of this environment's to remove. */
  private static byte[] stripped(byte[] data, EnvType side) {
    if (data == null || !EnvironmentStripper.mayNeedStripping(data)) {
      return null;
    }
    ClassNode node = new ClassNode();
    new ClassReader(data).accept(node, 0);
    if (!EnvironmentStripper.strip(node, side)) {
      return null;
    }
    ClassWriter writer = new ClassWriter(0);
    node.accept(writer);
    return writer.toByteArray();
  }

  /**
   * The game's methods the mod's classes override that the loader declares final and vanilla
   * doesn't, as {@code owner name+descriptor} lines; each gets a note. Only the game's own classes
   * are searched, from the first superclass outside the mod, and nothing when the game's index or
   * vanilla is missing.
   */
  static Set<String> platformFinals(
      Collection<String> entries, FileView files, ClassIndex game,
      ClassBytesSource vanilla, String loader,
      List<String> notes) throws ArchiveException {
    if (game == null || vanilla == ClassBytesSource.EMPTY) return Set.of();
    // The mod's own superclasses, so an override through another class of the mod is found.
    Map<String, String> supers = new HashMap<>();
    Map<String, List<String>> overridable = new LinkedHashMap<>();
    for (String name : entries) {
      if (!name.endsWith(".class") || name.startsWith("META-INF/")) continue;
      byte[] data = files.read(name);
      if (data == null) continue;
      ClassReader reader = new ClassReader(data);
      String internal = reader.getClassName();
      supers.put(internal, reader.getSuperName());
      List<String> methods = new ArrayList<>();
      reader.accept(new ClassVisitor(Opcodes.ASM9) {
        @Override
        public MethodVisitor visitMethod(
            int access, String methodName, String descriptor, String signature, String[] exceptions) {
          if ((access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)) == 0
              && !methodName.startsWith("<")) {
            methods.add(methodName + descriptor);
          }
          return null;
        }
      }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
      if (!methods.isEmpty()) overridable.put(internal, methods);
    }
    Set<String> lines = new TreeSet<>();
    for (Map.Entry<String, List<String>> candidate : overridable.entrySet()) {
      for (String method : candidate.getValue()) {
        String owner = supers.get(candidate.getKey());
        while (owner != null && supers.containsKey(owner)) owner = supers.get(owner);
        while (owner != null) {
          ClassIndex.ClassInfo info = game.get(owner);
          if (info == null) break; // Not the game's.
          Integer access = info.methodAccess(method);
          if (access != null) {
            if ((access & Opcodes.ACC_FINAL) != 0 && (access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)) == 0
                && !finalInVanilla(vanilla, owner, method) && lines.add(owner + " " + method)) {
              notes.add(candidate.getKey().replace('/', '.') + " overrides "
                  + owner.replace('/', '.') + '.'
                  + method.substring(0, method.indexOf('(')) + ", which " + loader
                  + " declares final and vanilla doesn't; made overridable at class load");
            }
            break;
          }
          owner = info.superName();
        }
      }
    }
    return lines;
  }

  /** Whether vanilla declares the method final; true when that can't be read. */
  private static boolean finalInVanilla(ClassBytesSource vanilla, String owner, String method) {
    ClassNode node = vanilla.readNode(owner, ClassReader.SKIP_CODE);
    if (node == null) return true;
    for (MethodNode m : node.methods) {
      if ((m.name + m.desc).equals(method)) return (m.access & Opcodes.ACC_FINAL) != 0;
    }
    return true;
  }

  /**
   * Adapts the references of the mod's classes to the loader's members, statics, libraries and
   * Mixin, writing the changed classes to the overlay when they are there, else to {@code classes}.
   * Returns how many classes the renames changed.
   */
  private int applyRenames(
      Map<String, byte[]> overlay,
      Map<String, byte[]> classes,
      Collection<String> entries,
      FileView files,
      List<String> notes)
      throws ArchiveException {
    int count = 0;
    for (String name : List.copyOf(entries)) {
      if (!name.endsWith(".class") || name.startsWith("META-INF/")) continue;
      Map<String, byte[]> target = overlay.containsKey(name) ? overlay : classes;
      byte[] data = target.containsKey(name) ? target.get(name) : files.read(name);
      if (data == null) continue;
      Set<String> constructors = new TreeSet<>();
      byte[] renamed = renames.apply(data, constructors);
      if (!constructors.isEmpty()) {
        notes.add(
            binaryName(name)
                + " calls vanilla's constructor of "
                + String.join(", ", constructors)
                + ", which "
                + env.descriptor().loaderName()
                + " replaced with one taking a name too; the calls give it none, as "
                + env.descriptor().loaderName()
                + "'s builder does (LOOT-3)");
      } else if (renamed != null) count++;
      // Over the renamed bytes, so the changes add up.
      byte[] made = statics.apply(renamed != null ? renamed : data);
      if (made != null) {
        notes.add(
            binaryName(name)
                + " calls methods of "
                + env.descriptor().loaderName()
                + "'s loader through an accessor that is private here, where they are static; the"
                + " calls are made static");
        renamed = made;
      }
      byte[] adapted = ResourceLookups.apply(renamed != null ? renamed : data);
      if (adapted != null) renamed = adapted;
      // The libraries Fabric's Mixin carries in its own package are named as the game's own.
      byte[] unshaded = shaded.apply(renamed != null ? renamed : data);
      if (unshaded != null) {
        notes.add(
            binaryName(name)
                + " names the libraries Fabric's Mixin carries in its own package ("
                + "org/spongepowered/include/".replace('/', '.')
                + "), which "
                + env.descriptor().loaderName()
                + "'s Mixin doesn't; the references name the game's own (LIB-3)");
        renamed = unshaded;
      }
      // Calls adding mixin configs by name alone are given the default environment.
      byte[] configured =
          addedConfigsNeedEnvironment ? AddedMixinConfigs.withEnvironment(renamed != null ? renamed : data) : null;
      if (configured != null) {
        notes.add(
            binaryName(name)
                + " adds mixin configs to Mixin by their names alone, which "
                + env.descriptor().loaderName()
                + "'s Mixin gives no environment; the calls give the default one, as Fabric's Mixin"
                + " does (LOADER-6)");
        renamed = configured;
      }
      if (renamed != null) target.put(name, renamed);
    }
    return count;
  }

  private static String binaryName(String classFile) {
    return classFile.substring(0, classFile.length() - ".class".length()).replace('/', '.');
  }

  /**
   * Processes all environment-matching mixin configs: skips, repairs, pre-flight and the bridges
   * they need. Returns the mods.toml mixin specs to write.
   */
  private List<ModsTomlWriter.MixinConfigSpec> processMixins(
      Candidate candidate,
      FabricatedConfig.ModOverride override,
      Set<String> plannedSkips,
      FileView files,
      Collection<String> entries,
      Map<String, byte[]> overlay,
      List<PreflightFinding> findings,
      Map<String, String> installedClasses,
      List<EnumExtensions.Entry> enumEntries,
      Set<String> enumTargets,
      ClassLookup lookup,
      Set<DefaultBridge> bridges,
      List<String> notes,
      Set<String> widened,
      Set<String> seams,
      List<FabricModMetadata.MixinEntry> generatedConfigs)
      throws ArchiveException, TranslationException {
    Function<String, ClassNode> classes = lookup::node;
    FabricModMetadata md = candidate.metadata();
    String behavior =
        MixinCompat.clampForNeoForge(
            MixinCompat.fabricBehaviorVersion(md.getDependencies()),
            env.runtimeMixinVersion(),
            env.lowestMixinBehavior());
    EnvType side = env.clientSide() ? EnvType.CLIENT : EnvType.SERVER;
    List<ModsTomlWriter.MixinConfigSpec> specs = new ArrayList<>();
    // The mod's files as the overlay has them so far.
    FileView translated = path -> overlay.containsKey(path) ? overlay.get(path) : files.read(path);
    RelocatedMixinExtras relocated = new RelocatedMixinExtras();
    MixinPreflight preflight =
        new MixinPreflight(
                env.installedIndex(),
                env.installed(),
                relocated.view(classSource(translated)),
                env.untransformable(),
                env.clientSide(),
                MixinCompat.missingTargetsFatal(behavior),
                env.vanilla(),
                env.descriptor().loaderName(),
                MixinCompat.interfaceInjectors(env.runtimeMixinVersion()),
                MixinCompat.constructorInjects(env.runtimeMixinVersion()),
                MixinCompat.argumentNames(env.runtimeMixinVersion()),
                MixinCompat.exactStaticInjects(env.runtimeMixinVersion()),
                MixinCompat.supportsEnumExtensions(env.runtimeMixinVersion()),
                MixinCompat.readsLocalTypes(env.runtimeMixinVersion()),
                MixinCompat.seesMixinFields(env.runtimeMixinVersion()),
                env.descriptor().handsOffConstructorArguments(),
                MixinCompat.overlapsWideArguments(env.runtimeMixinVersion()),
                MixinCompat.keepsLocalsPastScope(env.runtimeMixinVersion()),
                MixinCompat.restrictsInitialisers(env.runtimeMixinVersion()))
            .keptSeams(env.seamsKept());
    Map<String, MixinConfigFile> configs = new HashMap<>();
    Set<String> matchedSkips = new HashSet<>(); //   Entries consumed by at least one config.
    Map<String, Refmap> refmaps = new HashMap<>();
    Map<String, LibraryBridges.Duck> ducks = new HashMap<>();
    Map<String, LibraryAdapters.Adapted> adapted = new HashMap<>();
    Map<String, Integer> implementors = new HashMap<>();
    Set<String> servedAccessors = new HashSet<>();
    Map<String, Set<String>> observedPlugins = new TreeMap<>(); //    plugin class -> mixins asked of it.
    List<FabricModMetadata.MixinEntry> allConfigs =
        new ArrayList<>(md.compatHints().mixinsOr(md.mixins()));
    allConfigs.addAll(generatedConfigs);
    // Configs the mod's code adds to Mixin itself are checked as listed ones.
    List<FabricModMetadata.MixinEntry> added = addedConfigs(allConfigs, entries, files, findings, notes);
    allConfigs.addAll(added);
    for (FabricModMetadata.MixinEntry entry : allConfigs) {
      if (!entry.environment().matches(side)) {
        continue;
      }
      byte[] data =
          generatedConfigs.contains(entry) ? overlay.get(entry.config()) : files.read(entry.config());
      if (data == null) {
        throw new TranslationException(
            "Mixin config " + entry.config() + " declared in fabric.mod.json is missing from the jar",
            "The jar is incomplete; re-download it.");
      }
      Refmap refmap = Refmap.EMPTY;
      MixinConfigFile config;
      boolean rewritten;
      try {
        config = MixinConfigFile.parse(new String(data, StandardCharsets.UTF_8));
        byte[] parentData = config.parent() != null ? files.read(config.parent()) : null;
        MixinConfigFile parent =
            parentData != null
                ? MixinConfigFile.parse(new String(parentData, StandardCharsets.UTF_8))
                : null;
        MixinConfigFile asked = config;
        config = checkMixinExtras(candidate, entry.config(), config, parent, entries, classes, notes);
        config = checkCompatibilityLevel(entry.config(), config, notes);
        rewritten = config != asked;
        if (parent != null) config = config.inheriting(parent);
        if (config.refmap() != null) {
          byte[] refmapData = files.read(config.refmap());
          if (refmapData != null) {
            refmap = Refmap.parse(new String(refmapData, StandardCharsets.UTF_8));
          }
        }
      } catch (JsonException e) {
        throw new TranslationException(
            "Mixin config " + entry.config() + " is invalid: " + e.getMessage(),
            "Report this to the mod author.");
      }
      // Fabric ASM's own plugin can't run here.
      if ("com.chocohead.mm.Plugin".equals(config.plugin())) {
        findings.add(
            new PreflightFinding(
                PreflightFinding.Severity.INFO,
                entry.config(),
                null,
                "Fabric ASM's Mixin plugin can't run on "
                    + env.descriptor().loaderName()
                    + " (it adds classes to Fabric's class loader), so its config is left out;"
                    + " Fabricated adds the enum constants mods' early risers declare"
                    + " (mm:early_risers), and Fabric ASM's other tools don't run",
                ""));
        continue;
      }
      configs.put(entry.config(), config);
      refmaps.put(entry.config(), refmap);
      // A mixin compiled for a later Java than the game's doesn't load.
      String newer = newerJavaMixin(config, translated);
      if (newer != null) {
        throw newerJava(
            "its mixin "
                + newer
                + ", and Mixin makes the game class it changes a class of that Java too");
      }

      // An intermediary target means the build is for an older Minecraft.
      if (env.namespace() == TranslationEnvironment.Namespace.OFFICIAL) {
        String intermediary = intermediaryTarget(config, classes);
        if (intermediary != null) {
          throw new TranslationException(
              "Built for a Minecraft version with obfuscated names (1.21.11 or older): its mixins "
                  + "target "
                  + intermediary.replace('/', '.')
                  + ", a name Minecraft "
                  + env.minecraftVersion()
                  + " doesn't have",
              "Install the mod's build for Minecraft "
                  + env.minecraftVersion()
                  + ".");
        }
      }

      // The configured skips: whole mixins, and members of others.
      Skips skips = skipsFor(entry.config(), config, override.skipMixins());
      matchedSkips.addAll(skips.matched());
      Set<String> wholeSkips = skips.mixins();
      for (Map.Entry<String, Set<String>> handlers : skips.members().entrySet()) {
        String path = config.internalName(handlers.getKey()) + ".class";
        byte[] mixin = translated.read(path);
        if (mixin == null) continue;
        Set<String> missing = new TreeSet<>(handlers.getValue());
        overlay.put(path, withoutMembers(mixin, handlers.getValue(), missing));
        for (String method : missing) {
          findings.add(
              new PreflightFinding(
                  PreflightFinding.Severity.WARN,
                  entry.config(),
                  config.internalName(handlers.getKey()).replace('/', '.'),
                  "has no method or field " + method + " to leave out",
                  ""));
        }
      }
      // A skipped mixin takes the mixins using the interfaces only it adds with it.
      Set<String> skip = withDependents(entry.config(), config, wholeSkips, translated, findings, served(ducks, adapted));
      skip = withEnumExtensions(
          entry.config(),
          config,
          skip,
          ModIds.toNeoForgeId(candidate.id()),
          translated,
          entries,
          overlay,
          findings,
          enumEntries,
          enumTargets);
      skip = withLibraryBridges(
          entry.config(),
          config,
          skip,
          translated,
          entries,
          overlay,
          findings,
          ducks,
          adapted,
          implementors,
          servedAccessors);
      overlay.putAll(repairs(preflight, relocated, entry.config(), config, refmap, skip, translated, findings));
      // Pre-flight without the skipped mixins. A handler it leaves out is cut out of its mixin
      // class; a mixin left out whole is dropped from the config.
      Set<String> askPlugin = new TreeSet<>();
      if (!override.ignorePreflight()) {
        Set<String> chosen = skip;
        // Mixins using Fabric API modules that can't run here.
        List<PreflightFinding> unsupported = unsupportedModuleUses(entry.config(), config, skip, translated);
        Set<String> checking = new TreeSet<>(skip);
        for (PreflightFinding f : unsupported) checking.add(relativeMixin(config, f.mixin()));
        List<PreflightFinding> checked = new ArrayList<>(
            relocated.relocated(preflight.check(entry.config(), config, refmap, checking)));
        // Accessors served by a generated bridge aren't reported.
        checked.removeIf(finding -> servedAccessors.contains(finding.mixin()));
        checked.addAll(unsupported);
        findings.addAll(checked);
        Set<String> leftOut = new TreeSet<>(skip);
        Map<String, Set<String>> handlers = new TreeMap<>();
        for (PreflightFinding f : checked) {
          if (f.severity() != PreflightFinding.Severity.LEFT_OUT) continue;
          if (f.handler() == null) leftOut.add(relativeMixin(config, f.mixin()));
          else handlers.computeIfAbsent(f.mixin().replace('.', '/') + ".class", k -> new TreeSet<>()).add(f.handler());
        }
        for (String whole : leaveOutHandlers(entry.config(), handlers, true, translated, overlay, findings))
          leftOut.add(relativeMixin(config, whole));
        if (leftOut.size() > skip.size()) skip = withDependents(entry.config(), config, leftOut, translated, findings, served(ducks, adapted));
        // What the kept handlers reference may have left too — until nothing more is left out.
        for (List<PreflightFinding> more = leftOutAfterCheck(preflight, relocated, config, skip);
            !more.isEmpty(); more = leftOutAfterCheck(preflight, relocated, config, skip)) {
          findings.addAll(more);
          checked.addAll(more);
          Map<String, Set<String>> going = new TreeMap<>();
          for (PreflightFinding f : more)
            going.computeIfAbsent(f.mixin().replace('.', '/') + ".class", k -> new TreeSet<>()).add(f.handler());
          Set<String> grown = new TreeSet<>(skip);
          for (String whole : leaveOutHandlers(entry.config(), going, true, translated, overlay, findings))
            if (config.allMixins().contains(relativeMixin(config, whole)))
              grown.add(relativeMixin(config, whole));
          if (grown.size() > skip.size()) skip = withDependents(entry.config(), config, grown, translated, findings, served(ducks, adapted));
        }
        // Where the config's own plugin can be observed, the mixins left out here are asked of it
        // instead of being dropped from the config.
        String plugin = observedPlugin(config, translated);
        if (plugin != null
            && checked.stream().anyMatch(finding -> finding.severity() == PreflightFinding.Severity.LEFT_OUT)) {
          Set<String> asked = new TreeSet<>(observedPlugins.getOrDefault(plugin, Set.of()));
          for (String mixin : skip) {
            if (chosen.contains(mixin)) continue;
            if (!isMixin(translated.read(config.internalName(mixin) + ".class"))) continue;
            asked.add(config.internalName(mixin).replace('/', '.'));
            askPlugin.add(mixin);
          }
          if (ObservedPlugins.canName(asked)) {
            observedPlugins.put(plugin, asked);
            for (String mixin : askPlugin) {
              String path = config.internalName(mixin) + ".class";
              overlay.put(path, ObservedPlugins.inert(translated.read(path)));
            }
          } else askPlugin.clear(); //                 Left out by the config instead.
        }
      }
      // The config stops listing what was left out, except what is asked of the plugin.
      Set<String> unlisted = new TreeSet<>(skip);
      unlisted.removeAll(askPlugin);
      if (!unlisted.isEmpty() || rewritten)
        overlay.put(entry.config(), config.withoutMixins(unlisted).getBytes(StandardCharsets.UTF_8));

      for (String mixin : config.mixinsFor(env.clientSide())) {
        ClassNode node = skip.contains(mixin) ? null : classes.apply(config.internalName(mixin));
        if (node == null) continue;
        List<String> targets = mixinTargets(node);
        renameHidingMethods(node, targets, lookup::outline, entries, translated, overlay, notes);
        if (MixinCompat.looksUpArrayOwners(env.runtimeMixinVersion()))
          objectOwnedArrayCalls(node, translated, overlay, notes);
        if (MixinCompat.rebindsInterfaceSuperCalls(env.runtimeMixinVersion()))
          alignDetachedSuper(node, targets, lookup::outline, translated, overlay, notes);
        // The interfaces the mixin adds may bring conflicting defaults.
        if (node.interfaces.isEmpty()) continue;
        for (String target : targets)
          addBridges(DefaultBridge.of(target, node.interfaces, lookup::outline), node.interfaces, bridges, notes);
      }
      // Configs the code adds itself aren't written into mods.toml.
      if (!added.contains(entry)) specs.add(new ModsTomlWriter.MixinConfigSpec(entry.config(), behavior));
    }
    // The mixins configs with plugins leave unlisted.
    pluginMixins(entries, configs, refmaps, preflight, relocated, !override.ignorePreflight(), translated, overlay, findings);
    // Every observable plugin of a config with left-out mixins is observed.
    for (Map.Entry<String, MixinConfigFile> e : configs.entrySet()) {
      String plugin = observedPlugin(e.getValue(), translated);
      if (plugin != null && findings.stream().anyMatch(f ->
          f.severity() == PreflightFinding.Severity.LEFT_OUT && e.getKey().equals(f.config())))
        observedPlugins.putIfAbsent(plugin, Set.of());
    }
    for (Map.Entry<String, Set<String>> e : observedPlugins.entrySet())
      overlay.put(e.getKey(), ObservedPlugins.observe(translated.read(e.getKey()), e.getValue()));
    // The mod's uses of the ducks call the generated bridges instead.
    if (!ducks.isEmpty()) {
      Set<String> classesToRewrite = new LinkedHashSet<>(entries);
      ducks.values().forEach(d -> classesToRewrite.add(d.bridge() + ".class"));
      for (String name : classesToRewrite) {
        if (!name.endsWith(".class") || name.startsWith("META-INF/")) continue;
        byte[] data = translated.read(name);
        byte[] rewritten = data == null ? null : LibraryBridges.rewrite(data, ducks);
        if (rewritten != null) overlay.put(name, rewritten);
      }
    }
    // The mod's casts to adapted interfaces wrap the objects in the adapters; the adapters
    // themselves are not rewritten.
    if (!adapted.isEmpty()) {
      Set<String> adapters = new HashSet<>();
      adapted.values().forEach(a -> adapters.add(a.adapter() + ".class"));
      for (String name : entries) {
        if (!name.endsWith(".class") || name.startsWith("META-INF/") || adapters.contains(name)) continue;
        byte[] data = translated.read(name);
        byte[] rewritten = data == null ? null : LibraryAdapters.rewrite(data, adapted);
        if (rewritten != null) overlay.put(name, rewritten);
      }
      // Generated bridges outside the jar's entries are rewritten too.
      for (Map.Entry<String, byte[]> e : List.copyOf(overlay.entrySet())) {
        if (!e.getKey().endsWith("$FabricatedBridge.class") || entries.contains(e.getKey())) continue;
        byte[] rewritten = LibraryAdapters.rewrite(e.getValue(), adapted);
        if (rewritten != null) overlay.put(e.getKey(), rewritten);
      }
    }
    installedClasses.putAll(preflight.installedClasses());
    widened.addAll(preflight.accessTransformers());
    // A left-out mixin contributes no seam.
    preflight.withoutSeamNotesOfLeftOut(findings);
    seams.addAll(preflight.restoredSeams());

    // A skipMixins entry that matched nothing is reported; planned skips are not.
    Set<String> written = new TreeSet<>(override.skipMixins());
    written.removeAll(plannedSkips);
    unmatchedSkips(
        written, matchedSkips, md.compatHints().mixinsOr(md.mixins()), configs.keySet(), findings);

    List<PreflightFinding> failures =
        findings.stream().filter(f -> f.severity() == PreflightFinding.Severity.FAIL).toList();
    if (!failures.isEmpty()) {
      String summary =
          failures.stream()
              .limit(3)
              .map(f -> (f.mixin() != null ? f.mixin() + ": " : "") + f.message())
              .collect(Collectors.joining("; "));
      if (failures.size() > 3) summary += "; and " + (failures.size() - 3) + " more";
      String skipHint =
          failures.stream()
              .filter(f -> f.mixin() != null)
              .map(
                  f ->
                      f.config()
                          + ":"
                          + relativeMixin(configs.get(f.config()), f.mixin()))
              .distinct()
              .collect(Collectors.joining("\", \""));
      throw new TranslationException(
          "Mixin pre-flight failed: " + summary,
          "Update the mod or ask its author for a "
              + env.descriptor().loaderName()
              + " build. If the affected mixins are cosmetic, add \"skipMixins\": [\""
              + skipHint
              + "\"] for "
              + candidate.id()
              + " in config/fabricated.json.",
          failures,
          null);
    }
    // The classes computing the enum extensions' arguments, one per owner.
    Map<String, List<EnumExtensions.Entry>> computed = new TreeMap<>();
    for (EnumExtensions.Entry e : enumEntries) {
      if (e.computed() != null) computed.computeIfAbsent(e.computed().owner(), k -> new ArrayList<>()).add(e);
    }
    computed.forEach((owner, owned) ->
        EnumExtensions.argumentsClasses(owner, owned).forEach((name, bytes) -> overlay.put(name + ".class", bytes)));
    return specs;
  }

  /**
   * The mixin configs the mod's code adds to Mixin itself that its metadata doesn't list, as
   * universal entries. A config missing from the jar, and a call whose names the code computes, are
   * warnings.
   */
  private static List<FabricModMetadata.MixinEntry> addedConfigs(
      List<FabricModMetadata.MixinEntry> listed,
      Collection<String> entries,
      FileView files,
      List<PreflightFinding> findings,
      List<String> notes)
      throws ArchiveException {
    Map<String, String> adders = new TreeMap<>();
    for (String name : entries) {
      if (!name.endsWith(".class") || name.startsWith("META-INF/")) continue;
      byte[] data = files.read(name);
      AddedMixinConfigs.Added added = data == null ? null : AddedMixinConfigs.added(data);
      if (added == null) continue;
      String dotted = binaryName(name);
      for (String config : added.names()) adders.putIfAbsent(config, dotted);
      if (added.computed())
        findings.add(new PreflightFinding(
            PreflightFinding.Severity.WARN,
            "Mixins.addConfiguration",
            dotted,
            "Adds mixin configs to Mixin by names its code computes, which pre-flight can't read:"
                + " their mixins aren't checked",
            ""));
    }
    for (FabricModMetadata.MixinEntry entry : listed) adders.remove(entry.config());
    List<FabricModMetadata.MixinEntry> checked = new ArrayList<>();
    for (Map.Entry<String, String> e : adders.entrySet()) {
      if (files.read(e.getKey()) == null) {
        findings.add(new PreflightFinding(
            PreflightFinding.Severity.WARN,
            e.getKey(),
            null,
            "Added to Mixin by " + e.getValue() + ", but not in the mod's jar: its mixins aren't checked",
            ""));
        continue;
      }
      checked.add(new FabricModMetadata.MixinEntry(e.getKey(), ModEnvironment.UNIVERSAL));
    }
    if (!checked.isEmpty())
      notes.add(
          "Its code adds mixin configs to Mixin itself, which its metadata doesn't list;"
              + " checked as listed ones: "
              + checked.stream().map(FabricModMetadata.MixinEntry::config).collect(Collectors.joining(", "))
              + " (MIXCFG-1)");
    return checked;
  }

  /**
   * Renames the mixin's private methods that would hide a default method its target inherits, in
   * the mixin and its nested classes.
   */
  private static void renameHidingMethods(
      ClassNode mixin,
      List<String> targets,
      Function<String, ClassNode> targetClasses,
      Collection<String> entries,
      FileView files,
      Map<String, byte[]> overlay,
      List<String> notes)
      throws ArchiveException {
    Map<String, String> renames = HiddenDefaults.renames(mixin, targets, targetClasses);
    if (renames.isEmpty()) return;
    String nested = mixin.name + "$"; //        Its nested classes may call the methods too.
    for (String name : entries) {
      if (!name.endsWith(".class")) continue;
      String className = name.substring(0, name.length() - ".class".length());
      if (!className.equals(mixin.name) && !className.startsWith(nested)) continue;
      byte[] data = files.read(name);
      byte[] rewritten = data == null ? null : HiddenDefaults.rewrite(data, mixin.name, renames);
      if (rewritten != null) overlay.put(name, rewritten);
    }
    renames.forEach((key, renamed) -> notes.add("Mixin "
        + mixin.name.replace('/', '.')
        + "'s private method "
        + key
        + " renamed "
        + renamed
        + ": under its own name it would hide the default method of that name its target inherits (HIDE-1)"));
  }

  /**
   * Makes the mixin's calls of an array's methods name {@code Object}, which declares them: the
   * running Mixin looks up an array's class as it binds a mixin's calls.
   */
  private static void objectOwnedArrayCalls(
      ClassNode mixin,
      FileView files,
      Map<String, byte[]> overlay,
      List<String> notes)
      throws ArchiveException {
    if (!DetachedSupers.callsArrayMethods(mixin)) return; //      the common case keeps its bytes
    String name = mixin.name + ".class";
    byte[] data = files.read(name);
    if (data == null) return;
    overlay.put(name, DetachedSupers.objectOwnedArrayCalls(data));
    notes.add("Mixin "
        + mixin.name.replace('/', '.')
        + "'s calls of an array's methods name Object, which declares them: the running Mixin"
        + " looks up an array's class as it binds a mixin's calls, and would fail the target"
        + " (SUPER-2)");
  }

  /**
   * Gives the mixin its target's superclass, so its super calls of an interface's default reach
   * the default — see {@link DetachedSupers}.
   */
  private static void alignDetachedSuper(
      ClassNode mixin,
      List<String> targets,
      Function<String, ClassNode> targetClasses,
      FileView files,
      Map<String, byte[]> overlay,
      List<String> notes)
      throws ArchiveException {
    String superName = DetachedSupers.alignedSuperclass(mixin, targets, targetClasses);
    if (superName == null) return; //                            the common case keeps its bytes
    String name = mixin.name + ".class";
    byte[] data = files.read(name);
    if (data == null) return;
    overlay.put(name, DetachedSupers.rewrite(data, superName));
    notes.add("Mixin "
        + mixin.name.replace('/', '.')
        + " extends "
        + superName.replace('/', '.')
        + ", as its target does, instead of "
        + mixin.superName.replace('/', '.')
        + ": the running Mixin would otherwise call its target where it calls an interface's"
        + " default as its super (SUPER-1)");
  }

  /**
   * The mixin classes pre-flight repairs, relocated and with accessor-shaped mixins reshaped; the
   * findings of the repairs are relocated too.
   */
  private static Map<String, byte[]> repairs(
      MixinPreflight preflight,
      RelocatedMixinExtras relocated,
      String configName,
      MixinConfigFile config,
      Refmap refmap,
      Set<String> skip,
      FileView files,
      List<PreflightFinding> findings)
      throws ArchiveException {
    int from = findings.size();
    Map<String, byte[]> repaired = preflight.repairs(configName, config, refmap, skip, findings);
    relocated.relocateFindings(findings, from);
    Map<String, byte[]> out = new LinkedHashMap<>();
    for (Map.Entry<String, byte[]> e : relocated.relocated(repaired).entrySet()) {
      byte[] before = files.read(e.getKey());
      AccessorShapedMixins.Result shaped =
          before == null ? null : AccessorShapedMixins.ofRepaired(before, e.getValue());
      out.put(e.getKey(), shaped == null ? e.getValue() : shaped.bytes());
      if (shaped != null && shaped.note() != null) {
        String dotted = binaryName(e.getKey());
        findings.add(new PreflightFinding(
            PreflightFinding.Severity.INFO, configName, dotted, shaped.note(), ""));
      }
    }
    return out;
  }

  /** The handlers pre-flight leaves out once the skipped mixins are gone. */
  private static List<PreflightFinding> leftOutAfterCheck(
      MixinPreflight preflight, RelocatedMixinExtras relocated, MixinConfigFile config, Set<String> skip) {
    return relocated.relocated(preflight.leftOutAfterCheck(
        skip.stream().map(m -> config.internalName(m).replace('/', '.')).toList()));
  }

  /**
   * Cuts the given handlers out of their mixin classes, reshaping accessor-shaped mixins. Returns
   * the mixins to leave out whole because of it.
   */
  private static Set<String> leaveOutHandlers(
      String configName,
      Map<String, Set<String>> handlers,
      boolean listed,
      FileView files,
      Map<String, byte[]> overlay,
      List<PreflightFinding> findings)
      throws ArchiveException {
    Set<String> whole = new TreeSet<>();
    for (Map.Entry<String, Set<String>> h : handlers.entrySet()) {
      byte[] mixin = files.read(h.getKey());
      if (mixin == null) continue;
      byte[] without = withoutMembers(mixin, h.getValue(), new HashSet<>());
      AccessorShapedMixins.Result shaped = AccessorShapedMixins.of(mixin, without, listed);
      overlay.put(h.getKey(), shaped.bytes());
      String dotted = binaryName(h.getKey());
      if (shaped.outcome() == AccessorShapedMixins.Outcome.LEAVE_OUT) whole.add(dotted);
      if (shaped.note() != null)
        findings.add(new PreflightFinding(PreflightFinding.Severity.INFO, configName, dotted,
            shaped.note(), ""));
    }
    return whole;
  }

  /**
   * The class file of the config's plugin, when it is in or beside the mixin package and can be
   * observed; otherwise null.
   */
  private static String observedPlugin(MixinConfigFile config, FileView files) throws ArchiveException {
    String plugin = config.plugin() == null ? "" : config.plugin().strip();
    String own = plugin.contains(".") ? plugin.substring(0, plugin.lastIndexOf('.')) : "";
    String mixins = config.mixinPackage() == null ? "" : config.mixinPackage();
    if (own.isEmpty() || mixins.isEmpty()) return null;
    if (!own.equals(mixins) && !mixins.startsWith(own + ".") && !own.startsWith(mixins + "."))
      return null;
    String path = plugin.replace('.', '/') + ".class";
    byte[] data = files.read(path);
    return data != null && ObservedPlugins.observable(data) ? path : null;
  }

  private static boolean isMixin(byte[] data) {
    if (data == null) return false;
    ClassNode node = new ClassNode();
    new ClassReader(data).accept(node, ClassReader.SKIP_CODE);
    return Annotations.find(node.invisibleAnnotations, node.visibleAnnotations,
        "Lorg/spongepowered/asm/mixin/Mixin;") != null;
  }

  /**
   * Repairs, and checks when {@code check}, the classes in the mixin package of every config with
   * a plugin that no config lists, as the plugin may add them.
   */
  private static void pluginMixins(
      Collection<String> entries,
      Map<String, MixinConfigFile> configs,
      Map<String, Refmap> refmaps,
      MixinPreflight preflight,
      RelocatedMixinExtras relocated,
      boolean check,
      FileView files,
      Map<String, byte[]> overlay,
      List<PreflightFinding> findings)
      throws ArchiveException {
    Set<String> listed = new HashSet<>();
    for (MixinConfigFile config : configs.values())
      for (String mixin : config.allMixins()) listed.add(config.internalName(mixin) + ".class");
    for (Map.Entry<String, MixinConfigFile> e : new TreeMap<>(configs).entrySet()) {
      MixinConfigFile config = e.getValue();
      if (config.plugin() == null || config.plugin().isBlank()
          || config.mixinPackage() == null || config.mixinPackage().isEmpty()) continue;
      String prefix = config.internalName("");
      List<String> unlisted = new ArrayList<>();
      for (String entry : entries)
        if (entry.startsWith(prefix) && entry.endsWith(".class") && !entry.contains("$")
            && listed.add(entry))
          unlisted.add(entry.substring(prefix.length(), entry.length() - ".class".length()).replace('/', '.'));
      if (unlisted.isEmpty()) continue;
      MixinConfigFile added = config.listing(unlisted);
      overlay.putAll(repairs(preflight, relocated, e.getKey(), added, refmaps.get(e.getKey()), Set.of(), files, findings));
      if (!check) continue;
      // Only handlers are left out of them; the config doesn't list them to drop.
      Map<String, Set<String>> handlers = new TreeMap<>();
      for (PreflightFinding f : relocated.relocated(
          preflight.check(e.getKey(), added, refmaps.get(e.getKey()), Set.of())))
        if (f.severity() == PreflightFinding.Severity.LEFT_OUT && f.handler() != null) {
          findings.add(f);
          handlers.computeIfAbsent(f.mixin().replace('.', '/') + ".class", k -> new TreeSet<>()).add(f.handler());
        }
      leaveOutHandlers(e.getKey(), handlers, false, files, overlay, findings);
    }
  }

  /**
   * Fabric ASM's early risers ({@code mm:early_risers}). Fabric ASM's plugin can't run here, so
   * the enum constants the risers add are read from their code and added with enum mixins of
   * Fabricated's own, in a generated config that is returned. A riser that can't be read is
   * reported: the constants it adds are missing.
   */
  private List<FabricModMetadata.MixinEntry> earlyRisers(
      Candidate candidate,
      FileView files,
      Collection<String> entries,
      Map<String, byte[]> overlay,
      Function<String, ClassNode> classes,
      List<PreflightFinding> findings,
      UnaryOperator<String> mapClass)
      throws ArchiveException {
    // Fabric ASM's access transformer is applied by its plugin, which can't run here.
    if (files.read("silky.at") != null)
      findings.add(new PreflightFinding(
          PreflightFinding.Severity.WARN,
          "silky.at",
          null,
          "Fabric ASM's access transformer isn't applied: Fabric ASM's plugin, which applies it"
              + " on Fabric, can't run on " + env.descriptor().loaderName() + ", so the classes"
              + " and methods it opens stay as they are, and the mod may fail where it uses them",
          "Report this to Fabricated, naming the mod."));
    List<FabricModMetadata.EntrypointSpec> specs =
        candidate.metadata().entrypoints().getOrDefault("mm:early_risers", List.of());
    if (specs.isEmpty()) return List.of();
    String loader = env.descriptor().loaderName();
    List<EarlyRisers.Addition> additions = new ArrayList<>();
    List<String> risers = new ArrayList<>();
    String home = null; // The package of the first riser read.
    for (FabricModMetadata.EntrypointSpec spec : specs) {
      // Only risers given through the default language adapter can be read.
      EarlyRisers.Read read = spec.adapter().equals("default")
          ? EarlyRisers.read(spec.value(), classes, env.clientSide(), mapClass)
          : new EarlyRisers.Read(spec.value(), List.of(), "it is given through the " + spec.adapter()
              + " language adapter");
      if (read.unread() != null) {
        findings.add(unreadRiser(read.riser(), read.unread()));
        continue;
      }
      if (read.additions().isEmpty()) continue;
      String owner = read.riser().split("::")[0].replace('.', '/');
      int slash = owner.lastIndexOf('/');
      if (slash <= 0) { // A mixin cannot live in the default package.
        findings.add(unreadRiser(read.riser(), "it is in the default package, where Fabricated"
            + " can't put the mixins adding its constants"));
        continue;
      }
      if (home == null) home = owner.substring(0, slash);
      risers.add(read.riser());
      additions.addAll(read.additions());
    }
    if (additions.isEmpty()) return List.of();
    // A package the mod doesn't already use.
    String mixinPackage = null;
    for (int n = 0; n < 100 && mixinPackage == null; n++) {
      String candidatePackage = home + "/fabricatedearlyrisers" + (n == 0 ? "" : n);
      if (entries.stream().noneMatch(e -> e.startsWith(candidatePackage + "/"))) mixinPackage = candidatePackage;
    }
    String configName = "fabricated-" + ModIds.toNeoForgeId(candidate.id()) + "-early-risers.mixins.json";
    if (mixinPackage == null || files.read(configName) != null) {
      for (String riser : risers)
        findings.add(unreadRiser(riser, "the names Fabricated would give its mixins are taken"));
      return List.of();
    }
    // The mod's mixin packages, where a helper class can't go.
    List<String> mixinPackages = new ArrayList<>();
    for (FabricModMetadata.MixinEntry entry : candidate.metadata().mixins()) {
      byte[] data = files.read(entry.config());
      try {
        String pkg = data == null
            ? null
            : MixinConfigFile
                .parse(new String(data, StandardCharsets.UTF_8)).mixinPackage();
        if (pkg != null) mixinPackages.add(pkg.replace('.', '/') + "/");
      } catch (JsonException ignored) {
      }
    }
    Map<EarlyRisers.Addition, String> helpers = new LinkedHashMap<>();
    Map<String, List<EarlyRisers.Addition>> supplied = new LinkedHashMap<>();
    Map<String, Set<String>> suppliers = new LinkedHashMap<>();
    for (EarlyRisers.Addition a : additions) {
      if (!(a.arguments() instanceof EarlyRisers.Supplied s)) continue;
      String helper = supplied.keySet().stream()
          .filter(h -> h.startsWith(s.owner() + "$FabricatedArguments"))
          .findFirst().orElse(null);
      if (helper == null) helper = freeClassName(s.owner() + "$FabricatedArguments", files, overlay);
      if (helper == null || mixinPackages.stream().anyMatch(helper::startsWith)) {
        for (String riser : risers)
          findings.add(unreadRiser(riser, "the supplier of " + a.name()
              + "'s arguments is in a mixin package"));
        return List.of();
      }
      helpers.put(a, helper);
      supplied.computeIfAbsent(helper, k -> new ArrayList<>()).add(a);
      suppliers.computeIfAbsent(s.owner(), k -> new TreeSet<>()).add(s.name() + s.desc());
    }
    Map<String, List<EarlyRisers.Addition>> byTarget = EarlyRisers.byTarget(additions);
    List<String> mixins = new ArrayList<>();
    for (Map.Entry<String, List<EarlyRisers.Addition>> byTargetEntry : byTarget.entrySet()) {
      String simple = byTargetEntry.getKey().substring(byTargetEntry.getKey().lastIndexOf('/') + 1)
          .replace('$', '_') + "Additions";
      String mixin = simple;
      for (int n = 1; mixins.contains(mixin); n++) mixin = simple + n;
      mixins.add(mixin);
      overlay.put(
          mixinPackage + "/" + mixin + ".class",
          EarlyRisers.mixinClass(mixinPackage + "/" + mixin, byTargetEntry.getKey(), byTargetEntry.getValue(), helpers));
    }
    for (Map.Entry<String, List<EarlyRisers.Addition>> helperEntry : supplied.entrySet())
      overlay.put(
          helperEntry.getKey() + ".class",
          EarlyRisers.helperClass(helperEntry.getKey(), helperEntry.getValue()));
    // The suppliers are made reachable from the helpers.
    for (Map.Entry<String, Set<String>> supplierEntry : suppliers.entrySet()) {
      String path = supplierEntry.getKey() + ".class";
      byte[] data = overlay.containsKey(path) ? overlay.get(path) : files.read(path);
      byte[] reachable = data == null ? null
          : EarlyRisers.withReachableSuppliers(data, supplierEntry.getValue());
      if (reachable != null) overlay.put(path, reachable);
    }
    Map<String, Object> config = new LinkedHashMap<>();
    config.put("required", true);
    config.put("minVersion", "0.8");
    config.put("package", mixinPackage.replace('/', '.'));
    config.put("compatibilityLevel", "JAVA_17");
    config.put("mixins", mixins);
    overlay.put(configName, Json.write(config, true).getBytes(StandardCharsets.UTF_8));
    String constants = byTarget.entrySet().stream()
        .map(e -> e.getKey().replace('/', '.') + " ("
            + e.getValue().stream().map(EarlyRisers.Addition::name).collect(Collectors.joining(", ")) + ")")
        .collect(Collectors.joining("; "));
    findings.add(new PreflightFinding(
        PreflightFinding.Severity.INFO, configName, null,
        "Fabric ASM's early riser(s) " + String.join(", ", risers) + " add constants to "
            + constants + "; Fabric ASM's own plugin can't run on " + loader
            + ", so Fabricated read them from the early risers' code and adds them with enum"
            + " mixins of its own",
        ""));
    return List.of(new FabricModMetadata.MixinEntry(configName, ModEnvironment.UNIVERSAL));
  }

  private PreflightFinding unreadRiser(String riser, String why) {
    return new PreflightFinding(
        PreflightFinding.Severity.WARN,
        "mm:early_risers",
        riser,
        "Fabric ASM's early riser can't be read: " + why + ". Fabric ASM's own plugin can't run"
            + " on " + env.descriptor().loaderName() + " either, so the enum constants it adds"
            + " are missing, and the mod may fail where it uses them",
        "Report this to Fabricated, naming the mod.");
  }

  /** The free internal name of the class computing the enum extensions' arguments, or null. */
  private static String argumentsClass(MixinConfigFile config, FileView files) throws ArchiveException {
    return generatedClass(config, files, "FabricatedEnumArguments");
  }

  /**
   * Turns an enum mixin into a mixin into its target's class initializer that adds the constants;
   * the mod's classes reading the constants as fields of the enum read them from a generated
   * holder class instead. Returns false, changing nothing, when that can't be done.
   */
  private boolean valuesMixin(
      String configName,
      MixinConfigFile config,
      String mixin,
      ClassNode node,
      ClassNode target,
      FileView files,
      Collection<String> modEntries,
      Map<String, byte[]> overlay,
      List<PreflightFinding> findings) throws ArchiveException {
    String bodies = generatedBase(config, files, "FabricatedEnumBodies");
    if (bodies == null) return false;
    EnumValuesMixins.Result result = EnumValuesMixins.of(
        node, target, name -> readNode(files, name + ".class"),
        env.installedIndex()::readNode, bodies);
    if (result == null) return false;
    String holder = generatedClass(config, files, "FabricatedEnumConstants");
    if (holder == null) return false;
    String mixinPath = config.internalName(mixin) + ".class";
    // The mod's reads of the constants go to the holder.
    Map<String, byte[]> readers = new LinkedHashMap<>();
    for (String entry : modEntries) {
      if (!entry.endsWith(".class") || entry.startsWith("META-INF/") || entry.equals(mixinPath)) continue;
      byte[] data = files.read(entry);
      byte[] rewritten = data == null ? null : EnumValuesMixins.withHeldConstants(data, target.name, result.constants(), holder);
      if (rewritten != null) readers.put(entry, rewritten);
    }
    Map<String, byte[]> generated = new LinkedHashMap<>();
    generated.put(mixinPath, result.mixin());
    result.classes().forEach((name, data) -> generated.put(name + ".class", data));
    // And so do the generated classes' reads.
    boolean heldInGenerated = false;
    for (Map.Entry<String, byte[]> e : generated.entrySet()) {
      byte[] rewritten = EnumValuesMixins.withHeldConstants(e.getValue(), target.name, result.constants(), holder);
      if (rewritten == null) continue;
      e.setValue(rewritten);
      heldInGenerated = true;
    }
    String dotted = node.name.replace('/', '.');
    overlay.putAll(readers); //                                 The holder is written only when
    overlay.putAll(generated); //                               something reads from it.
    if (!readers.isEmpty() || heldInGenerated)
      overlay.put(holder + ".class", EnumValuesMixins.holderClass(holder, target.name, result.constants(), dotted));
    String why = env.descriptor().enumExtensions()
            && target.interfaces.contains("net/neoforged/fml/common/asm/enumextension/IExtensibleEnum")
        ? "go to one of NeoForge's extensible enums, " + target.name.replace('/', '.')
            + ", whose enum extension file can't carry them"
        : "go to " + target.name.replace('/', '.') + ", and this " + env.descriptor().loaderName()
            + "'s Mixin " + env.runtimeMixinVersion() + " can't apply an enum mixin"
            + " (enum extensions came with Mixin 0.17.1)";
    String with = target.interfaces.contains("net/minecraftforge/common/IExtensibleEnum")
        ? " with the enum's create factories" : "";
    // Forge's init is skipped for the constants where it never returns or reaches beyond the enum.
    if (!with.isEmpty()) {
      if (!EnumValuesMixins.initReturns(target, env.installedIndex()::readNode))
        with = with + ", skipping Forge's init for them, which never returns here";
      else if (!EnumValuesMixins.initKeepsToEnum(target))
        with = with + ", skipping Forge's init for them, which reaches beyond the enum while it is still initializing (Fabric runs none)";
    }
    String read = readers.isEmpty()
        ? ""
        : "; the mod's " + readers.size() + " class(es) reading them as fields of the enum, which"
            + " a mixin can't add, read them from " + holder.replace('/', '.');
    findings.add(new PreflightFinding(
        PreflightFinding.Severity.INFO,
        configName,
        dotted,
        "Its constants (" + String.join(", ", result.constants()) + ") " + why
            + ": a mixin into its class initializer adds them" + with + ", as mods' own "
            + env.descriptor().loaderName() + " builds do" + read,
        ""));
    return true;
  }

  private static ClassNode readNode(FileView files, String path) {
    try {
      byte[] data = files.read(path);
      if (data == null) return null;
      ClassNode node = new ClassNode();
      new ClassReader(data).accept(node, ClassReader.SKIP_FRAMES);
      return node;
    } catch (ArchiveException | RuntimeException e) {
      return null;
    }
  }

  /** The internal name of a generated class beside the config's mixins, or null when there is none. */
  private static String generatedClass(MixinConfigFile config, FileView files, String simpleName) throws ArchiveException {
    return freeClassName(aroundMixinPackage(config, simpleName), files, Map.of());
  }

  /**
   * The name for a generated class and its numbered companions: neither it nor its first
   * companion may be taken.
   */
  private static String generatedBase(MixinConfigFile config, FileView files, String simpleName)
      throws ArchiveException {
    String base = aroundMixinPackage(config, simpleName);
    if (base == null) return null;
    for (int n = 0; n < 100; n++) {
      String name = n == 0 ? base : base + n;
      if (files.read(name + ".class") == null && files.read(name + "$0.class") == null) return name;
    }
    return null;
  }

  private static String aroundMixinPackage(MixinConfigFile config, String simpleName) {
    String pkg = config.mixinPackage();
    int dot = pkg == null ? -1 : pkg.lastIndexOf('.');
    return dot <= 0 ? null : pkg.substring(0, dot).replace('.', '/') + "/" + simpleName;
  }

  /** The mixin's name relative to the config's package, or the full name when it is outside it. */
  private static String relativeMixin(MixinConfigFile config, String mixinDotted) {
    String pkg = config != null ? config.mixinPackage() : null;
    return pkg != null && mixinDotted.startsWith(pkg + ".")
        ? mixinDotted.substring(pkg.length() + 1) : mixinDotted;
  }

  /**
   * Moves the constants of the config's enum mixins into NeoForge's enum extension file where this
   * build has one, else tries {@link #valuesMixin}. A mixin left with nothing but its constants is
   * added to the skips, which are returned.
   */
  private Set<String> withEnumExtensions(
      String configName,
      MixinConfigFile config,
      Set<String> skip,
      String modId,
      FileView files,
      Collection<String> modEntries,
      Map<String, byte[]> overlay,
      List<PreflightFinding> findings,
      List<EnumExtensions.Entry> enumEntries,
      Set<String> enumTargets)
      throws ArchiveException {
    Set<String> all = skip;
    for (String mixin : config.mixinsFor(env.clientSide())) {
      if (skip.contains(mixin)) continue;
      byte[] data = files.read(config.internalName(mixin) + ".class");
      if (data == null || (new ClassReader(data).getAccess() & Opcodes.ACC_ENUM) == 0) continue;
      ClassNode node = new ClassNode();
      new ClassReader(data).accept(node, ClassReader.SKIP_FRAMES);
      String target = EnumExtensions.target(node);
      ClassNode targetNode = target == null ? null : env.installedIndex().readNode(target);
      boolean fileExtends = env.descriptor().enumExtensions();
      List<EnumExtensions.Entry> entries =
          target != null && fileExtends ? EnumExtensions.of(node, targetNode, modId) : null;
      if (entries == null) {
        boolean converted = targetNode != null
            && (fileExtends && targetNode.interfaces.contains(
                "net/neoforged/fml/common/asm/enumextension/IExtensibleEnum")
                || !MixinCompat.supportsEnumExtensions(env.runtimeMixinVersion()))
            && valuesMixin(configName, config, mixin, node, targetNode, files, modEntries, overlay, findings);
        if (target != null && !converted) enumTargets.add(target);
        continue; //                A plain enum mixin otherwise.
      }
      enumTargets.add(target);
      // Computed arguments are given by a class generated beside the config.
      if (entries.stream().anyMatch(e -> e.computed() != null)) {
        String owner = argumentsClass(config, files);
        if (owner == null) continue; //                   No free name to put it under.
        int first = (int) enumEntries.stream()
            .filter(e -> e.computed() != null && e.computed().owner().equals(owner))
            .count();
        entries = EnumExtensions.named(entries, owner, first);
      }
      // What is left besides the constants stays a mixin.
      byte[] rest = EnumExtensions.rest(data);
      if (rest != null) {
        overlay.put(config.internalName(mixin) + ".class", rest);
      } else {
        if (all == skip) all = new TreeSet<>(skip);
        all.add(mixin);
      }
      enumEntries.addAll(entries);
      findings.add(new PreflightFinding(
          PreflightFinding.Severity.INFO, configName, node.name.replace('/', '.'),
          "Its constants ("
              + entries.stream().map(EnumExtensions.Entry::name).collect(Collectors.joining(", "))
              + ") go to one of NeoForge's extensible enums, " + target.replace('/', '.')
              + ": NeoForge's loader adds them, from the mod's enum extension file"
              + (rest != null ? "; its other methods stay a mixin into it" : ""),
          ""));
    }
    return all;
  }

  /**
   * Mixins into library classes the loader loads without mixin support: the interfaces they add
   * are served by a generated class using the target's fields through reflection, else by a
   * generated adapter the mod's casts wrap the objects in. Returns the skips, with the mixins so
   * served added.
   */
  private Set<String> withLibraryBridges(
      String configName,
      MixinConfigFile config,
      Set<String> skip,
      FileView files,
      Collection<String> modEntries,
      Map<String, byte[]> overlay,
      List<PreflightFinding> findings,
      Map<String, LibraryBridges.Duck> ducks,
      Map<String, LibraryAdapters.Adapted> adapted,
      Map<String, Integer> implementors,
      Set<String> servedAccessors)
      throws ArchiveException {
    Set<String> all = skip;
    ClassIndex libraries = null; // read lazily
    for (String mixin : config.mixinsFor(env.clientSide())) {
      if (skip.contains(mixin)) continue;
      byte[] data = files.read(config.internalName(mixin) + ".class");
      if (data == null) continue;
      ClassNode header = new ClassNode();
      new ClassReader(data).accept(header, ClassReader.SKIP_CODE);
      List<String> targets = mixinTargets(header);
      if (targets.size() != 1 || !isLibraryClass(targets.get(0))) continue;
      if (implementors.isEmpty()) countImplementors(modEntries, files, implementors);
      if (libraries == null) libraries = new ClassIndex(env.untransformable());
      final ClassIndex library = libraries;
      boolean accessor = (header.access & Opcodes.ACC_INTERFACE) != 0;
      String name = freeClassName(
          accessor
              ? aroundMixinPackage(
                  config,
                  header.name.substring(header.name.lastIndexOf('/') + 1) + "$FabricatedBridge")
              : header.interfaces.isEmpty()
                  ? null
                  : header.interfaces.get(0) + "$FabricatedBridge",
          files,
          overlay);
      LibraryBridges.Bridge bridge = name == null ? null : LibraryBridges.of(
          data, targets.get(0), library::readNode,
          itf -> readNode(files, itf + ".class"),
          itf -> implementors.getOrDefault(itf, 0),
          name);
      if (bridge == null) {
        // An accessor has no interface for an adapter to implement.
        String adapterName = accessor ? null : freeClassName(
            aroundMixinPackage(
                config, header.name.substring(header.name.lastIndexOf('/') + 1) + "$FabricatedAdapter"),
            files, overlay);
        Set<String> taken = new HashSet<>(ducks.keySet());
        taken.addAll(adapted.keySet());
        LibraryAdapters.Adapter adapter = adapterName == null ? null : LibraryAdapters.of(
            data, targets.get(0), library::readNode, taken, adapterName);
        if (adapter == null) continue;
        overlay.put(adapterName + ".class", adapter.bytes());
        adapter.served().forEach(served -> adapted.put(served.itf(), served));
        if (all == skip) all = new TreeSet<>(skip);
        all.add(mixin);
        findings.add(new PreflightFinding(
            PreflightFinding.Severity.INFO, configName, header.name.replace('/', '.'),
            "Its target, " + targets.get(0).replace('/', '.') + ", is a library class "
                + env.descriptor().loaderName() + " loads without mixin support: the interfaces the"
                + " mixin gives it ("
                + adapter.served().stream().map(served -> served.itf().replace('/', '.'))
                    .collect(Collectors.joining(", "))
                + ") are served by a generated adapter, which the mod's casts of the class's"
                + " objects to them wrap them in. The objects themselves don't implement them, so"
                + " another mod checking one against them sees it doesn't",
            ""));
        continue;
      }
      overlay.put(name + ".class", bridge.bytes());
      bridge.ducks().forEach(d -> ducks.put(d.itf(), d));
      // An accessor stays listed, and its findings are dropped; any other mixin is left out.
      if (accessor) servedAccessors.add(header.name.replace('/', '.'));
      else {
        if (all == skip) all = new TreeSet<>(skip);
        all.add(mixin);
      }
      findings.add(new PreflightFinding(
          PreflightFinding.Severity.INFO, configName, header.name.replace('/', '.'),
          "Its target, " + targets.get(0).replace('/', '.') + ", is a library class "
              + env.descriptor().loaderName() + " loads without mixin support: the interfaces the"
              + " mixin gives it (" + bridge.ducks().stream()
                  .map(d -> d.itf().replace('/', '.')).collect(Collectors.joining(", "))
              + ") are served by a generated class, which uses the class's fields through"
              + " reflection, and the mod's uses of them call that class",
          ""));
    }
    return all;
  }

  /** The interfaces served by generated bridges or adapters. */
  private static Set<String> served(
      Map<String, LibraryBridges.Duck> ducks,
      Map<String, LibraryAdapters.Adapted> adapted) {
    Set<String> served = new HashSet<>(ducks.keySet());
    served.addAll(adapted.keySet());
    return served;
  }

  /** A class the game doesn't have and the untransformable libraries do. */
  private boolean isLibraryClass(String internalName) {
    try {
      return env.game().get(internalName) == null
          && env.untransformable().read(internalName) != null;
    } catch (IOException e) {
      return false;
    }
  }

  /** How many of the mod's classes implement each interface. */
  private static void countImplementors(
      Collection<String> modEntries, FileView files, Map<String, Integer> implementors)
      throws ArchiveException {
    for (String entry : modEntries) {
      if (!entry.endsWith(".class") || entry.startsWith("META-INF/")) continue;
      byte[] data = files.read(entry);
      if (data == null) continue;
      try {
        for (String itf : new ClassReader(data).getInterfaces()) {
          implementors.merge(itf, 1, Integer::sum);
        }
      } catch (RuntimeException ignored) {
        // A class that can't be read counts for nothing.
      }
    }
    // Marks the count as done, even for a mod implementing nothing.
    implementors.putIfAbsent("", 0);
  }

  /** The first of {@code base}, {@code base1}, ... in neither the overlay nor the mod's files, or null. */
  private static String freeClassName(String base, FileView files, Map<String, byte[]> overlay)
      throws ArchiveException {
    if (base == null) return null;
    for (int n = 0; n < 100; n++) {
      String name = n == 0 ? base : base + n;
      if (!overlay.containsKey(name + ".class") && files.read(name + ".class") == null) return name;
    }
    return null;
  }

  /**
   * The skips with every mixin of the config that uses an interface only a skipped mixin adds,
   * repeated until nothing more is added. Interfaces in {@code served} are served otherwise.
   */
  private static Set<String> withDependents(
      String configName,
      MixinConfigFile config,
      Set<String> skip,
      FileView files,
      List<PreflightFinding> findings,
      Set<String> served)
      throws ArchiveException {
    if (skip.isEmpty()) return skip;
    Set<String> all = new TreeSet<>(skip);
    Map<String, String> addedBy = new HashMap<>();
    for (boolean grew = true; grew; ) {
      grew = false;
      // The mod's interfaces the skipped mixins add.
      for (String mixin : all) {
        byte[] data = files.read(config.internalName(mixin) + ".class");
        if (data == null) continue;
        for (String itf : new ClassReader(data).getInterfaces())
          if (files.read(itf + ".class") != null) addedBy.putIfAbsent(itf, mixin);
      }
      addedBy.keySet().removeAll(served);
      // Not those a kept mixin adds too.
      for (String mixin : config.allMixins()) {
        byte[] data = all.contains(mixin) ? null : files.read(config.internalName(mixin) + ".class");
        if (data != null) addedBy.keySet().removeAll(List.of(new ClassReader(data).getInterfaces()));
      }
      for (String mixin : config.allMixins()) {
        if (all.contains(mixin)) continue;
        byte[] data = files.read(config.internalName(mixin) + ".class");
        if (data == null) continue;
        Set<String> uses = referencedClasses(data);
        for (Map.Entry<String, String> e : addedBy.entrySet()) {
          if (uses.contains(e.getKey())) {
            all.add(mixin);
            findings.add(new PreflightFinding(
                PreflightFinding.Severity.WARN, configName,
                config.internalName(mixin).replace('/', '.'),
                "also left out: it uses " + e.getKey().replace('/', '.')
                    + ", which only the skipped mixin " + e.getValue() + " adds",
                ""));
            grew = true;
            break;
          }
        }
        if (grew) break; //     `all` grew: start over so its new interfaces are seen.
      }
    }
    return all;
  }

  /**
   * The kept mixins that use a package of a Fabric API module that can't run here: a failure for a
   * required config without a plugin, else left out.
   */
  private List<PreflightFinding> unsupportedModuleUses(
      String configName, MixinConfigFile config, Set<String> skip, FileView files)
      throws ArchiveException {
    if (env.unsupportedPackages().isEmpty()) return List.of();
    List<PreflightFinding> found = new ArrayList<>();
    for (String mixin : config.mixinsFor(env.clientSide())) {
      if (skip.contains(mixin)) continue; //            Already out; its uses go with it.
      byte[] data = files.read(config.internalName(mixin) + ".class");
      if (data == null) continue;
      for (String used : referencedClasses(data)) {
        int slash = used.lastIndexOf('/');
        String module = slash < 0 ? null : env.unsupportedPackages().get(used.substring(0, slash));
        if (module == null) continue;
        found.add(new PreflightFinding(
            config.plugin() == null && config.required()
                ? PreflightFinding.Severity.FAIL
                : PreflightFinding.Severity.LEFT_OUT,
            configName,
            config.internalName(mixin).replace('/', '.'),
            "uses " + used.replace('/', '.') + " from " + module + ", a Fabric API module that"
                + " can't run on " + env.descriptor().loaderName() + " here",
            "Use the mod's " + env.descriptor().loaderName() + " build if it has one."));
        break;
      }
    }
    return found;
  }

  private static Set<String> referencedClasses(byte[] data) {
    Set<String> refs = new HashSet<>();
    new ClassReader(data).accept(new ClassRemapper(new ClassNode(), new Remapper() {
      @Override public String map(String internalName) {
        refs.add(internalName);
        return internalName;
      }
    }), ClassReader.SKIP_FRAMES);
    return refs;
  }

  /** A read of the mod's files that may fail with the archive's errors. */
  @FunctionalInterface
  interface FileView {
    byte[] read(String name) throws ArchiveException;
  }

  /**
   * What a config must not apply: whole mixins, plus selected members of otherwise-applying ones,
   * and the configured entries that matched.
   */
  record Skips(Set<String> mixins, Map<String, Set<String>> members, Set<String> matched) {}

  static Skips skipsFor(String configName, MixinConfigFile config, Set<String> configured) {
    // An entry matches when it names one of the config's mixins, of either side.
    Set<String> declared = new HashSet<>(config.allMixins());
    Set<String> mixins = new TreeSet<>();
    Map<String, Set<String>> members = new TreeMap<>();
    Set<String> matched = new HashSet<>();
    for (String s : configured) {
      String name = skipTarget(configName, s);
      if (name == null) continue;
      int hash = name.indexOf('#');
      String mixin = hash < 0 ? name : name.substring(0, hash);
      if (!declared.contains(mixin)) continue;
      matched.add(s);
      if (hash < 0) mixins.add(mixin);
      else members.computeIfAbsent(mixin, k -> new TreeSet<>()).add(name.substring(hash + 1));
    }
    // A whole-mixin skip covers its members.
    members.keySet().removeAll(mixins);
    return new Skips(mixins, members, matched);
  }

  /** Reports the skipMixins entries that named no mixin of the configs checked. */
  static void unmatchedSkips(
      Set<String> configured,
      Set<String> matched,
      List<FabricModMetadata.MixinEntry> declared,
      Set<String> checked,
      List<PreflightFinding> findings) {
    Set<String> declaredConfigs = new HashSet<>();
    for (FabricModMetadata.MixinEntry entry : declared) declaredConfigs.add(entry.config());
    for (String skip : new TreeSet<>(configured)) {
      if (matched.contains(skip)) continue;
      int colon = skip.indexOf(':');
      String configName = colon >= 0 ? skip.substring(0, colon) : null;
      boolean everywhere = configName != null
          ? checked.contains(configName) || !declaredConfigs.contains(configName)
          : checked.containsAll(declaredConfigs);
      if (!everywhere) continue; //      A config of the other side may yet match it.
      findings.add(new PreflightFinding(
          PreflightFinding.Severity.INFO,
          configName != null ? configName : "",
          null,
          "The skipMixins entry \"" + skip + "\" names no mixin of this mod; check its spelling",
          ""));
    }
  }

  /**
   * The entry's mixin part when it applies to the config: {@code config:mixin} for that config, a
   * bare {@code mixin} for any; otherwise null.
   */
  private static String skipTarget(String configName, String skip) {
    int colon = skip.indexOf(':');
    if (colon >= 0 && !skip.substring(0, colon).equals(configName)) return null;
    return colon >= 0 ? skip.substring(colon + 1) : skip;
  }

  /**
   * The class without the named members — methods keyed by name or by {@code name+descriptor},
   * fields by name — removing the keys that named a member from {@code missing}. The kept methods'
   * stores to removed fields go too.
   */
  static byte[] withoutMembers(byte[] data, Set<String> names, Set<String> missing) {
    ClassReader reader = new ClassReader(data);
    ClassWriter writer = new ClassWriter(0);
    Set<String> removedFields = new HashSet<>();
    reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
      private String className;
      private String superName;

      @Override public void visit(
          int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.className = name;
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
      }

      @Override public MethodVisitor visitMethod(
          int access, String name, String descriptor, String signature, String[] exceptions) {
        String exact = name + descriptor;
        if (names.contains(name) || names.contains(exact)) {
          missing.remove(name);
          missing.remove(exact);
          return null;
        }
        MethodVisitor kept = super.visitMethod(access, name, descriptor, signature, exceptions);
        if (kept == null || removedFields.isEmpty()) return kept;
        return new MethodNode(Opcodes.ASM9, access, name, descriptor, signature, exceptions) {
          @Override public void visitEnd() {
            withoutStores(this, className, superName, removedFields);
            accept(kept);
          }
        };
      }

      @Override public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
        if (names.contains(name)) {
          missing.remove(name);
          removedFields.add(name + ":" + descriptor);
          return null;
        }
        return super.visitField(access, name, descriptor, signature, value);
      }
    }, 0);
    return writer.toByteArray();
  }

  /**
   * Removes the method's stores to the removed fields of {@code owner}. In a constructor, a store
   * after the super or this call is removed with the statement computing its value where that can
   * be done safely; otherwise the stored value, and for an instance field the reference, is popped.
   */
  static void withoutStores(MethodNode method, String owner, String superName, Set<String> fields) {
    boolean constructor = method.name.equals("<init>");
    AbstractInsnNode statement = null; //        the start of the current statement
    for (AbstractInsnNode insn : method.instructions.toArray()) {
      if (constructor && insn instanceof MethodInsnNode call
          && call.getOpcode() == Opcodes.INVOKESPECIAL && call.name.equals("<init>") && statement == null
          && (call.owner.equals(superName) || call.owner.equals(owner))) {
        statement = insn.getNext();
        continue;
      }
      if (!(insn instanceof FieldInsnNode store)) continue;
      if (store.getOpcode() != Opcodes.PUTFIELD && store.getOpcode() != Opcodes.PUTSTATIC) continue;
      AbstractInsnNode next = insn.getNext();
      if (store.owner.equals(owner) && fields.contains(store.name + ":" + store.desc)
          && !(constructor && statement != null && store.getOpcode() == Opcodes.PUTFIELD
            && removeStatement(method, statement, store))) {
        InsnList pops = new InsnList();
        pops.add(new InsnNode(store.desc.equals("J") || store.desc.equals("D") ? Opcodes.POP2 : Opcodes.POP));
        if (store.getOpcode() == Opcodes.PUTFIELD) pops.add(new InsnNode(Opcodes.POP)); //  the reference
        method.instructions.insert(store, pops);
        method.instructions.remove(store);
      }
      if (statement != null && store.getOpcode() == Opcodes.PUTFIELD) statement = next;
    }
  }

  /**
   * Removes the statement from {@code start} to {@code store}, when it is a plain
   * {@code ALOAD 0; value; PUTFIELD} that reads no other local, doesn't branch out of itself,
   * duplicate around the stack, return or throw, and none of whose labels is a target elsewhere.
   * Labels naming line numbers or local variables are kept. Returns whether it was removed.
   */
  private static boolean removeStatement(
      MethodNode method, AbstractInsnNode start, FieldInsnNode store) {
    List<AbstractInsnNode> statement = new ArrayList<>();
    Set<LabelNode> labels = new HashSet<>();
    for (AbstractInsnNode insn = start; insn != store; insn = insn.getNext()) {
      if (insn == null) return false; //                  the store isn't after the start
      statement.add(insn);
      if (insn instanceof LabelNode label) labels.add(label);
    }
    AbstractInsnNode first = statement.stream()
        .filter(insn -> insn.getOpcode() >= 0)
        .findFirst()
        .orElse(null);
    if (!(first instanceof VarInsnNode load && load.getOpcode() == Opcodes.ALOAD && load.var == 0))
      return false;
    for (AbstractInsnNode insn : statement) {
      int opcode = insn.getOpcode();
      if (insn instanceof VarInsnNode local && (opcode != Opcodes.ALOAD || local.var != 0))
        return false;
      if (insn instanceof IincInsnNode
          || insn instanceof TableSwitchInsnNode
          || insn instanceof LookupSwitchInsnNode) return false;
      if (insn instanceof JumpInsnNode jump && !labels.contains(jump.label)) return false;
      if (opcode == Opcodes.DUP_X1 || opcode == Opcodes.DUP_X2
          || opcode == Opcodes.DUP2_X1 || opcode == Opcodes.DUP2_X2
          || (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN)
          || opcode == Opcodes.ATHROW || opcode == Opcodes.RET) return false;
    }
    // No try-catch block may start, end or be handled within it.
    for (TryCatchBlockNode block : method.tryCatchBlocks) {
      if (labels.contains(block.start) || labels.contains(block.end) || labels.contains(block.handler))
        return false;
    }
    // No jump or switch outside it may target its labels.
    Set<LabelNode> named = new HashSet<>();
    for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
      if (insn == start) {
        insn = store; //                                       skip the statement itself
        continue;
      }
      List<LabelNode> targets = new ArrayList<>();
      if (insn instanceof JumpInsnNode jump) targets.add(jump.label);
      if (insn instanceof TableSwitchInsnNode table) {
        targets.add(table.dflt);
        targets.addAll(table.labels);
      }
      if (insn instanceof LookupSwitchInsnNode lookup) {
        targets.add(lookup.dflt);
        targets.addAll(lookup.labels);
      }
      for (LabelNode target : targets) if (labels.contains(target)) return false;
      if (insn instanceof LineNumberNode line) named.add(line.start);
    }
    if (method.localVariables != null) {
      for (LocalVariableNode local : method.localVariables) {
        named.add(local.start);
        named.add(local.end);
      }
    }
    for (AbstractInsnNode insn : statement) {
      if (insn instanceof LabelNode label && named.contains(label)) continue;
      method.instructions.remove(insn);
    }
    method.instructions.remove(store);
    return true;
  }


  private static ClassBytesSource classSource(FileView files) {
    return internalName -> files.read(internalName + ".class");
  }

  private void checkNamespace(String namespace, Candidate candidate) throws TranslationException {
    boolean ok =
        switch (env.namespace()) {
          case INTERMEDIARY ->
              namespace.equals("intermediary") || namespace.equals("named");
          case OFFICIAL -> namespace.equals("official") || namespace.equals("named");
        };
    if (!ok) {
      throw new TranslationException(
          "Access widener of "
              + candidate.id()
              + " uses the '"
              + namespace
              + "' namespace, so the mod was built for a different Minecraft version",
          "Install the build of " + candidate.id() + " made for Minecraft " + env.minecraftVersion() + ".");
    }
  }

  /**
   * Refuses the access widener's enum extensions the running Mixin can't apply: those into enums
   * the mod's enum mixins target, which the enum extension file doesn't add.
   */
  private void checkEnumExtensions(
      AccessWidenerFile tweaker,
      Candidate candidate,
      List<EnumExtensions.Entry> extended,
      Set<String> enumTargets)
      throws TranslationException {
    if (MixinCompat.supportsEnumExtensions(env.runtimeMixinVersion())) return;
    Set<String> added = extended.stream()
        .map(e -> e.enumName() + "." + e.name()).collect(Collectors.toSet());
    if (tweaker.enumExtensions().stream().anyMatch(
        e -> enumTargets.contains(e.target())
            && !added.contains(e.target() + "." + e.constant()))) {
      throw new TranslationException(
          candidate.id() + " adds enum constants with Mixin's enum extensions, which need Mixin"
              + " 0.17.1 or later; this " + env.descriptor().loaderName() + " runs Mixin "
              + env.runtimeMixinVersion(),
          "Update " + env.descriptor().loaderName() + ", or use a build of " + candidate.id()
              + " made for it.");
    }
  }

  /**
   * Checks a config's {@code mixinextras.minVersion} against the running MixinExtras. When the
   * releases since only fixed bugs, the config asks for the running one instead, unless one of its
   * mixins has a {@code @Redirect} at several points; otherwise the translation fails.
   */
  private MixinConfigFile checkMixinExtras(
      Candidate candidate,
      String configName,
      MixinConfigFile config,
      MixinConfigFile parent,
      Collection<String> entries,
      Function<String, ClassNode> classes,
      List<String> notes)
      throws TranslationException {
    // The setting may come from the parent.
    Object settings = !config.tree().containsKey("mixinextras") && parent != null
        ? parent.tree().get("mixinextras") : config.tree().get("mixinextras");
    String running = env.mixinExtrasVersion();
    if (running != null && settings instanceof Map<?, ?> map
        && map.get("minVersion") instanceof String required
        && MixinCompat.needsNewerMixinExtras(required, running)) {
      boolean fixesOnly = MixinCompat.onlyFixesUpTo(required, running);
      String severalPoints = fixesOnly ? redirectAtSeveralPoints(config, entries, classes) : null;
      if (fixesOnly && severalPoints == null) {
        notes.add(
            "Its mixin config "
                + configName
                + " asks for MixinExtras "
                + required
                + "; it runs with "
                + env.descriptor().loaderName()
                + "'s "
                + running
                + ", as the releases since only fixed bugs its mixins don't meet");
        return config.requiringMixinExtras(running);
      }
      String why =
          severalPoints != null
              ? " (" + severalPoints
                  + " has a @Redirect at several injection points, which MixinExtras reads"
                  + " from 0.5.5)"
              : "";
      throw new TranslationException(
          candidate.id()
              + "'s mixin config "
              + configName
              + " requires MixinExtras "
              + required
              + " or later; this "
              + env.descriptor().loaderName()
              + " ships MixinExtras "
              + running
              + why,
          "Update "
              + env.descriptor().loaderName()
              + " if a newer build ships it, or use a build of "
              + candidate.id()
              + " made for this one.");
    }
    return config;
  }

  /**
   * A compatibility level the running Mixin can't set on this Minecraft is replaced with the one it
   * loads at, with a note; the config is returned unchanged otherwise.
   */
  private MixinConfigFile checkCompatibilityLevel(
      String configName, MixinConfigFile config, List<String> notes) {
    int declared = MixinCompat.compatibilityLevel(config.tree().get("compatibilityLevel"));
    int level = MixinCompat.loadableLevel(
        declared, env.runtimeMixinVersion(), env.minecraftVersion());
    if (level == declared) return config;
    notes.add("Its mixin config " + configName + " declares compatibility level JAVA_" + declared
        + ", which " + env.descriptor().loaderName() + "'s Mixin " + env.runtimeMixinVersion()
        + " on Minecraft " + env.minecraftVersion() + " can't set; it loads at JAVA_" + level);
    return config.withCompatibilityLevel("JAVA_" + level);
  }

  /**
   * The first of the config package's classes with a {@code @Redirect} naming several injection
   * points, or null.
   */
  private static String redirectAtSeveralPoints(
      MixinConfigFile config, Collection<String> entries, Function<String, ClassNode> classes) {
    String prefix = config.internalName("");
    for (String entry : entries) {
      if (entry.startsWith(prefix) && entry.endsWith(".class")) {
        ClassNode node = classes.apply(entry.substring(0, entry.length() - ".class".length()));
        if (node == null) continue;
        for (MethodNode method : node.methods) {
          AnnotationNode redirect = Annotations.find(method, REDIRECT);
          if (redirect != null
              && Annotations.value(redirect, "at") instanceof List<?> points
              && points.size() > 1) return node.name.replace('/', '.');
        }
      }
    }
    return null;
  }

  /** Refmap paths declared by the mod's mixin configs (exact names from the jar). */
  private static Set<String> collectRefmapPaths(FabricModMetadata md, SafeArchive archive)
      throws ArchiveException {
    // The jar's top-level .json files are read too, as configs the metadata may not list.
    Set<String> configs = new LinkedHashSet<>();
    for (FabricModMetadata.MixinEntry entry : md.compatHints().mixinsOr(md.mixins())) {
      configs.add(entry.config());
    }
    for (String name : archive.entryNames()) {
      if (name.endsWith(".json") && name.indexOf('/') < 0 && !name.equals("fabric.mod.json")) {
        configs.add(name);
      }
    }
    Set<String> refmaps = new TreeSet<>();
    for (String config : configs) {
      String json = archive.readText(config);
      if (json == null) continue;
      try {
        MixinConfigFile cfg = MixinConfigFile.parse(json);
        if (cfg.refmap() != null && cfg.mixinPackage() != null) refmaps.add(cfg.refmap());
      } catch (JsonException ignored) {
        // Not a mixin config.
      }
    }
    return refmaps;
  }

  /** The overlay jar's manifest. */
  private static byte[] overlayManifest(String neoId, Map<String, String> platform) {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("Fabricated-Translated-Mod", neoId);
    platform.forEach(manifest.getMainAttributes()::putValue);
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      manifest.write(out);
      return out.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Writes {@code files} as a jar. */
  private static byte[] jarBytes(Map<String, byte[]> files) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DeterministicJarWriter.write(out, files);
    return out.toByteArray();
  }

  /** Whether every installed class the cached translation read is still as it was. */
  private boolean installedUnchanged(TranslationCache.Entry entry) {
    if (!(entry.metadata().get("installedClasses") instanceof Map<?, ?> classes)) return true;
    try {
      for (Map.Entry<?, ?> c : classes.entrySet()) {
        if (!env.installed().fingerprint(String.valueOf(c.getKey())).equals(c.getValue()))
          return false;
      }
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /** Rebuilds the translation result of a cache hit from its metadata. */
  private TranslatedMod fromCache(Candidate candidate, String neoId, TranslationCache.Entry entry) {
    Map<String, Object> meta = entry.metadata();
    List<String> notes = new ArrayList<>();
    if (meta.get("notes") instanceof List<?> notesList)
      notesList.forEach(item -> notes.add(String.valueOf(item)));
    List<PreflightFinding> findings = new ArrayList<>();
    if (meta.get("findings") instanceof List<?> findingsList) {
      for (Object o : findingsList) {
        if (o instanceof Map<?, ?> m) findings.add(findingFromJson(m));
      }
    }
    List<AccessWidenerFile.InjectedInterface> injections = new ArrayList<>();
    if (meta.get("injectedInterfaces") instanceof List<?> injectionsList) {
      for (Object o : injectionsList) {
        if (o instanceof Map<?, ?> m) injections.add(injectionFromJson(m));
      }
    }
    List<DefaultBridge> bridges = new ArrayList<>();
    if (meta.get("defaultBridges") instanceof List<?> bridgesList) {
      for (Object o : bridgesList) {
        if (o instanceof Map<?, ?> m) bridges.add(bridgeFromJson(m));
      }
    }
    Set<String> environmentClasses = new TreeSet<>();
    if (meta.get("environmentClasses") instanceof List<?> environmentList) {
      environmentList.forEach(item -> environmentClasses.add(String.valueOf(item)));
    }
    Set<String> overridable = new TreeSet<>();
    if (meta.get("overridableMethods") instanceof List<?> overridableList) {
      overridableList.forEach(item -> overridable.add(String.valueOf(item)));
    }
    Set<String> seams = new TreeSet<>();
    if (meta.get("restoredSeams") instanceof List<?> seamsList) {
      seamsList.forEach(item -> seams.add(String.valueOf(item)));
    }
    int at = meta.get("accessTransformers") instanceof Number n ? n.intValue() : 0;
    Path jar = entry.has(remapped(neoId)) ? entry.file(remapped(neoId)) : candidate.path();
    return new TranslatedMod(
        candidate,
        neoId,
        jar,
        entry.file(overlay(neoId)),
        List.copyOf(findings),
        at,
        List.copyOf(notes),
        List.copyOf(injections),
        List.copyOf(bridges),
        Set.copyOf(environmentClasses),
        Set.copyOf(overridable),
        Set.copyOf(seams),
        true,
        0);
  }

  private static Map<String, Object> findingToJson(PreflightFinding f) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("severity", f.severity().name());
    m.put("config", f.config());
    m.put("mixin", f.mixin());
    m.put("message", f.message());
    m.put("suggestion", f.suggestion());
    return m;
  }

  private static PreflightFinding findingFromJson(Map<?, ?> m) {
    PreflightFinding.Severity severity;
    try {
      severity = PreflightFinding.Severity.valueOf(String.valueOf(m.get("severity")));
    } catch (IllegalArgumentException e) {
      severity = PreflightFinding.Severity.INFO;
    }
    return new PreflightFinding(
        severity,
        String.valueOf(m.get("config")),
        m.get("mixin") instanceof String s ? s : null,
        String.valueOf(m.get("message")),
        String.valueOf(m.get("suggestion")));
  }

  /**
   * The first of the config's mixins compiled for a later Java than the game's, if any. Configs
   * with a plugin aren't checked.
   */
  private String newerJavaMixin(MixinConfigFile config, FileView mod) throws ArchiveException {
    if (config.plugin() != null) return null;
    for (String mixin : config.mixinsFor(env.clientSide())) {
      String newer = newerJavaClass(config.internalName(mixin), mod);
      if (newer != null) return newer;
    }
    return null;
  }

  /** The first entrypoint whose class of the mod was compiled for a later Java, if any. */
  private static String newerJavaEntrypoint(FabricModMetadata md, FileView mod) throws ArchiveException {
    for (List<FabricModMetadata.EntrypointSpec> specs : md.entrypoints().values()) {
      for (FabricModMetadata.EntrypointSpec spec : specs) {
        int member = spec.value().indexOf("::");
        String newer = newerJavaClass((member < 0 ? spec.value() : spec.value().substring(0, member)).replace('.', '/'), mod);
        if (newer != null) return newer;
      }
    }
    return null;
  }

  /** A description, when the class's class-file version is later than the game's Java's. */
  private static String newerJavaClass(String internalName, FileView mod) throws ArchiveException {
    byte[] data = mod.read(internalName + ".class");
    if (data == null || data.length < 8) return null;
    int release = (((data[6] & 0xff) << 8) | (data[7] & 0xff)) - 44;
    return release > Runtime.version().feature() ? internalName.replace('/', '.') + " is a class of Java " + release : null;
  }

  private static TranslationException newerJava(String what) {
    int running = Runtime.version().feature();
    return new TranslationException(
        "Built for a newer Java: " + what + ", which this game's Java "
            + running + " can't load",
        "Install the mod's build for Java " + running
            + ", or run the game on the Java the mod needs.");
  }

  /**
   * Reads classes once each, from the installed index first, else from the mod's files: whole, or
   * in outline where only the shape is asked.
   */
  private final class ClassLookup {
    private final FileView mod;
    private final Map<String, Optional<ClassNode>> whole = new HashMap<>();
    private final Map<String, Optional<ClassNode>> outlines = new HashMap<>();

    ClassLookup(FileView mod) {
      this.mod = mod;
    }

    ClassNode node(String name) {
      return whole.computeIfAbsent(name, n -> read(n, ClassReader.SKIP_FRAMES)).orElse(null);
    }

    ClassNode outline(String name) {
      Optional<ClassNode> read = whole.get(name);
      return (read != null
              ? read
              : outlines.computeIfAbsent(name, n -> read(n, ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES)))
          .orElse(null);
    }

    private Optional<ClassNode> read(String name, int installedOptions) {
      ClassNode node = env.installedIndex().readNode(name, installedOptions);
      if (node != null) return Optional.of(node);
      try {
        byte[] data = mod.read(name + ".class");
        if (data == null) return Optional.empty();
        node = new ClassNode();
        new ClassReader(data).accept(node, installedOptions);
        return Optional.of(node);
      } catch (ArchiveException | RuntimeException e) {
        return Optional.empty();
      }
    }
  }

  /** The first target of the config's mixins that is an intermediary class name, or null. */
  private String intermediaryTarget(MixinConfigFile config, Function<String, ClassNode> classes) {
    for (String mixin : config.mixinsFor(env.clientSide())) {
      ClassNode node = classes.apply(config.internalName(mixin));
      if (node == null) continue;
      for (String target : mixinTargets(node)) {
        if (INTERMEDIARY_CLASS.matcher(target).matches()) return target;
      }
    }
    return null;
  }

  /** The class targets of a mixin class (from {@code @Mixin}). */
  static List<String> mixinTargets(ClassNode mixin) {
    AnnotationNode ann =
        Annotations.find(mixin.invisibleAnnotations, mixin.visibleAnnotations,
            "Lorg/spongepowered/asm/mixin/Mixin;");
    return ann == null ? new ArrayList<>() : mixinTargets(ann);
  }

  /** The class targets named by a {@code @Mixin} annotation. */
  static List<String> mixinTargets(AnnotationNode ann) {
    List<String> targets = new ArrayList<>();
    if (Annotations.value(ann, "value") instanceof List<?> types) {
      for (Object t : types) {
        if (t instanceof Type type) targets.add(type.getInternalName());
      }
    }
    if (Annotations.value(ann, "targets") instanceof List<?> names) {
      for (Object n : names) {
        if (n instanceof String name) targets.add(name.replace('.', '/'));
      }
    }
    return targets;
  }

  /** Adds the bridges not already in {@code bridges}, with a note for each. */
  private static void addBridges(
      List<DefaultBridge> found,
      List<String> added,
      Set<DefaultBridge> bridges,
      List<String> notes) {
    for (DefaultBridge bridge : found) {
      if (!bridges.add(bridge)) continue;
      notes.add(
          bridge.target().replace('/', '.')
              + " gets "
              + bridge.name()
              + bridge.descriptor()
              + ", calling "
              + bridge.owner().replace('/', '.')
              + "'s default, unless a mixin declares it: an interface the mod adds to it ("
              + String.join(", ", added).replace('/', '.')
              + ") brings another default of that method, and the JVM can't choose between two");
    }
  }

  private static Map<String, Object> bridgeToJson(DefaultBridge b) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("target", b.target());
    m.put("owner", b.owner());
    m.put("name", b.name());
    m.put("descriptor", b.descriptor());
    return m;
  }

  private static DefaultBridge bridgeFromJson(Map<?, ?> m) {
    return new DefaultBridge(
        String.valueOf(m.get("target")),
        String.valueOf(m.get("owner")),
        String.valueOf(m.get("name")),
        String.valueOf(m.get("descriptor")));
  }

  private static Map<String, Object> injectionToJson(AccessWidenerFile.InjectedInterface i) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("target", i.target());
    m.put("interface", i.interfaceName());
    m.put("signature", i.genericSignature());
    m.put("line", i.line());
    return m;
  }

  private static AccessWidenerFile.InjectedInterface injectionFromJson(Map<?, ?> m) {
    return new AccessWidenerFile.InjectedInterface(
        String.valueOf(m.get("target")),
        String.valueOf(m.get("interface")),
        String.valueOf(m.get("signature")),
        m.get("line") instanceof Number n ? n.intValue() : 0);
  }

  /** The contact URL when it is complete; otherwise null, with a note. */
  static String url(String value, String what, List<String> notes) {
    if (value == null || value.isBlank()) return null;
    try {
      URI uri = new URI(value.strip());
      if (uri.getScheme() == null) throw new URISyntaxException(value, "no scheme");
      uri.toURL();
      return uri.toString();
    } catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
      notes.add("Left out the contact " + what + " URL \"" + value + "\": NeoForge only accepts complete URLs");
      return null;
    }
  }

  /** The pack metadata without its {@code neoforge:} sections, or null when it has none or can't be read. */
  static byte[] withoutNeoForgeSections(byte[] packMetadata) {
    Map<String, Object> root;
    try {
      root = Json.parseObject(new String(packMetadata, StandardCharsets.UTF_8));
    } catch (JsonException e) {
      return null;
    }
    if (!root.keySet().removeIf(key -> key.startsWith("neoforge:"))) return null;
    return Json.write(root, true).getBytes(StandardCharsets.UTF_8);
  }

  /** The data file without its NeoForge conditions, at any depth, or null when it has none. */
  static byte[] withoutNeoForgeConditions(byte[] data) {
    String text = new String(data, StandardCharsets.UTF_8);
    if (!text.contains(NEOFORGE_CONDITIONS)) return null;
    Object root;
    try {
      root = Json.parse(text, text.length(), 64);
    } catch (JsonException e) {
      return null;
    }
    return withoutKey(root, NEOFORGE_CONDITIONS) ? Json.write(root, true).getBytes(StandardCharsets.UTF_8) : null;
  }

  /** Removes {@code key} from every object in the tree; returns whether any had it. */
  private static boolean withoutKey(Object value, String key) {
    boolean removed = false;
    if (value instanceof Map<?, ?> map) {
      removed = map.containsKey(key);
      map.remove(key);
      for (Object v : map.values()) removed |= withoutKey(v, key);
    } else if (value instanceof List<?> list) {
      for (Object v : list) removed |= withoutKey(v, key);
    }
    return removed;
  }

  static Map<String, Object> modProperties(FabricModMetadata md, List<String> notes) {
    Map<String, Object> properties = customValues(md);
    properties.putAll(Interop.properties(md.entrypoints(), notes));
    return properties;
  }

  /** The custom values whose keys are namespaced ({@code namespace:key}). */
  static Map<String, Object> options(FabricModMetadata md) {
    Map<String, Object> options = customValues(md);
    options.keySet().removeIf(key -> key.indexOf(':') <= 0);
    return options;
  }

  static Map<String, Object> customValues(FabricModMetadata md) {
    Map<String, Object> values = new LinkedHashMap<>();
    md.customValues().forEach((key, value) -> {
      Object plain = plain(value);
      if (plain != null) values.put(key, plain);
    });
    return values;
  }

  /** The custom value as plain Java objects; nulls are left out of arrays and objects. */
  private static Object plain(CustomValue value) {
    return switch (value.getType()) {
      case STRING -> value.getAsString();
      case NUMBER -> value.getAsNumber();
      case BOOLEAN -> value.getAsBoolean();
      case NULL -> null;
      case ARRAY -> {
        List<Object> list = new ArrayList<>();
        for (CustomValue element : value.getAsArray()) {
          Object plain = plain(element);
          if (plain != null) list.add(plain);
        }
        yield list;
      }
      case OBJECT -> {
        Map<String, Object> table = new LinkedHashMap<>();
        for (Map.Entry<String, CustomValue> entry : value.getAsObject()) {
          Object plain = plain(entry.getValue());
          if (plain != null) table.put(entry.getKey(), plain);
        }
        yield table;
      }
    };
  }

  /** An intermediary class name. */
  private static final Pattern INTERMEDIARY_CLASS =
      Pattern.compile("net/minecraft/class_\\d+(\\$.*)?");

  private static final String NEOFORGE_CONDITIONS = "neoforge:conditions";

  private static final String REDIRECT = "Lorg/spongepowered/asm/mixin/injection/Redirect;";

  /**
   * NeoForge's and Forge's biome and structure modifiers, which are replaced with modifiers that
   * change nothing.
   */
  private static final Pattern PLATFORM_MODIFIER =
      Pattern.compile(
          "(^|.*/)data/[^/]+/(neoforge/biome_modifier|neoforge/structure_modifier|forge/biome_modifier)/.+\\.json");

  private static final byte[] NO_BIOME_MODIFIER =
      "{\"type\": \"neoforge:add_features\", \"biomes\": [], \"features\": [], \"step\": \"vegetal_decoration\"}\n"
          .getBytes(StandardCharsets.UTF_8);

  private static final byte[] NO_STRUCTURE_MODIFIER =
      "{\"type\": \"neoforge:clear_spawns\", \"structures\": []}\n"
          .getBytes(StandardCharsets.UTF_8);

  private static final byte[] NO_FORGE_BIOME_MODIFIER =
      "{\"type\": \"forge:add_features\", \"biomes\": [], \"features\": [], \"step\": \"vegetal_decoration\"}\n"
          .getBytes(StandardCharsets.UTF_8);

  /** NeoForge's global loot-modifier files. */
  private static final Pattern LOOT_MODIFIER =
      Pattern.compile("(^|.*/)data/[^/]+/loot_modifiers/.+\\.json");

  private static final String LOOT_MODIFIER_LIST =
      "data/neoforge/loot_modifiers/global_loot_modifiers.json";

  /** A modifier its impossible condition keeps from loading. */
  private static final byte[] NO_LOOT_MODIFIER =
      "{\"neoforge:conditions\": [{\"type\": \"neoforge:never\"}]}\n"
          .getBytes(StandardCharsets.UTF_8);

  /** The same, for the list of global loot modifiers. */
  private static final byte[] NO_LOOT_MODIFIER_LIST =
      ("{\"neoforge:conditions\": [{\"type\": \"neoforge:never\"}], \"replace\": false,"
              + " \"entries\": []}\n")
          .getBytes(StandardCharsets.UTF_8);
}

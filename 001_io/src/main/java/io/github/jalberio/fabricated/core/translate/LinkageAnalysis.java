/*
 * Finds references in translated mods that will not link at runtime, and uses of classes from mods
 * that are not loading. analyse hashes each mod's jar, the set fingerprint and the side into a
 * cache blob name, and reuses a stored list of issue strings when one exists. On a miss it builds
 * one ClassIndex and LinkageChecker for the whole set, feeding them interfaces and members added
 * by injected interfaces, mixins and the platform. check then walks the jar with overlay entries
 * preferred, and unloadedUses scans this side's mixin configs. The static helpers classify the
 * finished issue strings by their fixed tails and prefixes.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.accesswidener.AccessWidenerFile;
import io.github.jalberio.fabricated.core.archive.ArchiveException;
import io.github.jalberio.fabricated.core.archive.ArchiveLimits;
import io.github.jalberio.fabricated.core.archive.Hashing;
import io.github.jalberio.fabricated.core.archive.SafeArchive;
import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.bytecode.ClassIndex;
import io.github.jalberio.fabricated.core.bytecode.GamePackages;
import io.github.jalberio.fabricated.core.bytecode.LinkageChecker;
import io.github.jalberio.fabricated.core.cache.TranslationCache;
import io.github.jalberio.fabricated.core.json.Json;
import io.github.jalberio.fabricated.core.json.JsonException;
import io.github.jalberio.fabricated.core.metadata.FabricModMetadata;
import io.github.jalberio.fabricated.core.mixin.MixinConfigFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Checks translated mods for references that won't link at runtime, including uses of
 * classes from mods that aren't loading. Each mod's issues are cached per set fingerprint
 * and side.
 */
public final class LinkageAnalysis {

    /** Classes whose references are checked: the game, Fabric API, and the loader when its classes can be read. */
    public static final Predicate<String> CHECKED = name ->
            GamePackages.isGame(name) || name.startsWith("net/fabricmc/fabric/")
                    || isLoaderClass(name) && LoaderClasses.READABLE;

    /** Reads Fabric Loader's own classes through the loader's class loader. */
    static final ClassBytesSource LOADER_CLASSES = name -> {
        // Only loader and API class names are served, so other names return null and can be
        // resolved elsewhere when this source is combined with the runtime class table.
        if (!isLoaderClass(name)) {
            return null;
        }
        // Class files are looked up as resources of the loader's own class loader, using the
        // internal name plus ".class".
        try (InputStream in = FabricLoader.class.getClassLoader().getResourceAsStream(name + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    };

    /** Whether one of {@link #analyse}'s issues is a use of a class from a mod that isn't loading. */
    public static boolean isUnloadedUse(String issue) {
        // Nested-supertype issues also match, because NESTED ends with the same tail. Left-out
        // mixin issues do not match, because their tail continues past it.
        return issue.endsWith(UNLOADED) && issue.contains(" -> needs class ");
    }

    /** Whether an issue is a missing supertype from a nested mod that isn't loading. */
    public static boolean isNestedUse(String issue) {
        return issue.endsWith(NESTED);
    }

    /** The mixin an issue belongs to, when its use is one Mixin would stop the game applying;
     * otherwise {@code null}. */
    public static String leftOutMixin(String issue) {
        // Example: "[foo.mixins.json:Bar] a.Bar -> needs class x.Y of other" followed by the
        // LEFT_OUT tail yields "foo.mixins.json:Bar".
        if (!issue.endsWith(LEFT_OUT)) {
            return null;
        }
        var m = LEFT_OUT_ISSUE.matcher(issue);
        return m.matches() ? m.group(1) : null;
    }

    /** Whether an issue refers to a class from the loader itself rather than a mod or the game. */
    public static boolean isLoaderIssue(String issue) {
        // Only the part from the missing reference on is inspected, when there is one.
        int missing = issue.indexOf(" -> missing ");
        // For "a.B -> missing net.fabricmc.loader.X" only " -> missing net.fabricmc.loader.X" is
        // searched, so a mod class whose own name matches does not count.
        String reference = missing < 0 ? issue : issue.substring(missing);
        return reference.contains(" net.fabricmc.loader.")
                || reference.contains(" net.fabricmc.api.");
    }

    /**
     * A holder class, so the readability probe runs once, and only when CHECKED first meets a
     * loader class name and the && short-circuit reaches it.
     */
    private static final class LoaderClasses {
        static final boolean READABLE = readable();

        private static boolean readable() {
            try {
                // FabricLoader's own class file stands in for all loader classes. If it cannot be
                // read, loader references are left out of CHECKED.
                return LOADER_CLASSES.read(Type.getInternalName(FabricLoader.class)) != null;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Blobs written here persist across runs, so the key must change whenever any input to the
     * result changes.
     */
    private final TranslationCache cache;
    private final ArchiveLimits limits;
    /**
     * Picks both the cache key's side letter and which mixins and mixin configs are examined.
     */
    private final boolean clientSide;

    /**
     * @param cache the store backing the per-mod result blobs.
     * @param limits limits applied when reading translated jars.
     * @param clientSide whether the client side is checked rather than the server side.
     */
    public LinkageAnalysis(TranslationCache cache, ArchiveLimits limits, boolean clientSide) {
        this.cache = cache;
        this.limits = limits;
        this.clientSide = clientSide;
    }

    /**
     * Captures everything between the leading '[' and the first ']', which is "config:mixin" in
     * issues built by unloadedUses.
     */
    private static final Pattern LEFT_OUT_ISSUE = Pattern.compile("\\[([^\\]]+)] .*");

    /** Tail of the issues for a use of a class from a mod that isn't loading. */
    private static final String UNLOADED = ", which isn't loading";

    /** Tail of the issues for a missing supertype from a nested mod that isn't loading. */
    private static final String NESTED =
            " (a supertype, from a mod it nests), which isn't loading";

    /**
     * Left-out issues extend UNLOADED, so they are told apart from plain unloaded uses by this
     * longer tail.
     */
    private static final String LEFT_OUT = UNLOADED
            + "; Mixin would stop the game applying it, so it is left out";

    /**
     * Checks every mod, reusing per-mod results cached under {@code setFingerprint}.
     *
     * @param runtimeClasses the runtime class table references are resolved against
     * @param platformInterfaces interfaces added to platform classes, keyed by class name;
     *     only asked for when some mod isn't cached
     * @param setFingerprint changes whenever any mod in the set changes
     * @return each mod's issues keyed by NeoForge id, only where there are any
     */
    public Map<String, List<String>> analyse(List<TranslatedMod> mods, ClassBytesSource runtimeClasses,
            Supplier<Map<String, List<String>>> platformInterfaces, String setFingerprint) {
        // An empty unloaded map means no package belongs to an unloaded mod, so only the checker's
        // issues and nothing nested or mixin-related are reported.
        return analyse(mods, runtimeClasses, platformInterfaces, setFingerprint, Map.of(), name -> false);
    }

    /**
     * Same, also reporting uses of classes from mods that aren't loading.
     *
     * @param unloaded the mods that aren't loading, keyed by package
     * @param installedClass whether a class is provided by an installed mod
     */
    public Map<String, List<String>> analyse(List<TranslatedMod> mods, ClassBytesSource runtimeClasses,
            Supplier<Map<String, List<String>>> platformInterfaces, String setFingerprint,
            Map<String, String> unloaded, Predicate<String> installedClass) {
        // A LinkedHashMap keeps the result in the order the mods were given.
        Map<String, List<String>> result = new LinkedHashMap<>();
        // Left null until the first cache miss, so a fully cached set never reads any jar or calls
        // platformInterfaces.
        LinkageChecker checker = null;
        ClassIndex index = null;
        for (TranslatedMod mod : mods) {
            // Keyed on the analysis version, the mod, the whole set and the side.
            String blob = "linkage-" + Hashing.sha256("v10|" + mod.candidate().sha256()
                    + '|' + setFingerprint + '|' + (clientSide ? 'c' : 's')).substring(0, 40) + ".json";
            // A null return means a miss. That covers an absent, unreadable or malformed blob,
            // while an empty list is a real cached "no issues".
            List<String> issues = readCached(blob);
            if (issues == null) {
                if (checker == null) {
                    // Built only once some mod misses the cache: interfaces and members added
                    // by the set's wideners and mixins, plus the platform's own additions.
                    Map<String, List<String>> added = addedInterfaces(mods);
                    // Platform interfaces are merged into the same per-target lists as the set's
                    // own additions.
                    platformInterfaces.get().forEach((target, ifaces) ->
                            added.computeIfAbsent(target, k -> new ArrayList<>()).addAll(ifaces));
                    // The index and checker are built once and shared by every later missing mod
                    // in this call.
                    index = new ClassIndex(runtimeClasses.or(LOADER_CLASSES), added);
                    checker = new LinkageChecker(index, CHECKED, clientSide);
                }
                try {
                    // A final copy of index, because the lambda cannot capture the reassigned
                    // local.
                    ClassIndex present = index;
                    issues = check(mod, checker, unloaded, name ->
                            present.contains(name) || installedClass.test(name));
                    // The issues are stored as a compact JSON array of strings, the format
                    // readCached parses back.
                    cache.storeBlob(blob, Json.write(issues, false).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // A failed store keeps the computed issues; only a failed check is reported.
                    if (issues == null) {
                        // Reached only when check itself threw. Nothing is stored then, so the mod
                        // is retried on the next run.
                        issues = List.of("could not be analysed: " + e.getMessage());
                    }
                }
            }
            // Mods with no issues are left out of the map entirely rather than mapped to an empty
            // list.
            if (!issues.isEmpty()) {
                result.put(mod.neoForgeId(), issues);
            }
        }
        return result;
    }

    /** Interfaces and members added to classes by the injected interfaces and mixins of the
     * whole set, keyed by target class.
     *
     * @param mods the whole set being checked together
     */
    private Map<String, List<String>> addedInterfaces(List<TranslatedMod> mods) {
        // The result is mutable and its lists are ArrayLists, because analyse then appends the
        // platform's interfaces to them.
        Map<String, List<String>> added = new HashMap<>();
        for (TranslatedMod mod : mods) {
            for (AccessWidenerFile.InjectedInterface ii : mod.injectedInterfaces()) {
                added.computeIfAbsent(ii.target(), k -> new ArrayList<>()).add(ii.interfaceName());
            }
            // Every class entry is parsed, not only those listed in mixin configs. Classes without
            // @Mixin are dropped inside mixinAdditions.
            try (SafeArchive archive = SafeArchive.open(mod.jar(), limits.forTranslatedJars())) {
                for (String name : archive.classEntryNames()) {
                    byte[] data = archive.read(name);
                    if (data != null) {
                        mixinAdditions(data, added);
                    }
                }
            } catch (IOException | RuntimeException | StackOverflowError | OutOfMemoryError e) {
                // Best-effort: a jar that can't be read adds nothing.
            }
        }
        return added;
    }

    /** Adds the interfaces and merged members of one {@code @Mixin} class to each of its targets.
     *
     * @param data the mixin's class file bytes
     * @param added the map to add to, keyed by target class
     */
    public static void mixinAdditions(byte[] data, Map<String, List<String>> added) {
        ClassNode node = new ClassNode();
        // Code, debug data and frames are skipped, since only annotations, interfaces and member
        // declarations are read here.
        new ClassReader(data).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG
                | ClassReader.SKIP_FRAMES);
        // @Mixin has class retention, so it appears among the invisible annotations.
        AnnotationNode mixin = Annotations.find(node.invisibleAnnotations,
                "Lorg/spongepowered/asm/mixin/Mixin;");
        if (mixin == null) {
            return;
        }
        // Interfaces the mixin implements become interfaces of each target, kept as internal names
        // alongside the member keys.
        List<String> additions = new ArrayList<>(node.interfaces == null ? List.of() : node.interfaces);
        for (FieldNode field : node.fields) {
            if (merged(field.access, field.visibleAnnotations, field.invisibleAnnotations)) {
                // Fields are keyed as name:desc, e.g. "count:I". Methods are keyed as name plus
                // descriptor, e.g. "tick()V".
                additions.add(field.name + ":" + field.desc);
            }
        }
        for (MethodNode method : node.methods) {
            if (!method.name.startsWith("<") // skips constructors and static initializers
                    && merged(method.access, method.visibleAnnotations, method.invisibleAnnotations)) {
                additions.add(method.name + method.desc);
            }
        }
        // A mixin that only injects or shadows adds nothing, so its targets are left untouched.
        if (additions.isEmpty()) {
            return;
        }
        // "value" holds class literals, read as ASM Types, and "targets" holds dotted strings.
        // Both are collected, so a mixin using both adds to every listed target.
        for (String key : List.of("value", "targets")) {
            if (Annotations.value(mixin, key) instanceof List<?> list) {
                for (Object target : list) {
                    // Example: the string target "net.minecraft.Foo" becomes "net/minecraft/Foo".
                    // Any other value type is ignored.
                    String internal = target instanceof Type type ? type.getInternalName()
                            : target instanceof String str ? str.replace('.', '/') : null;
                    if (internal != null) {
                        added.computeIfAbsent(internal, k -> new ArrayList<>()).addAll(additions);
                    }
                }
            }
        }
    }

    /** Whether a mixin member counts as merged into its targets: not synthetic and carrying no
     * Mixin or MixinExtras annotation. */
    private static boolean merged(int access, List<AnnotationNode> visible, List<AnnotationNode> invisible) {
        // Synthetic members, such as bridges or lambda bodies, are never counted as merged.
        if ((access & Opcodes.ACC_SYNTHETIC) != 0) {
            return false;
        }
        for (List<AnnotationNode> annotations : List.<List<AnnotationNode>>of(visible == null ? List.of() : visible,
                invisible == null ? List.of() : invisible)) {
            for (AnnotationNode annotation : annotations) {
                // Any Mixin annotation counts, including @Shadow, @Inject and @Overwrite, as does
                // any MixinExtras annotation. A plain helper method with no such annotation counts
                // as merged.
                if (annotation.desc.startsWith("Lorg/spongepowered/asm/mixin/")
                        || annotation.desc.startsWith("Lcom/llamalad7/mixinextras/")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns null for any miss or failure, never throws, and turns every element into a string
     * with String.valueOf.
     */
    private List<String> readCached(String blob) {
        try {
            Optional<byte[]> data = cache.readBlob(blob);
            if (data.isEmpty()) {
                return null;
            }
            Object parsed = Json.parse(new String(data.get(), StandardCharsets.UTF_8));
            if (!(parsed instanceof List<?> list)) {
                return null; // a malformed blob is a miss, not an error: re-analysis heals it
            }
            List<String> ret = new ArrayList<>();
            for (Object o : list) {
                ret.add(String.valueOf(o));
            }
            return ret;
        } catch (IOException | JsonException e) {
            return null;
        }
    }

    /**
     * A mod's issues: uses of classes from mods that aren't loading first, then the checker's.
     *
     * @param mod the mod to check
     * @param checker the checker carrying the whole set's class index
     * @param unloaded the mods that aren't loading, by package
     * @param exists whether a class is provided somewhere despite its package
     */
    private List<String> check(TranslatedMod mod, LinkageChecker checker, Map<String, String> unloaded,
            Predicate<String> exists) throws IOException {
        List<LinkageChecker.Issue> issues = new ArrayList<>();
        List<String> unloadedUses = new ArrayList<>();
        // The ids of the mods this mod nests, compared against the values of unloaded.
        List<String> nested = mod.candidate().nestedChildren();
        // Classes of an unloaded mod this one nests that nothing else provides.
        Predicate<String> nestedOnly = name -> nested.contains(unloaded.get(packageOf(name)))
                && !exists.test(name);
        // Computed once, so the supertype scan is skipped entirely when none of this mod's nested
        // mods is unloaded.
        boolean nestsUnloaded = unloaded.values().stream().anyMatch(nested::contains);
        try (SafeArchive archive = SafeArchive.open(mod.jar(), limits.forTranslatedJars())) {
            // Overlay entries take the place of the jar's own.
            try (SafeArchive overlay = SafeArchive.open(mod.overlay(), limits.forTranslatedJars())) {
                for (String name : archive.classEntryNames()) {
                    // Names come from the jar, so an overlay entry replaces a jar entry but is
                    // never checked on its own.
                    byte[] data = overlay.contains(name) ? overlay.read(name) : archive.read(name);
                    if (data == null) {
                        continue;
                    }
                    // The checker appends to the shared issues list, so issues from all classes
                    // accumulate in entry order.
                    checker.check(data, issues);
                    // Only the first missing nested supertype is reported.
                    String supertype = nestsUnloaded && unloadedUses.isEmpty()
                            ? checker.missingSupertype(data, nestedOnly) : null;
                    if (supertype != null) {
                        // Example: entry "com/x/Foo.class" with supertype "org/y/Base" gives
                        // "com.x.Foo -> needs class org.y.Base of " followed by the owning mod's
                        // id and NESTED.
                        unloadedUses.add(name.substring(0, name.length() - ".class".length()).replace('/', '.')
                                + " -> needs class " + supertype.replace('/', '.') + " of "
                                + unloaded.get(packageOf(supertype)) + NESTED);
                    }
                }
                // Mixin scanning is skipped when nothing is unloaded, since no package could
                // match.
                if (!unloaded.isEmpty()) {
                    unloadedUses(mod, archive, overlay, unloaded, exists, unloadedUses);
                }
            }
        } catch (ArchiveException e) {
            return List.of("could not be analysed: " + e.getMessage());
        }
        // The unloaded-mod uses come first, followed by the checker's issues in their Issue string
        // form.
        List<String> all = new ArrayList<>(unloadedUses);
        issues.forEach(i -> all.add(i.toString()));
        return all;
    }

    /** Adds to {@code out} the uses a jar's mixins for this side make of classes from mods that
     * aren't loading, through their code or the interfaces they add. */
    private void unloadedUses(TranslatedMod mod, SafeArchive archive, SafeArchive overlay, Map<String, String> unloaded,
            Predicate<String> exists, List<String> out) throws ArchiveException {
        FabricModMetadata md = mod.candidate().metadata();
        // The side chosen here filters config entries by environment, and clientSide separately
        // selects each config's mixins.
        EnvType side = clientSide ? EnvType.CLIENT : EnvType.SERVER;
        // The compat hints' mixin list is consulted, with the metadata's own mixins passed as the
        // alternative.
        for (FabricModMetadata.MixinEntry entry : md.compatHints().mixinsOr(md.mixins())) {
            if (!entry.environment().matches(side)) {
                continue;
            }
            // The config JSON is taken from the overlay when it holds that path, as class entries
            // are.
            byte[] json = overlay.contains(entry.config())
                    ? overlay.read(entry.config()) : archive.read(entry.config());
            if (json == null) {
                continue;
            }
            MixinConfigFile config;
            try {
                config = MixinConfigFile.parse(new String(json, StandardCharsets.UTF_8));
            } catch (JsonException e) {
                continue; // configs that can't be parsed are skipped
            }
            // Uses from a required config without a plugin are reported plainly; the others
            // are reported as mixins left out.
            boolean strict = config.required() && config.plugin() == null;
            for (String mixin : config.mixinsFor(clientSide)) {
                // Turns a mixin's listed name into its internal class path, to which ".class" is
                // appended for the lookup.
                String name = config.internalName(mixin);
                byte[] data = overlay.contains(name + ".class")
                        ? overlay.read(name + ".class") : archive.read(name + ".class");
                // Unreadable class bytes are treated like a missing entry and skipped.
                ClassNode node = data == null ? null : readNode(data);
                if (node == null) {
                    continue;
                }
                String owner = unloadedOwner(node, unloaded, exists);
                if (owner != null) {
                    String issue = name.replace('/', '.') + " -> needs class "
                            + owner.replace('/', '.') + " of " + unloaded.get(packageOf(owner));
                    out.add(strict ? issue + UNLOADED : "[" + entry.config() + ":" + mixin + "] " + issue + LEFT_OUT);
                    // At most one issue per mixin class. A code use found here suppresses the
                    // interface check.
                    continue;
                }
                String added = unloadedInterface(node, unloaded, exists);
                if (added != null) {
                    String issue = name.replace('/', '.') + " adds an interface to its targets -> needs class "
                            + added.replace('/', '.') + " of " + unloaded.get(packageOf(added));
                    // For interfaces only the plugin matters: without a plugin the plain form is
                    // used, even when the config is not required.
                    out.add(config.plugin() == null ? issue + UNLOADED
                            : "[" + entry.config() + ":" + mixin + "] " + issue + LEFT_OUT);
                }
            }
        }
    }

    /**
     * Code is kept here, unlike in mixinAdditions, because unloadedOwner walks the instructions.
     */
    private static ClassNode readNode(byte[] data) {
        ClassNode node = new ClassNode();
        try {
            new ClassReader(data).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return node;
        } catch (RuntimeException | StackOverflowError | OutOfMemoryError e) {
            // Class bytes that can't be read are skipped.
            return null;
        }
    }

    /** An interface the node adds that belongs to a mod that isn't loading and exists nowhere else. */
    private static String unloadedInterface(ClassNode node, Map<String, String> unloaded,
            Predicate<String> exists) {
        // Returns the first matching interface in declaration order, so at most one is reported.
        for (String added : node.interfaces) {
            if (unloaded.containsKey(packageOf(added)) && !exists.test(added)) {
                return added;
            }
        }
        return null;
    }

    /** The first owner of a method or field the node's code uses that belongs to a mod that
     * isn't loading and exists nowhere else. */
    private static String unloadedOwner(ClassNode node, Map<String, String> unloaded,
            Predicate<String> exists) {
        for (var method : node.methods) {
            for (var insn : method.instructions) {
                // Only method calls and field accesses are examined. Type instructions, constants
                // and invokedynamic are not.
                String owner = insn instanceof MethodInsnNode m ? m.owner
                        : insn instanceof FieldInsnNode f ? f.owner : null;
                // Array owners such as "[Ljava/lang/Object;" are skipped, since their package
                // would come from the descriptor text rather than a class name.
                if (owner != null && !owner.startsWith("[") && unloaded.containsKey(packageOf(owner))
                        && !exists.test(owner)) {
                    return owner;
                }
            }
        }
        return null;
    }

    /**
     * Example: "a/b/C" gives "a/b", and a class in the default package such as "C" gives "".
     */
    private static String packageOf(String internalName) {
        int slash = internalName.lastIndexOf('/');
        return slash < 0 ? "" : internalName.substring(0, slash);
    }

    /**
     * Takes internal names with slashes. The same prefixes, in dotted form, are what isLoaderIssue
     * looks for in issue text.
     */
    private static boolean isLoaderClass(String name) {
        return name.startsWith("net/fabricmc/loader/") || name.startsWith("net/fabricmc/api/");
    }
}

/*
 * Builds, for each translated mod in the given order, a Decision naming the packages and files its
 * module must not load and the files of other jars it must also serve, and refuses mods that
 * cannot be loaded together. check walks the mods once, reading each mod's jar and overlay through
 * contentsOf and matching its packages against those earlier mods already own. The maps owner,
 * served and declared carry that ownership forward, so earlier mods keep their files and later
 * mods adapt. Service files are moved or dropped after the package decisions. Root files of
 * class-less mods are shared only after every mod has been seen, and the decisions are frozen into
 * unmodifiable copies at the end.
 */
package io.github.jalberio.fabricated.core.translate;

import io.github.jalberio.fabricated.core.archive.ArchiveLimits;
import io.github.jalberio.fabricated.core.archive.Hashing;
import io.github.jalberio.fabricated.core.archive.SafeArchive;
import io.github.jalberio.fabricated.core.bytecode.ClassBytesSource;
import io.github.jalberio.fabricated.core.resolve.PlatformLibraries;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Decides, per translated mod, which of its packages and files are not to be loaded, which files
 * other mods' modules serve for it, and which mods cannot be loaded together.
 *
 * <p>Packages the platform or the loader already provides are excluded. A package another mod
 * already owns is left to that mod's module: identical files are simply shared, clashing resources
 * are hidden, and for classes the owner's copies are used, with the owner's module also serving
 * the files only this mod has there.</p>
 *
 * <p>{@code META-INF/services/} files whose providers lie in packages another module owns move to
 * that module, unless it declares the service with other providers or the providers span several
 * modules, in which case the mod is refused. Service files naming providers the module lacks, and
 * module descriptors, are left out.</p>
 */
public final class PackageGuard {

    /** A translated mod's decision: packages and files not to load, files borrowed from other
     * jars, and notes. */
    public record Decision(Set<String> excludedPackages,
                           Set<String> hiddenFiles,
                           Map<Path, Set<String>> borrowed,
                           List<String> notes) {

        /**
         * An empty decision, with nothing excluded, hidden or borrowed, for a mod that keeps every
         * file.
         */
        public static final Decision NONE = new Decision(Set.of(), Set.of(), Map.of(), List.of());

        /** Whether {@code relativePath}, a file of the mod's jar, is not to be loaded: hidden
         * outright, or within an excluded package. Folder entries answer {@code false}. */
        public boolean hides(String relativePath) {
            // For example, "a/b/C.class" with excluded {"a/b"} is hidden, but "a/b/c/D.class" is
            // not: exclusion matches only the file's direct package, never a subpackage.
            return hiddenFiles.contains(relativePath) || PackageGuard.isExcluded(relativePath, excludedPackages);
        }
    }

    /**
     * A mod refused from loading, with the reason shown to the user and the advice to give.
     */
    public record Conflict(TranslatedMod mod, String reason, String suggestion) {}

    /** Decisions keyed by NeoForge mod id, plus the mods that cannot run together. */
    public record Result(Map<String, Decision> decisions, List<Conflict> conflicts) {}

    /**
     * The providers one service file declares, and the jar (main jar or overlay) it was read from,
     * so a moved file can later be borrowed from that exact jar.
     */
    private record Service(Set<String> providers, Path jar) {}

    private static final String SERVICES = "META-INF/services/";
    private static final String MODULE_DESCRIPTOR = "module-info.class";

    /**
     * packages maps an internal package name to each of its files and the jar serving it;
     * rootFiles holds top-level non-metadata files; hasClasses is true once any counted entry ends
     * in ".class", root-level ones included; descriptors holds module-info paths.
     */
    private record Contents(Map<String, Map<String, Path>> packages,
                            Map<String, Service> services,
                            Map<String, Path> rootFiles,
                            boolean hasClasses,
                            Set<String> descriptors) {}

    /** Jar-root metadata files, which are not counted among the root files to share. */
    private static final Set<String> METADATA =
            Set.of("fabric.mod.json", "quilt.mod.json", "pack.mcmeta", "pack.png");

    /**
     * Advice attached to every package or service conflict, though not to unreadable mods.
     */
    private static final String SUGGESTION =
            "Java modules cannot share packages. Remove one of the two mods, or ask the authors to relocate (shade) the shared library.";

    private final ArchiveLimits limits;
    /**
     * Held as an unmodifiable copy, so later changes to the caller's list do not reach the checks.
     */
    private final List<String> providedPackages;

    /** {@code providedPackages} are the package prefixes (internal names) the loader provides:
     * bundled copies are excluded from every mod and owned by none. */
    public PackageGuard(ArchiveLimits limits, List<String> providedPackages) {
        this.limits = limits;
        this.providedPackages = List.copyOf(providedPackages);
    }

    /** Whether {@code packagePath} lies in a package the loader provides. */
    private boolean ownedByLoader(String packagePath) {
        // The appended slash makes prefixes match whole segments: with the prefix
        // "net/neoforged/", package "net/neoforged" becomes "net/neoforged/" and matches, while
        // "net/neoforgedx/" does not.
        String dotted = packagePath + "/";
        return providedPackages.stream().anyMatch(dotted::startsWith);
    }

    /**
     * Infers each mod's ownership and decides. The first mod in {@code mods} to serve a package
     * owns it. {@code platformClasses} decides which bundled packages the platform already
     * provides (see {@link PlatformLibraries}).
     */
    public Result check(List<TranslatedMod> mods,
                        Set<String> platformPackages,
                        ClassBytesSource platformClasses) {
        // A refused mod gets no Decision, and none of its packages or services enter the shared
        // maps, so later mods never defer to it.
        List<Conflict> conflicts = new ArrayList<>();
        // Package (internal name) to its owning NeoForge mod id and the files served there, with
        // the jar that serves each entry (a package can span several jars of a mod).
        Map<String, String> owner = new HashMap<>();
        Map<String, Map<String, Path>> served = new HashMap<>();
        // Per mod id: META-INF/services/ file to the providers its module declares there.
        Map<String, Map<String, Set<String>>> declared = new HashMap<>();
        // Insertion order follows the mods, so the decisions map comes out in the same order.
        Map<String, Set<String>> excludedById = new LinkedHashMap<>();
        Map<String, Set<String>> hiddenById = new HashMap<>();
        Map<String, List<String>> notesById = new HashMap<>();
        Map<String, Map<Path, Set<String>>> borrowedById = new HashMap<>();
        // Loaded mods, by candidate id: mods without classes share their root files later.
        Map<String, TranslatedMod> loading = new LinkedHashMap<>();
        // Kept for shareRootFiles, which needs every accepted mod's contents without reopening
        // jars.
        Map<String, Contents> contentsById = new HashMap<>();
        for (TranslatedMod mod : mods) {
            Contents contents;
            try {
                // A jar that cannot be read refuses only this mod; the loop moves on to the next.
                contents = contentsOf(mod);
            } catch (IOException e) {
                conflicts.add(new Conflict(mod, "could not inspect its contents: " + e.getMessage(),
                        "Re-download the mod."));
                continue;
            }
            // Packages not loaded from this mod, and those of them another mod's module owns.
            Set<String> excluded = new TreeSet<>();
            Set<String> givenUp = new TreeSet<>();
            List<String> notes = new ArrayList<>();
            // Files of this mod the owning module of each package is to serve, keyed by package.
            Map<String, Map<String, Path>> lent = new TreeMap<>();
            // The first reason this mod must be refused; once set, the package loop stops and the
            // service loop runs over an empty set.
            String conflict = null;
            for (var pkg : contents.packages().entrySet()) {
                String name = pkg.getKey();
                String dotted = name.replace('/', '.');
                // Platform- and loader-provided packages are excluded but never recorded as owned,
                // so no mod ever owns them.
                if (platformPackages.contains(name)
                        || PlatformLibraries.isProvided(name, pkg.getValue().keySet(), platformClasses)
                        || ownedByLoader(name)) {
                    excluded.add(name);
                    notes.add("bundles package " + dotted
                            + ", which the platform already provides; using the platform's copy");
                    continue;
                }
                String existing = owner.get(name);
                // A free package: it becomes this mod's further down, once the mod has been
                // accepted.
                if (existing == null) {
                    continue;
                }
                // Another mod already owns the package: compare this mod's files with the ones
                // served there.
                var ours = pkg.getValue();
                // The files only this mod has here: ours {a/X.class, a/Y.class} against served
                // {a/X.class} leaves extra {a/Y.class}.
                var extra = new TreeMap<>(ours);
                extra.keySet().removeAll(served.get(name).keySet());
                Set<String> differing;
                try {
                    // Only files both sides have are hashed; files on one side only are the extras
                    // above.
                    differing = differing(served.get(name), ours);
                } catch (IOException e) {
                    conflict = "could not compare package " + dotted + " with " + existing
                            + "'s: " + e.getMessage();
                    break;
                }
                // Decided by this mod's own files, not by the owner's.
                boolean hasClasses = ours.keySet().stream().anyMatch(f -> f.endsWith(".class"));
                if (!extra.isEmpty()) {
                    // The owner's module also serves the files only this mod has there: lent files
                    // are borrowed by the owner and added to what it serves, but only once this
                    // mod is accepted.
                    lent.put(name, extra);
                }
                // With nothing extra and nothing different, the owner already serves everything,
                // so nothing is lent.
                if (extra.isEmpty() && differing.isEmpty()) {
                    notes.add("shares identical files in package " + dotted + " with " + existing
                            + "; using " + existing + "'s copy");
                } else if (!hasClasses) {
                    // Resources only: this mod's clashing copies are hidden and the owner's are
                    // used.
                    notes.add((differing.isEmpty()
                               ? "shares resources in package " + dotted + " with " + existing
                                 + "; using " + existing + "'s copies"
                               : "has resources in " + dotted + " that clash with " + existing
                                 + "; this mod's copies are hidden")
                            + (extra.isEmpty() ? ""
                               : ", and " + existing + "'s module also serves this mod's "
                                 + extra.size() + " file(s) there"));
                } else {
                    // Classes: the owner's copies are used.
                    notes.add("shares package " + dotted + " with " + existing
                            + (extra.isEmpty() ? ""
                               : ", whose module also serves this mod's " + extra.size() + " file(s) there"));
                    // Warn about the first class that differs from the owner's copy.
                    differing.stream().filter(f -> f.endsWith(".class")).findFirst()
                            .ifPresent(clash -> notes.add("WARNING: has a different "
                                    + clash.substring(0, clash.length() - ".class".length()).replace('/', '.')
                                    + (differing.size() > 1
                                       ? " (and " + (differing.size() - 1) + " more file(s))" : "")
                                    + " than " + existing + "; " + existing
                                    + "'s copies are used, as the first jar on Fabric's class path"
                                    + " would be. Another version of a library both bundle, most"
                                    + " likely: if this mod fails, ask its authors to relocate"
                                    + " (shade) it."));
                }
                // The owner's module serves this package, lent files included.
                excluded.add(name);
                // Given-up packages decide below which service files must move to the owning
                // module.
                givenUp.add(name);
            }
            // Service files naming providers in given-up packages move to the module owning them,
            // unless their providers span several modules or that module declares the service
            // with other providers.
            Set<String> hidden = new TreeSet<>();
            // Service files to move, by the module that is to declare them.
            Map<String, Map<String, Service>> moved = new TreeMap<>();
            // After a package conflict, the service loop is skipped by iterating an empty set.
            for (var service : conflict == null ? contents.services().entrySet() : Set.<Map.Entry<String, Service>>of()) {
                Set<String> providerPackages = new TreeSet<>();
                for (String provider : service.getValue().providers()) {
                    // A provider in the default package yields "", which is never a package key,
                    // since packages need a slash after their first character.
                    providerPackages.add(packageOf(provider));
                }
                // Services with no provider in a given-up package stay with this mod and are
                // checked by the next loop.
                if (Collections.disjoint(providerPackages, givenUp)) {
                    continue;
                }
                var modules = new TreeSet<String>();
                for (String pkg : providerPackages) {
                    // Each provider package maps to the module that will serve it. Providers in
                    // a/, given up to mod x, and in b/, kept here, give {x, this mod}, which is
                    // refused below.
                    modules.add(givenUp.contains(pkg) ? owner.get(pkg) : mod.neoForgeId());
                }
                String file = service.getKey();
                if (modules.size() > 1) {
                    conflict = "declares the service "
                            + file.substring(SERVICES.length())
                            + " with providers in packages of " + String.join(" and ", modules)
                            + ", and a module can only declare its own";
                    break;
                }
                // Exactly one module is left, and it is the owner of the given-up package or
                // packages.
                String module = modules.iterator().next();
                // declared holds what that module already declares, from its own kept service
                // files or from files moved to it earlier.
                var theirs = declared.getOrDefault(module, Map.of()).get(file);
                // If the owner has no such file, it takes this one. If it declares the same
                // providers, nothing moves and this copy is simply dropped.
                if (theirs == null) {
                    moved.computeIfAbsent(module, k -> new TreeMap<>()).put(file, service.getValue());
                } else if (!theirs.equals(service.getValue().providers())) {
                    conflict = "declares the service "
                            + file.substring(SERVICES.length())
                            + " with other providers than " + module + ", whose module has them";
                    break;
                }
                // In both accepted cases this mod's own copy of the service file is not loaded.
                hidden.add(file);
            }
            if (conflict != null) {
                conflicts.add(new Conflict(mod, conflict, SUGGESTION));
                continue;
            }
            // Remaining service files naming providers this module doesn't serve are left out.
            for (var service : contents.services().entrySet()) {
                if (hidden.contains(service.getKey())) {
                    continue;
                }
                List<String> missing = service.getValue().providers().stream()
                        .filter(p -> !serves(contents, excluded, p)).toList();
                if (missing.isEmpty()) {
                    continue;
                }
                hidden.add(service.getKey());
                notes.add("declares the service " + service.getKey().substring(SERVICES.length())
                        + " with " + missing.get(0)
                        + (missing.size() > 1 ? " and " + (missing.size() - 1) + " more provider(s)" : "")
                        + ", which its module doesn't have; the service file is left out, as a module"
                        + " can only declare its own providers");
            }
            // Module descriptors are left out.
            if (!contents.descriptors().isEmpty()) {
                hidden.addAll(contents.descriptors());
                notes.add("has a module descriptor (" + MODULE_DESCRIPTOR
                        + "), which Fabric's class path ignores; left out, so its module is made"
                        + " as other Fabric jars' are");
            }
            // The lender is an earlier accepted mod, so its notes list already exists. Borrowed
            // files are keyed by the lender's id, then by this mod's jar.
            lent.forEach((pkgName, files) -> {
                String lender = owner.get(pkgName);
                files.forEach((f, jar) -> borrowedById
                        .computeIfAbsent(lender, k -> new LinkedHashMap<>())
                        .computeIfAbsent(jar, k -> new TreeSet<>())
                        .add(f));
                // Later mods then compare against the lent files as well, so a third mod with the
                // same extra file finds it already served.
                served.get(pkgName).putAll(files); // the owner now serves them too
                notesById.get(lender).add("also serves the " + files.size()
                        + " file(s) " + mod.neoForgeId() + " has in package "
                        + pkgName.replace('/', '.') + " (a package split between them)");
            });
            // The module owning the providers declares the moved service files, read from this
            // mod's jar.
            moved.forEach((moduleName, files) -> files.forEach((f, service) -> {
                borrowedById.computeIfAbsent(moduleName, k -> new LinkedHashMap<>())
                        .computeIfAbsent(service.jar(), k -> new TreeSet<>())
                        .add(f);
                declared.computeIfAbsent(moduleName, k -> new HashMap<>())
                        .put(f, service.providers());
                notesById.get(moduleName).add("also declares " + mod.neoForgeId()
                        + "'s service " + f.substring(SERVICES.length()) + ", whose providers it has");
            }));
            // Packages this mod keeps; the first mod to serve a package owns it.
            for (var pkg : contents.packages().entrySet()) {
                if (excluded.contains(pkg.getKey())) {
                    continue;
                }
                owner.putIfAbsent(pkg.getKey(), mod.neoForgeId());
                served.putIfAbsent(pkg.getKey(), new HashMap<>(pkg.getValue()));
            }
            // Kept service files are recorded for comparison with the files later mods try to move
            // here.
            contents.services().forEach((f, service) -> {
                if (!hidden.contains(f)) {
                    declared.computeIfAbsent(mod.neoForgeId(), k -> new HashMap<>())
                            .put(f, service.providers());
                }
            });
            excludedById.put(mod.neoForgeId(), excluded);
            hiddenById.put(mod.neoForgeId(), hidden);
            notesById.put(mod.neoForgeId(), notes);
            // Keyed by candidate id, because parentId refers to candidate ids and not to NeoForge
            // ids.
            loading.put(mod.candidate().id(), mod);
            contentsById.put(mod.candidate().id(), contents);
        }
        // Runs after every mod is seen, so children and parents reach each other whatever their
        // order.
        shareRootFiles(loading, contentsById, borrowedById, notesById);
        Map<String, Decision> decisions = new LinkedHashMap<>();
        // Only accepted mods have an excludedById entry, so refused mods get no decision.
        excludedById.forEach((id, excluded) -> {
            Map<Path, Set<String>> borrowed = new LinkedHashMap<>();
            borrowedById.getOrDefault(id, Map.of())
                    .forEach((jar, fs) -> borrowed.put(jar, Set.copyOf(fs)));
            decisions.put(id, new Decision(Set.copyOf(excluded), Set.copyOf(hiddenById.get(id)),
                    Collections.unmodifiableMap(borrowed), List.copyOf(notesById.get(id))));
        });
        return new Result(decisions, conflicts);
    }

    /**
     * Mods without classes but with jar-root files, and with a parent, have those files also
     * served by the modules with classes of their parent and of the parent's other children,
     * unless such a module already has or borrows a file of that name.
     */
    private static void shareRootFiles(Map<String, TranslatedMod> loading,
                                       Map<String, Contents> contentsById,
                                       Map<String, Map<Path, Set<String>>> borrowedById,
                                       Map<String, List<String>> notesById) {
        for (var e : loading.entrySet()) {
            var contents = contentsById.get(e.getKey());
            String parent = e.getValue().candidate().parentId();
            // Only a class-less mod with a parent and root files of its own lends them out.
            if (contents.hasClasses() || contents.rootFiles().isEmpty() || parent == null) {
                continue;
            }
            List<String> users = new ArrayList<>();
            for (var other : loading.entrySet()) {
                var theirs = contentsById.get(other.getKey());
                // Related means the parent itself or a sibling with the same parent. The mod
                // itself has no classes, so it is always skipped.
                boolean related = other.getKey().equals(parent)
                        || parent.equals(other.getValue().candidate().parentId());
                if (!related || !theirs.hasClasses()) {
                    continue;
                }
                String id = other.getValue().neoForgeId();
                var lent = borrowedById.computeIfAbsent(id, k -> new LinkedHashMap<>());
                contents.rootFiles().forEach((f, jar) -> {
                    // A file the module has or already borrows stays as it is.
                    boolean taken = theirs.rootFiles().containsKey(f)
                            || lent.values().stream().anyMatch(fs -> fs.contains(f));
                    if (!taken) {
                        lent.computeIfAbsent(jar, k -> new TreeSet<>()).add(f);
                    }
                });
                users.add(id);
            }
            if (!users.isEmpty()) {
                // The note goes to the class-less mod, listing each module that now serves its
                // files.
                notesById.get(e.getValue().neoForgeId()).add("has no classes: its "
                        + contents.rootFiles().size() + " root file(s) are also served by the"
                        + " modules of " + String.join(", ", users)
                        + ", whose classes look them up (as on Fabric's class path)");
            }
        }
    }

    /** Package to files served, services to provider lists, root files to their jar, and the
     * module descriptors, of the mod's jar and overlay. */
    private Contents contentsOf(TranslatedMod mod) throws IOException {
        Map<String, Map<String, Path>> packages = new TreeMap<>();
        Map<String, Service> services = new TreeMap<>();
        Map<String, Path> rootFiles = new TreeMap<>();
        Set<String> descriptors = new TreeSet<>();
        boolean hasClasses = false;
        // The overlay is read only if it exists, and after the jar, so a name in both maps to the
        // overlay's path, since put replaces the earlier value.
        for (var jar : mod.overlay() == null || !Files.exists(mod.overlay())
                ? java.util.List.of(mod.jar()) : java.util.List.of(mod.jar(), mod.overlay())) {
            try (SafeArchive archive = SafeArchive.open(jar, limits.forTranslatedJars())) {
                for (String name : archive.entryNames()) {
                    // Service files are taken before the general META-INF skip below would drop
                    // them.
                    if (name.startsWith(SERVICES) && !name.endsWith("/")) {
                        services.put(name, new Service(providers(archive.readText(name)), jar));
                        continue;
                    }
                    if (name.equals(MODULE_DESCRIPTOR)
                            || (name.startsWith("META-INF/versions/")
                                && name.endsWith("/" + MODULE_DESCRIPTOR))) {
                        descriptors.add(name);
                        continue;
                    }
                    // Folders and the META-INF, assets and data trees are neither packages nor
                    // root files.
                    if (name.endsWith("/") || name.startsWith("META-INF/")
                            || name.startsWith("assets/") || name.startsWith("data/")
                            || name.endsWith(MODULE_DESCRIPTOR)) {
                        continue;
                    }
                    hasClasses |= name.endsWith(".class");
                    int slash = name.lastIndexOf('/');
                    // A top-level entry, except known metadata files, is a root file that
                    // class-less mods may share.
                    if (slash < 0 && !METADATA.contains(name)) {
                        rootFiles.put(name, jar);
                    }
                    // Root entries (slash -1) and names starting with "/" (slash 0) belong to no
                    // package.
                    if (slash < 1) {
                        continue;
                    }
                    String pkg = name.substring(0, slash);
                    // For example, "1.20/notes.txt" is skipped, since "1.20" cannot name a
                    // package.
                    if (!isPackageName(pkg)) {
                        continue;
                    }
                    packages.computeIfAbsent(pkg, k -> new TreeMap<>()).put(name, jar);
                }
            }
        }
        return new Contents(packages, services, rootFiles, hasClasses, descriptors);
    }

    /** The provider names of a service file: one per line, {@code #} comments removed. */
    static Set<String> providers(String serviceFile) {
        var providers = new TreeSet<String>();
        // Splits on any line break. "com.a.Impl # note" gives "com.a.Impl"; the sorted set drops
        // duplicates, so comparing provider sets ignores order and repeats.
        for (String line : serviceFile.split("\\R")) {
            int comment = line.indexOf('#');
            String provider = (comment >= 0 ? line.substring(0, comment) : line).trim();
            if (!provider.isEmpty()) {
                providers.add(provider);
            }
        }
        return providers;
    }

    /** Whether {@code contents} has the class {@code className} in a package it keeps. */
    private static boolean serves(Contents contents, Set<String> excluded, String className) {
        String pkg = packageOf(className);
        var files = contents.packages().get(pkg);
        // For example, "com.a.Impl" needs "com/a/Impl.class" in the kept package "com/a". A nested
        // name written with $ maps straight to its file.
        return files != null && !excluded.contains(pkg)
                && files.containsKey(className.replace('.', '/') + ".class");
    }

    /** The package of a dotted class name, in internal form. */
    private static String packageOf(String className) {
        int dot = className.lastIndexOf('.');
        // For example, "com.a.Impl" gives "com/a", and "Impl" gives "".
        return dot < 0 ? "" : className.substring(0, dot).replace('.', '/');
    }

    /** Whether every segment of the internal path {@code internal} is a Java identifier, so it
     * can name a package. */
    static boolean isPackageName(String internal) {
        // The -1 limit keeps trailing empty segments, so "a/" and "a//b" fail on their empty
        // segment.
        for (String segment : internal.split("/", -1)) {
            if (segment.isEmpty() || !Character.isJavaIdentifierStart(segment.charAt(0))) {
                return false;
            }
            for (int i = 1; i < segment.length(); i++) {
                if (!Character.isJavaIdentifierPart(segment.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The shared files of two owners of a package that do not hold identical bytes. */
    private Set<String> differing(Map<String, Path> theirs,
                                  Map<String, Path> ours) throws IOException {
        Set<String> shared = new TreeSet<>(ours.keySet());
        shared.retainAll(theirs.keySet());
        // With no shared file there is nothing to hash and no jar is opened.
        if (shared.isEmpty()) {
            return Set.of();
        }
        Map<String, String> a = hashes(theirs, shared);
        Map<String, String> b = hashes(ours, shared);
        Set<String> differing = new TreeSet<>();
        for (String name : shared) {
            if (!a.get(name).equals(b.get(name))) {
                differing.add(name);
            }
        }
        return differing;
    }

    /** SHA-256 of each of {@code names} as served by {@code files}, reading each jar once; an
     * entry that can't be read hashes to an empty string. */
    private Map<String, String> hashes(Map<String, Path> files,
                                       Set<String> names) throws IOException {
        // Names are grouped by jar, so each archive is opened once however many names it serves.
        Map<Path, List<String>> byJar = new LinkedHashMap<>();
        for (String name : names) {
            byJar.computeIfAbsent(files.get(name), k -> new ArrayList<>()).add(name);
        }
        Map<String, String> ret = new HashMap<>();
        for (var e : byJar.entrySet()) {
            try (SafeArchive archive = SafeArchive.open(e.getKey(), limits.forTranslatedJars())) {
                for (String name : e.getValue()) {
                    byte[] data = archive.read(name);
                    // The empty string is only a marker for an unreadable entry; it is compared
                    // like any other hash.
                    ret.put(name, data == null ? "" : Hashing.sha256(data));
                }
            }
        }
        return ret;
    }

    /** Whether {@code relativePath} (a file of the jar, {@code /}-separated) lies in an
     * excluded package. */
    public static boolean isExcluded(String relativePath, Set<String> excluded) {
        // Folder entries are never excluded, and an empty set skips the lookup.
        if (excluded.isEmpty() || relativePath.endsWith("/")) {
            return false;
        }
        int slash = relativePath.lastIndexOf('/');
        // slash > 0 keeps root files and names starting with "/" out of every package.
        return slash > 0 && excluded.contains(relativePath.substring(0, slash));
    }
}

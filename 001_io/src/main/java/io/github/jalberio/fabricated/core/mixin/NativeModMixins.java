/*
 * Collects the mixin classes a native mod declares and prepares some of its static @Inject
 * handlers to run as instance methods. manifestMixins and declaredMixins read the jar manifest,
 * merge its MixinConfigs entries with any given configuration paths, and pass them to listed.
 * listed parses each configuration, attaches refmaps, and builds a Listing that also names every
 * entry it could not read. instanceHandlers scans the installed native mixins and returns, keyed
 * by mixin, the static handlers whose selectors name only instance methods of Fabric mod targets.
 * applyInstanceHandlers then rewrites exactly those handlers, so both sides must use the same
 * name-plus-descriptor keys.
 */
package io.github.jalberio.fabricated.core.mixin;

import io.github.jalberio.fabricated.core.bytecode.Annotations;
import io.github.jalberio.fabricated.core.bytecode.InstalledClasses;
import io.github.jalberio.fabricated.core.json.JsonException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.jar.Manifest;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LocalVariableAnnotationNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * The mixin classes a native mod declares - in its manifest or its mixin
 * configurations - and the conversion of static @Inject handlers that hook
 * instance methods into instance handlers.
 */
public final class NativeModMixins {

    /** Manifest attribute naming the mod's mixin configuration files. */
    static final String MIXIN_CONFIGS = "MixinConfigs";
    /**
     * Path of the manifest inside the jar, and also the name reported when it cannot be read.
     */
    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    private NativeModMixins() {}

    /**
     * The mixins of the configurations a jar's manifest names; an unreadable
     * manifest is reported as unread.
     */
    public static InstalledClasses.Listing manifestMixins(Files files, boolean clientSide) {
        // RuntimeException is caught as well as IOException, so a failing Files implementation
        // yields an unread entry instead of aborting the listing.
        byte[] manifest;
        try {
            manifest = files.read(MANIFEST);
        } catch (IOException | RuntimeException e) {
            // A failed manifest read lists no configurations at all, only the manifest as unread.
            return InstalledClasses.Listing.NONE.withUnread(MANIFEST);
        }
        // A null read (entry absent) reaches manifestConfigs, which returns empty, so a jar
        // without a manifest gives an empty listing that is not marked unread.
        return listed(files, manifestConfigs(manifest), clientSide);
    }

    /**
     * The mixins of every named configuration, merged with whatever the
     * manifest declares; an unreadable manifest is reported as unread.
     */
    public static InstalledClasses.Listing declaredMixins(Files files, Collection<String> configs, boolean clientSide) {
        // The given paths come first, and the set drops a configuration the manifest names again.
        Set<String> all = new LinkedHashSet<>(configs);
        // A manifest that fails to read does not discard the explicitly given configurations; they
        // are still listed and the manifest is only flagged.
        boolean manifestRead = true;
        try {
            all.addAll(manifestConfigs(files.read(MANIFEST)));
        } catch (IOException | RuntimeException e) {
            manifestRead = false;
        }
        InstalledClasses.Listing listing = listed(files, all, clientSide);
        return manifestRead ? listing : listing.withUnread(MANIFEST);
    }

    /** The mixin configurations a manifest names, empty when it names none or cannot be parsed. */
    static List<String> manifestConfigs(byte[] manifest) {
        // Null means the manifest entry is absent.
        if (manifest == null) return List.of();
        try {
            String value = new Manifest(new ByteArrayInputStream(manifest))
                    .getMainAttributes().getValue(MIXIN_CONFIGS);
            if (value == null) return List.of();
            List<String> configs = new ArrayList<>();
            // For example "a.json, ,b.json" yields [a.json, b.json]: blank pieces are dropped and
            // the rest are trimmed.
            for (String config : value.split(",")) {
                if (!config.isBlank()) configs.add(config.trim());
            }
            return configs;
        } catch (IOException | RuntimeException e) {
            return List.of();
        }
    }

    /** The mixins of {@code configs}, read from the jar; configurations that fail to read are listed as unread. */
    static InstalledClasses.Listing listed(Files files, Collection<String> configs, boolean clientSide) {
        Set<String> mixins = new LinkedHashSet<>();
        List<String> unread = new ArrayList<>();
        // Maps a mixin's internal name to the refmap of the configuration that first declared it.
        Map<String, InstalledClasses.RefmapFile> refmaps = new HashMap<>();
        // Caches one RefmapFile per refmap name, so configurations that share a refmap share one
        // instance.
        Map<String, InstalledClasses.RefmapFile> refmapFiles = new HashMap<>();
        for (String path : configs) {
            byte[] data;
            try {
                data = files.read(path);
            } catch (IOException | RuntimeException e) {
                // A read that throws is recorded as unread; a null read below is skipped silently.
                unread.add(path);
                continue;
            }
            if (data == null) continue;
            try {
                MixinConfigFile config = MixinConfigFile.parse(new String(data, StandardCharsets.UTF_8));
                // A missing or blank refmap gives null, and that configuration's mixins get no
                // refmap entry.
                InstalledClasses.RefmapFile refmap = config.refmap() == null || config.refmap().isBlank() ? null
                        : refmapFiles.computeIfAbsent(config.refmap(),
                                name -> new InstalledClasses.RefmapFile(name, files));
                for (String mixin : config.mixinsFor(clientSide)) {
                    String internal = config.internalName(mixin);
                    // The first configuration to declare a mixin keeps it; a later duplicate does
                    // not replace its refmap, because add returns false.
                    if (mixins.add(internal) && refmap != null) refmaps.put(internal, refmap);
                }
            } catch (JsonException | RuntimeException e) {
                // a configuration that cannot be parsed contributes no mixins
            }
        }
        // The mixin list is copied into an immutable list, in declaration order.
        return new InstalledClasses.Listing(List.copyOf(mixins), unread, refmaps);
    }

    /**
     * The static @Inject handlers of native mixins that hook instance methods
     * of Fabric mod classes and may be applied as instance handlers, keyed by
     * mixin and given as name plus descriptor. Every handler found is
     * reported through {@code notes}, whether it is converted or kept.
     */
    public static Map<String, Set<String>> instanceHandlers(InstalledClasses installed, Consumer<String> notes) {
        // TreeMap keeps the result ordered by mixin name.
        Map<String, Set<String>> handlers = new TreeMap<>();
        // Target outlines are cached across mixins that share targets. A null read is not stored
        // by computeIfAbsent, so a missing target is tried again for each mixin.
        Map<String, ClassNode> fabricClasses = new HashMap<>();
        for (InstalledClasses.ListedMixin listed : installed.nativeMixins()) {
            // Only annotations and method signatures are needed here, so code, debug info and
            // frames are skipped.
            ClassNode outline = listed.classes().readNode(listed.mixin(),
                    ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            // Interface mixins are never candidates.
            if (outline == null || (outline.access & Opcodes.ACC_INTERFACE) != 0) {
                continue;
            }
            List<String> targets = InstalledClasses.mixinTargets(outline);
            // Every target must belong to a Fabric mod; one vanilla or unknown target rules out
            // the whole mixin.
            if (targets.isEmpty() || !targets.stream().allMatch(installed::isFabricMods)) {
                continue;
            }
            // Candidates are the static methods that carry @Inject.
            List<MethodNode> candidates = outline.methods.stream()
                    .filter(m -> (m.access & Opcodes.ACC_STATIC) != 0
                            && Annotations.find(m, "Lorg/spongepowered/asm/mixin/injection/Inject;") != null)
                    .toList();
            if (candidates.isEmpty()) {
                continue;
            }
            List<ClassNode> targetNodes = new ArrayList<>();
            for (String target : targets) {
                ClassNode node = fabricClasses.computeIfAbsent(target, t -> installed.readNode(t,
                        ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES));
                if (node != null) {
                    targetNodes.add(node);
                }
            }
            // If any target cannot be read, the mixin is skipped, because its selectors cannot be
            // checked against that target.
            if (targetNodes.size() != targets.size()) {
                continue;
            }
            // the mixin's code is read only once a handler needs the self-call check
            ClassNode mixin = null;
            for (MethodNode handler : candidates) {
                // Empty unless every selector resolves to instance methods of the targets.
                List<String> instanceTargets = instanceTargets(handler, targetNodes);
                if (instanceTargets.isEmpty()) {
                    continue;
                }
                // The note names only the owner of the first target.
                String where = "the static @Inject handler " + handler.name + " of "
                        + listed.mixin().replace('/', '.') + " (" + listed.owner() + ") hooks "
                        + String.join(", ", instanceTargets) + ", which " + installed.owner(targets.get(0))
                        + "'s Fabric build declares an instance method";
                // The cheap annotation checks run before the full code read.
                String kept = keptBecause(outline, handler);
                if (kept == null) {
                    if (mixin == null) {
                        // The full read keeps code but skips frames, and happens at most once per
                        // mixin.
                        mixin = listed.classes().readNode(listed.mixin(), ClassReader.SKIP_FRAMES);
                    }
                    // An unreadable mixin body drops the handler without a note.
                    if (mixin == null) {
                        continue;
                    }
                    if (callsItself(mixin, handler)) {
                        kept = "the mixin calls it itself";
                    }
                }
                // Kept handlers are reported but never added to the result.
                if (kept != null) {
                    notes.accept(where + "; left as it is, as " + kept + ", so Mixin refuses it (CORPUS-87)");
                    continue;
                }
                // The key is name plus descriptor, the same form applyInstanceHandlers looks up.
                handlers.computeIfAbsent(listed.mixin(), k -> new TreeSet<>()).add(handler.name + handler.desc);
                notes.accept(where
                        + "; Fabricated applies it as an instance handler, which Mixin takes there, as the mod's Fabric side declares it (CORPUS-87)");
            }
        }
        // Both the sets and the map are made immutable before returning.
        handlers.replaceAll((owner, set) -> Set.copyOf(set));
        return Map.copyOf(handlers);
    }

    /**
     * Why a handler has to stay static, or null when it may become an
     * instance handler: it is synchronized, abstract or native, or Mixin
     * resolves its target through the refmap because neither the handler's
     * @Inject nor the @Mixin sets {@code remap = false}.
     */
    private static String keptBecause(ClassNode mixin, MethodNode handler) {
        // These flags keep the handler static: abstract and native methods have no body whose
        // local slots could be shifted.
        if ((handler.access & (Opcodes.ACC_SYNCHRONIZED | Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
            return "it is synchronized or has no code";
        }
        AnnotationNode inject = Annotations.find(handler, "Lorg/spongepowered/asm/mixin/injection/Inject;");
        AnnotationNode annotation = Annotations.find(mixin.visibleAnnotations, mixin.invisibleAnnotations,
                "Lorg/spongepowered/asm/mixin/Mixin;");
        // The handler stays only when neither annotation sets remap to false; an absent value
        // counts as not false. For example, @Inject(remap = false) alone passes, and @Mixin(remap
        // = false) with no remap on @Inject also passes.
        if (!Boolean.FALSE.equals(Annotations.value(inject, "remap"))
                && (annotation == null || !Boolean.FALSE.equals(Annotations.value(annotation, "remap")))) {
            return "Mixin finds its target through the mod's refmap";
        }
        return null;
    }

    /**
     * The instance methods the handler's {@code @Inject(method=...)} selectors
     * name in the targets, as {@code owner::method}, or empty when the
     * @Inject has a {@code target}, no selectors, or any selector that is not
     * a string, is fuzzy, has no name, names another owner or matches a
     * static method.
     */
    private static List<String> instanceTargets(MethodNode handler, List<ClassNode> targets) {
        AnnotationNode inject = Annotations.find(handler, "Lorg/spongepowered/asm/mixin/injection/Inject;");
        // Any target attribute, even one with entries the code does not examine, rules the handler
        // out.
        if (!Annotations.list(Annotations.value(inject, "target")).isEmpty()) {
            return List.of();
        }
        if (Annotations.value(inject, "method") instanceof List<?> selectors && !selectors.isEmpty()) {
            List<String> found = new ArrayList<>();
            for (ClassNode target : targets) {
                for (Object o : selectors) {
                    // A single non-string selector rejects the whole handler.
                    if (!(o instanceof String raw)) return List.of();
                    MemberRef ref = MemberRef.parse(raw);
                    // With several targets, an owner-qualified selector can match only one of
                    // them, so it fails on the others and rejects the handler.
                    if (ref.fuzzy() || ref.name() == null
                            || ref.owner() != null && !ref.owner().equals(target.name)) {
                        return List.of();
                    }
                    for (MethodNode m : target.methods) {
                        // One selector may match several overloads, and each match is checked and
                        // added. A selector that matches nothing adds nothing but does not reject
                        // the handler.
                        if (!ref.matchesMethod(m.name, m.desc)) continue;
                        // If any matched method is static, the whole handler is rejected, not just
                        // that method.
                        if ((m.access & Opcodes.ACC_STATIC) != 0) return List.of();
                        found.add(target.name.replace('/', '.') + "::" + m.name);
                    }
                }
            }
            // Overlapping selectors or several targets can yield the same entry twice, so
            // duplicates are removed here.
            return found.stream().distinct().toList();
        }
        return List.of();
    }

    /**
     * Whether some method of the mixin calls the handler directly, or refers
     * to it through a method handle in an invokedynamic or a constant.
     */
    private static boolean callsItself(ClassNode mixin, MethodNode handler) {
        for (MethodNode m : mixin.methods) {
            // A direct call must match owner, name and descriptor; calls on other owners are
            // ignored.
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof MethodInsnNode call
                        && call.owner.equals(mixin.name) && call.name.equals(handler.name)
                        && call.desc.equals(handler.desc)) {
                    return true;
                }
                // Bootstrap arguments such as the implementation handle of a lambda or method
                // reference can point at the handler.
                if (insn instanceof InvokeDynamicInsnNode indy) {
                    for (Object arg : indy.bsmArgs) {
                        if (isHandle(arg, mixin, handler)) return true;
                    }
                }
                // A MethodHandle constant loaded by ldc also counts as a reference.
                if (insn instanceof LdcInsnNode ldc && isHandle(ldc.cst, mixin, handler)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares owner, name and descriptor only; the handle's kind is not checked.
     */
    private static boolean isHandle(Object value, ClassNode mixin, MethodNode handler) {
        return value instanceof Handle h
                && h.getOwner().equals(mixin.name) && h.getName().equals(handler.name)
                && h.getDesc().equals(handler.desc);
    }

    /** Makes the named static handlers of a mixin instance methods; whether any of them changed. */
    public static boolean applyInstanceHandlers(ClassNode mixin, Set<String> handlers) {
        boolean changed = false;
        for (MethodNode m : mixin.methods) {
            // Only static methods are converted, so a handler that is already an instance method
            // is not shifted a second time by a repeated call.
            if ((m.access & Opcodes.ACC_STATIC) != 0 && handlers.contains(m.name + m.desc)) {
                toInstanceMethod(mixin, m);
                changed = true;
            }
        }
        return changed;
    }

    /** Turns a static @Inject handler into an instance method - body only, no callers. */
    private static void toInstanceMethod(ClassNode owner, MethodNode m) {
        // The descriptor is unchanged, so after this step the parameters are read from slot 1
        // onward.
        m.access &= ~Opcodes.ACC_STATIC;
        // Shift every local slot up by one so slot 0 holds `this`; full frames
        // gain the owner as their first local.
        for (AbstractInsnNode insn : m.instructions) {
            // For example, a static (int, long) method uses slots 0 and 1–2; afterwards `this` is
            // in 0, the int in 1 and the long in 2–3. Wide values still take two slots.
            if (insn instanceof VarInsnNode v) v.var++;
            else if (insn instanceof IincInsnNode i) i.var++;
            else if (insn instanceof FrameNode f && (f.type == Opcodes.F_NEW || f.type == Opcodes.F_FULL)) {
                List<Object> locals = new ArrayList<>();
                locals.add(owner.name);
                if (f.local != null) locals.addAll(f.local);
                f.local = locals;
            }
        }
        // Debug local-variable entries are moved the same way, so debuggers see the shifted slots.
        if (m.localVariables != null) {
            for (LocalVariableNode local : m.localVariables) local.index++;
        }
        shift(m.visibleLocalVariableAnnotations);
        shift(m.invisibleLocalVariableAnnotations);
        // maxLocals grows by one for `this`; maxStack needs no change.
        m.maxLocals++;
    }

    /**
     * A local-variable annotation may cover several ranges, and each range's slot index is
     * shifted.
     */
    private static void shift(List<LocalVariableAnnotationNode> annotations) {
        if (annotations == null) return;
        for (LocalVariableAnnotationNode a : annotations) {
            a.index.replaceAll(i -> i + 1);
        }
    }

    /** Reads one entry of the mod jar being installed. */
    @FunctionalInterface
    public interface Files extends InstalledClasses.JarFiles {}
}
